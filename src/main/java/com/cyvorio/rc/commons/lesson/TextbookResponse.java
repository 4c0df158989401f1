package com.cyvorio.rc.commons.lesson;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.datasource.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one textbook per response. The else-if chain picks the first key present in this
 * order: chineseDictation, englishDictation, math, english, chinese.
 */
public class TextbookResponse extends HttpResult {

	public Textbook math;
	public Textbook english;
	public Textbook chinese;

	public Textbook englishDictation;

	public Textbook chineseDictation;

	@Override
	public void parseResult(org.json.JSONObject jsonObject) {
		super.parseResult(jsonObject);
		if (jsonObject != null) {

			try {
				// getJSONObject throws when "data" is missing or not an object. All fields then
				// stay null and the error is only logged.
				JSONObject object = jsonObject.getJSONObject("data");
				if (object.has("chineseDictation")) {
					chineseDictation = new Textbook();
					chineseDictation
							.parse(object.optJSONObject("chineseDictation"));
				} else if (object.has("englishDictation")) {
					englishDictation = new Textbook();
					englishDictation
							.parse(object.optJSONObject("englishDictation"));
				} else if (object.has("math")) {
					math = new Textbook();
					math.parse(object.optJSONObject("math"));
				} else if (object.has("english")) {
					english = new Textbook();
					english.parse(object.optJSONObject("english"));
				} else if (object.has("chinese")) {
					chinese = new Textbook();
					chinese.parse(object.optJSONObject("chinese"));
				}

			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
}
