/*
 * Parses a page of wrong-question entries. totalCount and hasMore come from the nested "data"
 * object, where hasMore is true only for 1, and each "list" entry becomes a WrongQuestion appended
 * to items. If "data" is missing, parsing returns early and leaves the totals and list untouched.
 */
package com.cyvorio.rc.ocr.model;

import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrongQuestionPage extends HttpResult implements Serializable{
    public int totalCount;

    public boolean hasMore;

    public List<WrongQuestion> items = new ArrayList<>();

    @Override
    public void parse(JSONObject data){
        super.parse(data);
        if(data != null){
            JSONObject jsonObject = data.optJSONObject("data");
            if(jsonObject == null) return;
            totalCount = jsonObject.optInt("totalCount");
            hasMore = (jsonObject.optInt("hasMore") == 1);
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if(jsonArray != null){
                for(int i = 0; i < jsonArray.length(); i++){
                    WrongQuestion item = new WrongQuestion(jsonArray.optJSONObject(i));
                    items.add(item);
                }
            }
        }
    }

    /**
     * getItemType always returns 0, so every entry uses a single view type. selected and checked
     * are not read from JSON and start false.
     */
    public static class WrongQuestion implements MultiItemEntity, Serializable{
        public int wrongQuestionId;
        public String resultId;
        public String imgUrl;
        public long addTime;

        public boolean selected = false;

        public boolean checked = false;

        public WrongQuestion(JSONObject data){
            // A list element that is not an object yields a WrongQuestion with default fields
            // rather than being skipped.
            if(data != null){
                wrongQuestionId = data.optInt("wrongQuestionId");
                resultId = data.optString("resultId");
                imgUrl = data.optString("imgUrl");
                addTime = data.optLong("addTime");
            }
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }
}
