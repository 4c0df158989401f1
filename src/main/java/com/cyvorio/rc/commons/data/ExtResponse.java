/*
 * Turns the "ext" array inside "data" into a list of ExtItem entries, each of which may carry an
 * ExtRightText. Both nested types compare by field values in equals, which is what List.equals
 * relies on when comparing two parsed lists.
 */
package com.cyvorio.rc.commons.data;

import java.util.ArrayList;

import com.solsabex.framework.network.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtResponse extends HttpResult{

	/**
	 * Stays null until a response contains data.ext; later parses reuse this same list after
	 * clearing it.
	 */
	public ArrayList<ExtItem> extList;
	
	@Override
	public void parse(JSONObject result) {
		super.parse(result);
		// A JSONException stops parsing silently, and entries added before it stay in the list.
		// For example, if element 1 of a three-element array is not an object, the list holds only
		// element 0.
		try {
			// If either data or data.ext is missing, the list from an earlier parse is left
			// untouched.
			if(result.has("data")){
				JSONObject data = result.getJSONObject("data");
				if(data.has("ext")){
					if(extList == null){
						extList = new ArrayList<ExtItem>();
					}else{
						extList.clear();
					}
					JSONArray extArray = data.getJSONArray("ext");
					for(int i=0; i<extArray.length(); i++){
						ExtItem item = new ExtItem(extArray.getJSONObject(i));
						extList.add(item);
					}
					
				}
			}
		} catch (JSONException e) {
		}
	}
	
	public static class ExtItem{
		
		public int extId;
		public String icon;
		public String title;
		public String txt;
		public int hasNew;
		public String url;
		public ExtRightText rightTxt;

		
		public ExtItem(JSONObject json) {
			try {
				// Each key is read only when present, and missing ones keep Java defaults (0 or
				// null). A value of the wrong type throws, which leaves this and every later field
				// at its default.
				if(json.has("extID")){
					this.extId = json.getInt("extID");
				}
				if(json.has("icon")){
					this.icon = json.getString("icon");
				}
				if(json.has("title")){
					this.title = json.getString("title");
				}
				if(json.has("txt")){
					this.txt = json.getString("txt");
				}
				if(json.has("hasNew")){
					this.hasNew = json.getInt("hasNew");
				}
				if(json.has("url")){
					this.url = json.getString("url");
				}
				if(json.has("rightTxt")){
					// The value is read as a string and then parsed again into a JSONObject, so it
					// must hold JSON object text.
					this.rightTxt = new ExtRightText(new JSONObject(json.getString("rightTxt")));
				}
			} catch (JSONException e) {
			}
		}
	
		@Override
		public boolean equals(Object o) {
			if(o instanceof ExtItem){
				ExtItem temp = (ExtItem) o;
				// txt is not compared, so two items that differ only in txt are equal; a null
				// field equals only another null.
				if(this.extId == temp.extId && (this.icon == null ? temp.icon == null : this.icon.equals(temp.icon))
						&& (this.title == null ? temp.title == null : this.title.equals(temp.title)) && this.hasNew == temp.hasNew
						&& (this.url == null ? temp.url == null : this.url.equals(temp.url))
						&& (this.rightTxt == null ? temp.rightTxt == null : this.rightTxt.equals(temp.rightTxt)))
					return true;
				else
					return false;
			}else{
				return false;
			}
		}
	}
	
	

	public static class ExtRightText{
		public String icon;
		public String title;

		@Override
		public boolean equals(Object o) {
			if(o instanceof ExtRightText){
				ExtRightText y = (ExtRightText) o;
				// Two right texts are equal when both title and icon match, with null matching
				// only null.
				return (title == null ? y.title == null : title.equals(y.title))
						&& (this.icon == null ? y.icon == null : this.icon.equals(y.icon));
			}
			return false;
		}

		public ExtRightText(JSONObject json){
			try {
				if(json.has("icon")){
					this.icon = json.getString("icon");
				}
				if(json.has("title")){
					this.title = json.getString("title");
				}
			} catch (JSONException e) { }
		}
	}

}
