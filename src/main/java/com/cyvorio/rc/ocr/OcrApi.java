/*
 * Builds the URLs and request objects for the check, subject, user and composition endpoints as
 * static methods that read shared settings from OcrConfig. getServerUrl picks the host from
 * OcrConfig's server environment, and buildApiUrl joins that host with an endpoint path and the
 * query from buildCommonQuery. Most String getters then append their own '&name=value' pairs. The
 * ApiRequest builders use the same URL but carry their arguments as Header entries in params, and
 * three of them also add the set from buildCompositionCommonParams. OcrConfig must be filled, for
 * instance by OcrConfig.initDefaults, before these run, or the query carries 'null' values.
 */
package com.cyvorio.rc.ocr;

import android.os.Build;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.http.Header;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.AppUtils;
import com.cyvorio.rc.commons.DeviceInfo;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrApi extends ApiUrls {
    /**
     * 请求服务器地址
     */
    public static String getServerUrl() {
        StringBuffer strUrl = new StringBuffer();
        strUrl.append("https");
        String hostUrl;
        // 0, 1 and 2 select the dev, qa and staging hosts with their ports. 3 and any other value
        // fall through to the production host, so an unknown environment still yields a complete
        // base URL.
        switch (OcrConfig.getServerEnv()) {
            case 0:
                hostUrl = "://dev.example:8758/";
                break;

            case 1:
                hostUrl = "://qa.example:8001/";
                break;

            case 2:
                hostUrl = "://staging.example:8143/";
                break;
            case 3:
                hostUrl = "://prod.example/";
                break;
            default:
                hostUrl = "://prod.example/";
                break;
        }
        // Every host string ends with '/', and the endpoint paths callers pass to buildApiUrl have
        // no leading slash, so the two join cleanly.
        strUrl.append(hostUrl);
        return strUrl.toString();
    }

    /**
     * The result always contains the '?' that buildCommonQuery writes, which is why callers append
     * their extra parameters with '&'. For example, 'check/check/del-history' becomes the server
     * URL, then that path, then '?source=androidOCR&version=...'.
     */
    public static String buildApiUrl(String url) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(getServerUrl());
        strBuffer.append(url);
        strBuffer.append(buildCommonQuery());
        return strBuffer.toString();
    }

    public static String buildCommonQuery() {
        StringBuilder sb = new StringBuilder();
        // source is the literal 'androidOCR' and version comes from the installed version code.
        // The header builders instead use OcrConfig.getSource() and getVersion(), so the two can
        // differ if those were set to other values.
        sb.append("?source=").append("androidOCR");
        sb.append("&version=").append(AppUtils.getVersionCode(OcrConfig.app.getAppContext()));
        String token = OcrConfig.getToken();
        // An empty or null token leaves the token pair out entirely. A present token is
        // URL-encoded so that characters such as '&' or '=' inside it cannot split the query.
        if (!TextUtils.isEmpty(token)) {
            try {
                sb.append("&token=");
                sb.append(URLEncoder.encode(token, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // '&token=' has already been appended at this point, so if encoding failed the
                // query would keep that key with no value.
                ThrowableExtension.printStackTrace(e);
            }
        }
        sb.append("&appVersion=").append(OcrConfig.getAppVersion());
        sb.append("&platform=").append("Android");
        sb.append("&appName=").append(OcrConfig.getAppName());
        sb.append("&channel=").append(OcrConfig.getChannel());
        // Values other than the token are appended as they are, and a null OcrConfig value appears
        // as the text 'null'.
        sb.append("&deviceId=" + OcrConfig.getDeviceId());
        sb.append("&deviceVersion=" + Build.VERSION.RELEASE);
        // Spaces are removed from the model name, so 'Pixel 7' is sent as 'Pixel7'.
        sb.append("&deviceType=" + Build.MODEL.replaceAll(" ", ""));
        return sb.toString();
    }

    /**
     * Carries the same fields as buildCommonQuery, but as Header pairs with unencoded values and
     * with source and version taken from OcrConfig. A new list is created on each call, so
     * buildTaskParams can append to it without affecting other callers.
     */
    public static ArrayList<Header> buildCommonParams() {
        ArrayList<Header> headers = new ArrayList<>();
        headers.add(new Header("source", OcrConfig.getSource()));
        headers.add(new Header("version", OcrConfig.getVersion()));
        String token = OcrConfig.getToken();
        // As in the query, the token header is only added when the token is non-empty.
        if (!TextUtils.isEmpty(token)) {
            headers.add(new Header("token", token));
        }
        headers.add(new Header("appVersion", OcrConfig.getAppVersion()));
        headers.add(new Header("platform", "Android"));
        headers.add(new Header("appName", OcrConfig.getAppName()));
        headers.add(new Header("channel", OcrConfig.getChannel()));
        headers.add(new Header("deviceId", OcrConfig.getDeviceId()));
        headers.add(new Header("deviceVersion", Build.VERSION.RELEASE));
        headers.add(new Header("deviceType", Build.MODEL.replaceAll(" ", "")));
        return headers;
    }

    public static String getFeedbackToOcrFaultUrl(int taskId, int imgId) {
        StringBuffer strBuffer = new StringBuffer();
        // taskId and imgId follow the common query, giving a URL such as
        // '...feedback-to-ocrfault?source=androidOCR&...&taskId=5&imgId=2'.
        strBuffer.append(buildApiUrl("check/check/feedback-to-ocrfault"));
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        strBuffer.append("&imgId=");
        strBuffer.append(imgId);
        return strBuffer.toString();
    }

    public static String getTaskImgOcrResultUrl(int taskId, int imgId) {
        StringBuffer strBuffer = new StringBuffer();
        // Uses the same path as getTaskOcrResultUrl, narrowed to one image by imgId.
        strBuffer.append(buildApiUrl("check/check/get-task-ocrresult"));
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        strBuffer.append("&imgId=");
        strBuffer.append(imgId);
        return strBuffer.toString();
    }

    public static String getTaskOcrResultUrl(int taskId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/get-task-ocrresult"));
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        return strBuffer.toString();
    }

    public static String getUploadQuestionPicUrl(String imgUrl, int taskId, int imgcnt) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/upload-question-pic"));
        strBuffer.append("&imgUrl=");
        strBuffer.append(imgUrl);
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        strBuffer.append("&imgCnt=");
        strBuffer.append(imgcnt);
        // buildCommonQuery has already written deviceId, so this query carries the deviceId pair
        // twice.
        strBuffer.append("&deviceId=");
        strBuffer.append(OcrConfig.getDeviceId());
        return strBuffer.toString();
    }

    /**
     * Unlike the query and header builders, this replaces spaces in the model with '_' instead of
     * removing them, so 'Pixel 7' becomes 'Pixel_7'.
     */
    public static JSONObject buildCommonParamsJson() throws JSONException {
        JSONObject parameter = new JSONObject();
        parameter.put("source", OcrConfig.getSource());
        parameter.put("version", OcrConfig.getVersion());
        parameter.put("channel", OcrConfig.getChannel());
        // Android's JSONObject removes a key whose value is null, so a null device id or token
        // leaves that key out. Any exception here is swallowed, and the object is returned with
        // whichever keys were put before it.
        try {
            parameter.put("deviceId", OcrConfig.getDeviceId());
            parameter.put("deviceVersion", Build.VERSION.RELEASE);
            parameter.put("deviceType", Build.MODEL.replace(" ", "_"));
            parameter.put("token", OcrConfig.getToken());
        } catch (Exception e) {
        }
        return parameter;
    }

    public static String getGrowthRecordUrl(long lastCommentId, long reportTime) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/get-growth-record"));
        // lastCommentId is sent under the name lastTaskId.
        strBuffer.append("&lastTaskId=" + lastCommentId);
        strBuffer.append("&lastReportTime=" + reportTime);
        return strBuffer.toString();
    }

    /**
     * One page of the check records by page number (the record list and detail pages).
     */
    public static String getCheckRecordListUrl(int page) {
        StringBuffer strBuffer = new StringBuffer();
        // Uses the growth-record path as getGrowthRecordUrl does, but selects by page number
        // instead of by last task id and report time.
        strBuffer.append(buildApiUrl("check/check/get-growth-record"));
        strBuffer.append("&page=" + page);
        return strBuffer.toString();
    }

    public static String getDelHistoryUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/del-history"));
        return strBuffer.toString();
    }

    public static ArrayList<Header> buildTaskParams(String taskId) {
        // taskId is appended to a fresh buildCommonParams list, so it ends up after all the common
        // headers.
        ArrayList<Header> params = buildCommonParams();
        params.add(new Header("taskId", taskId));
        return params;
    }

    public static String getDelAllHistoryUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/del-all-historys"));
        return strBuffer.toString();
    }

    public static String getAddCertificateUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/share/add-certificate"));
        return strBuffer.toString();
    }

    public static String getShareCoinUrl(int type) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/share/get-share-coin"));
        strBuffer.append("&type=" + type);
        return strBuffer.toString();
    }

    public static String getRegisterChannelUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/user/register-channel"));
        return strBuffer.toString();
    }

    public static String getSectionUrl(String jiaoCaiId, int gradeId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("subject/english/get-section"));
        strBuffer.append("&jiaoCaiId=" + jiaoCaiId);
        // The gradeId argument is sent under the name volume.
        strBuffer.append("&volume=" + gradeId);
        return strBuffer.toString();
    }

    public static String getEnglishFeedbackUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check-english/feedback-to-ocrfault"));
        return strBuffer.toString();
    }

    public static String getEnglishFeedbackListUrl(int type) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check-english/get-english-feedback-list"));
        strBuffer.append("&type=");
        strBuffer.append(type);
        return strBuffer.toString();
    }

    public static String getEnglishPreviewQuestionsUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("subject/english/preview-questions"));
        return strBuffer.toString();
    }

    public static String getEnglishTaskOcrResultUrl(int taskId, String imgId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check-english/get-task-ocrresult"));
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        strBuffer.append("&imgId=");
        strBuffer.append(imgId);
        return strBuffer.toString();
    }

    public static String getEnglishUploadQuestionPicUrl(String imgUrl, int taskId, int imgcnt,
                                                        String textbookId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check-english/upload-question-pic"));
        strBuffer.append("&imgUrl=");
        strBuffer.append(imgUrl);
        strBuffer.append("&taskId=");
        strBuffer.append(taskId);
        strBuffer.append("&imgCnt=");
        strBuffer.append(imgcnt);
        // The textbookId argument is sent under the name questionList.
        strBuffer.append("&questionList=");
        strBuffer.append(textbookId);
        return strBuffer.toString();
    }

    public static String getAddWrongQuestionUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/add-wrong-question"));
        return strBuffer.toString();
    }

    public static String getDelWrongQuestionUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/del-wrong-question"));
        return strBuffer.toString();
    }

    public static String getWrongQuestionListUrl(int lastWrongQuestionId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("check/check/get-wrong-question-list"));
        strBuffer.append("&lastWrongQuestionId=").append(lastWrongQuestionId + "");
        return strBuffer.toString();
    }

    public static String getHonorWallUrl(String lastCertId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/user/honor-wall"));
        // lastCertId is appended as given, so a null argument becomes the text 'null'.
        strBuffer.append("&lastCertId=").append(lastCertId);
        return strBuffer.toString();
    }

    public static String getChineseSectionUrl(String jiaoCaiId, int gradeId) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("subject/chinese/get-section"));
        strBuffer.append("&jiaoCaiId=" + jiaoCaiId);
        strBuffer.append("&volume=" + gradeId);
        return strBuffer.toString();
    }

    public static String getJiaoCaiUrl(String subject) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("subject/subject/get-jiao-cai"));
        strBuffer.append("&type=" + subject);
        return strBuffer.toString();
    }

    public static String getChinesePreviewQuestionsUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("subject/chinese/preview-questions"));
        return strBuffer.toString();
    }


    /**
     * This URL is built by hand with its own "?" and buildCommonQuery(true) in place of the OCR
     * common query, so the query fields differ from every other endpoint.
     */
    public static String getCityVersionUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(getServerUrl());
        sb.append("user/app/city-version?");
        sb.append(buildCommonQuery(true));
        return sb.toString();
    }

    public static String getCitySchoolUrl(String version) {
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("user/app/get-city-school"));
        sb.append("&cityId=");
        // The argument named version is sent as cityId.
        sb.append(version);
        return sb.toString();
    }

    public static String getMatchSchoolUrl(String cityId, String keyword) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/app/get-match-school"));
        // The city filter is dropped when it is empty, and keyword is always sent.
        if (!TextUtils.isEmpty(cityId)) {
            strBuffer.append("&cityId=");
            strBuffer.append(cityId);
        }
        try {
            // The outer append runs before URLEncoder.encode is called, so on failure '&keywords='
            // would remain with no value. Encoding turns spaces into '+' and non-ASCII text into
            // %XX bytes.
            strBuffer.append("&keywords=").append(URLEncoder.encode(keyword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return strBuffer.toString();
    }

    public static String getUpdateRoleInfoUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/user/update-role-info"));
        return strBuffer.toString();
    }

    public static String getAgreePrivacyUrl() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(buildApiUrl("user/user/agree-privacy"));
        return strBuffer.toString();
    }

    public static ApiRequest buildUploadPicRequest(String imgUrl, int taskId, int imgCnt) {
        // The ApiRequest builders keep endpoint arguments out of the URL and put them in params as
        // Header pairs, while the URL still carries the common query from buildApiUrl.
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/upload-question-pic"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("imgUrl", imgUrl));
        apiRequest.params.add(new Header("taskId", taskId + ""));
        apiRequest.params.add(new Header("imgCnt", imgCnt + ""));
        return apiRequest;
    }

    public static ApiRequest buildOcrResultRequest(String imgId, int taskId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-task-ocrresult"));
        apiRequest.url = sb.toString();
        // Appending "" leaves the string unchanged, except that a null imgId becomes the text
        // 'null'.
        apiRequest.params.add(new Header("imgId", imgId + ""));
        apiRequest.params.add(new Header("taskId", taskId + ""));
        return apiRequest;
    }

    public static ApiRequest buildResolveSentenceRequest(String content) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/resolve-sentence"));
        apiRequest.url = sb.toString();
        // The composition common headers come first and keyWord last, so this request carries both
        // the query fields and a second set of header fields.
        apiRequest.params.addAll(buildCompositionCommonParams());
        apiRequest.params.add(new Header("keyWord", content));
        return apiRequest;
    }

    /**
     * Used only by the resolve-sentence, article-evaluation and hot-words requests. Unlike
     * buildCommonParams, it reads the version name and version code straight from the app context
     * and takes the deviceId value from DeviceInfo.getChannel(). It also URL-encodes the model, so
     * 'Pixel 7' becomes 'Pixel+7', and adds the token header even when the token is empty.
     */
    private static ArrayList<Header> buildCompositionCommonParams() {
        ArrayList<Header> headers = new ArrayList<>();
        try {
            //APP版本
            headers.add(new Header("appVersion", AppUtils.getVersionName(BaseApp.getAppContext())));
            //设备ID
            headers.add(new Header("deviceId", DeviceInfo.getChannel()));
            //设备类型
            headers.add(new Header("deviceType", URLEncoder.encode(android.os.Build.MODEL, "UTF-8")));
            //平台来源
            headers.add(new Header("source", "androidOCR"));
            //用户登录后token
            String token = LoginHelper.getLoginId();
            // Only a non-empty token is encoded. An empty or null token is passed through and
            // still added as a header.
            if (!TextUtils.isEmpty(token)) {
                token = URLEncoder.encode(token, "UTF-8");
            }
            headers.add(new Header("token", token));
            //接口版本号
            headers.add(new Header("version", String.valueOf(AppUtils.getVersionCode(BaseApp.getAppContext()))));
        } catch (UnsupportedEncodingException e) {
            // An encoding failure stops the list at the header that failed, and the shorter list
            // is still returned.
            ThrowableExtension.printStackTrace(e);
        }
        return headers;
    }

    public static ApiRequest buildSearchRecommendRequest(int type, String keyWord) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/search-recommend-sentence"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("type", String.valueOf(type)));
        apiRequest.params.add(new Header("keyWord", keyWord));
        return apiRequest;
    }

    public static ApiRequest buildCollectionInfoRequest(String compositionId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-collection-composition-info"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("compositionId", compositionId));
        return apiRequest;
    }

    public static ApiRequest buildMyCompositionInfoRequest(String compositionId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-my-composition-info"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("id", compositionId));
        return apiRequest;
    }

    public static ApiRequest buildEvaluateRequest(String compositionId, int star) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/evaluate-composition"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("compositionId", compositionId));
        apiRequest.params.add(new Header("star", star + ""));
        return apiRequest;
    }

    public static ApiRequest buildCollectCompositionRequest(String compositionId, String title, String content, String info) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/collect-composition"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("compositionId", compositionId));
        apiRequest.params.add(new Header("title", title));
        apiRequest.params.add(new Header("description", content));
        // content is sent as description and info as tags.
        apiRequest.params.add(new Header("tags", info));
        return apiRequest;
    }

    public static ApiRequest buildCollectListRequest(int lastId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-collect-composition-list"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("lastId", lastId + ""));
        // The page size is fixed at 10. lastId is sent as given, turned into text.
        apiRequest.params.add(new Header("pageSize", "10"));
        return apiRequest;
    }

    public static ApiRequest buildMyListRequest(int lastId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-my-composition-list"));
        apiRequest.url = sb.toString();
        // Unlike buildCollectListRequest, no pageSize is sent, so the page size is left to the
        // server.
        apiRequest.params.add(new Header("lastId", lastId + ""));
        return apiRequest;
    }

    public static ApiRequest buildSaveCompositionRequest(String compositionId, String title, String content) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/save-composition"));
        apiRequest.url = sb.toString();
        // The id header is omitted when compositionId is empty or null, so the same endpoint
        // receives saves both with and without an existing id.
        if (!TextUtils.isEmpty(compositionId)) {
            apiRequest.params.add(new Header("id", compositionId));
        }
        apiRequest.params.add(new Header("title", title));
        apiRequest.params.add(new Header("content", content));
        return apiRequest;
    }

    public static ApiRequest buildDeleteMyCompositionRequest(String compositionId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/delete-my-composition"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("id", compositionId));
        return apiRequest;
    }

    public static ApiRequest buildDeleteCollectCompositionRequest(String compositionId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/delete-collect-composition"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("compositionId", compositionId));
        return apiRequest;
    }

    public static ApiRequest buildSaveMultipleCompositionRequest(String imgContent) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/save-multiple-composition"));
        apiRequest.url = sb.toString();
        // imgContent is sent unchanged under the name compositionList.
        apiRequest.params.add(new Header("compositionList", imgContent));
        return apiRequest;
    }

    public static ApiRequest buildArticleEvaluationRequest(String content) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/article-evaluation"));
        apiRequest.url = sb.toString();
        apiRequest.params.addAll(buildCompositionCommonParams());
        apiRequest.params.add(new Header("text", content));
        return apiRequest;
    }

    public static ApiRequest buildHotWordsRequest() {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/hot-words"));
        apiRequest.url = sb.toString();
        apiRequest.params.addAll(buildCompositionCommonParams());
        return apiRequest;
    }

    public static ApiRequest buildSearchSourceMaterialRequest(String key, int grade) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/search-source-material"));
        apiRequest.url = sb.toString();
        // key is sent as text, and grade as its decimal string.
        apiRequest.params.add(new Header("text", key));
        apiRequest.params.add(new Header("grade", String.valueOf(grade)));
        return apiRequest;
    }

    public static ApiRequest buildSourceMaterialDetailRequest(String id, int type) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-source-material-detail"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("id", id));
        apiRequest.params.add(new Header("type", String.valueOf(type)));
        return apiRequest;
    }

    public static ApiRequest buildCollectSourceMaterialRequest(String id, int type, String title, String content, String source) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/collect-source-material"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("id", id));
        apiRequest.params.add(new Header("type", type + ""));
        apiRequest.params.add(new Header("title", title));
        apiRequest.params.add(new Header("content", content));
        // source is sent under the name materialSource.
        apiRequest.params.add(new Header("materialSource", source));
        return apiRequest;
    }

    public static ApiRequest buildDeleteCollectSourceMaterialRequest(String ids) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/delete-collect-source-material"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("ids", ids));
        return apiRequest;
    }

    public static ApiRequest buildCollectSourceMaterialListRequest(int lastId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-collect-source-material-list"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("lastId", lastId + ""));
        // Like buildCollectListRequest, the page size is fixed at 10.
        apiRequest.params.add(new Header("pageSize", "10"));
        return apiRequest;
    }

    public static ApiRequest buildXmindListRequest(int grade, int volume) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-xmind-list"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("grade", grade + ""));
        apiRequest.params.add(new Header("volume", volume + ""));
        return apiRequest;
    }

    public static ApiRequest buildXmindDoneRequest(String xmindId, String nodeId) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/xmind-done-study"));
        apiRequest.url = sb.toString();
        apiRequest.params.add(new Header("xmindId", xmindId));
        apiRequest.params.add(new Header("nodeId", nodeId));
        return apiRequest;
    }

    public static ApiRequest buildXmindCompositionInfoRequest(String sentence, int type) {
        ApiRequest apiRequest = new ApiRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(buildApiUrl("check/check-composition/get-xmind-composition-info"));
        apiRequest.url = sb.toString();
        // sentence is sent as examples, and type as count.
        apiRequest.params.add(new Header("examples", sentence));
        apiRequest.params.add(new Header("count", type + ""));
        return apiRequest;
    }

    public static String getXmindUrl() {
        StringBuffer sb = new StringBuffer();
        // Returns only the built URL, with no parameters beyond the common query.
        sb.append(buildApiUrl("check/check-composition/get-xmind-url"));
        return sb.toString();
    }
}
