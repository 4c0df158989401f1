// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXMediaMessage (ShareSDK is not served by any
// Maven registry): the message WeChat hands to WechatHandlerActivity.
package cn.sharesdk.wechat.utils;

/**
 * A WeChat message; its content is the media object.
 */
public class WXMediaMessage {

    public IMediaObject mediaObject;

    /** The content carried by a message. */
    public interface IMediaObject {
    }
}
