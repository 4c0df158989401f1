// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (ShareSDK is not served by any Maven
// registry): hands out the share platforms by name.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
