/*
 * Parses school search results. Once base HttpResult parsing succeeds per isAvailable(), each
 * "data" element becomes a SchoolSearchItem. The item's constructor reads the id, the name, the
 * city id and the "location" string array. schoolItems starts as an empty list and parse appends
 * to it, so parsing twice into one object accumulates items.
 */
package com.cyvorio.ocr.modules.profile.location;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolSearchResponse extends HttpResult implements Serializable {

    public List<SchoolSearchItem> schoolItems = new ArrayList<SchoolSearchItem>();

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (!isAvailable()) {
            return;
        }
        if (jsonObject.has("data")) {
            JSONArray array = jsonObject.optJSONArray("data");
            for (int i = 0; array != null && i < array.length(); i++) {
                SchoolSearchItem item = new SchoolSearchItem(array.optJSONObject(i));
                schoolItems.add(item);
            }
        }
    }

    public static class SchoolSearchItem{

        public String schoolId;
        public String schoolName;
        public String cityId;
        public List<String> locations;

        public SchoolSearchItem(JSONObject jsonObject){
            // The list is created before the null check. Even an item built from null JSON
            // therefore has an empty list that the adapter can loop over.
            locations = new ArrayList<String>();
            if(jsonObject != null){
                schoolId = jsonObject.optString("schoolId");
                cityId = jsonObject.optString("cityId");
                schoolName = jsonObject.optString("schoolName");

                if(jsonObject.has("location")){
                    JSONArray array = jsonObject.optJSONArray("location");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        try {
                            locations.add(array.optString(i));
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }
        }

    }

}
