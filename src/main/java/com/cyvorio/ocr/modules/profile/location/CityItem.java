/*
 * Holds one node of a location tree parsed from JSON. Each node reads a key, a display value and a
 * full name from the "k", "v" and "f" fields. It then builds its children recursively from the "l"
 * array and links each child back through parent. Equality is decided by fullName alone, so two
 * nodes from different branches with the same full name compare equal.
 */
package com.cyvorio.ocr.modules.profile.location;

import android.text.TextUtils;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityItem extends HttpResult implements Serializable{
    public String key;
    public String value;
    public String fullName;
    public boolean selected = false;
    public boolean isFirst;
    public List<CityItem> children;
    public CityItem parent;

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (jsonObject != null) {
            key = jsonObject.optString("k");
            value = jsonObject.optString("v");
            fullName = jsonObject.optString("f");
            // children stays null when "l" is absent, so callers must check leaf nodes for null
            // rather than for an empty list.
            if (jsonObject.has("l")) {
                children = new ArrayList<>();
                JSONArray array = jsonObject.optJSONArray("l");
                for (int i = 0; i < array.length(); i++) {
                    CityItem cityItem = new CityItem();
                    cityItem.parse(array.optJSONObject(i));
                    cityItem.parent = this;
                    children.add(cityItem);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "CityItem{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", fullName='" + fullName + '\'' +
                ", isSelected=" + selected +
                ", isFirist=" + isFirst +
                '}';
    }

    /**
     * Key, value and the selection flags are ignored here. Two items with null full names also
     * compare equal, because TextUtils.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (! (object instanceof CityItem)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        CityItem cityItem = (CityItem) object;
        if (TextUtils.equals(fullName,cityItem.fullName)) {
            return true;
        }
        return false;
    }
}
