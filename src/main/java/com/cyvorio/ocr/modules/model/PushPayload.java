/*
 * The constructor copies a push message's fields from JSON; a null object leaves every field at
 * its default.
 */
package com.cyvorio.ocr.modules.model;

import org.json.JSONObject;

import java.io.Serializable;

public class PushPayload<T> implements Serializable {

	public int msgType;
	public String title; // 标题
	public String content;// 摘要
	public String webTitle; // 网页标题
	public String webUrl; // 网页地址

	public String pushInfoType;
	public String pushDotId;

	public PushPayload(JSONObject json) {
		if (json != null) {
			msgType = json.optInt("msgType");
			title = json.optString("title");
			content = json.optString("content");
			webTitle = json.optString("webTitle");
			webUrl = json.optString("webUrl");
			// Both extInfo fields stay null unless "extInfo" is present and holds an object.
			if(json.has("extInfo")){
				JSONObject extObject = json.optJSONObject("extInfo");
				if (extObject != null) {
					pushInfoType = extObject.optString("pushInfoType");
					pushDotId = extObject.optString("pushDotId");
				}
			}
		}
	}

	@Override
	public String toString() {
		// Joins every field into a single line of text.
		return "PushInfo [msgType" + msgType + ", title=" + title + ", content=" + content + ", webTitle=" + webTitle
				+ ", webUrl=" + webUrl + ", pushInfoType=" + pushInfoType 
				+ ", pushDotId=" + pushDotId;
	}
}
