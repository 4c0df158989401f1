/*
 * Builds one homework task's counts and, for its first image, a list of marked question regions.
 * The constructor builds them from a plain JSON object, and parse builds them from an HTTP
 * response after first decoding its "data" string with DesCipher. Both paths read the task-level
 * counts, then only the first taskDetail entry, and when that entry's status is 1 or -100 they
 * turn each result into a ViewConfig. Only the constructor reads homeworkInfo, so parse leaves
 * commitCount, homeworkType and content untouched. regions and wrongCount are only ever added to,
 * so each parse on the same object appends more.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.helper.DesCipher;

public class HomeworkTask extends HttpResult implements Serializable {
    public int taskId;
    public int level;
    public int completeCount; // 完成数量
    public int totalCnt;
    public int homeworkType;
    public int commitCount;
    public int imgId;
    public int questionCount;
    public int correctCount;
    public int errorCount;
    public int rightRate;
    public String imgUrl;
    public String content;
    /**
     * Zero means the image has no results to read; both parsers stop there.
     */
    public int status = 0;
    public List<ViewConfig> regions = new ArrayList<>();
    /**
     * Counts results whose answer code is not 1.
     */
    public int wrongCount = 0;
    /**
     * Length of the result array, counting right and wrong answers alike.
     */
    public int resultCount;

    public HomeworkTask() {}

    public HomeworkTask(JSONObject json) {
        // A null object leaves every field at its default.
        if (json == null)
            return;

        taskId = json.optInt("taskId");
        level = json.optInt("level");
        completeCount = json.optInt("completeCnt");
        totalCnt = json.optInt("totalCnt");
        JSONObject homework = json.optJSONObject("homeworkInfo");
        if (homework != null) {
            commitCount = homework.optInt("commitCnt");
            homeworkType = homework.optInt("homeworkType");
            content = homework.optString("content");
        }

        JSONArray taskDetail = json.optJSONArray("taskDetail");
        // A missing or empty taskDetail array leaves the image fields and regions unset.
        if (taskDetail == null || taskDetail.length() == 0)
            return;
        // Only the first detail entry is read; any further entries are ignored.
        JSONObject detail = taskDetail.optJSONObject(0);
        imgId = detail.optInt("imgId");
        questionCount = detail.optInt("totalCount");
        correctCount = detail.optInt("correctCount");
        errorCount = detail.optInt("errorCount");
        rightRate = detail.optInt("rightRate");
        imgUrl = detail.optString("imgUrl");
        status = detail.optInt("status");
        if (status == 0) {
            return;
        }
        // Only statuses 1 and -100 fill regions; any other non-zero status leaves the list empty.
        switch (status) {
            case 1:
            case -100:
                JSONArray resultArray = detail.optJSONArray("result");
                resultCount = resultArray.length();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject result = resultArray.optJSONObject(i);
                    ViewConfig vc = new ViewConfig();
                    JSONArray posarray = result.optJSONArray("pos");
                    // pos holds start x, start y, end x and end y in that order; a missing number
                    // becomes NaN through optDouble.
                    vc.startX = (float) posarray.optDouble(0);
                    vc.startY = (float) posarray.optDouble(1);
                    vc.endX = (float) posarray.optDouble(2);
                    vc.endY = (float) posarray.optDouble(3);

                    int answerType = result.optInt("answer");
                    // Answer code 1 marks a right answer. Any other value, including a missing key
                    // read as 0, marks the region checked. With codes 1, 0 and 2, wrongCount is 2
                    // and resultCount is 3.
                    if (answerType != 1) {
                        vc.checked = true;
                        wrongCount++;
                    } else {
                        vc.checked = false;
                    }
                    // Each optional key is copied only when present, so absent keys keep the
                    // ViewConfig defaults; the keys land in fields with unrelated names, such as
                    // questionId in color.
                    if (result.has("reason")) {
                        vc.url = result.optString("reason");
                    }
                    if (result.has("knowName")) {
                        vc.title = result.optString("knowName");
                    }
                    if (result.has("reasonex")) {
                        vc.desc = result.optString("reasonex");
                    }
                    if (result.has("questionId")) {
                        vc.color = result.optString("questionId");
                    }
                    if (result.has("feedbackEnglish")) {
                        vc.x = result.optInt("feedbackEnglish");
                    }
                    if (result.has("inWrongQuestion")) {
                        vc.y = result.optInt("inWrongQuestion");
                    }
                    if (result.has("resultId")) {
                        vc.type = result.optInt("resultId");
                    }
                    // name comes from the text under content.data.
                    vc.name = result.optJSONObject("content").optString("data");
                    regions.add(vc);
                }
                break;
        }
    }

    @Override
    public void parse(JSONObject oj) {
        // Without a "data" key nothing is changed.
        if (!oj.has("data"))
            return;

        // The "data" string is decoded with DesCipher and the resulting text is parsed as the task
        // object.
        String content = DesCipher.decodeString(oj.optString("data")).toString();
        // falls back to the outer object when the decoded content is not valid JSON
        JSONObject ob = oj;
        try {
            ob = new JSONObject(content);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (ob == null)
            return;
        // Reads the same task-level keys as the constructor, but not homeworkInfo.
        taskId = ob.optInt("taskId");
        level = ob.optInt("level");
        completeCount = ob.optInt("completeCnt");
        totalCnt = ob.optInt("totalCnt");

        // As in the constructor, a missing or empty taskDetail array leaves the image fields unset
        // (also when "data" could not be decoded).
        JSONArray array= ob.optJSONArray("taskDetail");
        if (array == null || array.length() == 0)
            return;
        JSONObject detail = array.optJSONObject(0);
        // The detail fields are read the same way as in the constructor.
        imgId = detail.optInt("imgId");
        questionCount = detail.optInt("totalCount");
        correctCount = detail.optInt("correctCount");
        errorCount = detail.optInt("errorCount");
        rightRate = detail.optInt("rightRate");
        imgUrl = detail.optString("imgUrl");
        status = detail.optInt("status");
        if (status == 0) {
            return;
        }
        // As in the constructor, only statuses 1 and -100 add regions.
        switch (status) {
            case 1:
            case -100:
                JSONArray resultArray = detail.optJSONArray("result");
                resultCount = resultArray.length();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject result = resultArray.optJSONObject(i);
                    ViewConfig vc = new ViewConfig();
                    JSONArray posarray = result.optJSONArray("pos");
                    vc.startX = (float) posarray.optDouble(0);
                    vc.startY = (float) posarray.optDouble(1);
                    vc.endX = (float) posarray.optDouble(2);
                    vc.endY = (float) posarray.optDouble(3);

                    int answerType = result.optInt("answer");
                    // Answer code 1 is right; anything else is checked and counted in wrongCount,
                    // which keeps growing across repeated parses.
                    if (answerType != 1) {
                        vc.checked = true;
                        wrongCount++;
                    } else {
                        vc.checked = false;
                    }
                    if (result.has("reason")) {
                        vc.url = result.optString("reason");
                    }
                    if (result.has("knowName")) {
                        vc.title = result.optString("knowName");
                    }
                    if (result.has("reasonex")) {
                        vc.desc = result.optString("reasonex");
                    }
                    if (result.has("questionId")) {
                        vc.color = result.optString("questionId");
                    }
                    if (result.has("feedbackEnglish")) {
                        vc.x = result.optInt("feedbackEnglish");
                    }
                    if (result.has("inWrongQuestion")) {
                        vc.y = result.optInt("inWrongQuestion");
                    }
                    if (result.has("resultId")) {
                        vc.type = result.optInt("resultId");
                    }
                    vc.name = result.optJSONObject("content").optString("data");
                    regions.add(vc);
                }
                break;
        }
    }
}
