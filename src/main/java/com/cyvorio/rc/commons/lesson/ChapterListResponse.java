/*
 * Parses a chapter list reply: each element of the "data" array becomes a ChapterGroup, and each
 * element of a group's "list" becomes a Chapter. chapters stays null when "data" is missing or
 * empty. Chapters are numbered from a static counter shared by all parses.
 */
package com.cyvorio.rc.commons.lesson;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterListResponse extends HttpResult {

	public List<ChapterGroup> chapters;

	@Override
	public void parse(org.json.JSONObject jsonObject) {
		if (jsonObject != null) {
			JSONArray array = jsonObject.optJSONArray("data");
			if (array != null && array.length() > 0) {
				chapters = new ArrayList<ChapterGroup>();
				for (int i = 0; i < array.length(); i++) {
					// A null element still adds a ChapterGroup, with all fields left null.
					chapters.add(new ChapterGroup(array.optJSONObject(i)));
				}
			}
		}
	}

	public static class ChapterGroup {

		public List<Chapter> children;
		public String courseSectionId;
		public String sectionName;

		public ChapterGroup(JSONObject object) {
			if (object != null) {
				courseSectionId = object.optString("courseSectionId");
				sectionName = object.optString("sectionName");
				// children is null when "list" is absent, and an empty list when it is present but
				// empty.
				if (object.has("list")) {
					children = new ArrayList<Chapter>();
					JSONArray array = object.optJSONArray("list");
					// When "list" exists but is not an array, array is null and children stays empty.
					for (int i = 0; array != null && i < array.length(); i++) {
						children.add(new Chapter(array.optJSONObject(i),
								courseSectionId));
					}
				}
			}
		}
	}

	/**
	 * Never reset here, so numbering carries on across responses; example: a first reply with 3
	 * chapters gives indices 0, 1 and 2, and the next reply starts at 3.
	 */
	public static int chapterIndex = 0;

	public static class Chapter implements Serializable {

		public int index;
		public String courseSectionId;
		public String sectionName;
		public String groupId;
		public boolean selected;
		/** Shows the section's tag icon in the lesson list; the response carries no such flag. */
		public boolean showTag;

		public boolean finished = false;

		public Chapter(JSONObject object, String groupId) {
			if (object != null) {
				// groupId is the enclosing group's courseSectionId, while the chapter's own
				// courseSectionId comes from its JSON.
				this.groupId = groupId;
				index = chapterIndex++;
				courseSectionId = object.optString("courseSectionId");
				sectionName = object.optString("sectionName");
			}
		}
	}
}
