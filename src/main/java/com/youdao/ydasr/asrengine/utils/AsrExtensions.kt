/*
 * Helpers for hashing a string, DES-encrypting it, and digesting the app's signing certificate.
 * They keep no shared state, and each digest's bytes go through HexByteFormatter.formatter.
 */
package com.youdao.ydasr.asrengine.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * SHA-256 of the string's UTF-8 bytes, as lowercase hex.
 */
fun String.sha256(): String {
    // The 32-byte SHA-256 digest is formatted byte by byte and joined with no separator.
    return MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "", transform = HexByteFormatter.formatter)
}

/**
 * DES (ECB, PKCS5 padding) encryption of the string's UTF-8 bytes, Base64 encoded without line
 * breaks. The key's UTF-8 bytes are cut or padded with zeros to DES's 8 bytes.
 */
fun String.encrypt(key: String): String {
    // DESKeySpec needs at least eight key bytes, and copyOf(8) always supplies exactly eight, so a
    // short key does not throw.
    val keySpec = DESKeySpec(key.toByteArray(Charsets.UTF_8).copyOf(8))
    val secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec)
    val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)
    // PKCS5 always adds padding. For example, 5 input bytes become one 8-byte block (12 Base64
    // characters), and 8 input bytes become two blocks (24).
    return Base64.encodeToString(cipher.doFinal(toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}

/**
 * MD5 of the app's first signing certificate, as lowercase hex; empty when the package manager
 * gives no signature.
 */
@Suppress("DEPRECATION")
fun Context.getPackageSignature(): String {
    val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
    val signature = info.signatures?.firstOrNull() ?: return ""
    return MessageDigest.getInstance("MD5")
        .digest(signature.toByteArray())
        .joinToString(separator = "", transform = HexByteFormatter.formatter)
}
