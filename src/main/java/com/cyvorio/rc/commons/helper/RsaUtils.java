/*
 * Loads an RSA public key from an app asset chosen by ApiUrls' server mode, and encrypts small
 * byte arrays with it for ApiUrls.buildEncryptedToken. The asset bytes are parsed as an X.509
 * SubjectPublicKeyInfo, so the file must be DER-encoded binary, not PEM text.
 */
package com.cyvorio.rc.commons.helper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.utils.BaseApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    public static PublicKey loadPublicKey()
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        ApiUrls.ServerMode serverMode = ApiUrls.getServerMode();
        String assetsKey;

        // online and preview share the production key file; develop, debug and any other mode use
        // the test key.
        switch (serverMode) {
            case mode_online:
            case mode_preview:
                assetsKey = "id_rsa_pub.key";
                break;
            default:
                assetsKey = "id_rsa_test_pub.key";
                break;
        }

        InputStream inputStream = BaseApp.getAppContext().getResources().getAssets().open(assetsKey);
        byte[] publicKeyBytes = readStreamBytes(inputStream);

        return createPublicKey(publicKeyBytes);
    }

    /**
     * Does not close in; the caller owns it. Closing a ByteArrayOutputStream has no effect, so
     * toByteArray still works after the finally block.
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            copyStream(in, output);
        } finally {
            output.close();
        }

        return output.toByteArray();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed or flushed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static PublicKey createPublicKey(byte[] keyBytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey result = factory.generatePublic(pubKeySpec);
        return result;
    }

    /**
     * PKCS#1 v1.5 padding limits content to the key size in bytes minus 11, for example 245 bytes
     * for a 2048-bit key. Any failure, including oversized content, is printed and yields null.
     */
    public static byte[] rsaEncrypt(byte[] content, PublicKey key) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(content);
        } catch(Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

}
