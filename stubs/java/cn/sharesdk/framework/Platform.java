// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (ShareSDK is not served by any Maven
// registry): the share target that share callbacks name.
package cn.sharesdk.framework;

/**
 * A share platform (WeChat, WeChat Moments, QQ, QZone), known by its ShareSDK name.
 */
public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
