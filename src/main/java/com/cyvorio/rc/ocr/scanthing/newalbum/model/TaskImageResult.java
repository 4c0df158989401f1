/*
 * Parses the task id and image id from a response's "data" object into a TaskImageInfo; without
 * "data", info stays null after the base parse.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import org.json.JSONObject;

import com.solsabex.framework.network.HttpResult;

public class TaskImageResult extends HttpResult {

    public TaskImageInfo info;

    @Override
    public void parse(JSONObject object) {
        super.parse(object);
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            return;
        }
        info = new TaskImageInfo(data);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its TaskImageResult.
     */
    public class TaskImageInfo {
        public int taskId;
        public int imgId;

        public TaskImageInfo(JSONObject data) {
            taskId = data.optInt("taskId");
            imgId = data.optInt("imgId");
        }
    }
}
