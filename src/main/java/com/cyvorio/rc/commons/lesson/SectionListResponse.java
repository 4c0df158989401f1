/*
 * Parses a lesson list reply: the "data" object gives the two URLs plus lessonList and
 * relateLessonList. Each element of these lists becomes a Section. A section's "list" becomes
 * SectionQuestion objects, which parse a nested JSON text for audio and content. A reply without
 * "data" leaves every field null.
 */
package com.cyvorio.rc.commons.lesson;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionListResponse extends HttpResult {

	public List<Section> lessonList;
	public List<Section> relateLessonList;
	public String feedbackUrl;
	public String questionUrl;

	@Override
	public void parse(org.json.JSONObject jsonObject) {
		if (jsonObject != null) {
			// If "data" is missing, dataObject is null and nothing further is parsed.
			JSONObject dataObject = jsonObject.optJSONObject("data");
			if (dataObject == null) {
				return;
			}
			feedbackUrl = dataObject.optString("feedbackUrl");
			questionUrl = dataObject.optString("questionUrl");
			// lessonList is null when the key is absent, and empty when the value is empty or not
			// an array; relateLessonList below follows the same rule.
			if (dataObject.has("lessonList")) {
				lessonList = new ArrayList<Section>();
				JSONArray array = dataObject.optJSONArray("lessonList");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						// A null element still adds a Section with default fields.
						lessonList.add(new Section(object));
					}
				}
			}

			if (dataObject.has("relateLessonList")) {
				relateLessonList = new ArrayList<Section>();
				JSONArray array = dataObject.optJSONArray("relateLessonList");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						relateLessonList.add(new Section(object));
					}
				}
			}
		}
	}

	public static class Section {

		public int sectionId;
		public String sectionName;
		public List<SectionQuestion> questions;

		/**
		 * Leaves every field at its default, for callers that build sections by hand.
		 */
		public Section() {

		}

		public Section(JSONObject object) {
			if (object != null) {
				// sectionId comes from "thirdLevelCourseSectionId", not "courseSectionId".
				sectionId = object.optInt("thirdLevelCourseSectionId");
				sectionName = object.optString("sectionName");
				if (object.has("list")) {
					questions = new ArrayList<SectionQuestion>();
					JSONArray array = object.optJSONArray("list");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject questionObject = array.optJSONObject(i);
							SectionQuestion question = new SectionQuestion(
									questionObject);
							questions.add(question);
						}
					}
				}
			}
		}
	}

	public static class SectionQuestion implements Serializable {

		public String questionId;
		public String audioUrl;
		public String content;
		public String courseSectionId;

		public SectionQuestion(JSONObject object) {
			if (object != null) {
				try {
					questionId = object.optString("questionId");
					if (object.has("question")) {
						String question = object.optString("question");
						// optString gives the value's text, whether it was stored as a string or
						// as a nested object, and that text is parsed again here; if it is not a
						// valid object, the JSONException skips all later fields, including
						// courseSectionId.
						JSONObject questionObject = new JSONObject(question);
						// "english_audio" takes precedence over "audio" when both are present.
						if (questionObject.has("english_audio")) {
							audioUrl = questionObject.optString("english_audio");
						} else if (questionObject.has("audio")) {
							audioUrl = questionObject.optString("audio");
						}
						if (questionObject.has("content")) {
							content = questionObject.optString("content");
						}
					}
					if (object.has("rightAnswer")) {
						String answer = object.optString("rightAnswer");
						JSONArray array = new JSONArray(answer);
						if (array != null && array.length() > 0) {
							JSONObject answerObject = array.optJSONObject(0);
							// The first right answer's content replaces any content taken from
							// "question".
							content = answerObject.optString("content");
						}
					}
					courseSectionId = object.optString("courseSectionId");
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}
}
