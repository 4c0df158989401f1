/*
 * Extends the token response by decrypting its "resp" field with AES, using the key and iv fields
 * as raw bytes. It then copies the token, expiry and domain name out of the decrypted JSON. key
 * and iv must be set before parse is called.
 */
package com.cyvorio.rc.commons.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyvorio.rc.commons.helper.AesCipher;
import com.solsabex.framework.security.CodecUtils;
import com.cyvorio.base.data.TokenResponse;

import org.json.JSONObject;

/**
 * <p>加密的响应</p>
 */
public class EncryptedTokenResponse extends TokenResponse {

    public String key;
    public String iv;

    private String decryptedJson;

    @Override
    public void parse(JSONObject result) {
        super.parse(result);
        // Any failure while decoding, decrypting or building the JSON is only printed. In that
        // case token, expiredTimeStamp and domainName keep whatever values they held before this
        // step.
        try {
            decryptedJson = AesCipher.aesDecrypt(key.getBytes(),
                    iv.getBytes(), CodecUtils.decode(result.optString("resp")));
            JSONObject json = new JSONObject(decryptedJson);
            this.token = json.optString("token");
            this.expiredTimeStamp = json.optLong("expiredTimeStamp");
            this.domainName = json.optString("domainName");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

}
