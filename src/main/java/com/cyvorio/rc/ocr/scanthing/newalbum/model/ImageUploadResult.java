package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import org.json.JSONObject;

import com.solsabex.framework.network.HttpResult;

public class ImageUploadResult extends HttpResult {
    public int imgId;
    public int taskId;

    @Override
    public void parse(JSONObject oj) {
        super.parse(oj);

        // "data" must be present, or reading imgId fails.
        JSONObject data = oj.optJSONObject("data");
        imgId = data.optInt("imgId");
        taskId = data.optInt("taskId");
    }
}
