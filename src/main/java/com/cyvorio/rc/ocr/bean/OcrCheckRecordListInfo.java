/*
 * Parses one page of check records on top of HttpResult's own fields. The paging numbers and the
 * records are read from the "data" object. Without that object the list stays empty and every
 * number stays 0, and without a "records" array only the list stays empty.
 */
package com.cyvorio.rc.ocr.bean;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.CorrectRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the homework check records: the records, the page number to ask for next, whether
 * more pages follow (1 = yes) and how many pages have been checked in all.
 */
public class OcrCheckRecordListInfo extends HttpResult {

    public ArrayList<CorrectRecord> records = new ArrayList<CorrectRecord>();

    public int page;

    /**
     * 0 when the key is absent, the same value as "no more pages".
     */
    public int hasMore;

    public int correctedCount;

    @Override
    public void parse(JSONObject json) {
        // Runs first so the base result fields are filled before the data is read.
        super.parse(json);
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            page = data.optInt("page");
            hasMore = data.optInt("hasMore");
            correctedCount = data.optInt("correctedCount");
            JSONArray list = data.optJSONArray("records");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    // Each element is parsed by CorrectRecord's JSON constructor, keeping the
                    // server's order.
                    records.add(new CorrectRecord(list.optJSONObject(i)));
                }
            }
        }
    }
}
