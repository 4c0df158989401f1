/*
 * Parses a detail response's "data" object into one IdiomInfo, tagged with the type given at
 * construction.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;

import org.json.JSONObject;

public class MaterialDetailProcessor extends HttpResult implements Serializable {

    private int type;

    public IdiomInfo idiomInfo;

    public MaterialDetailProcessor(int type) {
        this.type = type;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject json = jsonObject.optJSONObject("data");
            // Without a detail object idiomInfo stays null, which the callers treat as "no detail".
            if (json != null) {
                // The stored type is passed in before parse, which never changes it.
                idiomInfo = new IdiomInfo(type);
                idiomInfo.parse(json);
            }
        }
    }
}
