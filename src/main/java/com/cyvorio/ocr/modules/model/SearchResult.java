/*
 * Parses a search response: parse unwraps "data", and parseData reads its text plus each
 * "sourceMaterial" element as a MaterialInfo.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResult extends HttpResult implements Serializable {

    public List<MaterialInfo> materials = new ArrayList<>();

    public String text;

    @Override
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject data = jsonObject.optJSONObject("data");
            parseData(data);
        }
    }

    public void parseData(JSONObject data) {
        text = data.optString("text");
        JSONArray jsonArray = data.optJSONArray("sourceMaterial");
        // A missing or empty array leaves materials empty while text is still set.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element goes through MaterialInfo.parse, so its collected flag comes from
                // "hasCollect".
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                MaterialInfo materialInfo = new MaterialInfo();
                materialInfo.parse(jsonObject);
                materials.add(materialInfo);
            }
        }
    }
}
