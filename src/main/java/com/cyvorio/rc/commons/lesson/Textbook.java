/*
 * Parses one subject's textbook catalogue and keeps the source JSON in rawJson. Each grade in
 * "jiaoCaiList" is turned into two TextbookGrade objects, term 1 and term 2, each with its own
 * TextbookVersion list. getGradeNumber turns a grade name into a number from 1 to 6.
 */
package com.cyvorio.rc.commons.lesson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教材列表
 */
public class Textbook {
	public String key;
	/**
	 * 0 when "subject" is missing.
	 */
	public int subject;
	public String rawJson;

	public List<TextbookGrade> jiaoCaiList = new ArrayList<Textbook.TextbookGrade>();

	public void parse(JSONObject object) {
		if (object != null) {
			rawJson = object.toString();
			subject = object.optInt("subject");
			key = object.optString("key");
			if (object.has("jiaoCaiList")) {
				JSONArray array = object.optJSONArray("jiaoCaiList");
				// each grade is added twice, once per term
				for (int j = 0; j < array.length(); j++) {
					JSONObject jsonObject = array.optJSONObject(j);
					// The grade is built twice from the same JSON, so a version's selected flag in
					// term 1 is separate from the one in term 2.
					TextbookGrade grade = new TextbookGrade(jsonObject);
					grade.term = 1;
					TextbookGrade term0 = new TextbookGrade(
							array.optJSONObject(j));
					term0.term = 2;
					jiaoCaiList.add(grade);
					jiaoCaiList.add(term0);
				}
			}
		}
	}

	public static class TextbookGrade implements Serializable {
		public String grade;
		public String gradeName;
		public int term;

		public TextbookGrade(JSONObject object) {
			if (object != null) {
				grade = object.optString("grade");
				gradeName = object.optString("gradeName");
				// Versions are added to the list declared at the end of the class; its initializer
				// runs before this constructor body, so the list already exists here.
				if (object.has("list")) {

					JSONArray array = object.optJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						versions.add(new TextbookVersion(array.optJSONObject(i)));
					}
				}
			}
		}

		public int getGradeNumber() {
			if ("FirstGrade".equals(grade)) {
				return 1;
			} else if ("SecondGrade".equals(grade)) {
				return 2;
			} else if ("ThirdGrade".equals(grade)) {
				return 3;
			} else if ("FourthGrade".equals(grade)) {
				return 4;
			} else if ("FifthGrade".equals(grade)) {
				return 5;
			} else if ("SixthGrade".equals(grade)) {
				return 6;
			} else {
				// Unknown or null names also give 1; for example "SeventhGrade" returns 1.
				return 1;
			}
		}

		public List<TextbookVersion> versions = new ArrayList<Textbook.TextbookVersion>();
	}

	public static class TextbookVersion implements Serializable {
		public long jiaoCaiId;
		public String name;
		public boolean selected;

		public TextbookVersion(JSONObject object) {
			if (object != null) {
				jiaoCaiId = object.optLong("jiaoCaiId");
				name = object.optString("name");
			}
		}
	}
}
