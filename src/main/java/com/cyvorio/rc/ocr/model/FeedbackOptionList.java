/*
 * Parses the top-level "data" array into FeedbackOption items, each carrying the index and text
 * sent by the server. The selected flag starts false and is changed only by the adapter.
 */
package com.cyvorio.rc.ocr.model;

import com.solsabex.framework.network.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackOptionList extends HttpResult {

    public static class FeedbackOption {

        public String text;
        public int index;
        public boolean selected = false;
    }

    /**
     * This is null, not empty, when the data array is absent or has no entries.
     */
    public List<FeedbackOption> items;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);

        JSONArray jsonArray = json.optJSONArray("data");
        if (jsonArray != null && jsonArray.length() > 0) {
            // getInt and getString are strict. If an entry lacks index or text, the loop stops
            // there and items keeps only the options parsed before it.
            try {
                items = new ArrayList<>();
                FeedbackOption option;
                JSONObject jsonObject;
                for (int index = 0; index < jsonArray.length(); index++) {
                    option = new FeedbackOption();
                    jsonObject = jsonArray.getJSONObject(index);
                    option.index = jsonObject.getInt("index");
                    option.text = jsonObject.getString("text");
                    items.add(option);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
