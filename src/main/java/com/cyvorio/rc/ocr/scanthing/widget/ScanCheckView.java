/*
 * Shows a bitmap as the background of this RelativeLayout, sizes the layout to the bitmap's aspect
 * ratio, and lays marker views over it at regions given as ViewConfig entries scaled to the
 * displayed size. An AsyncTask decodes a resource, file or URL; back on the UI thread, old
 * children and viewMap are cleared and a setup method builds the markers and, once per login id, a
 * guide overlay. Tapping a checked marker builds a SelectableResult list and reports it, with the
 * tapped index, to the OnPointClipListener. One touch listener feeds a pinch detector and a
 * gesture detector that share zoom state and decide when the parent may intercept drags.
 */
package com.cyvorio.rc.ocr.scanthing.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.library.scanthing.OcrGuideView;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All zoom and pan is applied to the view itself (contentView is this), so the background bitmap
 * and every marker child scale and move together.
 */
public class ScanCheckView extends RelativeLayout {
    /**
     * 当缩放大于minScale时才可以拖动(便于外层识别touch事件)
     */
    private float minScale = 1.0f;
    /**
     * 当前点击时的缩放系数
     */
    private float currentScale = 1.0f;

    /**
     * 状态记录，当前缩放图片是否已经到过左边界，主要用于和外部ViewPager手势的兼容
     */
    private boolean atLeftEdge = false;
    /**
     * 状态记录，当前缩放图片是否已经到过右边界，主要用于和外部ViewPager手势的兼容
     */
    private boolean atRightEdge = false;
    /**
     * 上下文的Resources
     */
    private Resources resources;
    /**
     * 内容View
     */
    private View contentView;
    /**
     * Receives selections from marker taps; selectItem and selectWrongItem return at once when it
     * is null.
     */
    private ScanCheckView.OnPointClipListener pointClipListener;
    /**
     * Maps each ViewConfig to the marker built for it so refreshItem can find it again; cleared
     * together with removeAllViews before each new setup.
     */
    private HashMap<ViewConfig, View> viewMap = new HashMap<>();
    /**
     * 手势缩放与平移辅助
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Handles scroll panning and fling reset, and double-tap zoom through doubleTapListener.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Pinch focus captured in onScaleBegin and used by onScale as the fixed point for
     * updateBounds; zeroed again in onScaleEnd.
     */
    private float focusX = 0.0f;
    private float focusY = 0.0f;
    /**
     * Translation limits grown by updateBounds as the view scales and zeroed by resetView; in the
     * clamp methods the min values bound positive translation and the max values bound the size of
     * negative translation.
     */
    private float minTranslateX = 0.0f;
    private float maxTranslateX = 0.0f;
    private float minTranslateY = 0.0f;
    private float maxTranslateY = 0.0f;
    /**
     * View size taken on the first setup while still unset (zero or less) and kept afterwards,
     * because setup shrinks the layout to the image size and a later getWidth would return that
     * smaller size.
     */
    private float baseWidth;
    private float baseHeight;
    /**
     * Size the bitmap is shown at after fitting into baseWidth by baseHeight; every marker
     * position and size is scaled from these.
     */
    private float displayWidth = 0.0f;
    private float displayHeight = 0.0f;
    /**
     * True between onScaleBegin and onScaleEnd; while set, touchListener keeps the parent from
     * intercepting and onScroll moves without clamping.
     */
    private boolean scaling = false;
    /**
     * Set by a double tap or by a pinch ending above minScale; onScroll only pans while it is
     * true.
     */
    private boolean zoomed = false;
    /**
     * When false, onScale still updates the bounds but leaves the view's scale unchanged.
     */
    private boolean autoScale = true;
    /**
     * When set, markers get no click listener, and onDoubleTap, onScroll, onScaleBegin and onScale
     * return early.
     */
    private boolean avoidClick = false;
    /**
     * Chooses NewCheckView markers (true) or plain ImageView overlays (false) in setupBitmap;
     * setupBitmapWithLabel always uses NewCheckView.
     */
    private boolean checkMode = false;

    /**
     * List from the last show call; the selection methods and getAllPoint read it, so a show call
     * must come first.
     */
    private List<ViewConfig> points;

    /**
     * 记录onDetachedFromWindow时是否销毁bitmap
     */
    private boolean recycleBitmap = true;

    /**
     * Index of the tapped point within the list passed to the listener; it keeps its previous
     * value if no entry matches.
     */
    private int selectedIndex;

