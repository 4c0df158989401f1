package com.cyvorio.ocr.service;

import android.widget.ImageView;

import com.solsabex.framework.image.view.CircleImageAware;
import com.solsabex.framework.utils.ImageLoader;

public class ImageLoaderUtils {
    public static void loadImage(String uri, ImageView imageView, int defaultRes) {
        // Every image goes through a circle wrapper, so the result is always cropped round.
        ImageLoader.getInstance().display(uri, new CircleImageAware(imageView), defaultRes);
    }

}
