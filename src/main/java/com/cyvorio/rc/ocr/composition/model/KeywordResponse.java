/*
 * Parses the "keywords" string array inside "data" into SentenceKeyword objects on top of
 * HttpResult's fields. Each keyword records its array index. A missing object or array leaves an
 * empty list.
 */
package com.cyvorio.rc.ocr.composition.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The keywords the server splits a sentence into, in sentence order.
 */
public class KeywordResponse extends HttpResult {

    public List<SentenceKeyword> keywords = new ArrayList<SentenceKeyword>();

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONArray words = data.optJSONArray("keywords");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    SentenceKeyword keyword = new SentenceKeyword();
                    // The position is the 0-based array index, so ["a", "b"] give positions 0 and
                    // 1.
                    keyword.position = i;
                    keyword.text = words.optString(i);
                    keywords.add(keyword);
                }
            }
        }
    }
}
