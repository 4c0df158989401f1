/*
 * Holds the signed-in user's profile, token and chosen textbooks. It extends the framework's
 * BaseItem, and its fields are plain public values that callers set and read.
 */
package com.cyvorio.rc.commons.database.model;

import com.solsabex.framework.database.BaseItem;

public class UserItem extends BaseItem {

	public String userId;

	public String userName;

	public String token;

	public String phoneNumber;

	public String headPhoto;

	public int role;

	public int identity;

	public String schoolName;

	public String birthday;

	public int grade;

	public int sex;

	/**
	 * Each of the three name fields pairs with the id field of the same subject below.
	 */
	public String mathJiaoCai;

	public String chineseJiaoCai;

	public String englishJiaoCai;

	public String extraInfo;

	public long mathJiaoCaiId;

	public long chineseJiaoCaiId;

	public long englishJiaoCaiId;

	public int cityId;

	/**
	 * "1" when the user still has to pick an identity after logging in. Not stored.
	 */
	public String needChooseIdentity;

	@Override
	public String toString() {
		// Lists every field except extraInfo and needChooseIdentity, and it includes the token.
		return "UserItem [userId=" + userId + ", userName=" + userName
				+ ", token=" + token + ", phoneNumber=" + phoneNumber
				+ ", headPhoto=" + headPhoto + ", role=" + role + ", identity="
				+ identity + ", schoolName=" + schoolName + ", birthday="
				+ birthday + ", grade=" + grade + ", sex=" + sex
				+ ", mathJiaoCai=" + mathJiaoCai + ", chineseJiaoCai="
				+ chineseJiaoCai + ", englishJiaoCai=" + englishJiaoCai
				+ ", mathJiaoCaiId=" + mathJiaoCaiId + ", chineseJiaoCaiId="
				+ chineseJiaoCaiId + ", englishJiaoCaiId=" + englishJiaoCaiId
				+ ", cityId=" + cityId + "]";
	}

}
