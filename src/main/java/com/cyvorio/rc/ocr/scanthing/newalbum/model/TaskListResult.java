/*
 * Parses a task-list response. After the base HttpResult fields, the "data" string is decoded with
 * DesCipher and read for the task id, status and counts, and then every taskDetail element becomes
 * a TaskDetail. Each TaskDetail turns its "result" entries into two index-aligned lists,
 * AnswerResult objects and ViewConfig regions, and each AnswerResult also points at the same
 * region object. Unlike HomeworkTask, all detail entries are read whatever their status, and parse
 * always starts taskDetails as a new list.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.helper.DesCipher;

public class TaskListResult extends HttpResult {

    public int taskId; // 任务id

    public int status; // 任务状态

    public int totalCount;     // 总题数
    public int completeCount;  // 完成总数

    public List<TaskDetail> taskDetails; // 题目详情

    public static class TaskDetail {
        public int imgId;    // 图片id
        public int wrongCount = 0;    //答错题目数
        /**
         * The default of 4 applies only to the no-arg constructor; the JSON constructor overwrites
         * it, with 0 for a missing key.
         */
        public int status = 4;   // 图片对应的题目的状态
        public List<AnswerResult> results;  // 答案结果
        public List<ViewConfig> regions;    // 选区结果

        public TaskDetail() {}

        /**
         * A status of -1 is mapped to 3. A missing "result" array leaves the lists empty.
         */
        public TaskDetail(JSONObject oTaskDetail) {
            // 图片对应的题目的状态
            status = oTaskDetail.optInt("status");
            if (status == -1) {
                status = 3;
            }

            // 图片id
            imgId = oTaskDetail.optInt("imgId");

            // 图片对应的题目的答案结果
            JSONArray resultArray = oTaskDetail.optJSONArray("result");
            results = new ArrayList<>();
            regions = new ArrayList<>();
            // Each pass adds one entry to results and one to regions, so both lists stay the same
            // length and order.
            for (int i = 0; resultArray != null && i < resultArray.length(); i++) {
                JSONObject result = resultArray.optJSONObject(i);

                // 答案结果
                AnswerResult answerResult = new AnswerResult();

                // 选区结果
                ViewConfig region = new ViewConfig();

                // 题所在图片的区域坐标
                JSONArray posarray = result.optJSONArray("pos");
                // pos is read as start x, start y, end x and end y; a missing number becomes NaN.
                region.startX = (float) posarray.optDouble(0);
                region.startY = (float) posarray.optDouble(1);
                region.endX = (float) posarray.optDouble(2);
                region.endY = (float) posarray.optDouble(3);

                answerResult.answer = result.optInt("answer");
                answerResult.line = result.optString("line"); // 文本行
                answerResult.groupId = result.optString("groupId");

                JSONArray array = result.optJSONArray("correct");
                // Each correct entry becomes a CorrectAnswer carrying the result's text line, the
                // right text and a span.
                if (array != null && array.length() > 0) {
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject correctJSON = array.optJSONObject(j);
                        CorrectAnswer correctAnswer = new CorrectAnswer();
                        correctAnswer.line = answerResult.line;
                        correctAnswer.rightText = correctJSON.optString("right");
                        JSONArray indexArray = correctJSON.optJSONArray("index");
                        if (indexArray != null && indexArray.length() > 0) {
                            // A single index covers one position: [5] gives 5 to 6, while [5, 9]
                            // gives 5 to 9; with no index array, both stay 0.
                            correctAnswer.index = indexArray.optInt(0);
                            if (indexArray.length() == 1) {
                                correctAnswer.endIndex = correctAnswer.index + 1;
                            } else {
                                correctAnswer.endIndex = indexArray.optInt(1);
                            }

                        }
                        answerResult.correctAnswers.add(correctAnswer);
                    }
                }

                // 选区结果
                if (answerResult.answer != 1) {
                    // Answer code 1 is right. Any other value, including a missing key read as 0,
                    // marks the region checked and adds to this detail's wrongCount, so codes 1, 0
                    // and 3 give 2.
                    region.checked = true;
                    wrongCount++;
                } else {
                    region.checked = false;
                }

                // 错题的描述信息
                if (result.has("reason")) {
                    // Optional keys are copied only when present, so absent ones keep the
                    // ViewConfig defaults.
                    region.url = result.optString("reason");
                }

                if (result.has("knowName")) {
                    region.title = result.optString("knowName");
                }

                if (result.has("reasonex")) {
                    region.desc = result.optString("reasonex");
                }

                if (result.has("inWrongQuestion")) {
                    region.y = result.optInt("inWrongQuestion");
                }

                if (result.has("resultId")) {
                    region.type = result.optInt("resultId");
                }

                if (result.has("questionId")) {
                    region.color = result.optString("questionId");
                }

                if (result.has("feedbackEnglish")) {
                    region.x = result.optInt("feedbackEnglish");
                }

                if (result.has("content")) {
                    // name is taken from content.data only when the content key is present.
                    region.name = result.optJSONObject("content").optString("data");
                }

                // The AnswerResult and the regions list share the same ViewConfig object, so a
                // change through one shows in the other.
                answerResult.region = region;
                regions.add(region);

                results.add(answerResult);
            }
        }
    }

    @Override
    public void parse(JSONObject oj) {
        // The base HttpResult parse runs first on the outer object.
        super.parse(oj);

        // The "data" string is decoded with DesCipher and the resulting text is then parsed as the
        // task object.
        String content = DesCipher.decodeString(oj.optString("data")).toString();
        // falls back to the outer object when the decoded content is not valid JSON
        JSONObject ob = oj;
        try {
            ob = new JSONObject(content);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (ob == null) {
            return;
        }

        // 任务id
        taskId = ob.optInt("taskId");

        // 任务状态
        status = ob.optInt("status");

        // 总题数
        totalCount = ob.optInt("totalCnt");

        // 完成总数
        completeCount = ob.optInt("completeCnt");

        // 题目详情
        JSONArray taskDetailArray = ob.optJSONArray("taskDetail");
        // Every parse starts a fresh list, replacing the details from any earlier call.
        taskDetails = new ArrayList<>();
        // A missing "taskDetail" array leaves the list empty.
        for (int i = 0; taskDetailArray != null && i < taskDetailArray.length(); i++) {
            JSONObject taskDetailJSON = taskDetailArray.optJSONObject(i);

            // 题目
            TaskDetail taskDetail = new TaskDetail(taskDetailJSON);
            taskDetails.add(taskDetail);
        }
    }

    /**
     * One answer entry; correctAnswers starts empty and is filled only from a non-empty correct
     * array.
     */
    public static class AnswerResult {
        public int answer;  // 答案结果
        public String line; // 文本行
        public String groupId;
        public ViewConfig region; // 获取选区
        public List<CorrectAnswer> correctAnswers = new ArrayList<>(); // 正确的答案
    }
}
