/*
 * Feeds a ViewPager one zoomable image page per media item. instantiateItem builds a new touch
 * image view, loads the item's path into it and adds it to the container, and destroyItem removes
 * it again. The view itself is the page key, which is why isViewFromObject compares by identity.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.ImageViewTouch;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.ImageViewTouchBase;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private List<MediaItem> items;
    private Context context;

    public ImagePagerAdapter(Context context, List<MediaItem> list) {
        this.context = context;
        items = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaItem item = items.get(position);
        ImageViewTouch photoView = new ImageViewTouch(context);
        photoView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Each page starts with the whole image fitted to the screen.
        photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        PhotoUtil.loadImage(item.path, photoView);
        container.addView(photoView);

        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