    /**
     * Currently shown bitmap; stored in BitmapCache on selection and recycled on detach when
     * recycleBitmap is set.
     */
    private Bitmap bitmap;
    /**
     * Gates the guide overlay; set when a checked point receives a click listener.
     */
    private boolean hasClickableItem = false;
    /**
     * isLoaded returns this. setupBitmap sets it only for a non-empty point list;
     * loadResourceAndShow clears it before decoding and sets it when decoding fails.
     */
    private boolean loaded = false;
    /**
     * When 2, a marker tap reports every point through selectItem; any other value reports only
     * checked points through selectWrongItem.
     */
    private int subject = 0;
    /**
     * When 1, setupBitmap fits the image to full height and skips the guide overlay.
     */
    private int from;
    /**
     * Overlay that holds the guide view; created once and reused, and emptied and hidden when
     * tapped.
     */
    private RelativeLayout ocrGuideLayout;

    public ScanCheckView(Context context) {
        super(context);
        // Cached for decodeResource in loadResourceAndShow.
        resources = context.getResources();
        initViews();
    }

    /**
     * Constructor used when inflating from XML; it does the same setup as the code-only
     * constructor.
     */
    public ScanCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
        initViews();
    }

    /**
     * Controls whether onDetachedFromWindow recycles the bitmap; with false the bitmap stays
     * usable after detach.
     */
    public void setRecycledBitmeaped(boolean recycledBitmeaped) {
        recycleBitmap = recycledBitmeaped;
    }

    /**
     * Gesture handlers read this live, but click listeners are attached only during setup, so
     * markers already built keep theirs.
     */
    public void setAvoidClick(boolean avoidClick) {
        this.avoidClick = avoidClick;
    }

    /**
     * The listener fields are initialized before the constructor body runs, so they are non-null
     * when passed to the detectors here.
     */
    private void initViews() {
        contentView = this;
        scaleDetector = new ScaleGestureDetector(contentView.getContext(),
                scaleListener);
        gestureDetector = new GestureDetectorCompat(contentView.getContext(),
                gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        ocrGuideLayout = new RelativeLayout(contentView.getContext());

        // Every touch goes through touchListener, which feeds both detectors and always consumes
        // the event.
        this.setOnTouchListener(touchListener);
    }

    /**
     * Shorthand for showImageWithMode in check mode.
     */
    public void showImage(String imageUrl, List<ViewConfig> points) {
        showImageWithMode(imageUrl, points, true);
    }

    public void showFile(String filePath, List<ViewConfig> points) {
        showFileWithMode(filePath, points, true);
    }

    /**
     * The task uses the passed list directly; the field is set right after starting the task for
     * the tap handlers and getAllPoint.
     */
    public void showImageWithMode(String imageUrl, List<ViewConfig> points, boolean checkMode) {
        this.checkMode = checkMode;
        loadAndShowBitmap(points, imageUrl, null);

        this.points = points;
    }

    /**
     * Leaves checkMode unchanged. Because "3" is appended, the label passed on is never empty, so
     * setupBitmapWithLabel always adds the label view.
     */
    public void showImageWithLabel(String imageUrl, List<ViewConfig> points, String label) {
        loadBitmapWithLabel(points, imageUrl, null, label + "3");

        this.points = points;
    }

    /**
     * Passes a null URL so the task decodes filePath instead.
     */
    public void showFileWithMode(String filePath, List<ViewConfig> points, boolean checkMode) {
        this.checkMode = checkMode;
        loadAndShowBitmap(points, null, filePath);

        this.points = points;
    }

    /**
     * The empty URL makes loadResourceAndShow decode resId from the cached resources.
     */
    public void showResource(int resId, List<ViewConfig> points, boolean checkMode) {
        this.checkMode = checkMode;
        loadResourceAndShow(points, "", resId);

        this.points = points;
    }

    /**
     * Call only after a check-mode or labelled setup, where every marker is a NewCheckView; the
     * 0.96 test matches the one used when the marker was built.
     */
    public void refreshItem(ViewConfig point) {
        View view = viewMap.get(point);
        if (view != null) {
            ((NewCheckView) view).setCheckState(point.checked, R.drawable.scaching_question_wrong, point.endX >= 0.96);
        }
    }

    /**
     * Decodes off the UI thread; a non-empty url takes precedence over resId.
     */
    private void loadResourceAndShow(final List<ViewConfig> points, final String url, final int resId) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                loaded = false;
                if (TextUtils.isEmpty(url)) {
                    return BitmapFactory.decodeResource(resources, resId);
                } else {
                    return ImageLoader.getInstance().loadBitmap(url);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onBitmapLoaded(bitmap);
            }

            // Runs on the UI thread from onPostExecute. Old markers, the guide overlay and map
            // entries are removed before the new setup, so nothing from a previous image remains.
            // On failure it shows a toast and sets loaded so isLoaded does not stay false.
            protected void onBitmapLoaded(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // 移除所有的
                removeAllViews();
                viewMap.clear();

                if (bitmap != null) {
                    setupBitmap(bitmap, points);
                } else {
                    ToastUtils.showToast(contentView.getContext(), "图片加载失败");
                    loaded = true;
                }
            }
        }.execute();
    }

    /**
     * Same flow as loadResourceAndShow, but it decodes filePath when url is empty and does not
     * change loaded on failure.
     */
    private void loadAndShowBitmap(final List<ViewConfig> points, final String url, final String filePath) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                if (TextUtils.isEmpty(url)) {
                    return BitmapFactory.decodeFile(filePath);
                } else {
                    return ImageLoader.getInstance().loadBitmap(url);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onBitmapLoaded(bitmap);
            }

            // On failure the old children are already gone, and the previous background stays
            // because it is only replaced in setup.
            protected void onBitmapLoaded(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // 移除所有的
                removeAllViews();
                viewMap.clear();

                if (bitmap != null) {
                    setupBitmap(bitmap, points);
                } else {
                    com.cyvorio.rc.commons.helper.ToastUtils.showToast(contentView.getContext(), "图片加载失败", true);
                }
            }
        }.execute();
    }

    /**
     * Same load path as loadAndShowBitmap, ending in setupBitmapWithLabel with the given label.
     */
    private void loadBitmapWithLabel(final List<ViewConfig> points, final String url, final String filePath, final String label) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                if (TextUtils.isEmpty(url)) {
                    return BitmapFactory.decodeFile(filePath);
                } else {
                    return ImageLoader.getInstance().loadBitmap(url);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onBitmapLoaded(bitmap);
            }

            protected void onBitmapLoaded(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // 移除所有的
                removeAllViews();
                viewMap.clear();

                if (bitmap != null) {
                    setupBitmapWithLabel(bitmap, points, label);
                } else {
                    com.cyvorio.rc.commons.helper.ToastUtils.showToast(contentView.getContext(), "图片加载失败", true);
                }
            }
        }.execute();
    }

    /**
     * Must run on the UI thread, as it changes layout params and adds children; the points
     * argument, not the field, drives the markers.
     */
    private void setupBitmap(Bitmap bitmap, final List<ViewConfig> points) {
        this.bitmap = bitmap;
        if (baseWidth <= 0) {
            baseWidth = getWidth();
        }
        if (baseHeight <= 0) {
            baseHeight = getHeight();
        }
        // Sizing is skipped while the view has no height yet, leaving displayWidth and
        // displayHeight from the last fit or zero. Example: base 1000x500 (viewScale 2.0) and
        // bitmap 800x800 (bitmapScale 1.0) take the first else-branch case, giving 1000 x 1.0 /
        // 2.0 = 500 by 500; a 1600x400 bitmap (4.0) gives 1000 by 500 x 2.0 / 4.0 = 250.
        if (baseHeight != 0 && bitmap.getHeight() != 0) {
            float bitmapScale = 0;
            float viewScale = 0;
            if (getHeight() != 0 && bitmap.getHeight() != 0) {
                viewScale = baseWidth * 1.0f / baseHeight;
                bitmapScale = bitmap.getWidth() * 1.0f / bitmap.getHeight();
            }
            // Always fits to full height with width following the bitmap ratio, which can exceed
            // baseWidth: base 1000x500 with a 1600x400 bitmap gives 1000 x 4.0 / 2.0 = 2000 wide.
            if (from == 1) {
                displayWidth = baseWidth * bitmapScale / viewScale;
                displayHeight = baseHeight;
            } else {
                if (viewScale > bitmapScale) {
                    displayWidth = baseWidth * bitmapScale / viewScale;
                    displayHeight = baseHeight;
                } else {
                    displayWidth = baseWidth;
                    displayHeight = baseHeight * viewScale / bitmapScale;
                }
            }
            // Shrinks this view to the displayed size so the background keeps its aspect ratio and
            // child margins line up with image coordinates; this needs layout params to be set
            // already.
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = (int) displayWidth;
            params.height = (int) displayHeight;
            contentView.setLayoutParams(params);
        }

        contentView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        // Markers and the guide are built only for a non-empty list; a null or empty list also
        // leaves loaded unchanged.
        if (points != null && points.size() != 0) {
            if (checkMode) {
                for (ViewConfig point : points) {
                    NewCheckView newCheckView = new NewCheckView(contentView.getContext());
                    newCheckView.setCheckState(point.checked, R.drawable.scaching_question_wrong, point.endX >= 0.96);
                    // Only checked points are tappable; onClick reads the ViewConfig back from the
                    // clicked view's tag.
                    if (!avoidClick && point.checked) {
                        hasClickableItem = true;
                        newCheckView.setItemClickListener(new OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                ViewConfig point = (ViewConfig) v.getTag();
                                // Subject 2 reports all points; other subjects report only checked
                                // points.
                                if (subject == 2) {
                                    selectItem(point);
                                } else {
                                    selectWrongItem(point);
                                }
                            }
                        }, point);
                    }
                    RelativeLayout.LayoutParams lp;
                    // A point with endX at 0.96 or more gets scaledRight as its width instead of
                    // scaledWidth plus 14dp, which keeps the marker near the right edge from
                    // growing past it. The same 0.96 test picks the check state passed to
                    // setCheckState.
                    if (point.endX >= 0.96) {
                        lp = new LayoutParams(
                                point.scaledRight(displayWidth),
                                point.scaledHeight(displayHeight));
                        lp.leftMargin = point.scaledLeft(displayWidth);
                        lp.topMargin = point.scaledTop(displayHeight);
                        addView(newCheckView, lp);
                    } else {
                        lp = new LayoutParams(
                                point.scaledWidth(displayWidth) + DimenUtils.dpToPx(14.0F),
                                point.scaledHeight(displayHeight));
                        lp.leftMargin = point.scaledLeft(displayWidth);
                        lp.topMargin = point.scaledTop(displayHeight);
                        addView(newCheckView, lp);
                    }
                    // Registers the marker so refreshItem can update it later.
                    viewMap.put(point, newCheckView);
                }
            } else {
                // Plain overlays at the exact region size, with no click listener and no 14dp
                // widening; the tag still holds the point.
                for (ViewConfig point : points) {
                    ImageView newCheckView = new ImageView(contentView.getContext());
                    newCheckView.setImageResource(R.drawable.bg_scanthing_question_background);
                    newCheckView.setTag(point);

                    RelativeLayout.LayoutParams lp = new LayoutParams(
                            point.scaledWidth(displayWidth),
                            point.scaledHeight(displayHeight));
                    lp.leftMargin = point.scaledLeft(displayWidth);
                    lp.topMargin = point.scaledTop(displayHeight);
                    addView(newCheckView, lp);
                    viewMap.put(point, newCheckView);
                }
            }

            //是否需要显示OCR操作指导，如果需要则在第一个错题点处显示
            boolean isShow = AppPrefs.getBoolean("show_ocr_guide" + LoginHelper.getLoginId(), true);
            // The guide is shown at most once per login id: the flag defaults to true and is
            // cleared only after a guide view is actually added.
            if (isShow && hasClickableItem && from != 1) {
                // The MATCH_PARENT values are overwritten at once, so the overlay covers exactly
                // the displayed image.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.width = (int) displayWidth;
                layoutParams.height = (int) displayHeight;
                ocrGuideLayout.setLayoutParams(layoutParams);
                // A tap anywhere on the overlay empties and hides it; it stays a child until the
                // next load's removeAllViews.
                ocrGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        ocrGuideLayout.removeAllViews();
                        ocrGuideLayout.setVisibility(View.GONE);
                    }
                });

                ViewConfig point = findFirstWrongItem(points);
                if (point != null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Places the guide's left edge 25dp left of the region's horizontal centre and
                    // its top 30dp above the vertical centre. Example: left 100 px, width 60 px
                    // and 25dp = 75 px give leftMargin 100 - 75 + 30 = 55.
                    lp.leftMargin = point.scaledLeft(displayWidth) - DimenUtils.dpToPx(25.0F) + point.scaledWidth(displayWidth) / 2;
                    lp.topMargin = point.scaledTop(displayHeight) + point.scaledHeight(displayHeight) / 2 - DimenUtils.dpToPx(30.0F);
                    OcrGuideView ocrGuideView = new OcrGuideView(contentView.getContext());
                    ocrGuideLayout.addView(ocrGuideView, lp);
                    // Added after all markers, so the overlay is drawn above them.
                    addView(ocrGuideLayout);
                    AppPrefs.putBoolean("show_ocr_guide" + LoginHelper.getLoginId(), false);
                }
            }

            loaded = true;
        }
    }

    /**
     * 寻找第一个错题点
     */
    private ViewConfig findFirstWrongItem(List<ViewConfig> points) {
        // Returns the first checked point in list order, or null when none is checked; callers add
        // the guide only for a non-null result.
        ViewConfig firstWrongItem = null;
        for (int i = 0; i < points.size(); i++) {
            ViewConfig item = points.get(i);
            if (item.checked) {
                firstWrongItem = item;
                break;
            }
        }
        return firstWrongItem;
    }


    /**
     * Same sizing and guide logic as setupBitmap, except that from is ignored (always an aspect
     * fit), markers are always NewCheckView, loaded is not set, and a label is drawn at the
     * bottom-right.
     */
    private void setupBitmapWithLabel(Bitmap bitmap, final List<ViewConfig> points, String label) {
        this.bitmap = bitmap;
        if (baseWidth <= 0) {
            baseWidth = getWidth();
        }
        if (baseHeight <= 0) {
            baseHeight = getHeight();
        }
        if (baseHeight != 0 && bitmap.getHeight() != 0) {
            float bitmapScale = 0;
            float viewScale = 0;
            if (getHeight() != 0 && bitmap.getHeight() != 0) {
                viewScale = baseWidth * 1.0f / baseHeight;
                bitmapScale = bitmap.getWidth() * 1.0f / bitmap.getHeight();
            }
            if (viewScale > bitmapScale) {
                displayWidth = baseWidth * bitmapScale / viewScale;
                displayHeight = baseHeight;
            } else {
                displayWidth = baseWidth;
                displayHeight = baseHeight * viewScale / bitmapScale;
            }
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = (int) displayWidth;
            params.height = (int) displayHeight;
            contentView.setLayoutParams(params);
        }

        contentView.setBackgroundDrawable(new BitmapDrawable(bitmap));

        if (points != null && points.size() != 0) {
            for (ViewConfig point : points) {

                NewCheckView newCheckView = new NewCheckView(contentView
                        .getContext());
                newCheckView.setCheckState(point.checked, R.drawable.scaching_question_wrong,
                        point.endX >= 0.96);
                if (!avoidClick && point.checked) {
                    hasClickableItem = true;
                    newCheckView.setItemClickListener(new OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            ViewConfig point = (ViewConfig) v.getTag();
                            if (subject == 2) {
                                selectItem(point);
                            } else {
                                selectWrongItem(point);
                            }
                        }
                    }, point);
                }
                LayoutParams lp;
                if (point.endX >= 0.96) {
                    lp = new LayoutParams(
                            point.scaledRight(displayWidth),
                            point.scaledHeight(displayHeight));
                    lp.leftMargin = point.scaledLeft(displayWidth);
                    lp.topMargin = point.scaledTop(displayHeight);
                    addView(newCheckView, lp);
                } else {
                    lp = new LayoutParams(
                            point.scaledWidth(displayWidth) + DimenUtils.dpToPx(14.0F),
                            point.scaledHeight(displayHeight));
                    lp.leftMargin = point.scaledLeft(displayWidth);
                    lp.topMargin = point.scaledTop(displayHeight);
                    addView(newCheckView, lp);
                }

                viewMap.put(point, newCheckView);
            }

            //是否需要显示OCR操作指导，如果需要则在第一个错题点处显示
            boolean isShow = AppPrefs.getBoolean("show_ocr_guide" + LoginHelper.getLoginId(), true);
            if (isShow && hasClickableItem) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.width = (int) displayWidth;
                layoutParams.height = (int) displayHeight;
                ocrGuideLayout.setLayoutParams(layoutParams);
                ocrGuideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        ocrGuideLayout.removeAllViews();
                        ocrGuideLayout.setVisibility(View.GONE);
                    }
                });

                ViewConfig point = findFirstWrongItem(points);
                if (point != null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = point.scaledLeft(displayWidth) - DimenUtils.dpToPx(25.0F) + point.scaledWidth(displayWidth) / 2;
                    lp.topMargin = point.scaledTop(displayHeight) + point.scaledHeight(displayHeight) / 2 - DimenUtils.dpToPx(30.0F);
                    OcrGuideView ocrGuideView = new OcrGuideView(contentView.getContext());
                    ocrGuideLayout.addView(ocrGuideView, lp);
                    addView(ocrGuideLayout);
                    AppPrefs.putBoolean("show_ocr_guide" + LoginHelper.getLoginId(), false);
                }
            }

            // The label is a white TextView 20 px high whose width is the measured text width,
            // placed so its right and bottom edges meet the image's corner: a width of 40 with
            // displayWidth 500 gives leftMargin 460.
            if (!TextUtils.isEmpty(label)) {
                TextView textView = new TextView(contentView.getContext());
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(5);
                textView.setText(label);
                int width = (int) Layout.getDesiredWidth(textView.getText(), textView.getPaint());
                textView.setWidth(width);
                textView.setHeight(20);
                //noinspection ResourceType
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width
                        , 20);
                lp.leftMargin = (int) displayWidth - width;
                lp.topMargin = (int) displayHeight - 20;
                addView(textView, lp);
            }

        }
    }

    /**
     * Builds results from checked points only, in list order, and records the index, within that
     * filtered list, of the entry whose type and name match the tapped point case-insensitively.
     * Example: points [A unchecked, B checked, C checked] and a tap on C give results [B, C] and
     * selectedIndex 1. If several entries match, the last one wins.
     */
    private void selectWrongItem(ViewConfig selectedPoint) {
        if (pointClipListener == null) {
            return;
        }
        ArrayList<SelectableResult> results = new ArrayList<>();

        int length = points.size();
        for (int i = 0; i < length; i++) {
            ViewConfig tmpPoint = points.get(i);
            if (tmpPoint.checked) {
                if (String.valueOf(selectedPoint.type).equalsIgnoreCase(String.valueOf(tmpPoint.type)) && selectedPoint.name.equalsIgnoreCase(tmpPoint.name)) {
                    selectedIndex = results.size();
                }
                SelectableResult sr = new SelectableResult();
                sr.region = tmpPoint;
                sr.checked = false;
                results.add(sr);
            }
        }

        // Only a non-empty list is reported, and the bitmap is stored in BitmapCache before the
        // callback runs.
        if (results != null && results.size() > 0) {
            if (pointClipListener != null) {
                BitmapCache.getInstance().setBitmap(bitmap);
                pointClipListener.onPointSelected(results, selectedIndex);
            }
        }
    }

    /**
     * Like selectWrongItem but includes every point, so selectedIndex is the tapped point's
     * position in points when type and name pairs are unique.
     */
    private void selectItem(ViewConfig selectedPoint) {
        if (pointClipListener == null) {
            return;
        }
        ArrayList<SelectableResult> results = new ArrayList<>();
        int length = points.size();
        for (int i = 0; i < length; i++) {
            ViewConfig tmpPoint = points.get(i);
            if (String.valueOf(selectedPoint.type).equalsIgnoreCase(String.valueOf(tmpPoint.type)) && selectedPoint.name.equalsIgnoreCase(tmpPoint.name)) {
                selectedIndex = results.size();
            }

            SelectableResult sr = new SelectableResult();
            sr.region = tmpPoint;
            sr.checked = false;
            results.add(sr);
        }
        if (results != null && results.size() > 0) {
            if (pointClipListener != null) {
                BitmapCache.getInstance().setBitmap(bitmap);
                pointClipListener.onPointSelected(results, selectedIndex);
            }
        }
    }


    /**
     * Wraps every point in an unchecked SelectableResult; the bitmap goes to BitmapCache only when
     * a listener is set and the list is non-empty.
     */
    public ArrayList<SelectableResult> getAllPoint() {
        ArrayList<SelectableResult> results = new ArrayList<>();
        int length = points.size();
        for (int i = 0; i < length; i++) {
            ViewConfig tmpPoint = points.get(i);
            SelectableResult sr = new SelectableResult();
            sr.region = tmpPoint;
            sr.checked = false;
            results.add(sr);
        }
        if (results != null && results.size() > 0) {
            if (pointClipListener != null) {
                BitmapCache.getInstance().setBitmap(bitmap);
            }
        }
        return results;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public void setScreenClipListener(ScreenClipListener listener) {
        this.screenClipListener = listener;
    }

    /**
     * The listener added here is removed in onDetachedFromWindow, keeping add and remove paired.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * With recycleBitmap set, detaching frees the bitmap's pixels and drops the reference, so a
     * new show call is needed to display an image again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

        if (bitmap != null && !bitmap.isRecycled() && recycleBitmap) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Grows the translation bounds as the view scales by factor about the pivot: content on each
     * side of the pivot expands by factor. Example: fresh bounds 0, width 1000, pivot x 400,
     * factor 1.5 give minTranslateX = 400 x 1.5 - 400 = 200 and maxTranslateX = 600 x 1.5 - 600 =
     * 300, the overhang on each side.
     */
    private void updateBounds(float focusX, float focusY, float width,
                              float height, float factor) {
        minTranslateX = (minTranslateX + focusX) * factor - focusX;
        minTranslateY = (minTranslateY + focusY) * factor - focusY;
        maxTranslateX = (maxTranslateX + width - focusX) * factor
                - (width - focusX);
        maxTranslateY = (maxTranslateY + height - focusY) * factor
                - (height - focusY);
    }

    /**
     * Direction 1 treats maxX as the upper limit for positive translation, and direction -1 as the
     * size of the lower limit for negative translation. Example: maxX 200, direction 1, target
     * 250: 200 > 250 fails, so translation becomes 200 and atLeftEdge is set. With maxX 300,
     * direction -1 and target -350 it becomes -300 and atRightEdge is set; a target inside the
     * limit clears the matching flag.
     */
    private void clampTranslationX(View view, float targetX, float maxX,
                                   int direction) {
        if (maxX > targetX * direction) {
            ViewHelper.setTranslationX(view, targetX);
            if (direction == 1) {
                atLeftEdge = false;
            } else {
                atRightEdge = false;
            }
        } else {
            ViewHelper.setTranslationX(view, maxX * direction);
            if (direction == 1) {
                atLeftEdge = true;
            } else {
                atRightEdge = true;
            }
        }
    }

    /**
     * Same limit rule as clampTranslationX but without edge flags, since only horizontal drags are
     * handed to the parent.
     */
    private void clampTranslationY(View view, float targetY, float maxY,
                                   int direction) {
        if (maxY > targetY * direction) {
            ViewHelper.setTranslationY(view, targetY);
        } else {
            ViewHelper.setTranslationY(view, maxY * direction);
        }
    }

    /**
     * Returns to minScale with no translation and clears the bounds and zoom state; pivots set by
     * gestures are left as they are.
     */
    private void resetView(View view) {
        ViewHelper.setScaleX(view, minScale);
        ViewHelper.setScaleY(view, minScale);
        ViewHelper.setTranslationX(view, 0f);
        ViewHelper.setTranslationY(view, 0f);
        minTranslateX = 0f;
        maxTranslateX = 0f;
        minTranslateY = 0f;
        maxTranslateY = 0f;
        zoomed = false;
        currentScale = 1.0f;
    }

    /**
     * Same clamp as clampTranslationX but leaves the edge flags alone; onScaleEnd uses it to pull
     * the view back inside the bounds after a pinch.
     */
    private void applyTranslationX(View view, float targetX, float maxX,
                                   int direction) {
        if (maxX > targetX * direction) {
            ViewHelper.setTranslationX(view, targetX);
        } else {
            ViewHelper.setTranslationX(view, maxX * direction);
        }
    }

    /**
     * Vertical counterpart of applyTranslationX, with the same limit rule as clampTranslationY.
     */
    private void applyTranslationY(View view, float targetY, float maxY,
                                   int direction) {
        if (maxY > targetY * direction) {
            ViewHelper.setTranslationY(view, targetY);
        } else {
            ViewHelper.setTranslationY(view, maxY * direction);
        }
    }

    /**
     * Empty global-layout callback, added on attach and removed on detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }

    };

    private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Ignore single tap confirmation
            return false;
        }

        // Toggles between minScale and 1.5x zoom about the tap point. Pivots are set before either
        // branch, and updateBounds runs with the same pivot and factor so the bounds match the
        // zoom applied. A double tap while zoomed by a pinch also resets.
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (avoidClick) {
                return true;
            }

            ViewHelper.setPivotX(contentView, event.getX());
            ViewHelper.setPivotY(contentView, event.getY());

            if (zoomed) {
                resetView(contentView);
            } else {
                updateBounds(event.getX(), event.getY(), getWidth(),
                        getHeight(), 1.5f);
                ViewHelper.setScaleX(contentView, 1.5f);
                ViewHelper.setScaleY(contentView, 1.5f);
                zoomed = !zoomed;
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Ignore double tap event
            return false;
        }

    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // Return values from this listener are ignored, because touchListener discards the
        // detector's result and always consumes events.
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Ignore show press
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Ignore single tap up
            return false;
        }

        // Pans only while zoomed. During a pinch the offset is applied without bounds; otherwise
        // the current sign of the translation picks the bound: positive uses the min bound with
        // direction 1, zero or negative uses the max bound with direction -1.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (avoidClick) {
                return true;
            }

            if (!zoomed) {
                return true;
            }
            if (scaling) {
                ViewHelper.setTranslationX(
                        contentView,
                        ViewHelper.getTranslationX(contentView) + e2.getX()
                                - e1.getX());
                ViewHelper.setTranslationY(
                        contentView,
                        ViewHelper.getTranslationY(contentView) + e2.getY()
                                - e1.getY());
                return true;
            } else {
                if (ViewHelper.getTranslationX(contentView) > 0)
                    clampTranslationX(contentView, ViewHelper.getTranslationX(contentView) + e2.getX()
                            - e1.getX(), minTranslateX, 1);
                else
                    clampTranslationX(contentView, ViewHelper.getTranslationX(contentView) + e2.getX()
                            - e1.getX(), maxTranslateX, -1);

                if (ViewHelper.getTranslationY(contentView) > 0) {
                    clampTranslationY(contentView, ViewHelper.getTranslationY(contentView) + e2.getY()
                            - e1.getY(), minTranslateY, 1);
                } else {
                    clampTranslationY(contentView, ViewHelper.getTranslationY(contentView) + e2.getY()
                            - e1.getY(), maxTranslateY, -1);
                }
            }
            currentScale = ViewHelper.getScaleX(contentView);
            return true;
        }

        // Snaps back to the unzoomed state when the scale is at or below minScale; the fling
        // velocity is not used.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            if (ViewHelper.getScaleX(contentView) < minScale
                    || ViewHelper.getScaleX(contentView) == minScale) {
                resetView(contentView);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Ignore long press
        }

    };

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

        // Records the focus and sets the pivots so the zoom stays anchored between the fingers;
        // setting scaling makes touchListener keep the parent from intercepting.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (avoidClick) {
                return true;
            }

            scaling = true;

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            ViewHelper.setPivotX(contentView, detector.getFocusX());
            ViewHelper.setPivotY(contentView, detector.getFocusY());

            return true;
        }

        // Caps the scale at 1.5: when scale times factor exceeds it, updateBounds gets 1.5 / scale
        // so the bounds grow only by the amount actually applied. Example: scale 1.2 and factor
        // 1.5 give 1.8 > 1.5, so the bounds factor is 1.25 and the new scale is 1.5. No lower cap
        // applies here; onScaleEnd handles small scales.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (avoidClick) {
                return true;
            }

            float scale = ViewHelper.getScaleX(contentView);
            float scaleFactor = detector.getScaleFactor();

            updateBounds(focusX, focusY, getWidth(), getHeight(),
                    scale * scaleFactor > 1.5f ? 1.5f / scale : scaleFactor);

            if (autoScale) {
                ViewHelper.setScaleX(contentView, scale * scaleFactor > 1.5f ? 1.5f
                        : scale * scaleFactor);
                ViewHelper.setScaleY(contentView, scale * scaleFactor > 1.5f ? 1.5f
                        : scale * scaleFactor);
            } else {
                return true;
            }

            return false;
        }

        // At or below minScale the view resets; otherwise it is marked zoomed and its translation
        // pulled back inside the bounds, with the bound chosen by the translation's sign as in
        // onScroll. Focus and scaling are cleared last in both cases.
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (ViewHelper.getScaleX(contentView) < minScale
                    || ViewHelper.getScaleX(contentView) == minScale) {
                resetView(contentView);
            } else {
                zoomed = true;
                if (ViewHelper.getTranslationX(contentView) > 0) {
                    applyTranslationX(contentView, ViewHelper.getTranslationX(contentView),
                            minTranslateX, 1);
                } else {
                    applyTranslationX(contentView, ViewHelper.getTranslationX(contentView),
                            maxTranslateX, -1);
                }

                if (ViewHelper.getTranslationY(contentView) > 0) {
                    applyTranslationY(contentView, ViewHelper.getTranslationY(contentView),
                            minTranslateY, 1);
                } else {
                    applyTranslationY(contentView, ViewHelper.getTranslationY(contentView),
                            maxTranslateY, -1);
                }
            }

            scaling = false;
            focusX = 0.0f;
            focusY = 0.0f;
        }

    };
    /**
     * Decides who owns a drag. During a pinch the parent may not intercept. Otherwise, on
     * ACTION_MOVE the parent may intercept when the finger moves right with atLeftEdge set or left
     * with atRightEdge set, may not when zoomed, and may when not zoomed, so an unzoomed image
     * lets the parent handle swipes.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // X of the last ACTION_DOWN, so the sign of event.getX() - lastDownX gives the drag
        // direction since touch-down.
        private float lastDownX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (scaling) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        LogUtils.log("scan_debug", "ACTION_MOVE :" + (event.getX() - lastDownX));
                        LogUtils.log("scan_debug", "ScaleX :" + ViewHelper.getScaleX(contentView));
                        if ((event.getX() - lastDownX > 0 && atLeftEdge)
                                || (event.getX() - lastDownX < 0 && atRightEdge)) {
                            getParent().requestDisallowInterceptTouchEvent(
                                    false);
                        } else if (zoomed) {
                            getParent().requestDisallowInterceptTouchEvent(
                                    true);
                        } else {
                            getParent().requestDisallowInterceptTouchEvent(
                                    false);
                        }
                }

            }
            // The scale detector sees only multi-pointer events, so one finger never starts a
            // pinch, while the gesture detector sees every event. Returning true keeps this view
            // receiving the rest of the gesture.
            if (event.getPointerCount() > 1) {
                scaleDetector.onTouchEvent(event);
            }

            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Without a listener, marker taps do nothing and getAllPoint leaves BitmapCache untouched.
     */
    public void setOnPointClipListener(OnPointClipListener onPointClipListener) {
        this.pointClipListener = onPointClipListener;
    }

    private ScreenClipListener screenClipListener;

    /**
     * Public entry to the unzoomed state, through the same reset the gestures use.
     */
    public void reset() {
        resetView(contentView);
    }

    /**
     * Read when the loaded bitmap is set up, so set it before a show call.
     */
    public void setFrom(int from) {
        this.from = from;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The points are unchecked SelectableResult entries, and pointIndex is the tapped entry's
     * index within them.
     */
    public static interface OnPointClipListener {
        void onPointSelected(ArrayList<SelectableResult> points, int pointIndex);
    }

    public static interface ScreenClipListener {

    }
}
