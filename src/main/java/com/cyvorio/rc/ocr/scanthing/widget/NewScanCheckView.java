/*
 * Shows a page image as this layout's own background, resized to the image's aspect ratio, and
 * places one NewCheckView mark over each CheckItem. Every touch goes to a ScaleGestureDetector and
 * a GestureDetectorCompat: pinch and double-tap zoom the whole layout (marks included), dragging
 * pans it within limits kept in shared fields, and the edge flags decide when the parent may take
 * over the touch. Tapping the mark of a correct item crops all correct items out of the bitmap on
 * a worker thread and hands the crops, plus the tapped one's index, to the OnPointClipListener.
 * Loading and cropping run as AsyncTasks whose results are applied on the UI thread.
 */
package com.cyvorio.rc.ocr.scanthing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.model.CheckItem;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.data.bean.ScanBitmap;
import com.cyvorio.rc.ocr.scanthing.data.bean.ScanItem;
import com.cyvorio.library.scanthing.OcrGuideView;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Zoom and pan act on container, which is this view itself, so scale, pivot and translation move
 * the image and every mark together.
 */
public class NewScanCheckView extends RelativeLayout {
    /**
     * Page image set by layoutBitmap, used both as the background and as the source for crops, and
     * recycled when the view is detached.
     */
    private Bitmap bitmap;
    private float viewWidth, viewHeight;
    /**
     * Scale that counts as not zoomed: a pinch or fling that ends at or below it resets the zoom,
     * and resetZoom returns to it.
     */
    private float minScale = 1;
    /**
     * Items from the last showImage call; startClip walks this field, not the list captured by the
     * load task.
     */
    private List<CheckItem> checkItems;
    private ScreenClipListener screenClipListener;
    /**
     * Maps each item to its mark so markItemWrong can restyle it later; it is cleared and refilled
     * on every image load.
     */
    private HashMap<CheckItem, View> itemViews = new HashMap<>();

    public NewScanCheckView(Context context) {
        super(context);
        init();
    }

    public NewScanCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private View container;
    /**
     * The four limits are how far the view may be translated in the positive and negative
     * direction on each axis before an edge of the scaled content comes into view; updateLimits
     * grows them as the scale grows and resetZoom sets them to 0. scaledWidth and scaledHeight are
     * the displayed image size that marks are positioned against.
     */
    private float focusX, focusY, positiveXLimit, negativeXLimit, positiveYLimit, negativeYLimit, scaledWidth, scaledHeight;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    /**
     * scaling is true only between onScaleBegin and onScaleEnd. The edge flags are written by
     * clampTranslateX while panning and read by the touch listener to release the touch to the
     * parent.
     */
    private boolean scaling, zoomed, scaleContent, leftEdgeReached, rightEdgeReached;
    private OnPointClipListener pointClipListener;
    /**
     * Position of the tapped item inside the crop list, not inside checkItems, because only
     * correct items are cropped.
     */
    private int selectedIndex;
    /**
     * Scale applied to the crops; it is copied from the view only while panning a zoomed view, and
     * resetZoom puts it back to 1.
     */
    private float currentScale;
    /**
     * When true, zoom and pan gestures do nothing, and marks added afterwards get no click
     * listener.
     */
    private boolean avoidClick;
    private RelativeLayout ocrGuideLayer;
    private boolean hasGuide; // 是否显示字迹辨认引导

    /**
     * Click listeners are attached during layoutBitmap, so this must be called before the image
     * finishes loading to affect the marks.
     */
    public void setAvoidClick(boolean avoidClick) {
        this.avoidClick = avoidClick;
    }

    /**
     * 初始化
     */
    private void init() {
        // Lets onScale actually apply the scale to the view.
        scaleContent = true;
        container = NewScanCheckView.this;
        // The listener fields are assigned by their field initialisers, which run before a
        // constructor body calls init, so they are not null here.
        scaleDetector = new ScaleGestureDetector(container.getContext(), this.scaleListener);
        gestureDetector = new GestureDetectorCompat(container.getContext(), this.gestureListener);
        gestureDetector.setOnDoubleTapListener(this.doubleTapListener);
        focusX = 0;
        focusY = 0;
        positiveXLimit = 0;
        negativeXLimit = 0;
        positiveYLimit = 0;
        negativeYLimit = 0;
        scaledWidth = 0;
        scaledHeight = 0;
        scaling = false;
        zoomed = false;
        currentScale = 1;
        // The guide layer is created once and reused across loads.
        ocrGuideLayer = new RelativeLayout(container.getContext());
        setOnTouchListener(touchListener);
    }

