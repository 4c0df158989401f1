/*
 * Shows a page of check regions that the user can zoom to 1.5x and pan, and hands the marked
 * regions to a listener on click. The view is its own zoom target (scaledView is this). Every
 * touch goes through touchListener, which decides whether the parent may intercept and then feeds
 * the gesture and scale detectors. Double tap toggles a 1.5x zoom around the tap point. Pinch
 * scales up to a 1.5x cap, and scroll pans against offset limits that updateOffsets grows on each
 * zoom. A fling or pinch end at or below minScale resets the view. A click on a child tagged with
 * a CropRegion builds ScanPages and passes the bitmap through ScanBitmapHolder. On detach the
 * bitmap is recycled unless that was turned off.
 */
package com.cyvorio.library.scanthing;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.library.bitmap.ScanBitmapHolder;
import com.cyvorio.library.scanthing.image.CropRegion;
import com.cyvorio.library.scanthing.image.ScanPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 控制扫描切边后的批改界面
 */
public class ScanCheckView extends RelativeLayout {

	public interface ScreenClipListener {
		
	}
    
    /**
     * Receives one page per flipped or mode-1 region and the position in that list of the region
     * that was clicked.
     */
    public interface OnPointClipListener {
        public void onPointsClipped(ArrayList<ScanPage> points, int selectedIndex);
    }
	
	// gesture
	private ScaleGestureDetector scaleDetector;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Scale at or below which a pinch end or a fling returns the view to its unzoomed state.
	 */
	private float minScale = 1.0f;
	private
    OnPointClipListener pointClipListener;

	private HashMap<CropRegion, View> viewMap = new HashMap<CropRegion, View>();

    /**
     * Regions scanned by dispatchClipPoints; only those that are flipped or in mode 1 become
     * pages.
     */
    private List<CropRegion> checkItems;
    private ScreenClipListener screenClipListener;

	/**
	 * Pinch focus captured in onScaleBegin and used as the pivot when onScale updates the offsets;
	 * it is set back to zero in onScaleEnd.
	 */
	private float focusX = 0f, focusY = 0f;
    private View scaledView;
    private RelativeLayout wrapper;
    private Bitmap bitmap;
    /**
     * Pan limits: translation may reach +maxOffsetX to the right and -minOffsetX to the left, and
     * the same holds for Y. Each zoom grows these through updateOffsets and resetView sets them to
     * zero.
     */
    private float maxOffsetX = 0f, minOffsetX = 0f, maxOffsetY = 0f, minOffsetY = 0f; // for scrolling
    private float tempOffsetX = 0f, tempOffsetY = 0f;
    private boolean isScaling = false;
    private boolean isZoomed = false;
    private boolean zoomOnScale = true;
    private float currentScale = 1f;
    /**
     * When true, scroll, double tap and pinch handlers all return at once without changing the
     * view.
     */
    private boolean avoidClick = false;
	private boolean isMeasured = false;
	/**
	 * Defaults to true, so the bitmap is recycled on detach unless setRecycledBitmeaped(false) is
	 * called.
	 */
	private boolean recycleBitmap = true;
	private boolean isClipped = false;
	/**
	 * Position of the clicked region among the dispatched pages; it keeps its previous value when
	 * no region matches.
	 */
	private int selectedIndex;

    public void setRecycledBitmeaped(boolean flag) {
        recycleBitmap = flag;
    }
    
    public void setAvoidClick(boolean flag) {
    	avoidClick = flag;
    }

