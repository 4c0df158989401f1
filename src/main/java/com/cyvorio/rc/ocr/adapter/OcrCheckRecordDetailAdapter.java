/*
 * Builds each ViewPager page in code: a PageLayout whose child 0 is the page picture, followed by
 * one box View per question point, in point order. PageLayout positions those boxes from the
 * points' fractional edges every time it lays out. updateResult changes point state in place and
 * then rebuilds every page, because getItemPosition answers POSITION_NONE. A box tap fills the
 * shared BitmapCache first and only then calls the listener, so the receiver can rely on the
 * bitmap being there.
 */
package com.cyvorio.rc.ocr.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.bean.ModifyResultInfo;
import com.cyvorio.rc.commons.bean.OcrQuestionBean;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.QuestionItem;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;

import java.util.ArrayList;

/**
 * Pages of the record detail: one checked page each, its picture with a box over every question;
 * boxes of questions judged wrong (with an error name) carry the red mark. Tapping a box puts the
 * page picture in BitmapCache (the result pages crop from it) and reports the page's points and
 * the tapped index. It keeps the list it is given, so pages the detail screen appends show after
 * notifyDataSetChanged.
 */
public class OcrCheckRecordDetailAdapter extends PagerAdapter {

    private Context context;
    /**
     * After setItems this is the caller's own list.
     */
    private ArrayList<QuestionItem> items = new ArrayList<>();
    private OnQuestionClickListener onQuestionClickListener;

    public OcrCheckRecordDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * Notifies so the pager drops its current pages and builds them again.
     */
    public void setItems(ArrayList<QuestionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnQuestionClickListener(OnQuestionClickListener listener) {
        this.onQuestionClickListener = listener;
    }

    /**
     * Marks the question with the changed box as changed; one changed to correct loses its error.
     */
    public void updateResult(ModifyResultInfo info) {
        // A point matches only when all four of its float edges equal the info's exactly. Every
        // matching point on every page is updated.
        for (QuestionItem item : items) {
            for (OcrQuestionPointBean point : item.points) {
                OcrQuestionBean bean = point.bean;
                if (bean != null && bean.left == info.left && bean.top == info.top
                        && bean.right == info.right && bean.bottom == info.bottom) {
                    // Once changed, a box cannot be changed again; the JSON parse sets the same
                    // state for points marked as changed.
                    point.canChange = false;
                    // Only a change to correct clears the error. The rebuilt box then gets no red
                    // mark, because instantiateItem tests whether errorName is empty.
                    if (!info.isWrong) {
                        bean.errorName = null;
                        bean.errorReason = null;
                    }
                }
            }
        }
        // Together with POSITION_NONE, this destroys and re-creates every live page so the boxes
        // show their new marks.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list passed to setItems counts as no pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone, so each notifyDataSetChanged rebuilds live pages instead of
        // keeping their old views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final QuestionItem item = items.get(position);
        // Child order matters: the picture is added first and the boxes follow in points order.
        // PageLayout.onLayout pairs child i with point i - 1.
        final PageLayout page = new PageLayout(context, item.points);
        final ImageView picture = new ImageView(context);
        // Stretching the picture to the whole page keeps its pixels aligned with boxes placed as
        // fractions of the page size.
        picture.setScaleType(ImageView.ScaleType.FIT_XY);
        page.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.getInstance().display(item.picUrl, picture, 0);
        for (int i = 0; i < item.points.size(); i++) {
            OcrQuestionPointBean point = item.points.get(i);
            View box = new View(context);
            // A box without an error name gets no background but still takes taps.
            if (point.bean != null && !TextUtils.isEmpty(point.bean.errorName)) {
                box.setBackgroundResource(R.drawable.ocr_check_result_wrong_bg);
            }
            // A fixed copy of the loop index for the click listener.
            final int index = i;
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The drawable is read at tap time; only a loaded bitmap drawable is put in
                    // the cache.
                    Drawable drawable = picture.getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        // This must happen before the listener runs, since the result pages crop
                        // from the cached bitmap.
                        BitmapCache.getInstance().setBitmap(((BitmapDrawable) drawable).getBitmap());
                    }
                    if (onQuestionClickListener != null) {
                        // Passes the whole page's point list plus the tapped index, so the
                        // receiver can move between that page's questions.
                        onQuestionClickListener.onQuestionClick(item.points, index);
                    }
                }
            });
            page.addView(box);
        }
        // The page view itself is the pager's key object, which is why isViewFromObject compares
        // by identity.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Told which question box of a page was tapped.
     */
    public interface OnQuestionClickListener {
        void onQuestionClick(ArrayList<OcrQuestionPointBean> questionPointList, int currentPosition);
    }

    /**
     * The page picture filling the page, with the question boxes (children after the picture)
     * laid out by their fractions of the page size.
     */
    private static class PageLayout extends FrameLayout {

        /**
         * The same list object as the page's item.points, in the same order as the box children.
         */
        private final ArrayList<OcrQuestionPointBean> points;

        PageLayout(Context context, ArrayList<OcrQuestionPointBean> points) {
            super(context);
            this.points = points;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // FrameLayout first lays out every child; the boxes are then placed again below, while
            // the picture keeps its full-page bounds.
            super.onLayout(changed, left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            // Starts at 1 to skip the picture. The loop also stops when there are fewer points
            // than box children.
            for (int i = 1; i < getChildCount() && i - 1 < points.size(); i++) {
                OcrQuestionBean bean = points.get(i - 1).bean;
                if (bean == null) {
                    // A point without a bean gets a zero-size box, so it cannot be tapped.
                    getChildAt(i).layout(0, 0, 0, 0);
                    continue;
                }
                // Edges are fractions of the page size. For example, on a 1000×800 page, left 0.1,
                // top 0.25, right 0.5 and bottom 0.5 give the box (100, 200)–(500, 400).
                int boxLeft = (int) (bean.left * width);
                int boxTop = (int) (bean.top * height);
                int boxRight = (int) (bean.right * width);
                int boxBottom = (int) (bean.bottom * height);
                View box = getChildAt(i);
                // Measured exactly to the box size so its measured size matches the bounds set on
                // the next line.
                box.measure(MeasureSpec.makeMeasureSpec(boxRight - boxLeft, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(boxBottom - boxTop, MeasureSpec.EXACTLY));
                box.layout(boxLeft, boxTop, boxRight, boxBottom);
            }
        }
    }
}
