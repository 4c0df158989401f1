package com.cyvorio.rc.ocr.composition.bean;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

/**
 * 作文信息
 */
public class CompositionInfo extends HttpResult {

    public String compositionId;
    public long addTime;
    public long updateTime;

    /**
     * Leaves the fields at their defaults when "data" is absent; updateTime comes from the key
     * "updateTime", as in Composition.parseDetail.
     */
    @Override
    public void parse(JSONObject object) {
        if (object != null) {
            JSONObject dataObject = object.optJSONObject("data");
            if(dataObject != null){
                compositionId = dataObject.optString("id");
                addTime = dataObject.optLong("addTime");
                updateTime = dataObject.optLong("updateTime");
            }
        }
    }
}
