/*
 * A serializable list-row model for compositions, filled field by field from the local table or by
 * parse from one server JSON item; parse appends to tags, so it is meant for a fresh instance.
 */
package com.cyvorio.rc.commons.database.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One composition as a list row: a composition of the user's book (stored locally or on the
 * server) or a collected one. id and compositionId both hold the server's composition id;
 * isSelected is the row's check state in edit mode.
 */
public class CompositionRecord implements Serializable {

    public String id;

    public String compositionId;

    /**
     * The owner's user id; "0" for compositions written while signed out.
     */
    public String userId;

    public String title;

    public String content;

    /**
     * The short description shown for collected compositions.
     */
    public String excerpt;

    public ArrayList<String> tags = new ArrayList<String>();

    public long createTime;

    public long addTime;

    public long updateTime;

    public boolean isSelected;

    /**
     * Reads one item of a server composition list.
     */
    public void parse(JSONObject json) {
        compositionId = json.optString("compositionId");
        // optString gives "" for a missing key, so an item without compositionId falls back to its
        // id field, and both ids end up equal.
        if (compositionId.length() == 0) {
            compositionId = json.optString("id");
        }
        id = compositionId;
        title = json.optString("title");
        content = json.optString("content");
        excerpt = json.optString("description");
        addTime = json.optLong("addTime");
        updateTime = json.optLong("updateTime");
        // Server items carry no separate creation time, so createTime copies addTime.
        createTime = addTime;
        // A missing tags array leaves the list empty rather than null.
        JSONArray tagArray = json.optJSONArray("tags");
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.optString(i));
            }
        }
    }
}
