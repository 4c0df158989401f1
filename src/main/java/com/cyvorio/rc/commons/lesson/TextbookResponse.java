/*
 * Fills one Textbook for each of the five keys present in "data", after the base class has parsed
 * the common reply fields. A key whose value is not an object still gets a Textbook, which stays
 * empty because parse ignores null.
 */
package com.cyvorio.rc.commons.lesson;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.network.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one textbook for each key present in "data": chineseDictation, englishDictation, math,
 * english, chinese (a combined request asks for several).
 */
public class TextbookResponse extends HttpResult {

	public Textbook math;
	public Textbook english;
	public Textbook chinese;

	public Textbook englishDictation;

	public Textbook chineseDictation;

	@Override
	public void parse(org.json.JSONObject jsonObject) {
		super.parse(jsonObject);
		if (jsonObject != null) {

			try {
				// getJSONObject throws when "data" is missing or not an object; the catch then
				// logs the error and all five fields stay null.
				JSONObject object = jsonObject.getJSONObject("data");
				if (object.has("chineseDictation")) {
					chineseDictation = new Textbook();
					chineseDictation
							.parse(object.optJSONObject("chineseDictation"));
				}
				if (object.has("englishDictation")) {
					englishDictation = new Textbook();
					englishDictation
							.parse(object.optJSONObject("englishDictation"));
				}
				if (object.has("math")) {
					math = new Textbook();
					math.parse(object.optJSONObject("math"));
				}
				if (object.has("english")) {
					english = new Textbook();
					english.parse(object.optJSONObject("english"));
				}
				if (object.has("chinese")) {
					chinese = new Textbook();
					chinese.parse(object.optJSONObject("chinese"));
				}

			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
}
