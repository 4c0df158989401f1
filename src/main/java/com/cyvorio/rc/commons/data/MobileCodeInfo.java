/*
 * Reads a remaining-time value, a current time and one or two codes from the top level of the
 * response rather than from a data object.
 */
package com.cyvorio.rc.commons.data;

import android.text.TextUtils;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONObject;

/**
 * 验证码信息
 */
public class MobileCodeInfo extends HttpResult{
	public int lastTime;
	public String firstCode;
	public String secondCode;
	public long currentTime;

	@Override
	public void parse(JSONObject result) {
		super.parse(result);
		lastTime = result.optInt("lastTime");
		currentTime = result.optLong("currentTime");
		String codeinfo = result.optString("mobileCode");
		if(!TextUtils.isEmpty(codeinfo)){
			// "a,b" sets firstCode "a" and secondCode "b", and any extra parts are ignored. "a,"
			// splits into one part because trailing empties are dropped, so neither code is set,
			// while ",b" gives firstCode "" and secondCode "b".
			if(codeinfo.contains(",")){
				String[] mCodeTemp = codeinfo.split(",");
				if(mCodeTemp!=null&&mCodeTemp.length>=2){
					firstCode = mCodeTemp[0];
					secondCode = mCodeTemp[1];
				}

			}else {
				firstCode = codeinfo;
			}
		}

	}
}
