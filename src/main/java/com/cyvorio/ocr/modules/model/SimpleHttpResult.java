/*
 * Delegates parsing entirely to HttpResult and declares no fields of its own.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

public class SimpleHttpResult extends HttpResult {

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
    }
}
