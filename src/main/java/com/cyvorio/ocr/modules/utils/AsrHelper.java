/*
 * Wraps an AsrManager for speech recognition with Lang.CHS. init must run before startRecognition
 * or stopRecognition, which use the manager without a null check. init also registers the manager
 * as a lifecycle observer of the activity. release destroys the manager and unregisters it, and it
 * does nothing if init never ran.
 */
package com.cyvorio.ocr.modules.utils;

import android.support.v4.app.FragmentActivity;

import com.youdao.ydasr.AsrListener;
import com.youdao.ydasr.AsrManager;
import com.youdao.ydasr.asrengine.model.Lang;

import java.util.HashMap;
import java.util.Map;

public class AsrHelper {
    private AsrManager asrManager;
    private AsrListener listener;

    public void init(FragmentActivity activity, AsrListener listener) {
        this.listener = listener;
        asrManager = AsrManager.getInstance(activity, "YOUR_YOUDAO_APP_KEY", this.listener);
        activity.getLifecycle().addObserver(asrManager);
    }

    public void startRecognition() {
        Map<String, Object> map = new HashMap<>();
        map.put("LANG", Lang.CHS);
        map.put("SILENT_TIMEOUT_START", 5000L);
        map.put("SILENT_TIMEOUT_END", 10000L);
        map.put("SENTENCE_TIMEOUT", 3000L);
        map.put("CONNECT_TIMEOUT", 5000L);
        map.put("WAIT_SERVER_DISCONNECT", true);
        // Every start call builds a fresh option map, so changes to these values take effect on
        // the next start.
        asrManager.start(map);
    }

    public void stopRecognition() {
        asrManager.stop();
    }

    public void release(FragmentActivity activity) {
        if (asrManager == null) {
            return;
        }
        asrManager.destroy();
        activity.getLifecycle().removeObserver(asrManager);
    }
}
