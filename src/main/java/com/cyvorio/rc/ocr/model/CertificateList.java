/*
 * Parses a paged certificate list. The hasMore flag comes from the nested "data" object, and each
 * "list" entry becomes a Certificate holding an id, a version and the first three strings of its
 * "content" array. Certificates are appended to the list, so parsing twice into one instance
 * accumulates entries.
 */
package com.cyvorio.rc.ocr.model;

import com.solsabex.framework.network.HttpResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateList extends HttpResult {

    public ArrayList<Certificate> certificates = new ArrayList<>();

    public boolean hasMore;

    public static class Certificate {
        public int certId;
        public String version;

        public String firstContent;
        public String secondContent;
        public String thirdContent;

        public int position = 0;

        public Certificate(){}

        /**
         * Only position is set. The server fields keep their defaults.
         */
        public Certificate(int position){
            this.position = position;
        }

        public Certificate(JSONObject data) {
            if (data != null) {
                try {
                    certId = data.optInt("certId");
                    version = data.optString("version");
                    // The content array needs at least three strings. With only two, getString(2)
                    // throws, so thirdContent stays null while the earlier fields are already set.
                    JSONArray contentArray = data.optJSONArray("content");
                    firstContent = contentArray.getString(0);
                    secondContent = contentArray.getString(1);
                    thirdContent = contentArray.getString(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void parse(JSONObject data){
        if(data != null){
            JSONObject jsonObject = data.optJSONObject("data");
            // True only when the value equals 1. A missing key reads as 0, which gives false.
            hasMore = (jsonObject.optInt("hasMore") == 1);
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if(jsonArray != null && jsonArray.length() > 0){
                for(int i = 0; i < jsonArray.length(); i++){
                    Certificate certificate = new Certificate(jsonArray.optJSONObject(i));
                    certificates.add(certificate);
                }
            }
        }
    }
}
