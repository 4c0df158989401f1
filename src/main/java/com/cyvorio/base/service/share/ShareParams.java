/*
 * Holds a path-based share. ShareService sends momentsText instead of text on every platform
 * whenever it is set, and uses the first non-null of imagePath, imageData and content as the image
 * path.
 */
package com.cyvorio.base.service.share;

/**
 * What to share through {@link ShareService}: a web page (title, text, url, image url, site), a
 * local image (imagePath, imageData: the path of a saved screenshot) or content (a captured card
 * image path). momentsText is the text used for WeChat Moments.
 */
public class ShareParams {

    public String text;
    public String momentsText;
    public String description;
    public String title;
    public String titleUrl;
    public String url;
    public String imageUrl;
    public String imagePath;
    public String imageData;
    public String content;
    public String site;
    public String siteUrl;
}
