/*
 * Checks the installed APK against a record shipped inside it. It opens the APK file as a jar,
 * takes MD5 digests of the text of META-INF/MANIFEST.MF and META-INF/CERT.SF, and passes only if
 * the META-INF/chs.dis entry contains both digests. Each run logs one or more "event_valid" stats
 * with a reason. getPackageKey reuses the same check to fill the package key, which is the part of
 * chs.dis before its first "=".
 */
package com.cyvorio.rc.commons.verify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.security.MD5Util;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.helper.FileUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkSignatureValidator implements SignatureValidator {
    /**
     * Empty until a run of verifySignature has read chs.dis. getPackageKey runs the check lazily
     * while it is empty.
     */
    private String packageKey = "";

    @Override
    public boolean isValid() {
        // Always checks against the application context, not a context supplied by the caller.
        boolean valid = verifySignature(BaseApp.getAppContext());
        LogUtils.e("dev_user","isValid: " + valid);
        return valid;
    }

    @Override
    public String getPackageKey(Context context) {
        // Runs the full check only to fill the key. If chs.dis cannot be read, the key stays empty
        // and every call repeats the check.
        if(TextUtils.isEmpty(packageKey)) {
            verifySignature(context);
        }
        return packageKey;
    }

    private boolean verifySignature(Context context) {
        String sourcePath = getApkSourcePath(context);
        // With no APK path the check fails before opening anything.
        if(TextUtils.isEmpty(sourcePath)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("valid", "false");
            map.put("reason", "path not found");
            StatLogger.logEventWithParams("event_valid", map);
            return false;
        }
        String manifestMD5 = "";
        String certMD5 = "";
        JarFile jarFile = null;
        JarEntry entry = null;
        InputStream in = null;

        try {
            jarFile = new JarFile(sourcePath);
            entry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            in = jarFile.getInputStream(entry);
            byte[] mf_data = FileUtils.readBytes(in);
            // The digest is taken over the entry's bytes decoded as UTF-8 text.
            manifestMD5 = MD5Util.md5(new String(mf_data, "UTF-8"));
            if (in != null) {
                in.close();
            }

            entry = jarFile.getJarEntry("META-INF/CERT.SF");
            in = jarFile.getInputStream(entry);
            byte[] cs_data = FileUtils.readBytes(in);
            certMD5 = MD5Util.md5(new String(cs_data, "UTF-8"));
            if (in != null) {
                in.close();
            }
            LogUtils.e("dev_user","manifestMd5 :" + manifestMD5 + ", certMd5: " + certMD5);
            entry = jarFile.getJarEntry("META-INF/chs.dis");
            // A missing chs.dis fails the check; the finally block still closes the last stream.
            if(entry == null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("valid", "false");
                map.put("reason", "chs not found");
                StatLogger.logEventWithParams("event_valid", map);
                return false;
            }

            in = jarFile.getInputStream(entry);
            byte[] chs_data = FileUtils.readBytes(in);
            String chsContent = new String(chs_data, "UTF-8");
            if (in != null) {
                in.close();
            }

            // The key is the text before the first "=", e.g. "abc=123" gives "abc". Content with
            // no "=" gives the whole text.
            packageKey = chsContent.split("=")[0];

            LogUtils.e("dev_user","chs :" + chsContent);
            // Both digests only have to appear somewhere in chs.dis as substrings; their order and
            // position do not matter.
            if(chsContent.contains(manifestMD5) && chsContent.contains(certMD5)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("valid", "true");
                StatLogger.logEventWithParams("event_valid", map);
                return true;
            }

            // A failed match logs "check fail" and then falls through to the "default fail" event
            // below, so this case produces two events.
            HashMap<String, String> map = new HashMap<>();
            map.put("valid", "false");
            map.put("reason", "check fail");
            StatLogger.logEventWithParams("event_valid", map);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            HashMap<String, String> map = new HashMap<>();
            map.put("valid", "false");
            map.put("reason", "error");
            StatLogger.logEventWithParams("event_valid", map);
        } finally {
            // Closes whichever stream was opened last; the earlier ones were closed as each was
            // read.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("valid", "false");
        map.put("reason", "default fail");
        StatLogger.logEventWithParams("event_valid", map);
        return false;
    }

    /**
     * Returns an empty string for a null context or a failed lookup, which verifySignature treats
     * as path not found.
     */
    private String getApkSourcePath(Context context) {
        if(context == null) {
            return "";
        }
        String sourceDir = "";
        try {
            String packageName = context.getPackageName();
            // Flag 0 asks for the basic ApplicationInfo, whose sourceDir is the path of the
            // installed APK file.
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                sourceDir = applicationInfo.sourceDir;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return sourceDir;
    }
}
