/*
 * Holds a byte-image share; ShareService copies the title, text, urls and site, and decodes
 * imageData into a bitmap only when it is set.
 */
package com.cyvorio.base.service.share;

/**
 * What to share through {@link ShareService} with a {@link ShareListener}: a web page (title, text,
 * url, image url, site) or an image given as encoded bytes (imageData).
 */
public class ShareContent {

    public String text;
    public String description;
    public String title;
    public String titleUrl;
    public String url;
    public String imageUrl;
    public byte[] imageData;
    public String site;
    public String siteUrl;
}