    /**
     * Decides whether the parent may intercept this touch, then feeds the event to both detectors.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        // X of the last ACTION_DOWN, used to tell the drag direction.
        private float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // During a pinch the parent is never allowed to intercept.
            if (scaling) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                switch (event.getAction()) {
                    //按下的时候，记录一下按下时的位置信息
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        LogUtils.verbose("jordan", "ACTION_MOVE :" + (event.getX() - downX));
                        LogUtils.verbose("jordan", "ScaleX :" + ViewHelper.getScaleX(container));
                        // Example: at scale 2, a move of +30 px while rightEdgeReached is true
                        // lets the parent intercept, so a surrounding scroller can take over only
                        // once the image can pan no further that way.
                        if (ViewHelper.getScaleX(container) <= 1) {
                            //没有放大时不会拖动，允许父级拦截触摸事件
                            getParent().requestDisallowInterceptTouchEvent(false);
                        } else if (event.getX() - downX > 0 && rightEdgeReached || event.getX() - downX < 0 && leftEdgeReached) {
                            //如果向右滑动，并且右边到达边界，或者向左滑动并且左边达到边界，放开触摸任务
                            getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            //正常情况下让父级别不能拦截，保证拖动的正常执行。
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                    default:
                        break;
                }
            }

            // Both detectors see every event, also while pinching, so double-tap and pan detection
            // keep their state in step.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    /**
     * The path is passed as the URL argument, so the image goes through ImageLoader, not
     * BitmapFactory.
     */
    public void showImage(String imagePath, List<CheckItem> points) {
        // The load runs asynchronously; the field is set right after so a later startClip uses
        // this list, while the task lays out marks from the list it captured.
        loadBitmap(points, imagePath, null);
        checkItems = points;
    }

    /**
     * 按题目当前状态刷新对应的标记
     *
     * @param checkItem 题目
     */
    public void markItemWrong(CheckItem checkItem) {
        // Only items that got a mark in the current load are found; for others nothing happens.
        View item = itemViews.get(checkItem);
        if (item != null) {
            ((NewCheckView) item).setCheckState(checkItem.correct, R.drawable.scaching_question_wrong, checkItem.confidence >= 0.96);
        }
    }

    /**
     * 加载图片，地址为空时从本地路径解码
     */
    private void loadBitmap(final List<CheckItem> checkItems, final String imgUrl, final String imgPath) {
        // Decodes off the UI thread and lays out marks on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadImage();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onImageLoaded(bitmap);
            }

            protected Bitmap loadImage() {
                // A null or empty URL falls back to decoding the local file path; otherwise
                // ImageLoader fetches the URL.
                if (TextUtils.isEmpty(imgUrl)) {
                    return BitmapFactory.decodeFile(imgPath);
                } else {
                    return ImageLoader.getInstance().loadBitmap(imgUrl);
                }
            }

