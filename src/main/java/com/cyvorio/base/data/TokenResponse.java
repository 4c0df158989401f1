/*
 * Fills the upload token from a reply: the envelope is parsed first, then the three fields are
 * read from the "data" object.
 */
package com.cyvorio.base.data;

import com.cyvorio.base.model.BaseResponse;

import org.json.JSONObject;

/**
 * An upload token: {@code data: {token, expiredTimeStamp, domainName}}. {@code domainName} is the
 * full URL the file is posted to (see {@code UploadService}).
 */
public class TokenResponse extends BaseResponse {

    public String token;
    public long expiredTimeStamp;
    public String domainName;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject data = json.optJSONObject("data");
        // Without "data" the fields stay null, 0 and null. A key missing inside it gives "" or 0,
        // and UploadService rejects an empty domainName.
        if (data != null) {
            token = data.optString("token");
            expiredTimeStamp = data.optLong("expiredTimeStamp");
            domainName = data.optString("domainName");
        }
    }
}
