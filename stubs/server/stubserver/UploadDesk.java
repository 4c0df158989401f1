/*
 * Stand-in for the app's upload-token endpoints (php_pay common/qiniu/get-access-token and
 * common/ufile/setting) and for the cloud storage (Qiniu / UFile) the tokens are for: it answers
 * the app's RSA+AES encrypted token request with the test private key
 * (stubs/server/id_rsa_test.key, the pair of src/main/assets/id_rsa_test_pub.key), takes the
 * upload POST and serves the stored files back. Test scope only, never part of the app.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token exchange (see ApiUrls.buildEncryptedToken): the request is the JSON
 * {key: B64(RSA({"key":K,"iv":IV})), data: B64(AES(K,IV,{"token":T,"userSource":S})),
 * signature: B64(AES(K,IV, md5hex("token"+T+"userSource"+S+K)))}; the reply carries
 * resp = B64(AES(K,IV,{"token":uploadToken,"expiredTimeStamp":seconds,"domainName":uploadUrl})).
 * Upload tokens live an hour. Uploads are the multipart POST of UploadService ("token" and
 * "file" parts), stored under target/stubs/uploads and answered with {"url": where it is served}.
 */
class UploadDesk {

    static final String UPLOAD_PATH = "upload";
    static final String FILES_PATH = "files/";
    private static final long TOKEN_LIFE_SECONDS = 3600;

    private final PrivateKey privateKey;
    private final File uploadDir;
    private final SecureRandom random = new SecureRandom();
    /** Upload token to its expiry (seconds). */
    private final Map<String, Long> uploadTokens = new HashMap<String, Long>();
    /** Name under files/ to the stored file, for the files this server took. */
    private final Map<String, File> files = new HashMap<String, File>();

    UploadDesk(File privateKeyFile, File uploadDir) throws Exception {
        this.privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile.toPath())));
        this.uploadDir = uploadDir;
    }

    /**
     * Decrypts the token request, checks its signature and that the user token in it is one the
     * account book issued, and answers the encrypted upload token.
     */
    JsonObject exchange(Request request, Accounts accounts) throws StubServer.Refusal {
        JsonObject body = request.json;
        if (body == null || !body.has("key") || !body.has("data") || !body.has("signature")) {
            throw new StubServer.Refusal(20000, "参数错误");
        }
        byte[] key;
        byte[] iv;
        JsonObject params;
        String signature;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            JsonObject keyJson = Request.parseJson(new String(
                    rsa.doFinal(decodeBase64(body.get("key").getAsString())), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            key = keyJson.get("key").getAsString().getBytes(StandardCharsets.UTF_8);
            iv = keyJson.get("iv").getAsString().getBytes(StandardCharsets.UTF_8);
            params = Request.parseJson(aes(Cipher.DECRYPT_MODE, key, iv,
                    decodeBase64(body.get("data").getAsString()))).getAsJsonObject();
            signature = aes(Cipher.DECRYPT_MODE, key, iv, decodeBase64(body.get("signature").getAsString()));
        } catch (Exception e) {
            throw new StubServer.Refusal(10004, "不合法的请求");
        }
        String token = text(params.get("token"));
        String userSource = text(params.get("userSource"));
        String expected = md5("token" + token + "userSource" + userSource
                + new String(key, StandardCharsets.UTF_8));
        if (!expected.equals(signature)) {
            throw new StubServer.Refusal(10004, "不合法的请求");
        }
        if (accounts.byToken(token) == null) {
            throw new StubServer.Refusal(20003, "Token错误或失效");
        }
        JsonObject reply = new JsonObject();
        synchronized (this) {
            // The upload token is only 32 random hex characters that upload() checks against this
            // map, unlike a Qiniu upload token, which is the access key, a signature and the
            // encoded upload policy joined by colons and is checked by its signature.
            String uploadToken = newName(16);
            long expires = System.currentTimeMillis() / 1000 + TOKEN_LIFE_SECONDS;
            uploadTokens.put(uploadToken, expires);
            reply.addProperty("token", uploadToken);
            reply.addProperty("expiredTimeStamp", expires);
            reply.addProperty("domainName", request.base() + "/" + UPLOAD_PATH);
        }
        try {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("errno", 0);
            envelope.addProperty("errmsg", "");
            envelope.addProperty("resp", Base64.getEncoder().encodeToString(
                    aesEncrypt(key, iv, reply.toString())));
            return envelope;
        } catch (Exception e) {
            throw new StubServer.Refusal(10001, "服务器错误");
        }
    }

    /**
     * Takes one upload; answers the URL of the stored file, or throws when the upload token is
     * missing, unknown or expired, or there is no file part.
     */
    synchronized String upload(Request request) throws StubServer.Refusal, IOException {
        String token = request.param("token");
        Long expires = token == null ? null : uploadTokens.get(token);
        if (expires == null || expires < System.currentTimeMillis() / 1000) {
            throw new StubServer.Refusal(401, "invalid upload token");
        }
        Request.Part part = request.parts.get("file");
        if (part == null || part.fileName == null) {
            throw new StubServer.Refusal(400, "no file");
        }
        String original = new File(part.fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        // The stored name is always 12 random hex characters, an underscore and the cleaned client
        // file name, and any "key" part of the POST is ignored, unlike a Qiniu form upload, which
        // stores the file under the name given in its "key" field when one is sent.
        String name = newName(6) + "_" + original;
        uploadDir.mkdirs();
        File file = new File(uploadDir, name);
        Files.write(file.toPath(), part.content);
        files.put(name, file);
        return request.base() + "/" + FILES_PATH + name;
    }

    /** A file this server stored, by its name under files/; null if it took none by that name. */
    synchronized File file(String name) {
        return files.get(name);
    }

    private String newName(int bytes) {
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, randomBytes(bytes)));
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    private static String aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static byte[] aesEncrypt(byte[] key, byte[] iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
