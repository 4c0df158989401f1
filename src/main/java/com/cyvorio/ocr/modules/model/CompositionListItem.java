/*
 * Holds one composition list entry. parse reads its id and title, then turns each "textList"
 * element into a section. Each section's text has every line starting with the placeholder prefix,
 * and its comment is copied as it is.
 */
package com.cyvorio.ocr.modules.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositionListItem implements Serializable {

    public String id;

    public String title;

    public ArrayList<EssayGuideSection> sections = new ArrayList<EssayGuideSection>();

    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            id = jsonObject.optString("id");
            title = jsonObject.optString("title");
            JSONArray jsonArray = jsonObject.optJSONArray("textList");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    EssayGuideSection section = new EssayGuideSection();
                    String str = jsonItem.optString("text");
                    // The first line gets the prefix directly and each later line gets it through
                    // the replace, so "ab\ncd" becomes prefix+"ab\n"+prefix+"cd".
                    section.text = CONTENT_PLACE_HOLDER + str.replace("\n", "\n" + CONTENT_PLACE_HOLDER);
                    section.comment = jsonItem.optString("comment");
                    sections.add(section);
                }
            }
        }

    }

    /**
     * A non-static inner class, so each section refers to its enclosing item; parse never sets
     * title.
     */
    public class EssayGuideSection implements Serializable {

        public String text;

        public String comment;

        public String title;
    }

    private static final String CONTENT_PLACE_HOLDER = "\u3000\u3000";
}
