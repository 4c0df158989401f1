/*
 * Parses a response's "data" object into one Composition plus a list of idioms. parse unwraps the
 * envelope and hands the inner object to parseData, which can also be called directly with an
 * object that is already unwrapped.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.database.model.Composition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositionDetailResponse extends HttpResult implements Serializable {

    public Composition composition;

    public List<IdiomInfo> idioms = new ArrayList<IdiomInfo>();

    @Override
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject data = jsonObject.optJSONObject("data");
            parseData(data);
        }
    }

    public void parseData(JSONObject data) {
        composition = new Composition();
        composition.parseDetail(data);

        // Idioms are appended to the existing list, so a missing or empty "idioms" array leaves
        // the list as it was.
        JSONArray jsonArray = data.optJSONArray("idioms");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                IdiomInfo idiom = new IdiomInfo();
                idiom.parse(json);
                // IdiomInfo.parse leaves type untouched, so it is set afterwards and every idiom
                // from this response carries 4.
                idiom.type = 4;
                idioms.add(idiom);
            }
        }
    }
}
