/*
 * Parses an evaluation response into the evaluation text and three lists of WaveSegment, one each
 * for the beautiful, maybe_good and bad entries. Each entry's pos pair is cut out of the text
 * given to the constructor, so that text must be the one the response describes. Every segment
 * gets its list's index 1, 2 or 3 and a color, and keeps the entry's reason string in audioPath.
 */
package com.cyvorio.rc.ocr.composition.bean;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.database.model.WaveSegment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作文评价
 */
public class CompositionEvaluation extends HttpResult implements Serializable {

    public String text;
    public String evaluationText;
    public ArrayList<WaveSegment> beautifulSentences;
    public ArrayList<WaveSegment> maybeGoodSentences;
    public ArrayList<WaveSegment> badSentences;

    public CompositionEvaluation(String text) {
        beautifulSentences = new ArrayList<>();
        maybeGoodSentences = new ArrayList<>();
        badSentences = new ArrayList<>();
        this.text = text;
    }


    @Override
    public void parse(JSONObject object) {
        if (object != null) {
            JSONObject evaluationObject = object.optJSONObject("data");
            parseEvaluation(evaluationObject);
        }
    }

    public void parseEvaluation(JSONObject evaluationObject) {
        try {
            evaluationText = evaluationObject.optString("evaluationText");
            // getJSONObject throws when shortSentences is missing; the catch then leaves all three
            // lists empty, while evaluationText is already set.
            JSONObject shortSentence = evaluationObject.getJSONObject("shortSentences");
            if (shortSentence != null) {
                parseSentences(shortSentence.optJSONArray("beautiful"), beautifulSentences, 1, Color.parseColor("#13fd4f4e"));
                parseSentences(shortSentence.optJSONArray("maybe_good"), maybeGoodSentences, 2, Color.parseColor("#294db5fd"));
                parseSentences(shortSentence.optJSONArray("bad"), badSentences, 3, Color.parseColor("#29949494"));
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * index and position are copied into every segment; position carries the color value passed
     * in.
     */
    private void parseSentences(JSONArray jsonArray, List<WaveSegment> sentences, int index, int position) {
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                JSONArray posArray = object.optJSONArray("pos");
                WaveSegment segment = new WaveSegment();
                segment.start = posArray.optInt(0);
                segment.end = posArray.optInt(1);
                // pos holds an inclusive end, hence the increment, and it is capped at the text
                // length; for example, pos [3,7] on a 6-character text gives substring(3, 6).
                int end = segment.end;
                end++;
                if(end > text.length()){
                    end = text.length();
                }
                segment.text = text.substring(segment.start, end);
                try {
                    // A missing reason is printed and the segment is still added, with audioPath
                    // unset.
                    segment.audioPath = object.getString("reason");
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                segment.index = index;
                segment.position = position;
                sentences.add(segment);
            }
        }
    }
}
