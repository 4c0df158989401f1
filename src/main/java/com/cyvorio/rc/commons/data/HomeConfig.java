/*
 * Parses the home-screen configuration from a response's "data" object into flags, counts and
 * nested sections: OCR settings, OCR banners, open-screen and pop-up banner lists, share settings,
 * coin rewards and an example report. parse drives everything. Most sections are built only when
 * their key is present, so a section absent from a response stays null, or keeps the value from an
 * earlier parse on the same object. OpenScreen and PopWindows reuse BannerItem for their entries
 * and also keep the raw JSON text. Two flags are written to AppPrefs as a side effect of parsing.
 */
package com.cyvorio.rc.commons.data;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeConfig extends HttpResult{

	public boolean displayLearningCenter;
	public String payTypes;
	public String englishJiaoCaiKey;
	/**
	 * parse derives hasUnread from this count.
	 */
	public int unreadCount;
	public boolean showDotRead;//是否显示阅读英语分享成功的金币
	public boolean hasUnread;
	public List<OcrBanner> ocrBannerList;
	public OpenScreen openScreen;
	public PopWindows popWindows;
	/**
	 * Becomes true only when the key is present with the value 1, and is left alone when the key
	 * is absent.
	 */
	public boolean hasNewUnreadReport = false;

	public String chineseDictationJiaoCaiKey;//语文听写版本id
	public boolean chineseDictationOpen;//语文听写开关

	public boolean agreePrivacy = false;//用户是否同意包含采集个人信息在内的隐私保护协议
	public OcrConfig ocrConfig;
	public ShareConfig shareConfig;
	public ShareCoin shareCoin;
	public RecCoin recCoin;
	public ExampleReport exampleReport;

	/**
	 * An inner, non-static class, so it needs an enclosing HomeConfig; parse creates it only when
	 * ocrConfig is a JSON object.
	 */
	public class OcrConfig{

		public int maxImageCount;
		public int overtime;
		public boolean hidden;
		public int imageHeight;
		public int storageType;//新接口使用，全科在此上传
		public int storageTypeOne;//旧接口使用，分科在次上传
		public int compressSize;
		public String explainUrl;
		public int imageWidth;
		public String questionUrl;
		public String feedbackUrl;
		public String mineQuestionUrl;
		public String englishFeedbackUrl;
		public String englishQuestionUrl;
		public String englishDictatingFeedbackUrl;
		public String chineseFeedbackUrl;
		public String coverImg;
		public String videoUrl;
		public int videoLength;
		public int versionCode;

		/**
		 * Several keys differ from the field names: maxImg, height, width and ocrExplainUrl fill
		 * maxImageCount, imageHeight, imageWidth and explainUrl. Missing ints read as 0 and
		 * missing strings as empty.
		 */
		public OcrConfig(JSONObject json){
			maxImageCount = json.optInt("maxImg");
			overtime = json.optInt("overtime");
			// Only the value 1 hides; 0, 2 or a missing key all leave hidden false.
			hidden = json.optInt("hidden") == 1;
			imageHeight = json.optInt("height");
			storageType = json.optInt("storageType");
			storageTypeOne = json.optInt("storageTypeOne");
			compressSize = json.optInt("compressSize");
			explainUrl = json.optString("ocrExplainUrl");
			imageWidth = json.optInt("width");
			versionCode = json.optInt("versionCode");
			// The help URLs are read only when ocrHelp is present; otherwise they stay null rather
			// than empty.
			if (json.has("ocrHelp")){
				JSONObject ocrHelp =  json.optJSONObject("ocrHelp");
				questionUrl = ocrHelp.optString("questionUrl");
				feedbackUrl = ocrHelp.optString("feedbackUrl");
				mineQuestionUrl = ocrHelp.optString("mineQuestionUrl");
				englishFeedbackUrl = ocrHelp.optString("englishFeedbackUrl");
				englishQuestionUrl = ocrHelp.optString("englishQuestionUrl");
				englishDictatingFeedbackUrl = ocrHelp.optString("englishDictatingFeedbackUrl");
				chineseFeedbackUrl = ocrHelp.optString("chineseFeedbackUrl");
			}

			// tutorVideo is read without a presence check, so this constructor expects that object
			// in every ocrConfig.
			JSONObject tutorVideo =  json.optJSONObject("tutorVideo");
			coverImg = tutorVideo.optString("coverImg");
			videoUrl = tutorVideo.optString("videoUrl");
			videoLength = tutorVideo.optInt("videoLength");
		}
	}

	/**
	 * A null JSON object leaves pic, title and url null.
	 */
	public static class OcrBanner{

		public String pic;
		public String title;
		public String url;

		public OcrBanner(JSONObject json){
			if(json != null){
				pic = json.optString("pic");
				title = json.optString("title");
				url = json.optString("url");
			}
		}
	}

	/**
	 * flag and count read as 0 when their keys are missing or the object is null.
	 */
	public static class ShareCoin{
		public int flag;
		public int count;

		public ShareCoin(JSONObject json){
			if(json != null){
				flag = json.optInt("flag");
				count = json.optInt("count");
			}
		}
	}

	/**
	 * items is created whenever the JSON is non-null, so it is empty rather than null when "list"
	 * is missing or empty. A non-object element stops the loop, keeping the entries read before
	 * it.
	 */
	public static class OpenScreen{

		public String json;
		public String key;
		public List<BannerItem> items;


		public OpenScreen(JSONObject json){
			if(json != null){
				this.json = json.toString();
				items = new ArrayList<>();
				try {
					key = json.optString("key");
					JSONArray array = json.optJSONArray("list");
					if(array!=null&&array.length()>0){
						for(int i=0; i<array.length(); i++){
							JSONObject mJson = array.getJSONObject(i);
                            BannerItem item = new BannerItem(mJson);
                            items.add(item);
						}
					}
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Built exactly like OpenScreen, but from the popWindows object.
	 */
	public static class PopWindows{

		public String json;
		public String key;
		public List<BannerItem> items;


		public PopWindows(JSONObject json){
			if(json != null){
				this.json = json.toString();
				items = new ArrayList<>();
				try {
					key = json.optString("key");
					JSONArray array = json.optJSONArray("list");
					if(array!=null&&array.length()>0){
						for(int i=0; i<array.length(); i++){
							JSONObject mJson = array.getJSONObject(i);
							BannerItem item = new BannerItem(mJson);
							items.add(item);
						}
					}
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Same shape as ShareCoin, read from the recCoin object.
	 */
	public static class RecCoin{
		public int flag;
		public int count;

		public RecCoin(JSONObject json){
			if(json != null){
				flag = json.optInt("flag");
				count = json.optInt("count");
			}
		}
	}

	//分享引导对应的奖励部分
	public static class ShareConfig{

	    /**
	     * type 	int(0:阅读报告提提到分享;1:展示海报,然后可保存到相册,点击保存按钮获得金币)
	     */
	    public int type;

        /**
         * certificateQRUrl 	String	证书、表彰令二维码
         */
	    public String certificateQRUrl;

        /**
         * resultPageQRUrl 	String	口算、数学应用阅读完成报告二维码
         */
	    public String resultPageQRUrl;

        /**
         * resultPageQRUrl2 	String	作文批改 阅读完成报告二维码
         */
	    public String resultPageQRUrl2;

        /**
         * mainPageQRUrl 	String	小能手二维码
         */
	    public String mainPageQRUrl;

        /**
         * canGetCertificate 	int	是否显示领证书
         */
	    public int canGetCertificate;

        /**
         * picUrl 	String	当type=1时有效,分享的桌面图
         */
	    public String picUrl;


	    /**
	     * 分享的 h5配置信息
	     */
	    public H5Config h5Config;

	    public ShareConfig(JSONObject jsonObject){
	        if(jsonObject != null){
	            this.type = jsonObject.optInt("type");
	            this.certificateQRUrl = jsonObject.optString("certificateQRUrl");
	            this.resultPageQRUrl = jsonObject.optString("resultPageQRUrl");
	            this.resultPageQRUrl2 = jsonObject.optString("resultPageQRUrl2");
	            this.mainPageQRUrl = jsonObject.optString("mainPageQRUrl");
	            this.canGetCertificate = jsonObject.optInt("canGetCertificate");
	            this.picUrl = jsonObject.optString("picUrl");

	            // h5Config is always constructed; when the key is missing, all of its fields stay
	            // null.
	            this.h5Config = new H5Config(jsonObject.optJSONObject("h5Config"));
            }
        }

	    public static class H5Config {
	        public String title;
	        public String subTitle;
	        public String thumbnail;
	        public String url;

	        public H5Config(JSONObject jsonObject) {
	            if (jsonObject != null) {
	                this.title = jsonObject.optString("title");
	                this.subTitle = jsonObject.optString("subTitle");
	                this.thumbnail = jsonObject.optString("thumbnail");
	                this.url = jsonObject.optString("url");
                }
	        }
	    }

	}

	/**
	 * content keeps the whole object as JSON text next to the extracted fields.
	 */
	public static class ExampleReport {
		public String content;

		public long reportTime;
		public String reportUrl;

		// 报告入口标题
		public String title;
		public String desc;

		public ExampleReport(JSONObject jsonObject) {
			if (jsonObject != null) {
				this.content = jsonObject.toString();
				this.reportTime = jsonObject.optLong("reportTime");
				this.reportUrl = jsonObject.optString("reportUrl");
				this.title = jsonObject.optString("title");
				this.desc = jsonObject.optString("desc");
			}
		}
	}

	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		// Without a data object nothing below runs, and every field keeps its previous value.
		JSONObject data = json.optJSONObject("data");
		if (data == null) {
			return;
		}
		displayLearningCenter = data.optBoolean("isDisplayLearningCenter");
		payTypes = data.optString("payTypes");
		unreadCount = data.optInt("unreadCount");
		// The string form must be exactly "1"; optString converts a numeric 1 to "1" as well, so
		// both forms match.
		showDotRead = TextUtils.equals(data.optString("showDotRead"), "1");
		// Both flags are saved to AppPrefs on every parse that gets past the data check.
		AppPrefs.putBoolean("isShowDotReading" , showDotRead);
		AppPrefs.putBoolean("isDisplayLearningCenter" , displayLearningCenter);
		// Recomputed on each parse: an unreadCount of 3 gives true, while 0, a negative count or a
		// missing key gives false.
		if(unreadCount > 0){
			hasUnread = true;
		}else{
			hasUnread = false;
		}
		JSONObject ocrConfigObj = data.optJSONObject("ocrConfig");
		if(ocrConfigObj != null) {
			ocrConfig  = new OcrConfig(ocrConfigObj);
		}


		// A fresh list replaces the old one whenever the key exists, even if its value is not an
		// array, in which case the list ends up empty.
		if(data.has("ocrBannerList")){
			try {
				ocrBannerList = new ArrayList<OcrBanner>();
				JSONArray array = data.optJSONArray("ocrBannerList");
				if(array!=null&&array.length()>0){
					for(int i=0; i<array.length(); i++){
						OcrBanner banner = new OcrBanner(array.getJSONObject(i));
						ocrBannerList.add(banner);
					}
				}

			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		// Sections guarded by has keep their earlier objects when a later response omits their
		// key.
		if(data.has("shareConfig")){
			shareConfig = new ShareConfig(data.optJSONObject("shareConfig"));
		}

		if(data.has("shareCoin")){
			shareCoin = new ShareCoin(data.optJSONObject("shareCoin"));
		}

		if(data.has("recCoin")){
			recCoin = new RecCoin(data.optJSONObject("recCoin"));
		}

		// Overwritten on every parse, and becomes an empty string when the key is missing.
		englishJiaoCaiKey = data.optString("englishJiaoCaiKey");

		if(data.has("openScreen")){
			openScreen = new OpenScreen(data.optJSONObject("openScreen"));
		}

		if(data.has("popWindows")){
			popWindows = new PopWindows(data.optJSONObject("popWindows"));
		}

		if (data.has("hasNewUnreadReport")) {
			hasNewUnreadReport = (data.optInt("hasNewUnreadReport") == 1);
		}

		if (data.has("exampleReport")) {
			exampleReport = new ExampleReport(data.optJSONObject("exampleReport"));
		}

		if (data.has("chineseDictationOpen")) {
			chineseDictationOpen = (data.optInt("chineseDictationOpen") == 1);
		}

		// Like englishJiaoCaiKey, this is overwritten on every parse, unlike the has-guarded flags
		// above it.
		chineseDictationJiaoCaiKey = data.optString("chineseDictationJiaoCaiKey");

		// Read without a presence check, so a missing isAgreePrivacy resets agreePrivacy to false.
		agreePrivacy = (data.optInt("isAgreePrivacy") == 1);
	}
}
