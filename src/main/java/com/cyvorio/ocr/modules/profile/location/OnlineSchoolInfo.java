/*
 * Parses a school list response. After the base HttpResult parse, and only when isAvailable()
 * reports success, each element of the "data" array becomes a SchoolItem filled by parseFromJson.
 * SchoolItem can be passed between Android components as a Parcelable or serialized. The
 * constructor and writeToParcel must handle the five strings and the type integer in the same
 * order. isFirst is not written to the parcel, so it comes back false after unparceling.
 */
package com.cyvorio.ocr.modules.profile.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsabex.framework.network.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineSchoolInfo extends HttpResult implements Serializable {

    public List<SchoolItem> schools;

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (!isAvailable()) {
            return;
        }
        // schools stays null when the response has no "data" field. It becomes an empty list when
        // "data" is present but is not an array, because the loop checks array for null.
        if (jsonObject.has("data")) {
            schools = new ArrayList<SchoolItem>();
            JSONArray array = jsonObject.optJSONArray("data");
            for (int i = 0; array != null && i < array.length(); i++) {
                SchoolItem item = new SchoolItem();
                item.parseFromJson(array.optJSONObject(i));
                schools.add(item);
            }
        }
    }

    public static class SchoolItem implements Parcelable, Serializable {
        public String schoolId;
        public String schoolName;
        public String pinYin;
        public String firstPinYin;
        public String firstLetter;
        public boolean isFirst;
        /**
         * parseFromJson never sets this, so it stays 0 unless a caller or the parcel sets it.
         */
        public int type = 0;

        public SchoolItem(){

        }

        /**
         * Reads fields in the same order writeToParcel writes them. Changing one order without the
         * other shifts every later field.
         */
        protected SchoolItem(Parcel in) {
            schoolId = in.readString();
            schoolName = in.readString();
            pinYin = in.readString();
            firstPinYin = in.readString();
            firstLetter = in.readString();
            type = in.readInt();
        }

        public void parseFromJson(JSONObject jsonObject){
            if(jsonObject != null){
                schoolId = jsonObject.optString("schoolId");
                schoolName = jsonObject.optString("schoolName");
                pinYin = jsonObject.optString("pinYin");
                firstPinYin = jsonObject.optString("firstPinYin");
                firstLetter = jsonObject.optString("firstLetter");
                // Anything that is not a single latin letter is grouped under "#"
                if (!firstLetter.matches("[a-zA-Z]")) {
                    firstLetter = "#";
                }
            }
        }


        /**
         * Two items are equal only when both schoolId and schoolName are non-null and match. An
         * item with a null id or name equals only itself. The constant hashCode below stays
         * consistent with this rule, but it puts every item in the same hash bucket.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            SchoolItem item = (SchoolItem) o;
            if (schoolId != null && schoolId.equals(item.schoolId)
                    && schoolName != null && schoolName.equals(item.schoolName)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SchoolItem{");
            builder.append("schoolID='").append(schoolId).append('\'');
            builder.append(", schoolName='").append(schoolName).append('\'');
            builder.append(", pinyin='").append(pinYin).append('\'');
            builder.append(", firstPinyin='").append(firstPinYin).append('\'');
            builder.append(", firstLetter='").append(firstLetter).append('\'');
            builder.append(", isFirist=").append(isFirst);
            builder.append(", type=").append(type);
            builder.append('}');
            return builder.toString();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(schoolId);
            parcel.writeString(schoolName);
            parcel.writeString(pinYin);
            parcel.writeString(firstPinYin);
            parcel.writeString(firstLetter);
            parcel.writeInt(type);
        }

        /**
         * Android uses this to rebuild items from a Parcel through the protected constructor.
         */
        public static final Creator<SchoolItem> CREATOR = new Creator<SchoolItem>() {
            @Override
            public SchoolItem createFromParcel(Parcel in) {
                return new SchoolItem(in);
            }

            @Override
            public SchoolItem[] newArray(int size) {
                return new SchoolItem[size];
            }
        };
    }

}
