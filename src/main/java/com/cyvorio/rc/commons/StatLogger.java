/*
 * Sends statistics events to a log service found by name on the application context, with optional
 * string parameters packed into a JSON object.
 */
package com.cyvorio.rc.commons;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.base.service.log.LogService;
import com.cyvorio.rc.commons.helper.ApiUrls;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 统计工具类
 */
public class StatLogger {

    /**
     * 统计单个事件
     */
    public static void logEvent(String eventId){
        sendLog(eventId,null,true);
    }

    /**
     * 统计单个包含属性的事件
     */
    public static void logEventWithParams(String eventId, HashMap<String,String> params){
        sendLog(eventId,params,true);
    }

    private static void sendLog(String event, HashMap<String,String> paramMap, boolean isRealTiming){
        LogService logUtil = (LogService) BaseApp.getAppContext().getSystemService("srv_log");
        try {
            JSONObject json = new JSONObject();

            // Without parameters the payload is an empty JSON object, "{}".
            if(paramMap != null){
                Set<Map.Entry<String, String>> entry = paramMap.entrySet();
                for (Map.Entry<String, String> e : entry) {
                    json.put(e.getKey(), e.getValue());
                }
            }

            // If the log service is missing the event is dropped. Outside online server mode every
            // event goes out in real time; only online mode honours isRealTiming to choose
            // deferred sending.
            if (logUtil != null) {
                if (ApiUrls.getServerMode() != ApiUrls.ServerMode.mode_online) {
                    logUtil.logRealTime(event, json.toString(), null, null);
                } else {
                    if (isRealTiming) {
                        logUtil.logRealTime(event, json.toString(), null, null);
                    } else {
                        logUtil.logDeferred(event, json.toString(), null, null);
                    }
                }
            }
        } catch (JSONException e) {
            // A failed JSON put is printed here, and the event is not sent.
            ThrowableExtension.printStackTrace(e);
        }
    }

}
