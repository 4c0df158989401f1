/*
 * Collects the strings of the "words" array inside the response's "data" object; parse unwraps the
 * envelope and parseWords reads the array, appending to words.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotwordListResult extends HttpResult implements Serializable{

    public List<String> words = new ArrayList<>();

    @Override
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject data = jsonObject.optJSONObject("data");
            parseWords(data);
        }
    }

    public void parseWords(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("words");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A number element is added in its string form rather than skipped.
                words.add(jsonArray.optString(i));
            }
        }
    }
}
