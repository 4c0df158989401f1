/*
 * Parses a think-map list reply: HttpResult reads the base fields, then every entry of
 * data.xmindList becomes an XmindDocument through fromJson, kept in array order.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The think maps of one grade and volume.
 */
public class XmindListResult extends HttpResult {

    /**
     * Appended to by parse and never cleared; with no data object or no xmindList array it stays
     * empty.
     */
    public ArrayList<XmindDocument> xmindList = new ArrayList<XmindDocument>();

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            JSONArray jsonArray = data.optJSONArray("xmindList");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    XmindDocument document = new XmindDocument();
                    document.fromJson(jsonArray.optJSONObject(i));
                    xmindList.add(document);
                }
            }
        }
    }
}
