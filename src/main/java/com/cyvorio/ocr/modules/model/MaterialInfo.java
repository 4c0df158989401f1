/*
 * Reads one material entry from JSON. The source comes from "source" or, when that is empty, from
 * "materialSource", and the tags array is kept as raw JSON text.
 */
package com.cyvorio.ocr.modules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialInfo implements Serializable {

    public String id;

    public int type;

    public String content;

    public String title;

    public boolean collected;// 是否被收藏

    public String source;//出处

    public String tag;

    public boolean selected;

    public String tagsJson;

    public void parse(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        type = jsonObject.optInt("type");
        tag = jsonObject.optString("tag");
        title = jsonObject.optString("title");
        content = jsonObject.optString("content");
        source = jsonObject.optString("source");

        if (TextUtils.isEmpty(source)) {
            source = jsonObject.optString("materialSource");
        }
        // Only the integer 1 counts as collected; a missing key reads as 0, which gives false.
        collected = jsonObject.optInt("hasCollect") == 1;
        JSONArray jsonArray = jsonObject.optJSONArray("tags");
        if (jsonArray != null && jsonArray.length() > 0) {
            // tagsJson stays null when the array is missing or empty.
            tagsJson = jsonArray.toString();
        }
    }

}