	public ScanCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * The clicked view's tag is cast to CropRegion, and only flipped or mode-1 regions open the
	 * page list.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			CropRegion point = (CropRegion) v.getTag();
			if (point.flipped || point.mode == 1) {
				dispatchClipPoints(point);
			}
		}
	};

    /**
     * The double tap listener must be attached to the gesture detector, or onDoubleTap never
     * fires.
     */
    private void initViews() {
        scaledView = this;

		scaleDetector = new ScaleGestureDetector(scaledView.getContext(), scaleListener);
        gestureDetector = new GestureDetectorCompat(scaledView.getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
        wrapper = new RelativeLayout(scaledView.getContext());
		setOnTouchListener(touchListener);
    }

	// 查看所有改过的点
	private void dispatchClipPoints(final CropRegion point) {

		// Builds pages in checkItems order, one for each flipped or mode-1 region.
		if (pointClipListener == null)
			return;

		int i = 0;
		final ArrayList<ScanPage> flippedPages = new ArrayList<ScanPage>();
		final int length = checkItems.size();
		for (; i < length; i++) {

			ScanPage page;
			CropRegion cp = checkItems.get(i);
			if ((cp.flipped || cp.mode == 1)) {

				// Matches by path, ignoring case, and by rotation in string form. The recorded
				// index is the list size before the add, which is the new page's position. For
				// example, if regions 0 and 2 qualify and region 2 was clicked, selectedIndex
				// becomes 1. If several regions match, the last one wins.
				if (point.path.equalsIgnoreCase(cp.path)
						&& String.valueOf(point.rotation).equalsIgnoreCase(String.valueOf(cp.rotation)))
					selectedIndex = flippedPages.size();

				page = new ScanPage();
				page.crop = cp;
				// Mode-1 regions are marked as already cropped.
				if (cp.mode == 1)
					page.cropped = true;
				flippedPages.add(page);
			}
		}

		// The bitmap is stored in the shared holder before the callback so the receiver can read
		// it from there; nothing is sent when no region qualifies.
		if (flippedPages != null && flippedPages.size() > 0 && pointClipListener != null) {
			ScanBitmapHolder.getInstance().setBitmap(this.bitmap);
			pointClipListener.onPointsClipped(flippedPages, selectedIndex);
		}
	}

    public void setScreenClipListener(ScreenClipListener listener) {
        this.screenClipListener = listener;
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The listener is added here and removed in onDetachedFromWindow, so each attach is paired
		// with a removal.
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

        // Recycling is skipped when the caller turned recycleBitmap off, and the field is cleared
        // so it is never used again after recycling.
        if (bitmap != null && !bitmap.isRecycled() && recycleBitmap) {
            bitmap.recycle();
            bitmap = null;
        }
	}

	/**
	 * updates the offset values
	 *
	 * @param focusX focusX of the {@link ScaleGestureDetector}
	 * @param focusY focusY of the {@link ScaleGestureDetector}
	 * @param width width of the {@link #scaledView}
	 * @param height height of the {@link #scaledView}
	 * @param scale the scale factor to apply
	 */
    private void updateOffsets(float focusX, float focusY, float width, float height, float scale) {
        // Scales the distance from the pivot to each edge. For example, starting from zero with
        // focusX 100, width 400 and scale 1.5: maxOffsetX = 100*1.5-100 = 50 and minOffsetX =
        // 300*1.5-300 = 150. Translation may then run from -150 to +50. The result builds on the
        // current values, so repeated zooms compound.
        maxOffsetX = (maxOffsetX + focusX) * scale - focusX;
        maxOffsetY = (maxOffsetY + focusY) * scale - focusY;
        minOffsetX = (minOffsetX + width - focusX) * scale - (width - focusX);
        minOffsetY = (minOffsetY + height - focusY) * scale - (height - focusY);
    }

	/**
	 * Set by clampX when a horizontal drag is held at a limit. The touch listener then lets the
	 * parent take further drags in that direction. The flags keep their last value until clampX
	 * runs again.
	 */
	private boolean canScrollLeft, canScrollRight;

    /**
	 * 滑动和缩放算法
	 *
	 * @param view
	 * @param currentOffset
	 * @param limitOffset
	 */
	private void clampX(View view, float currentOffset, float limitOffset, int direction) {
		// Direction 1 compares against the right limit and -1 against the negated left limit. For
		// example, with minOffsetX 150 and an offset of -200, 150 > 200 is false, so the
		// translation is held at -150 and canScrollLeft becomes true.
		if (limitOffset > currentOffset * direction) {
            ViewHelper.setTranslationX(view, currentOffset);
			if (direction == 1) {
				canScrollRight = false;
			} else {
				canScrollLeft = false;
			}
		} else {
            ViewHelper.setTranslationX(view, limitOffset * direction);
			if (direction == 1) {
				canScrollRight = true;
			} else {
				canScrollLeft = true;
			}
		}
	}

	private void clampY(View view, float currentOffset, float limitOffset, int direction) {
		if (limitOffset > currentOffset * direction) {
            ViewHelper.setTranslationY(view, currentOffset);
		} else {
            ViewHelper.setTranslationY(view, limitOffset * direction);
		}
	}

    /**
     * Returns the view to minScale with no translation, and clears the limits and zoom state so
     * the next zoom starts its offsets from zero.
     */
    private void resetView(View view) {
        ViewHelper.setScaleX(view, minScale);
        ViewHelper.setScaleY(view, minScale);
        ViewHelper.setTranslationX(view, 0f);
        ViewHelper.setTranslationY(view, 0f);
        maxOffsetX = 0f;
        minOffsetX = 0f;
        maxOffsetY = 0f;
        minOffsetY = 0f;
        isZoomed = false;
        currentScale = 1f;
    }

    /**
     * Uses the same limit test as clampX but leaves the scroll flags alone; onScaleEnd uses it to
     * pull the view back after a pinch.
     */
    private void settleX(View view, float currentOffset, float limitOffset, int direction) {
        if (limitOffset > currentOffset * direction) {
            ViewHelper.setTranslationX(view, currentOffset);
        } else {
            ViewHelper.setTranslationX(view, limitOffset * direction);
        }
    }

    private void settleY(View view, float currentOffset, float limitOffset, int direction) {
        if (limitOffset > currentOffset * direction) {
            ViewHelper.setTranslationY(view, currentOffset);
        } else {
            ViewHelper.setTranslationY(view, limitOffset * direction);
        }
    }

    public void setOnPointClipListener(OnPointClipListener listener) {
        this.pointClipListener = listener;
    }

	/**
	 * custom gesture listeners
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private float lastX;

        @Override
		public boolean onTouch(View v, MotionEvent event) {

			// During a pinch the parent is kept from intercepting so it cannot take over the
			// gesture.
			if (isScaling) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A drag toward an edge that clampX flagged is released to the parent.
                        // Otherwise a zoomed view keeps the events and an unzoomed one lets the
                        // parent have them.
                        if ((event.getX() - lastX) > 0 && canScrollRight || (event.getX() - lastX) < 0 && canScrollLeft) {
                            // allow to get events
                            getParent().requestDisallowInterceptTouchEvent(false);
                        } else if (isZoomed) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                }
			}

			// Only multi-finger events reach the scale detector, while every event reaches the
			// gesture detector. Returning true keeps the rest of the gesture coming to this view.
			if (event.getPointerCount() > 1) {
				scaleDetector.onTouchEvent(event);
			}
			gestureDetector.onTouchEvent(event);
			return true;
        }
    };

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (avoidClick) {
				return true;
			}
            // Unzoomed content does not pan.
            if (!isZoomed) {
                return true;
            }
			// While a pinch is under way, translation follows the fingers without limits.
			if (isScaling) {
				ViewHelper.setTranslationX(scaledView, ViewHelper.getTranslationX(scaledView) + e2.getX() - e1.getX());
				ViewHelper.setTranslationY(scaledView, ViewHelper.getTranslationY(scaledView) + e2.getY() - e1.getY());
				return true;
            }

            // The sign of the current translation picks which limit applies. The offset added is
            // e2 minus e1, the total drag since the gesture's down event, on top of the present
            // translation.
            if (ViewHelper.getTranslationX(scaledView) > 0) {
                clampX(scaledView, ViewHelper.getTranslationX(scaledView) + e2.getX() - e1.getX(), maxOffsetX, 1);
            } else {
                clampX(scaledView, ViewHelper.getTranslationX(scaledView) + e2.getX() - e1.getX(), minOffsetX, -1);
            }
            if (ViewHelper.getTranslationY(scaledView) > 0) {
                clampY(scaledView, ViewHelper.getTranslationY(scaledView) + e2.getY() - e1.getY(), maxOffsetY, 1);
            } else {
                clampY(scaledView, ViewHelper.getTranslationY(scaledView) + e2.getY() - e1.getY(), minOffsetY, -1);
            }

            currentScale = ViewHelper.getScaleX(scaledView);
			return true;
        }

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling at or below minScale snaps the view back to its reset state.
			if (ViewHelper.getScaleX(scaledView) < minScale || ViewHelper.getScaleX(scaledView) == minScale) {
                resetView(scaledView);
            }
			return false;
		}
	};

    private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (avoidClick) {
				return true;
			}
            // Zoom pivots on the tap point. A second double tap while zoomed resets the view
            // instead.
            ViewHelper.setPivotX(scaledView, e.getX());
            ViewHelper.setPivotY(scaledView, e.getY());
            if (isZoomed) {
                resetView(scaledView);
            } else {
                // Fixed 1.5x step, so the limits from updateOffsets match the scale set just
                // below.
                updateOffsets(e.getX(), e.getY(), getWidth(), getHeight(), 1.5f);
                ViewHelper.setScaleX(scaledView, 1.5f);
                ViewHelper.setScaleY(scaledView, 1.5f);
                isZoomed = !isZoomed;
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
			if (avoidClick) {
				return true;
			}
            float oldScale = ViewHelper.getScaleX(scaledView);
            float scale = detector.getScaleFactor();
            // Caps the total scale at 1.5. For example, oldScale 1.2 with factor 1.5 gives 1.8, so
            // the offsets use 1.5/1.2 = 1.25 and the scale is set to 1.5. The offsets are updated
            // even when zoomOnScale is false.
            updateOffsets(focusX, focusY, getWidth(), getHeight(), oldScale * scale > 1.5f ? 1.5f / oldScale : scale);

            if (!zoomOnScale) {
                return true;
            }
            ViewHelper.setScaleX(scaledView, oldScale * scale > 1.5f ? 1.5f : oldScale * scale);
            ViewHelper.setScaleY(scaledView, oldScale * scale > 1.5f ? 1.5f : oldScale * scale);

            // A false return tells ScaleGestureDetector the event was not handled, so it keeps
            // accumulating movement from the last handled event.
            return false;
        }

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (avoidClick) {
				return true;
			}
            // Marks the pinch so the touch and scroll handlers change behaviour, and pivots the
            // view on the pinch focus.
            isScaling = true;
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            ViewHelper.setPivotX(scaledView, detector.getFocusX());
            ViewHelper.setPivotY(scaledView, detector.getFocusY());
			return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // At or below minScale the view resets. Above it the view counts as zoomed and its
            // translation is pulled back toward the limit on its current side.
            if (ViewHelper.getScaleX(scaledView) < minScale || ViewHelper.getScaleX(scaledView) == minScale) {
                resetView(scaledView);
            } else {
                isZoomed = true;

                if (ViewHelper.getTranslationX(scaledView) > 0) {
                    settleX(scaledView, ViewHelper.getTranslationX(scaledView), maxOffsetX, 1);
                } else {
                    settleX(scaledView, ViewHelper.getTranslationX(scaledView), minOffsetX, -1);
                }

                if (ViewHelper.getTranslationY(scaledView) > 0) {
                    settleY(scaledView, ViewHelper.getTranslationY(scaledView), maxOffsetY, 1);
                } else {
                    settleY(scaledView, ViewHelper.getTranslationY(scaledView), minOffsetY, -1);
                }
            }
            // Pinch state is cleared last so the settle steps above still see the pinch focus
            // context unchanged.
            isScaling = false;
            focusX = 0f;
            focusY = 0f;

        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };
}