            protected void onImageLoaded(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Old marks and the guide layer are removed before anything new is added, and the
                // map is cleared with them.
                removeAllViews();
                itemViews.clear();
                // A null bitmap from either source leaves the view empty and shows a load-failed
                // toast.
                if (bitmap != null) {
                    layoutBitmap(bitmap, checkItems);
                } else {
                    ToastUtils.showToast(container.getContext(), "图片加载失败");
                }
            }

        }.execute();
    }

    /**
     * 按图片比例调整大小，并添加各题目的标记
     */
    private void layoutBitmap(Bitmap bitmap, List<CheckItem> checkItems) {
        // Kept for cropping and for recycling on detach.
        this.bitmap = bitmap;
        viewWidth = getWidth();
        viewHeight = getHeight();
        float viewRatio, bitmapRatio;
        // Resizing happens only when the view and bitmap heights are nonzero; otherwise the layout
        // params stay as they are and scaledWidth and scaledHeight keep their earlier values, 0 on
        // first use, which the mark positions then use.
        if (viewHeight != 0 && bitmap.getHeight() != 0) {
            if (getHeight() != 0 && bitmap.getHeight() != 0) {
                viewRatio = viewWidth * 1.f / viewHeight;
                bitmapRatio = bitmap.getWidth() * 1.f / bitmap.getHeight();
            } else {
                viewRatio = bitmapRatio = 0;
            }
            // Fits the image inside the view. Example: a 1080x1920 view has ratio 0.5625; a
            // 3000x4000 bitmap (ratio 0.75) gives width 1080 and height 1920*0.5625/0.75 = 1440,
            // while a 1000x4000 bitmap (ratio 0.25) gives width 1080*0.25/0.5625 = 480 and height
            // 1920.
            if (viewRatio > bitmapRatio) {
                scaledWidth = viewWidth * bitmapRatio / viewRatio;
                scaledHeight = viewHeight;
            } else {
                scaledWidth = viewWidth;
                scaledHeight = viewHeight * viewRatio / bitmapRatio;
            }
            // Shrinks this view itself to the fitted size, so its layout params must already
            // exist, and the background then fills it without distortion.
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = (int) scaledWidth;
            lp.height = (int) scaledHeight;
            container.setLayoutParams(lp);
        }
        container.setBackgroundDrawable(new BitmapDrawable(bitmap));
        // With no items only the image is shown, and no guide.
        if (checkItems == null || checkItems.size() == 0) {
            return;
        }
        for (CheckItem checkItem : checkItems) {
            NewCheckView checkView = new NewCheckView(container.getContext());
            checkView.setCheckState(checkItem.correct, R.drawable.scaching_question_wrong, checkItem.confidence >= 0.96);
            // Only correct items become tappable, and hasGuide records that at least one tappable
            // mark exists.
            if (!avoidClick && checkItem.correct) {
                hasGuide = true;
                checkView.setItemClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler reads the item back from the tag of the clicked view
                        // and checks correct again before cropping.
                        CheckItem checkItem = (CheckItem) v.getTag();
                        if (checkItem.correct) {
                            startClip(checkItem);
                        }
                    }
                }, checkItem);
            }
            LayoutParams lp2 = null;
            // CheckItem turns its stored position into pixels for a given full width or height.
            // High-confidence marks use the mark width; others use the item width plus 14 dp.
            if (checkItem.confidence >= 0.96) {
                lp2 = new LayoutParams(checkItem.getMarkWidth(scaledWidth), checkItem.getHeight(scaledHeight));
                lp2.leftMargin = checkItem.getLeft(scaledWidth);
                lp2.topMargin = checkItem.getTop(scaledHeight);
                addView(checkView, lp2);
            } else {
                lp2 = new LayoutParams(checkItem.getWidth(scaledWidth) + DimenUtils.dpToPx(14), checkItem.getHeight(scaledHeight));
                lp2.leftMargin = checkItem.getLeft(scaledWidth);
                lp2.topMargin = checkItem.getTop(scaledHeight);
                addView(checkView, lp2);
            }
            itemViews.put(checkItem, checkView);
        }

        // The guide is shown once per user: the preference key includes the user id, defaults to
        // true, and is set to false right after the guide is added.
        if (AppPrefs.getBoolean("show_ocr_guide" + BaseApp.getUserInfo().userId, true) && hasGuide) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The layer covers exactly the displayed image, and a tap anywhere on it dismisses the
            // guide.
            layoutParams.width = (int) scaledWidth;
            layoutParams.height = (int) scaledHeight;
            ocrGuideLayer.setLayoutParams(layoutParams);
            ocrGuideLayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ocrGuideLayer.removeAllViews();
                    ocrGuideLayer.setVisibility(GONE);
                }
            });

            CheckItem firstCorrectItem = findFirstCorrect(checkItems);
            if (firstCorrectItem != null) {
                LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Places the guide over the first correct item. Example: left 100 px, width 200
                // px, top 300 px, height 60 px and 25 dp = 75 px give a left margin of 100 - 75 +
                // 100 = 125 and a top margin of 300 - 30 = 270.
                layoutParams1.leftMargin = firstCorrectItem.getLeft(scaledWidth) - DimenUtils.dpToPx(25) + firstCorrectItem.getWidth
                        (scaledWidth) / 2;
                layoutParams1.topMargin = firstCorrectItem.getTop(scaledHeight) - firstCorrectItem.getHeight(scaledHeight) / 2;
                ocrGuideLayer.addView(new OcrGuideView(container.getContext()), layoutParams1);
                // Added last, so it sits above all marks.
                addView(ocrGuideLayer);
                AppPrefs.putBoolean("show_ocr_guide" + BaseApp.getUserInfo().userId, false);
            }

        }
    }

    /**
     * 返回第一个正确的题目
     */
    private CheckItem findFirstCorrect(List<CheckItem> checkItems) {
        // Returns null when no item is correct.
        CheckItem firstCorrect = null;
        for (int i = 0; i < checkItems.size(); i++) {
            CheckItem checkItem = checkItems.get(i);
            if (checkItem.correct) {
                firstCorrect = checkItem;
                break;
            }
        }
        return firstCorrect;
    }

    /**
     * 截取题目图片，并回调被点击题目的位置
     *
     * @param clickedItem 被点击的题目
     */
    private void startClip(final CheckItem clickedItem) {
        // With no listener there is nowhere to deliver crops, so none are made.
        if (pointClipListener == null) {
            return;
        }
        // Bitmap cropping runs off the UI thread; the result is delivered on the UI thread.
        new AsyncTask<Void, Object, ArrayList<ScanItem>>() {

            @Override
            protected ArrayList<ScanItem> doInBackground(Void... params) {
                return buildClipItems();
            }

            @Override
            protected void onPostExecute(ArrayList<ScanItem> clipItems) {
                onClipBuilt(clipItems);
            }

            protected ArrayList<ScanItem> buildClipItems() {
                ArrayList<ScanItem> screenClipItems = new ArrayList<>();
                int checkItemsSize = checkItems.size();
                for (int i = 0; i < checkItemsSize; ++i) {
                    CheckItem checkItem = checkItems.get(i);
                    // Only correct items are cropped. Example: for items [wrong, A, B] with B
                    // tapped, the list is [A, B] and selectedIndex is 1.
                    if (checkItem.correct) {
                        try {
                            Matrix matrix = new Matrix();
                            // Crops are scaled by currentScale; at 2, a 200x60 px region becomes a
                            // 400x120 px bitmap, filtered because the last argument is true.
                            matrix.postScale(currentScale, currentScale);
                            // Here the region is measured in bitmap pixels, by passing the bitmap
                            // size to the same CheckItem calls used for the marks.
                            Bitmap createBitmap = Bitmap.createBitmap(bitmap, checkItem.getLeft(bitmap.getWidth()), checkItem
                                    .getTop(bitmap.getHeight()), checkItem.getWidth(bitmap.getWidth()), checkItem.getHeight(bitmap
                                    .getHeight()), matrix, true);
                            // Ids are compared without regard to case; the tapped item's id must
                            // be non-null.
                            if (clickedItem.id.equalsIgnoreCase(checkItem.id)) {
                                // The size before adding is the index this crop will get.
                                selectedIndex = screenClipItems.size();
                            }
                            ScanItem clipItem = new ScanItem();
                            clipItem.scanBitmap = new ScanBitmap(createBitmap);
                            clipItem.checkItem = checkItem;
                            clipItem.uploaded = false;
                            screenClipItems.add(clipItem);
                        } catch (Exception e) {
                            // An item whose crop throws is left out, and the list is shorter.
                            e.printStackTrace();
                        }
                    }
                }
                return screenClipItems;
            }

            protected void onClipBuilt(ArrayList<ScanItem> clipItems) {
                super.onPostExecute(clipItems);
                // An empty result shows a screen-clip-failed toast instead of calling back.
                if (clipItems != null && clipItems.size() > 0) {
                    // Checked again because the listener may change while the crop task runs.
                    if (pointClipListener != null) {
                        pointClipListener.onPointClip(clipItems, selectedIndex);
                    }
                } else {
                    ToastUtils.showToast(container.getContext(), "截取屏幕失败");
                }
            }

        }.execute();
    }

    public void setScreenClipListener(ScreenClipListener listener) {
        screenClipListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is added on attach and removed on detach, so the pair stays
        // balanced.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        // Frees the image memory; the background drawable still refers to this bitmap, so a
        // reattached view needs a new showImage before it is drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Scaling by s around focus f moves a point at distance d from f to s*d, so each limit becomes
     * (limit + distance to that edge) * s - distance. Example: a double tap at (300, 400) on a
     * 1080x1440 view with s = 2 from zero limits gives positive X 300, negative X 780, positive Y
     * 400, negative Y 1040.
     */
    private void updateLimits(float focusX, float focusY, float w, float h,
                              float scaleFactor) {
        positiveXLimit = (positiveXLimit + focusX) * scaleFactor - focusX;
        positiveYLimit = (positiveYLimit + focusY) * scaleFactor - focusY;
        negativeXLimit = (negativeXLimit + w - focusX) * scaleFactor
                - (w - focusX);
        negativeYLimit = (negativeYLimit + h - focusY) * scaleFactor
                - (h - focusY);
    }

    /**
     * position is 1 for the positive side and -1 for the negative. A translation within the limit
     * is applied and that side's edge flag cleared; otherwise the view is pinned at position*limit
     * and the flag set. Example: limit 300, position 1, proposed 350 pins at 300 and sets
     * rightEdgeReached.
     */
    private void clampTranslateX(View v, float translateX, float limit,
                                 int position) {
        if (limit > position * translateX) {
            ViewHelper.setTranslationX(v, translateX);
            if (position == 1) {
                rightEdgeReached = false;
            } else {
                leftEdgeReached = false;
            }
        } else {
            ViewHelper.setTranslationX(v, position * limit);
            if (position == 1) {
                rightEdgeReached = true;
            } else {
                leftEdgeReached = true;
            }
        }
    }

    /**
     * Same clamp as clampTranslateX for the Y axis, without edge flags.
     */
    private void clampTranslateY(View v, float translateY, float limit,
                                 int position) {
        if (limit > position * translateY) {
            ViewHelper.setTranslationY(v, translateY);
        } else {
            ViewHelper.setTranslationY(v, position * limit);
        }
    }

    /**
     * Returns to minScale with no translation and zero limits, so the next zoom computes limits
     * from scratch.
     */
    private void resetZoom(View v) {
        ViewHelper.setScaleX(v, minScale);
        ViewHelper.setScaleY(v, minScale);
        ViewHelper.setTranslationX(v, 0);
        ViewHelper.setTranslationY(v, 0);
        positiveXLimit = 0;
        negativeXLimit = 0;
        positiveYLimit = 0;
        negativeYLimit = 0;
        zoomed = false;
        currentScale = 1;
    }

    /**
     * Clamp used after a pinch ends; like clampTranslateX but leaves the edge flags unchanged.
     */
    private void boundTranslateX(View v, float translateX, float limit,
                                 int position) {
        if (limit > position * translateX) {
            ViewHelper.setTranslationX(v, translateX);
        } else {
            ViewHelper.setTranslationX(v, position * limit);
        }
    }

    private void boundTranslateY(View v, float translateY, float limit,
                                 int position) {
        if (limit > position * translateY) {
            ViewHelper.setTranslationY(v, translateY);
        } else {
            ViewHelper.setTranslationY(v, position * limit);
        }
    }

    private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are not consumed here, so mark click listeners still receive them.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (avoidClick) {
                return true;
            }
            // Pivot at the tap so the 2x zoom centres on the tapped point.
            ViewHelper.setPivotX(container, e.getX());
            ViewHelper.setPivotY(container, e.getY());

            // Double-tap toggles: a zoomed view resets, otherwise it zooms to 2x with limits
            // computed for factor 2.
            if (zoomed) {
                resetZoom(container);
            } else {
                updateLimits(e.getX(), e.getY(), getWidth(), getHeight(), 2);
                ViewHelper.setScaleX(container, 2);
                ViewHelper.setScaleY(container, 2);
                zoomed = !zoomed;
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            return false;
        }

    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Panning is disabled entirely when avoidClick is set, and an unzoomed view is never
            // panned.
            if (avoidClick) {
                return true;
            }
            if (!zoomed) {
                return true;
            }

            // While pinching, the view follows the fingers without limits; onScaleEnd clamps
            // afterwards.
            if (scaling) {
                ViewHelper.setTranslationX(container, ViewHelper.getTranslationX(container) + e2.getX() - e1.getX());
                ViewHelper.setTranslationY(container, ViewHelper.getTranslationY(container) + e2.getY() - e1.getY());
            } else {
                // The sign of the current translation picks which side's limit applies.
                if (ViewHelper.getTranslationX(container) > 0) {
                    clampTranslateX(container,
                            (ViewHelper.getTranslationX(container) + e2.getX() - e1.getX()),
                            positiveXLimit, 1);
                } else {
                    clampTranslateX(container,
                            (ViewHelper.getTranslationX(container) + e2.getX() - e1.getX()),
                            negativeXLimit, -1);
                }
                if (ViewHelper.getTranslationY(container) > 0) {
                    clampTranslateY(container,
                            (ViewHelper.getTranslationY(container) + e2.getY() - e1.getY()),
                            positiveYLimit, 1);
                } else {
                    clampTranslateY(container,
                            (ViewHelper.getTranslationY(container) + e2.getY() - e1.getY()),
                            negativeYLimit, -1);
                }
                // This is the only place currentScale follows the view's scale.
                currentScale = ViewHelper.getScaleX(container);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A fling at or below the minimum scale snaps back to the unzoomed state.
            if ((ViewHelper.getScaleX(container) < minScale)
                    || (ViewHelper.getScaleX(container) == minScale)) {
                resetZoom(container);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

    };

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ending at or below minScale resets, and so does a pinch that started on an already
            // zoomed view; only a pinch from the unzoomed state sets zoomed and pulls the
            // translation back within the limits.
            if ((ViewHelper.getScaleX(container) < minScale)
                    || ViewHelper.getScaleX(container) == minScale) {
                resetZoom(container);
            } else if (zoomed) {
                resetZoom(container);
            } else {
                zoomed = true;
                if (ViewHelper.getTranslationX(container) > 0) {
                    boundTranslateX(container, ViewHelper.getTranslationX(container),
                            positiveXLimit, 1);
                } else {
                    boundTranslateX(container, ViewHelper.getTranslationX(container),
                            negativeXLimit, -1);
                }
                if (ViewHelper.getTranslationY(container) > 0) {
                    boundTranslateY(container, ViewHelper.getTranslationY(container),
                            positiveYLimit, 1);
                } else {
                    boundTranslateY(container, ViewHelper.getTranslationY(container),
                            negativeYLimit, -1);
                }
            }
            // Clears the pinch state so the touch listener resumes its edge handling.
            scaling = false;
            focusX = 0;
            focusY = 0;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // With avoidClick, scaling stays false, so onScale also returns early and the scale
            // never changes.
            if (avoidClick) {
                return true;
            }
            scaling = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            // Pivot at the pinch focus so the image grows around the fingers.
            ViewHelper.setPivotX(container, detector.getFocusX());
            ViewHelper.setPivotY(container, detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (avoidClick) {
                return true;
            }

            // The detector's factor is relative to the previous event, so it multiplies the
            // current scale: 1.5 with a factor of 1.1 gives 1.65. Limits are updated with the same
            // factor so they match the total scale.
            float previousScale = ViewHelper.getScaleX(container);
            float scaleFactor = detector.getScaleFactor();
            updateLimits(focusX, focusY, getWidth(), getHeight(),
                    scaleFactor);
            if (scaleContent) {
                ViewHelper.setScaleX(container, scaleFactor * previousScale);
                ViewHelper.setScaleY(container, scaleFactor * previousScale);
            }
            return true;
        }
    };

    /**
     * 截取结果回调接口
     */
    public interface OnPointClipListener {
        void onPointClip(ArrayList<ScanItem> clipItems, int requireIndex);
    }

    public void setOnPointClipListener(OnPointClipListener listener) {
        pointClipListener = listener;
    }

    /**
     * 复位
     */
    public void reset() {
        resetZoom(container);
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

        }
    };


    public interface ScreenClipListener {
    }

}
