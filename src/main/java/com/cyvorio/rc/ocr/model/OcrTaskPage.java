/*
 * Holds one page of OCR-checked tasks. parse Base64-decodes the "data" string, decrypts it with
 * DES using keyPrefix + keySuffix as the key, and reads the resulting JSON for paging fields, a
 * "list" of DailyTask and an optional "reportList" of ReportItem. Each DailyTask builds one
 * TaskDetail per image, and each TaskDetail builds one AnswerMark and one ViewConfig per
 * recognised answer. Any failure during parsing is printed, and whatever was filled in before it
 * remains.
 */
package com.cyvorio.rc.ocr.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.data.ViewConfig;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class OcrTaskPage extends HttpResult implements Serializable{
    public int totalPages;

    public int nextPageNo;

    public boolean hasMore;

    /**
     * Starts empty and only grows, so parsing twice into one instance accumulates tasks, and the
     * same holds for reports.
     */
    public ArrayList<DailyTask> tasks = new ArrayList();

    /**
     * parse joins the two halves into the DES key. DESKeySpec uses the first 8 bytes of the key's
     * bytes and throws if there are fewer.
     */
    private String keyPrefix = "<key-part-1>";
    private String keySuffix = "<key-part-2>";

    /**
     * PKCS5 padding is the same as PKCS7 for DES's 8-byte block, and every JCE provider has it.
     */
    public String transformation = "DES/ECB/PKCS5Padding";

	public ArrayList<ReportItem> reports = new ArrayList();


    /**
     * Builds a DES key from the key's default-charset bytes, initialises the cipher with
     * this.transformation in mode 2 (Cipher.DECRYPT_MODE) and returns the plaintext bytes. Any
     * failure, such as a short key, bad padding or input not a multiple of 8 bytes, is rethrown
     * wrapped in a plain Exception.
     */
    public byte[] decrypt(String key, byte[] data) throws Exception {
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(2, securekey);
            byte[] bOut = cipher.doFinal(data);

            return bOut;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Returns an empty string on any failure, including a null input, because every Throwable is
     * caught. The plaintext is turned into text with the platform default charset.
     */
    public String decryptBase64String(String key, String base64String) {
        String str = "";
        try {
            byte[] data = Base64.decodeBase64(base64String.getBytes());
            byte[] bOut = decrypt(key, data);

            str = new String(bOut); } catch (Throwable localThrowable) {
        }
        return str;
    }


    @Override
    public void parse(JSONObject json){
        super.parse(json);

        try {
            JSONObject json1 = null;

            JSONObject json2 = null;
            // optString returns "" when "data" is absent. An empty decryption result makes the
            // JSONObject constructor throw, which is caught below, so every field keeps its
            // default.
            String jsonStr = decryptBase64String(this.keyPrefix + this.keySuffix, json.optString("data")).toString();
            json1 = new JSONObject(jsonStr);
            if (json1 != null) {
                this.totalPages = json1.optInt("totalPages");
                this.nextPageNo = json1.optInt("nextPageNo");
                // True only when the value equals 1.
                this.hasMore = (json1.optInt("hasMore") == 1);

                JSONArray jsonArr = json1.optJSONArray("list");

                if ((jsonArr != null) && (jsonArr.length() > 0)) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        json2 = jsonArr.optJSONObject(i);
                        DailyTask dailyTask = new DailyTask(json2);
                        this.tasks.add(dailyTask);
                    }
                }

                // reportList is optional. When it is missing, reports stays empty.
                if(json1.has("reportList")){
                    jsonArr = json1.optJSONArray("reportList");
                    if((jsonArr != null) && (jsonArr.length() > 0)){
                        for(int i = 0; i < jsonArr.length(); i++){
                            json2 = jsonArr.optJSONObject(i);
                            ReportItem reportItem = new ReportItem(json2);
                            this.reports.add(reportItem);
                        }
                    }
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * One day's task as sent by the server. checked and expanded are not read from JSON and start
     * false.
     */
    public static class DailyTask implements Serializable {
        public ArrayList<TaskDetail> details = new ArrayList();

        public int taskId;
        public int status;
        public int totalCount;
        public int correctQuestions;
        public int completeCount;
        public int totalQuestions;

        public int index;
        public String week;
        public String date;
        public long time;
        public String picUrl;

        public boolean checked;
        public boolean expanded = false;

        public ReportItem report;

        public DailyTask(){}

        /**
         * totalCount is read from "totalCnt" and completeCount from "completeCnt".
         * correctQuestions and totalQuestions are taken from the first detail only: details
         * scoring 8 of 10 and 5 of 6 leave the task at 8 of 10.
         */
        public DailyTask(JSONObject data){
            this.taskId = data.optInt("taskId");
            this.status = data.optInt("status");
            this.totalCount = data.optInt("totalCnt");
            this.completeCount = data.optInt("completeCnt");
            this.time = data.optLong("time");
            this.date = data.optString("date");
            this.picUrl = data.optString("picUrlMini");
            this.week = data.optString("week");

            JSONArray taskDetailArray = data.optJSONArray("taskDetail");
            if(taskDetailArray != null) {
                JSONObject jsonObject = null;
                for(int i = 0; i < taskDetailArray.length(); i++){
                    jsonObject = taskDetailArray.optJSONObject(i);
                    TaskDetail taskDetail = new TaskDetail(jsonObject);
                    if(i == 0){
                        correctQuestions = taskDetail.correctQuestions;
                        totalQuestions = taskDetail.totalQuestions;
                    }
                    // Each detail is given the array length, its own position and the owning
                    // taskId, so it can be shown on its own: the third of three gets index 2 and
                    // size 3.
                    taskDetail.size = taskDetailArray.length();
                    taskDetail.index = i;
                    taskDetail.taskId = taskId;
                    details.add(taskDetail);
                }
            }
        }

        /**
         * Builds an entry from a position, date and week only. Counts stay zero and details stays
         * empty.
         */
        public DailyTask(int index, String date, String week){
            this.index = index;
            this.date = date;
            this.week = week;
        }

        public int getIndex(){
            return index;
        }
    }

    /**
     * One checked image together with its recognised answers.
     */
    public static class TaskDetail implements Serializable{
        public int imgId;
        public String picUrl;
        public int wrongCount = 0;
        public int resultCount = 0;
        public int totalQuestions;
        public int correctQuestions;

        public int index;
        public int size;
        public int taskId;

        public ArrayList<AnswerMark> answers;

        public ArrayList<ViewConfig> positions;

        public TaskDetail(){}

        public TaskDetail(JSONObject data){
            imgId = data.optInt("imgId");
            picUrl = data.optString("picUrl");
            totalQuestions = data.optInt("totalQuestionCount");
            correctQuestions = data.optInt("correctQuestionCount");

            JSONArray resultArray = data.optJSONArray("result");
            answers = new ArrayList<>();
            positions = new ArrayList<>();
            // resultCount is the number of "result" entries. wrongCount counts those not marked
            // correct.
            resultCount = resultArray.length();
            for(int i = 0; i < resultArray.length(); i++){
                JSONObject jsonObject = resultArray.optJSONObject(i);
                AnswerMark answer = new AnswerMark();
                ViewConfig viewConfig = new ViewConfig();
                JSONArray posArray = jsonObject.optJSONArray("pos");
                // "pos" is read in the order startX, startY, endX, endY. A missing element gives
                // NaN from optDouble.
                viewConfig.startX = (float) posArray.optDouble(0);
                viewConfig.startY = (float) posArray.optDouble(1);
                viewConfig.endX = (float) posArray.optDouble(2);
                viewConfig.endY = (float) posArray.optDouble(3);

                answer.answer = jsonObject.optInt("answer");

                // Only answer 1 counts as correct. Any other value, including 0 from a missing
                // key, sets checked and increments wrongCount: answers 1, 0, 2 give wrongCount 2
                // with resultCount 3.
                viewConfig.checked = (answer.answer != 1);
                if(viewConfig.checked){
                    wrongCount++;
                }

                // Optional keys overwrite the ViewConfig defaults only when present: reason goes
                // to url, knowName to title, reasonex to desc, inWrongQuestion to y and resultId
                // to type.
                if(jsonObject.has("reason")){
                    viewConfig.url = jsonObject.optString("reason");
                }

                if(jsonObject.has("knowName")){
                    viewConfig.title = jsonObject.optString("knowName");
                }

                if(jsonObject.has("reasonex")){
                    viewConfig.desc = jsonObject.optString("reasonex");
                }

                if(jsonObject.has("inWrongQuestion")){
                    viewConfig.y = jsonObject.optInt("inWrongQuestion");
                }

                if(jsonObject.has("resultId")){
                    viewConfig.type = jsonObject.optInt("resultId");
                }

                JSONObject contentObject = jsonObject.optJSONObject("content");

                viewConfig.name = contentObject.optString("data");

                // The same ViewConfig instance is referenced by the answer and by positions, so a
                // change through one shows in the other.
                answer.position = viewConfig;

                positions.add(viewConfig);

                answers.add(answer);
            }
        }
    }

    /**
     * A null JSON object leaves every field at its default.
     */
    public static class ReportItem implements Serializable {
        public long reportTime;
        public String reportUrl;
        public String title;
        public String desc;

        public ReportItem(){}

        public ReportItem(JSONObject data) {
            if(data != null) {
                reportTime = data.optLong("reportTime");
                reportUrl = data.optString("reportUrl");
                title = data.optString("title");
                desc = data.optString("desc");
            }
        }
    }

    /**
     * Pairs the raw answer code with its box from TaskDetail.
     */
    public static class AnswerMark implements Serializable {
        public int answer;
        public ViewConfig position;
    }
}
