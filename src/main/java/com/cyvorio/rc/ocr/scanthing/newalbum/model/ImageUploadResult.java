/*
 * Reads the image id and task id of an upload from the response's "data" object, after the base
 * HttpResult parse runs on the same object.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import org.json.JSONObject;

import com.solsabex.framework.network.HttpResult;

public class ImageUploadResult extends HttpResult {
    public int imgId;
    public int taskId;

    @Override
    public void parse(JSONObject oj) {
        super.parse(oj);

        // Without "data", imgId and taskId are left unset.
        JSONObject data = oj.optJSONObject("data");
        if (data == null) {
            return;
        }
        imgId = data.optInt("imgId");
        taskId = data.optInt("taskId");
    }
}
