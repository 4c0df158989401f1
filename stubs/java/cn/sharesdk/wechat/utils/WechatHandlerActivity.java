// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WechatHandlerActivity (ShareSDK is not served by
// any Maven registry). WeChat opens the app's wxapi.WXEntryActivity with its request in the intent
// extras, as the WeChat SDK writes them: the command type ("_wxapi_command_type": 3 get a message
// from WeChat, 4 show a message from WeChat) and, for an app-extend message, its extInfo
// ("_wxappextendobject_extInfo"). No WeChat client exists here; the host starts the activity.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that WeChat opens (as the app's wxapi.WXEntryActivity) to hand over a message; the two
 * callbacks receive a request to open the app and a request to show a message. It closes after
 * handing the request over.
 */
public class WechatHandlerActivity extends Activity {

    private static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    private static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage message = new WXMediaMessage();
        if (intent.hasExtra("_wxappextendobject_extInfo")) {
            WXAppExtendObject appExtend = new WXAppExtendObject();
            appExtend.extInfo = intent.getStringExtra("_wxappextendobject_extInfo");
            message.mediaObject = appExtend;
        }
        int command = intent.getIntExtra("_wxapi_command_type", 0);
        if (command == COMMAND_GETMESSAGE_FROM_WX) {
            onGetMessageFromWXReq(message);
        } else if (command == COMMAND_SHOWMESSAGE_FROM_WX) {
            onShowMessageFromWXReq(message);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
