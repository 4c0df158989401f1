/*
 * Parses a composition-list reply: HttpResult reads the base fields, then each entry of
 * data.compositionList becomes a CompositionListItem appended to compositionList. A missing data
 * object or array leaves the list empty without error.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The example compositions of a think-map node, each split into its guided parts.
 */
public class CompositionListResponse extends HttpResult {

    /**
     * Filled by parse, which appends rather than replaces, so parsing twice into one instance
     * doubles the entries.
     */
    public ArrayList<CompositionListItem> compositionList = new ArrayList<CompositionListItem>();

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            JSONArray jsonArray = data.optJSONArray("compositionList");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    CompositionListItem item = new CompositionListItem();
                    item.parse(jsonArray.optJSONObject(i));
                    compositionList.add(item);
                }
            }
        }
    }
}
