/*
 * Holds update information read from the response's data object. toString writes the same seven
 * fields back into a JSON object under the same key names, so its output has the shape of data.
 */
package com.cyvorio.rc.commons.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

public class VersionInfo  extends HttpResult{
    public int type;
    public String version;
    public String name;
    public String pubDate;
    public String newFeature;
    public String description;
    public String downloadUrl;

    @Override
    public void parse(JSONObject result) {
        super.parse(result);
        JSONObject data = result.optJSONObject("data");
        // Without data, the fields keep their previous values, which are null or 0 on a fresh
        // object.
        if(data != null){
            type = data.optInt("type");
            version = data.optString("version");
            name = data.optString("name");
            pubDate = data.optString("pubDate");
            newFeature = data.optString("newFeature");
            description = data.optString("description");
            downloadUrl = data.optString("downloadUrl");
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null string fields are left out
            // of the output.
            json.put("type", type);
            json.put("version", version);
            json.put("name", name);
            json.put("pubDate", pubDate);
            json.put("newFeature", newFeature);
            json.put("description", description);
            json.put("downloadUrl", downloadUrl);
        } catch (Exception e) {
            // On any exception the stack trace is printed and the JSON built so far is still
            // returned.
            ThrowableExtension.printStackTrace(e);
        }
        return json.toString();
    }
}
