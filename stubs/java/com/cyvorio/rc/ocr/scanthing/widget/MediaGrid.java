// Stand-in for MediaGrid of the package-renamed copy of Matisse's internal widgets
// (github.com/zhihu/Matisse), which no Maven registry serves in this form; written from the app's
// callers.
package com.cyvorio.rc.ocr.scanthing.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;

/**
 * Square cell of the album grid: the photo's thumbnail with a CheckView in its top right corner.
 * Taps on the thumbnail and on the check box go to the MediaGridListener.
 */
public class MediaGrid extends FrameLayout implements View.OnClickListener {

    /**
     * Taps on a cell.
     */
    public interface MediaGridListener {
        void onThumbnailClicked(ImageView thumbnail, MediaItem item, RecyclerView.ViewHolder holder);

        void onCheckViewClicked(MediaGrid grid, MediaItem item, RecyclerView.ViewHolder holder);
    }

    /**
     * What a cell needs before it binds an item: whether the check box counts, and its view
     * holder.
     */
    public static class MediaGridItem {
        boolean countable;
        RecyclerView.ViewHolder viewHolder;

        /**
         * The size is taken for the call's sake: the cell gets its edge from the grid.
         */
        public MediaGridItem(int size, boolean countable, RecyclerView.ViewHolder viewHolder) {
            // Matisse's cell passes that size on to its thumbnail loader; here bindMedia gives
            // PhotoUtil.loadImage only the path and the view.
            this.countable = countable;
            this.viewHolder = viewHolder;
        }
    }

    private ImageView thumbnail;
    private CheckView checkView;
    private MediaItem media;
    private MediaGridItem preBindInfo;
    private MediaGridListener listener;

    public MediaGrid(Context context) {
        super(context);
        init();
    }

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkView = new CheckView(getContext());
        addView(checkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        thumbnail.setOnClickListener(this);
        checkView.setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: as high as wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void preBindMedia(MediaGridItem info) {
        this.preBindInfo = info;
    }

    public void bindMedia(MediaItem item) {
        this.media = item;
        checkView.setCountable(preBindInfo.countable);
        PhotoUtil.loadImage(item.path, thumbnail);
    }

    public void setOnMediaGridClickListener(MediaGridListener listener) {
        this.listener = listener;
    }

    public void setCheckEnabled(boolean enabled) {
        checkView.setEnabled(enabled);
    }

    public void setCheckedNum(int checkedNum) {
        checkView.setCheckedNum(checkedNum);
    }

    public void setChecked(boolean checked) {
        checkView.setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == thumbnail) {
            listener.onThumbnailClicked(thumbnail, media, preBindInfo.viewHolder);
        } else if (v == checkView) {
            listener.onCheckViewClicked(this, media, preBindInfo.viewHolder);
        }
    }
}
