/*
 * Parses one page of compositions on top of HttpResult's fields. totalCount, nextPage and
 * "compositionList" are read from the "data" object, and each list entry is parsed by its own
 * CompositionRecord. Without "data" the list stays empty and both numbers stay 0.
 */
package com.cyvorio.rc.ocr.composition.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.database.bean.CompositionRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a composition list (the user's book or the collected ones): the rows, the total
 * count and the index of the next page to ask for.
 */
public class CompositionListResult extends HttpResult {

    /**
     * Never null; it stays empty when no list came back.
     */
    public ArrayList<CompositionRecord> compositions = new ArrayList<CompositionRecord>();

    public int totalCount;

    /**
     * 0 when the key is absent.
     */
    public int nextPage;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            totalCount = data.optInt("totalCount");
            nextPage = data.optInt("nextPage");
            JSONArray list = data.optJSONArray("compositionList");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    CompositionRecord record = new CompositionRecord();
                    // Each element is parsed by CompositionRecord itself, and records keep the
                    // server's order.
                    record.parse(list.optJSONObject(i));
                    compositions.add(record);
                }
            }
        }
    }
}
