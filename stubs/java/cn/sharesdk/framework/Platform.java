// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (ShareSDK is not served by any Maven
// registry): a share target. There is no share client here, so a share is handed over and reported
// complete to the platform's action listener, on the main thread, as ShareSDK reports a share the
// user finished in the client.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A share platform (WeChat, WeChat Moments, QQ, QZone), known by its ShareSDK name.
 */
public class Platform {

    /** The action reported for a share. */
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shares the params; the listener then hears onComplete for ACTION_SHARE with an empty result.
     */
    public void share(ShareParams params) {
        final PlatformActionListener target = listener;
        // With no listener set, this stub does nothing at all and shares nothing, whereas ShareSDK
        // still carries out the share and just has nobody to report to.
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
            }
        });
    }

    /**
     * What a share carries: texts, links and an image (a URL, a file path or bytes).
     */
    public static class ShareParams {
        private final HashMap<String, Object> values = new HashMap<String, Object>();

        public void setText(String text) {
            values.put("text", text);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setImageData(android.graphics.Bitmap imageData) {
            values.put("imageData", imageData);
        }

        public void setSite(String site) {
            values.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            values.put("siteUrl", siteUrl);
        }
    }
}
