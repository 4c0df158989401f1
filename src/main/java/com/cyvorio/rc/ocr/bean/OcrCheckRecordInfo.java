/*
 * Parses the check-record JSON into CorrectRecord objects, each holding its QuestionItem pages.
 * Each point of a page becomes an OcrQuestionPointBean wrapping an OcrQuestionBean with the
 * result, error fields and fractional box edges. Missing keys fall back to the optString and
 * optInt defaults, "" and 0, and missing arrays leave the lists empty rather than null. The detail
 * pager reads these objects and changes the point state in place.
 */
package com.cyvorio.rc.ocr.bean;

import com.cyvorio.rc.commons.bean.OcrQuestionBean;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parts of a homework check record as the record list and the record detail pages read them.
 */
public class OcrCheckRecordInfo {

    /**
     * One checked photo: its id, the group (day) it belongs to with that group's info text, its
     * questions, and whether it is selected in edit mode.
     */
    public static class CorrectRecord implements Serializable {

        public String recordId;

        public String groupKey;

        public String groupInfo;

        /**
         * Never null: it starts empty and stays empty when the JSON has no "questions" array.
         */
        public ArrayList<QuestionItem> questions = new ArrayList<QuestionItem>();

        /**
         * Not read from JSON; it starts false and is toggled while in edit mode.
         */
        public boolean checked;

        public CorrectRecord() {
        }

        public CorrectRecord(JSONObject json) {
            recordId = json.optString("recordId");
            groupKey = json.optString("groupKey");
            groupInfo = json.optString("groupInfo");
            JSONArray questionArray = json.optJSONArray("questions");
            if (questionArray != null) {
                for (int i = 0; i < questionArray.length(); i++) {
                    // Pages keep the order of the JSON array, so index 0 is the page the list cell
                    // shows.
                    questions.add(new QuestionItem(questionArray.optJSONObject(i)));
                }
            }
        }
    }

    /**
     * One checked page of a record: the page picture, how many questions it has and how many are
     * wrong, its question points, and the task and image ids a result change is sent with.
     */
    public static class QuestionItem implements Serializable {

        public String questionId;

        public String taskId;

        public String imgId;

        public String picUrl;

        public int questionCount;

        public int wrongCount;

        /**
         * Never null: it stays empty when the JSON has no "points" array.
         */
        public ArrayList<OcrQuestionPointBean> points = new ArrayList<OcrQuestionPointBean>();

        public QuestionItem() {
        }

        public QuestionItem(JSONObject json) {
            questionId = json.optString("questionId");
            taskId = json.optString("taskId");
            imgId = json.optString("imgId");
            picUrl = json.optString("picUrl");
            // Both counts are 0 when the key is absent.
            questionCount = json.optInt("questionCount");
            wrongCount = json.optInt("wrongCount");
            JSONArray pointArray = json.optJSONArray("points");
            if (pointArray != null) {
                for (int i = 0; i < pointArray.length(); i++) {
                    JSONObject pointJson = pointArray.optJSONObject(i);
                    OcrQuestionBean bean = new OcrQuestionBean();
                    bean.result = pointJson.optString("result");
                    // A missing key gives "", which the detail pages' isEmpty test treats as not
                    // wrong, so no red mark is drawn.
                    bean.errorName = pointJson.optString("errorName");
                    bean.errorReason = pointJson.optString("errorReason");
                    // The array order is left, top, right, bottom, as fractions of the page size
                    // that PageLayout multiplies by the page's width and height. A missing entry
                    // gives NaN from optDouble.
                    JSONArray pos = pointJson.optJSONArray("pos");
                    if (pos != null) {
                        bean.left = (float) pos.optDouble(0);
                        bean.top = (float) pos.optDouble(1);
                        bean.right = (float) pos.optDouble(2);
                        bean.bottom = (float) pos.optDouble(3);
                    }
                    OcrQuestionPointBean point = new OcrQuestionPointBean();
                    point.bean = bean;
                    // The value 1 means the box was already changed and cannot be changed again.
                    // Any other value, or no key, leaves it changeable.
                    point.canChange = pointJson.optInt("changed") != 1;
                    points.add(point);
                }
            }
        }
    }
}
