/*
 * Holds the OCR module's settings in static fields that OcrApi reads when it builds URLs, headers
 * and JSON. Plain getters and setters wrap the fields. initDefaults fills the token, source,
 * versions, app name, device id and server environment. It needs app to be assigned first, because
 * it calls app.getAppContext(). Until then the string fields are null and serverEnv stays 3, which
 * OcrApi maps to the production host.
 */
package com.cyvorio.rc.ocr;

import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.AppUtils;
import com.cyvorio.rc.commons.DeviceInfo;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.helper.ApiUrls;

/**
 * OCR工程的配置
 */
public class OcrConfig {
	/**
	 * 连接超时
	 */
	public static int connectTimeout = 1000;

	/**
	 * 读取超时
	 */
	public static int readTimeout = 1000;

	public static int retryCount = 0;
	
	/**
	 * Both OcrApi's query builder and its header builder skip the token when this is null or
	 * empty.
	 */
	public static String token;

	public static String source;

	public static String version;

	public static String appVersion;

	public static String deviceId;

	/**
	 * The check's poll time limit in seconds (the config's ocrConfig.overtime); 30 until the config arrives.
	 */
	public static int networkType = 30;

	public static String appName;

	/**
	 * 服务器环境，对应OcrApi.getServerUrl中的地址；1表示QA环境，2表示预发布环境，3及其他值表示线上环境
	 */
	private static int serverEnv = 3;

	public static int versionCode;

	public static BaseApp app;

	public static String getToken() {
		return token;
	}

	public static String getSource() {
		return source;
	}

	public static String getVersion() {
		return version;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getAppName() {
		return appName;
	}

	public static int getServerEnv() {
		return serverEnv;
	}

	public static int getNetworkType() {
		return networkType;
	}

	public static int getConnectTimeout() {
		return connectTimeout;
	}

	public static int getReadTimeout() {
		return readTimeout;
	}

	public static int getRetryCount() {
		return retryCount;
	}

	public static String getChannel() {
		// Returns LoginHelper.getAppName() rather than the appName field, so setAppName does not
		// change the channel.
		return LoginHelper.getAppName();
	}

	public static void setToken(String token) {
		OcrConfig.token = token;
	}

	public static void setSource(String source) {
		OcrConfig.source = source;
	}

	public static void setVersion(String version) {
		OcrConfig.version = version;
	}

	public static void setAppVersion(String appVersion) {
		OcrConfig.appVersion = appVersion;
	}

	public static void setDeviceId(String deviceId) {
		OcrConfig.deviceId = deviceId;
	}

	public static void setAppName(String appName) {
		OcrConfig.appName = appName;
	}

	public static void setServerEnv(int serverEnv) {
		OcrConfig.serverEnv = serverEnv;
	}

	public static void setVersionCode(int versionCode) {
		OcrConfig.versionCode = versionCode;
	}

	public static void setNetworkType(int networkType) {
		OcrConfig.networkType = networkType;
	}

	public static void setConnectTimeout(int connectTimeout) {
		OcrConfig.connectTimeout = connectTimeout;
	}

	public static void setReadTimeout(int readTimeout) {
		OcrConfig.readTimeout = readTimeout;
	}

	public static void setRetryCount(int count) {
		OcrConfig.retryCount = count;
	}

	/**
	 * Call this only after app is set, since two of the calls go through app.getAppContext().
	 * versionCode, the timeouts, retryCount and networkType are left unchanged.
	 */
	public static void initDefaults() {
		setToken(LoginHelper.getLoginId());
		setSource("androidOCR");
		setVersion(String.valueOf(AppUtils.getVersionCode(OcrConfig.app.getAppContext())));
		setAppVersion(AppUtils.getVersionName(OcrConfig.app.getAppContext()));
		setAppName("OCR");
		// The device id is taken from DeviceInfo.getChannel().
		setDeviceId(DeviceInfo.getChannel());
		// Replaces the default serverEnv of 3 with the value from ApiUrls' server mode, which
		// getServerUrl then maps to a host.
		setServerEnv(ApiUrls.getServerMode().getValue());
	}
}
