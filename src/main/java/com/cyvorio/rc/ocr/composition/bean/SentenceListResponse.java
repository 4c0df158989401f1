/*
 * Parses a response's data.sentenceList array into Sentence objects, reading content and
 * compositionId from each element. The list starts empty and parse only appends to it, so a
 * missing object, data or array leaves it as it was.
 */
package com.cyvorio.rc.ocr.composition.bean;

import java.util.ArrayList;
import java.util.List;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 句子列表response
 */
public class SentenceListResponse extends HttpResult {

    public List<Sentence> sentences;

    public SentenceListResponse() {
        sentences = new ArrayList<>();
    }

    /**
     * Nothing here clears the list, so a second call to parse adds its sentences after the first
     * call's.
     */
    @Override
    public void parse(JSONObject object) {
        if (object != null) {
            JSONObject dataObject = object.optJSONObject("data");
            // A response with no "data" leaves the sentence list empty.
            if (dataObject == null) {
                return;
            }
            JSONArray sentenceArray = dataObject.optJSONArray("sentenceList");
            if (sentenceArray != null && sentenceArray.length() > 0) {
                for (int i = 0; i < sentenceArray.length(); i++) {
                    JSONObject sentenceObject = sentenceArray.optJSONObject(i);
                    Sentence sentence = new Sentence();
                    sentence.content = sentenceObject.optString("content");
                    sentence.compositionId = sentenceObject.optString("compositionId");
                    sentences.add(sentence);
                }
            }
        }
    }
}
