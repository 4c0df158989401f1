/*
 * Holds one composition read from a server reply: text, counters, star and collect state, tags,
 * and the wave segments cut out of the content. parse unwraps the "data" object and hands it to
 * parseDetail, which fills every field. Each wave segment stores its own copy of the matching
 * text, so the content must be parsed before the segments.
 */
package com.cyvorio.rc.commons.database.model;

import android.text.TextUtils;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Composition extends HttpResult implements Serializable{
    /**
     * Not read from JSON; set only through setId.
     */
    protected long id;
    public String compositionId;

    public String title;

    public String content;

    public String note;

    public String description;

    public int hasStar;//自己打的星数，0：未打分

    public String recommendNum;//推荐数

    public int recommendStar;

    public int starPersonCount;//点赞数

    public int readCount;//阅读数

    public boolean collected;//是否已收藏

    public boolean visible;

    public long addTime;
    
    public long updateTime;

    /**
     * Stays null when the reply has no tags or an empty tag array.
     */
    public String tagsJson;//标签的json

    /**
     * parseDetail appends to this list and never clears it, so parsing twice into one object
     * duplicates entries; the same holds for wavePositions.
     */
    public ArrayList<String> tags = new ArrayList<String>();

    public ArrayList<WaveSegment> wavePositions = new ArrayList<WaveSegment>();

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        if(jsonObject!=null&&jsonObject.optJSONObject("data")!=null){
            parseDetail(jsonObject.optJSONObject("data"));
        }
    }

    /**
     * Fields missing from data default to "", 0 or false. data must not be null: parse
     * skips a reply whose optJSONObject("data") is null.
     */
    public void parseDetail(JSONObject data){
        compositionId = data.optString("compositionId");
        // Falls back to "id" when "compositionId" is missing or empty.
        if(TextUtils.isEmpty(compositionId)){
            compositionId = data.optString("id");
        }
        title = data.optString("title");
        starPersonCount = data.optInt("starPersonCount");
        readCount = data.optInt("readCount");
        hasStar = data.optInt("hasStar");
        recommendNum = data.optString("recommendNum");
        recommendStar = data.optInt("recommendStar");
        // Only an integer 1 counts as collected; any other value or a missing key gives false.
        collected = data.optInt("hasCollect")==1;
        content = data.optString("content");
        description = data.optString("description");
        addTime = data.optLong("addTime");
        updateTime = data.optLong("updateTime");
        JSONArray jsonArray = data.optJSONArray("tags");
        if(jsonArray!=null&&jsonArray.length()>0){
            tagsJson = jsonArray.toString();
            for(int i=0; i<jsonArray.length(); i++){
                tags.add(jsonArray.optString(i));
            }
        }

        JSONArray wavePos = data.optJSONArray("wavePos");
        if(wavePos!=null&&wavePos.length()>0){
            for(int i=0;i<wavePos.length();i++){
                // Each entry is a two-element array [start, end] of character offsets into
                // content.
                JSONArray array = wavePos.optJSONArray(i);
                WaveSegment segment = new WaveSegment();
                segment.start = array.optInt(0);
                segment.end = array.optInt(1);
                // end is inclusive; clamp to the content length
                int to = segment.end+1;
                // Example: content "hello" (length 5) and [3, 9] give to = 10, which is clamped to
                // 5, so text is "lo".
                if(to>content.length()){
                    to = content.length();
                }
                segment.text = content.substring(segment.start, to);
                wavePositions.add(segment);
            }
        }
    }
}
