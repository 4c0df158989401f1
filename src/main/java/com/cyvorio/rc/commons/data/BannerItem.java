/*
 * Holds one banner or pop-up entry read from a JSON object, and reports it available only while
 * the device clock in seconds lies strictly between its start and end times.
 */
package com.cyvorio.rc.commons.data;

import android.text.TextUtils;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

public class BannerItem extends HttpResult{
	
	public String itemId;
	public String title;
	public String imgUrl;
	public String gotoUrl;
	public boolean cycleShow;
	
	public long startTime;
	public long endTime;
	
	public BannerItem(JSONObject json) {
		if(json != null){
			itemId = json.optString("itemId");
			title = json.optString("title");
			imgUrl = json.optString("imgUrl");
			gotoUrl = json.optString("gotoUrl");
			// Only the exact string "0" turns cycling off, so a missing key (read as an empty
			// string) leaves cycleShow true.
			if(TextUtils.equals(json.optString("isCycleShow"), "0")){
				cycleShow = false;
			}else{
				cycleShow = true;
			}
			
			startTime = json.optLong("startTime");
			endTime = json.optLong("endTime");
		}
	}
	
	@Override
	public boolean isAvailable() {
		long serverTime = System.currentTimeMillis()/1000;
		// Both bounds are exclusive: with startTime 100 and endTime 200, only seconds 101 to 199
		// count. Missing times read as 0, which makes the banner never available.
		if(serverTime>startTime && serverTime<endTime){
			return  true;
		}
		return false;
	}
	
}
