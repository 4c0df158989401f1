/*
 * Parses a page of list entries into MaterialInfo objects. The mode given at construction picks
 * either the composition list or the material list. Both branches share the paging fields read
 * from "data", and both mark every item as collected.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialListResult extends HttpResult implements Serializable {

    /**
     * A value of 0 reads "compositionList"; any other value reads "materialList".
     */
    public int mode;
    public ArrayList<MaterialInfo> items = new ArrayList<MaterialInfo>();
    public int lastId;
    public int totalCount;

    public MaterialListResult(int mode) {
        this.mode = mode;
    }

    @Override
    public void parse(JSONObject object) {
        super.parse(object);
        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            lastId = data.optInt("lastId");
            totalCount = data.optInt("totalCount");
            if (mode == 0) {
                parseCompositions(data);
            } else {
                parseMaterials(data);
            }

        }
    }

    private void parseMaterials(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("materialList");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                MaterialInfo info = new MaterialInfo();
                info.parse(json);
                // Set after parse, so it overrides whatever "hasCollect" held for the entry.
                info.collected = true;
                items.add(info);
            }
        }
    }

    private void parseCompositions(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("compositionList");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                MaterialInfo info = new MaterialInfo();
                // Compositions are mapped field by field here: the id comes from "compositionId"
                // and the description becomes the content.
                info.id = json.optString("compositionId");
                info.title = json.optString("title");
                info.content = json.optString("description");
                info.tag = "经典范文";
                // Every composition entry gets type 1 and the fixed tag set just above, whatever
                // the JSON contains.
                info.type = 1;
                info.collected = true;
                items.add(info);
            }
        }
    }
}
