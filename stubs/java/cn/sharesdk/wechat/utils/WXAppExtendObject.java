// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXAppExtendObject (ShareSDK is not served by any
// Maven registry).
package cn.sharesdk.wechat.utils;

/**
 * Message content for an app extension message: extra information the app put into the message.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
