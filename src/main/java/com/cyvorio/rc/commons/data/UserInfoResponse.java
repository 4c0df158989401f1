/*
 * Builds a UserItem from the response's data object, but only when isAvailable() reports the
 * response usable after super.parse.
 */
package com.cyvorio.rc.commons.data;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.database.model.UserItem;

import org.json.JSONObject;

public class UserInfoResponse extends HttpResult {
	
	public UserItem userInfo;
	
	@Override
	public void parse(JSONObject result) {
		super.parse(result);
		if (isAvailable()) {
			// The item is created before the data check, so an available response without data
			// yields an empty UserItem rather than null. An unavailable response leaves userInfo
			// as it was.
			userInfo = new UserItem();
			JSONObject data = result.optJSONObject("data");
			if(data == null){
				return;
			}
			userInfo.phoneNumber = data.optString("mobile");
			userInfo.userId = data.optString("userId");
			userInfo.headPhoto = data.optString("headPhoto");
			userInfo.token = data.optString("token");
			// role defaults to 1 when absent, whereas the other integers default to 0.
			userInfo.role = data.optInt("role",1);
			userInfo.userName = data.optString("name");
			userInfo.identity = data.optInt("identity");
			userInfo.schoolName = data.optString("schoolName");
			userInfo.birthday = data.optString("birthday");
			userInfo.grade = data.optInt("grade");
			userInfo.sex = data.optInt("sex");
			userInfo.mathJiaoCai = data.optString("mathJiaoCai");
			userInfo.chineseJiaoCai = data.optString("chineseJiaoCai");
			userInfo.englishJiaoCai = data.optString("englishJiaoCai");
			// extraInfo is filled from the showIdentity key.
			userInfo.extraInfo = data.optString("showIdentity");
			userInfo.mathJiaoCaiId = data.optLong("mathJiaoCaiId");
			userInfo.chineseJiaoCaiId = data.optLong("chineseJiaoCaiId");
			userInfo.englishJiaoCaiId = data.optLong("englishJiaoCaiId");
			userInfo.cityId = data.optInt("cityId");
			userInfo.needChooseIdentity = data.optString("needChooseIdentity");
		}
	}

}
