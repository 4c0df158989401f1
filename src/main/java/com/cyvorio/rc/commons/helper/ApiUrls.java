/*
 * Builds the request URLs, header lists and query strings that the app sends to its backend, and
 * packs the login token into an encrypted JSON payload. A static server mode picks one of four
 * string-array resources, each holding three base URLs without their scheme, and buildBaseUrl puts
 * http or https in front of the entry for the chosen host. Every endpoint getter goes through
 * buildBaseUrl, so changing the mode or scheme redirects all later URLs. Common client fields are
 * offered both as Header lists (getCommonParams) and as a query string (buildCommonQueryString).
 * Token encryption combines RsaUtils, AesCipher and an MD5 signature, and RsaUtils reads the same
 * server mode to pick its key.
 */
package com.cyvorio.rc.commons.helper;

import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.device.umid.UmidHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.http.Header;
import com.solsabex.framework.security.CodecUtils;
import com.solsabex.framework.security.MD5Util;
import com.solsabex.framework.utils.AppUtils;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.DeviceInfo;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.data.EncryptedTokenResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ApiUrls {

    /**
     * Selects which entry of the mode's URL array is used: php_shark takes index 0, php_pay index
     * 1 and web index 2.
     */
    enum ServerHost
    {
        php_shark,
        php_pay,
        web
    }

    /**
     * Scheme switch read by every URL builder here; a change affects all URLs built afterwards,
     * including the prefixes isApiUrl compares against.
     */
    public static boolean useHttps = true;

    /**
     * Process-wide mode shared with RsaUtils.loadPublicKey, so setting it switches both the base
     * URLs and the RSA key asset; it starts at mode_debug until setServerMode is called.
     */
    private static ServerMode serverMode = ServerMode.mode_debug;

    public static void setServerMode(ServerMode mode) {
        serverMode = mode;
    }

    public static ServerMode getServerMode() {
        return serverMode;
    }

    /**
     * Counts getSendSmsParams calls for the life of the process; nothing in this class resets it.
     */
    private static int smsSendCount = 0;

    /**
     * Each mode maps to one string-array resource in getServerUrlArray; mode_develop and
     * mode_debug also select the test key file in RsaUtils.
     */
    public static enum ServerMode {
        mode_develop(0), mode_debug(1), mode_preview(2), mode_online(3);

        int value;

        private ServerMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Prefix match against the three base URLs of the current mode and scheme, so a URL with the
     * other scheme, or one built for a different mode, gives false. Null or empty input returns
     * false before any resource is read.
     */
    public static boolean isApiUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith(buildBaseUrl(useHttps, ServerHost.php_shark, getServerMode()))
                || url.startsWith(buildBaseUrl(useHttps, ServerHost.php_pay, getServerMode()))
                || url.startsWith(buildBaseUrl(useHttps, ServerHost.web, getServerMode())));
    }

    public static String buildBaseUrl(boolean useHttps, ServerHost serverHost, ServerMode serverMode) {
        String[] serverUrlArray= getServerUrlArray(serverMode);

        String url = serverUrlArray[0];

        switch (serverHost) {
            case php_shark:
                url = serverUrlArray[0];
                break;
            case php_pay:
                url = serverUrlArray[1];
                break;
            case web:
                url = serverUrlArray[2];
                break;
            default:
                url = serverUrlArray[0];
        }

        if (useHttps) {
            return "https" + url;
        } else {
            return "http" + url;
        }
    }

    /**
     * Reads the array through BaseApp's application context, so this can only run once that
     * context is available; the default branch falls back to the online array.
     */
    private static String[] getServerUrlArray(ServerMode serverMode) {
        int res = R.array.online;
        switch (serverMode) {
            case mode_online:
                res = R.array.online;
                break;
            case mode_preview:
                res = R.array.preview;
                break;
            case mode_debug:
                res = R.array.debug;
                break;
            case mode_develop:
                res = R.array.develop;
                break;
            default:
                res = R.array.online;
        }

        return BaseApp.getAppContext().getResources().getStringArray(res);
    }


    /**
     * Base for the user endpoints below: the php_shark host with the current scheme and mode.
     */
    static String getBaseUrl() {
        return buildBaseUrl(useHttps, ServerHost.php_shark, serverMode);
    }

    /**
     * Returns a new list on each call, which is why the endpoint-specific builders can append to
     * it. The token header is added only when the login id is non-empty, while the query-string
     * form below includes a token key whenever needToken is true.
     */
    public static ArrayList<Header> getCommonParams() {
        ArrayList<Header> params = new ArrayList<Header>();
        params.add(new Header("source", "androidOCR"));
        if (!TextUtils.isEmpty(LoginHelper.getLoginId()))
            params.add(new Header("token", LoginHelper.getLoginId()));
        params.add(new Header("channel", LoginHelper.getAppName()));
        params.add(new Header("version", String.valueOf(AppUtils.getVersionCode(BaseApp.getAppContext()))));
        params.add(new Header("appVersion", AppUtils.getVersionName(BaseApp.getAppContext())));
        params.add(new Header("platform", "Android"));
        params.add(new Header("appName", "OCR"));
        params.add(new Header("apiVersion", "3"));
        params.add(new Header("deviceId", DeviceInfo.getChannel()));
        params.add(new Header("deviceVersion", Build.VERSION.RELEASE));
        params.add(new Header("deviceType", Build.MODEL));
        return params;
    }

    /**
     * 生成公共的query参数
     */
    public static String buildCommonQuery(boolean isAppendSplit) {
        return buildCommonQueryString(isAppendSplit, true);
    }

    /**
     * Fields appear in a fixed order, and only deviceType and a non-empty token are URL-encoded;
     * the other values are appended as returned. With needToken true and an empty login id,
     * 'token=' is still appended with the unencoded value. isAppendSplit adds a trailing '&' so
     * the caller can append more parameters.
     */
    public static String buildCommonQueryString(boolean isAppendSplit,
                                                boolean needToken) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("source=").append("androidOCR");
            builder.append("&channel=").append(LoginHelper.getAppName());
            builder.append("&version=").append(
                    String.valueOf(AppUtils.getVersionCode(BaseApp.getAppContext())));
            builder.append("&appVersion=").append(
                    AppUtils.getVersionName(BaseApp.getAppContext()));
            builder.append("&platform=").append("Android");
            builder.append("&appName=").append("OCR");
            builder.append("&apiVersion=").append("3");
            builder.append("&deviceId=").append(DeviceInfo.getChannel());
            builder.append("&deviceVersion=" + Build.VERSION.RELEASE);
            builder.append(
                    "&deviceType="
                            + URLEncoder.encode(Build.MODEL, "UTF-8"));
            if (needToken) {
                String token = LoginHelper.getLoginId();
                if (!TextUtils.isEmpty(token)) {
                    token = URLEncoder.encode(token, "UTF-8");
                }
                builder.append("&").append("token=").append(token);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch is not expected to run; if
            // it did, the string would keep only the fields appended before the failure.
            ThrowableExtension.printStackTrace(e);
        }
        if (isAppendSplit) {
            builder.append("&");
        }
        return builder.toString();
    }

    /**
     * 游客登录
     */
    public static String getTouristLoginUrl() {
        return getBaseUrl() + "user/user/tourist-login";
    }

    public static ArrayList<Header> getTouristLoginParams() {
        return getCommonParams();
    }

    /**
     * 登录
     */
    public static String getLoginUrl() {
        return getBaseUrl() + "user/user/login";
    }

    public static ArrayList<Header> getLoginParams(String mobile, String code) {
        ArrayList<Header> params = getCommonParams();
        params.add(new Header("mobile", mobile));
        params.add(new Header("code", code));
        return params;
    }

    /**
     * 退出
     */
    public static String getLogoutUrl() {
        return getBaseUrl() + "user/user/logout";
    }

    public static ArrayList<Header> getLogoutParams() {
        return getCommonParams();
    }

    /**
     * 发送短信
     */
    public static String getSendSmsUrl() {
        return getBaseUrl() + "user/user/send-sms";
    }

    public static ArrayList<Header> getSendSmsParams(String mobile) {
        ArrayList<Header> params = getCommonParams();
        params.add(new Header("mobile", mobile));
        // Post-increment sends the count from before this call: the first request carries
        // sendCnt=0, the second 1, and so on, across every mobile number.
        params.add(new Header("sendCnt", smsSendCount++ + ""));
        return params;
    }

    /**
     * 客户端配置信息
     */
    public static String getAppConfigUrl() {
        // The common query is built with isAppendSplit false, so the URL ends right after the last
        // common field.
        return new StringBuffer().append(getBaseUrl())
                .append("user/app/config?").append(buildCommonQuery(false))
                .toString();
    }

    /**
     * 获取最新版本
     */
    public static String getAppVersionUrl() {
        return new StringBuffer().append(getBaseUrl())
                .append("user/app/version?").append(buildCommonQuery(false))
                .toString();
    }

    /**
     * 获取七牛token
     */
    public static String getQiniuTokenUrl() {
        // Uses the php_pay host instead of getBaseUrl, so it follows index 1 of the mode's URL
        // array.
        return new StringBuffer()
                .append(buildBaseUrl(useHttps, ServerHost.php_pay, serverMode))
                .append("common/qiniu/get-access-token?")
                .append(buildCommonQuery(false)).toString();
    }

    /**
     * 获取ufile配置
     */
    public static String getUfileSettingUrl() {
        return new StringBuffer()
                .append(buildBaseUrl(useHttps, ServerHost.php_pay, serverMode))
                .append("common/ufile/setting?").append(buildCommonQuery(false))
                .toString();
    }

    /**
     * 用给定的AES key/iv加密token，key/iv本身用RSA公钥加密
     */
    public static String buildEncryptedToken(byte[] aesKey, byte[] aesIv) {
        // Returns a JSON string with three fields. key holds the RSA-encrypted JSON of the AES key
        // and iv as UTF-8 strings. data holds the AES-encrypted JSON of token and userSource.
        // signature holds the AES-encrypted MD5 from buildSignature, keyed by the AES key string.
        // Each binary result is passed through CodecUtils.encode. Any exception, including a
        // missing key asset, makes the method return null.
        try {
            // The list order is the order in which buildSignature concatenates fields, and each
            // name must match a key put into params.
            List<String> fields = new ArrayList<String>();
            fields.add("token");
            fields.add("userSource");
            JSONObject params = new JSONObject();
            params.put("token", LoginHelper.getLoginId());
            params.put("userSource", "susuan");
            RSAPublicKey publicKey = (RSAPublicKey) RsaUtils.loadPublicKey();
            JSONObject keyJson = new JSONObject();
            keyJson.put("key", new String(aesKey, "utf-8"));
            keyJson.put("iv", new String(aesIv, "utf-8"));
            JSONObject result = new JSONObject();
            result.put("key", CodecUtils.encode(RsaUtils.rsaEncrypt(keyJson.toString().getBytes("utf-8"), publicKey)));
            result.put("data", CodecUtils.encode(AesCipher.encrypt(aesKey, aesIv, params.toString())));
            result.put("signature",
                    CodecUtils.encode(AesCipher.encrypt(aesKey, aesIv,
                    buildSignature(fields, params, new String(aesKey, "utf-8")).toString())));
            return result.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * 随机生成AES key/iv加密token，生成的key/iv写回response
     */
    public static String buildEncryptedToken(EncryptedTokenResponse response) {
        // Builds the same payload as the overload above, but the key and iv are created here.
        try {
            List<String> fields = new ArrayList<String>();
            fields.add("token");
            fields.add("userSource");
            JSONObject params = new JSONObject();
            params.put("token", LoginHelper.getLoginId());
            params.put("userSource", "susuan");
            // Requests 32 random bytes for the key and 16 for the iv; 16 bytes matches the AES
            // block size.
            byte[] aesKey = AesCipher.randomBytes(32);
            byte[] aesIv = AesCipher.randomBytes(16);
            // Written to response before encryption so the caller holds the same key and iv as
            // strings; a null response is allowed and only skips this step.
            if (response != null) {
                response.key = new String(aesKey, "utf-8");
                response.iv = new String(aesIv, "utf-8");
            }
            RSAPublicKey publicKey = (RSAPublicKey) RsaUtils.loadPublicKey();
            JSONObject keyJson = new JSONObject();
            keyJson.put("key", new String(aesKey, "utf-8"));
            keyJson.put("iv", new String(aesIv, "utf-8"));
            JSONObject result = new JSONObject();
            result.put("key", CodecUtils.encode(RsaUtils.rsaEncrypt(keyJson.toString().getBytes("utf-8"), publicKey)));
            result.put("data", CodecUtils.encode(AesCipher.encrypt(aesKey, aesIv, params.toString())));
            result.put("signature",
                    CodecUtils.encode(AesCipher.encrypt(aesKey, aesIv,
                    buildSignature(fields, params, new String(aesKey, "utf-8")).toString())));
            return result.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Concatenates each field name and its value in list order, then the key, and hashes the
     * result with MD5. Example: fields token and userSource, with token 'abc', userSource 'U' and
     * key 'K', hash the string 'tokenabcuserSourceUK'. optString gives '' for a missing field, so
     * an absent value adds nothing.
     */
    private static String buildSignature(List<String> fields,
                                         JSONObject params, String key) {
        StringBuffer signatureSb = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            signatureSb.append(fields.get(i));
            signatureSb.append(params.optString(fields.get(i)));
        }
        signatureSb.append(key);

        return MD5Util.md5(signatureSb.toString());
    }

    /**
     * Appends the token only when the activity helper has one, choosing "?" or "&" by whether the
     * URL already has a query; the fixed parameters after it start with "?" when no query exists
     * yet, otherwise with "&".
     */
    public static String buildUrlWithParams(String url, NameValuePair... values) {
        StringBuffer var = new StringBuffer();
        var.append(url);
        /** 拼接入token参数 **/
        try {
            // The token here comes from the activity helper, not LoginHelper, and is skipped when
            // the helper is absent or its token is empty.
            ActivityCallback activityHelper = BaseApp.getActivityHelper();
            if (activityHelper != null
                    && !TextUtils.isEmpty(activityHelper.token)) {
                if (!url.contains("?")) {
                    var.append("?token=" + URLEncoder.encode(activityHelper.token, "UTF-8"));
                } else {
                    var.append("&token="
                            + URLEncoder.encode(activityHelper.token, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        /** 拼接入source参数 **/
        var.append(var.indexOf("?") < 0 ? "?source=androidOCR" : "&source=androidOCR");
        /** 拼接入umid参数 **/
        var.append("&umid=" + UmidHelper.getUmid(BaseApp
                .getAppContext()));
        /** 拼接入channel参数 **/
        var.append("&channel=" + LoginHelper.getAppName());
        /** 拼接入version参数 **/
        var.append("&version=" + AppUtils.getVersionCode(BaseApp.getAppContext()));
        /** 拼接app的productId **/
        var.append("&productId=9");
        /** 拼接接口其他参数 **/
        if (values != null) {
            // Extra pairs are appended in argument order without URL encoding, so callers must
            // pass names and values that are already encoded.
            for (int i = 0; i < values.length; i++)
                var.append("&" + values[i].getName() + "="
                        + values[i].getValue());
        }
        return var.toString();
    }


    public static String buildH5Url(String url, @Nullable HashMap<String, String> params) {
        // An empty or null url returns an empty string rather than a URL holding only the common
        // fields.
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // Adding '?' guarantees that indexOf below finds one, so start is at most url.length(),
        // and rightUrl is empty when no query existed.
        if (!url.contains("?")) {
            url += "?";
        }

        LogUtils.log("h5url", " url:" + url);

        // Example: 'page?x=1' splits into leftUrl 'page?' and rightUrl 'x=1', giving
        // 'page?token=T&source=...&productId=9&x=1'. For 'page', the split gives 'page?' and '',
        // so the result ends with a lone '&'.
        int start = url.indexOf("?") + 1;
        String leftUrl = url.substring(0, start);
        String rightUrl = "";
        if (start <= url.length()) {
            rightUrl = url.substring(start, url.length());
        }
        LogUtils.log("h5url", " leftUrl:" + leftUrl);

        StringBuilder sb = new StringBuilder();
        sb.append(leftUrl);
        String token = LoginHelper.getLoginId();
        LogUtils.log("h5url", " token:" + leftUrl);

        // Any existing query text containing 'token' suppresses the added token, and the next
        // field then starts right after '?' as '?&source='.
        if (!rightUrl.contains("token")) {
            sb.append("token=").append(token);
        }

        sb.append("&source=").append("androidOCR");
        sb.append("&umid=" + UmidHelper.getUmid(BaseApp.getAppContext()));
        sb.append("&channel=" + LoginHelper.getAppName());
        sb.append("&version=" + AppUtils.getVersionCode(BaseApp.getAppContext()));
        sb.append("&productId=9");
        // HashMap iteration order is unspecified, so the extra pairs may appear in any order; keys
        // and values are not URL-encoded.
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append("&").append(key).append("=").append(params.get(key));
            }
        }
        // The original query is kept and placed last, after all the added fields.
        sb.append("&").append(rightUrl);

        return sb.toString();
    }


    public static String getExtInfoUrl() {
        // Unlike the config and version URLs, this one and the delete-user URL pass true, so they
        // end with '&', ready for more parameters.
        return new StringBuffer().append(getBaseUrl())
                .append("user/app/ext-info?").append(buildCommonQuery(true))
                .toString();
    }

    /**
     * 删除用户
     */
    public static String getDeleteUserUrl() {
        return new StringBuffer().append(getBaseUrl())
                .append("user/user/delete-user?").append(buildCommonQuery(true))
                .toString();
    }

    public static ArrayList<Header> getCodeParams(String code) {
        ArrayList<Header> params = getCommonParams();
        params.add(new Header("code", code));
        return params;
    }

}
