/*
 * Reads the city list file reference and its version from the response's "data" object, after the
 * base HttpResult parsing. Both stay null when "data" is missing.
 */
package com.cyvorio.ocr.modules.profile.location;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

public class CityListInfo extends HttpResult{

    public String cityListFile;
    public String cityListVersion;

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONObject object = jsonObject.optJSONObject("data");
        if (object == null) {
            return;
        }
        cityListVersion = object.optString("cityListVersion");
        cityListFile = object.optString("cityListFile");
    }
}
