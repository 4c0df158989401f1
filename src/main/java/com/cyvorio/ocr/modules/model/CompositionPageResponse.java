/*
 * Parses one page of compositions. After the base parse, the "data" object supplies the paging
 * cursor, the total count and a list in which each element becomes a Composition through
 * parseDetail.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.database.model.Composition;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositionPageResponse extends HttpResult implements Serializable {

    public ArrayList<Composition> compositions = new ArrayList<Composition>();
    /**
     * Read from "data" with optInt, so it is 0 when the key is absent; totalCount follows the same
     * rule.
     */
    public int lastId;

    public int totalCount;

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            lastId = data.optInt("lastId");
            totalCount = data.optInt("totalCount");
            JSONArray jsonArray = data.optJSONArray("compositionList");
            // A missing or empty list leaves compositions empty, while lastId and totalCount are
            // still set.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    Composition composition = new Composition();
                    composition.parseDetail(jsonItem);
                    compositions.add(composition);
                }
            }
        }
    }
}
