/*
 * Reads a response's "data" object into a photo, a URL and a keyword list built from "typeMaps".
 * The name and type of each entry become a SentenceKeyword.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineXmindInfo extends HttpResult implements Serializable {

    public String url;

    public String photo;

    public List<SentenceKeyword> keywords = new ArrayList<>();

    @Override
    public void parse(JSONObject jsonObject) {
        // A null root leaves every field at its default.
        if (jsonObject == null) {
            return;
        }
        JSONObject data = jsonObject.optJSONObject("data");
        photo = data.optString("photo");
        url = data.optString("url");
        JSONArray typeMaps = data.optJSONArray("typeMaps");
        if (typeMaps != null && typeMaps.length() > 0) {
            for (int i = 0; i < typeMaps.length(); i++) {
                JSONObject item = typeMaps.optJSONObject(i);
                SentenceKeyword type = new SentenceKeyword();
                type.text = item.optString("name");
                type.type = item.optInt("type");
                // Only the first keyword starts selected; with an empty list, none is.
                type.selected = i == 0;
                keywords.add(type);
            }
        }
    }
}
