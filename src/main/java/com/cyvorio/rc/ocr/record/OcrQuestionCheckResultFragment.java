/*
 * Shows one recognized question's check result as a page: a crop of the cached screenshot, the
 * result text, an optional error name and reason, and a button that can change the verdict once.
 * onCreateImpl reads an OcrQuestionPointBean from the arguments. onViewCreatedImpl binds the
 * views, starts the background crop and registers a one-shot layout listener. That listener
 * compares the content height with a fixed maximum and reports the outcome to the parent
 * OcrScrollable. The parent's scroll requests then switch the page between a collapsed state
 * (more-hint plus mask) and an expanded state (take-up button).
 */
package com.cyvorio.rc.ocr.record;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.base.coretext.QuestionTextView;
import com.cyvorio.rc.commons.bean.OcrQuestionBean;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.OcrScrollable;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;

/**
 * 单张答案展示页
 */
public class OcrQuestionCheckResultFragment extends BaseUIFragment<FragmentHelper> implements OcrScrollable {

    /**
     * Set through setResultListener. onClose fires from the close icon, and onItemChanged fires
     * only after the change dialog is confirmed.
     */
    public interface CheckResultListener {
        void onClose();

        void onItemChanged(OcrQuestionBean item);
    }

    /**
     * Read from the arguments in onCreateImpl. Its bean supplies the result, error texts and crop
     * rectangle, and canChange is set to false once a change is confirmed.
     */
    private OcrQuestionPointBean mQuestionPoint;
    /**
     * The parent scroll handler. It receives setItemChecked after the first measured layout,
     * receives scroll requests from the more-hint and take-up views, and is asked for the current
     * edge.
     */
    private OcrScrollable mScrollCallback;

    private ScrollView mSvRoot;
    private ImageView mIvClose;
    private ImageView mIvRecognizedPic;
    private QuestionTextView mQtvResult;
    private TextView mTvChangeResult;
    private TextView mTvHasChanged;

    private TextView mTvErrorReasonTitle;
    private QuestionTextView mQtvErrorReason;
    private TextView mTvErrorReason;
    private TextView mTvHasMore;
    private TextView mTvTakeUp;
    private RelativeLayout mLayoutMask;
    private LinearLayout mLlContent;

    /**
     * Both values are in pixels. Content taller than mMaxHeight is partly hidden, which switches
     * on the more-hint and the mask.
     */
    private int mMaxHeight = 0;
    private int mContentHeight = 0;

    /**
     * The page index passed back with setItemChecked so the parent knows which page measured
     * itself.
     */
    private int mPosition;
    /**
     * Holds the latest crop. The previous crop is recycled before a new one is made.
     */
    private Bitmap mScreenshot;
    /**
     * Kept in a field so the listener can unregister itself after its first successful
     * measurement.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private CheckResultListener mCallback;
    public void setResultListener(CheckResultListener listener) {
        mCallback = listener;
    }

    /**
     * Must be called before the view's first layout pass. The layout listener calls
     * mScrollCallback.setItemChecked without a null check.
     */
    public void bindCallback(int position, OcrScrollable callback) {
        mScrollCallback = callback;
        mPosition = position;
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        // Assumes the arguments exist and hold an OcrQuestionPointBean under this key.
        mQuestionPoint = (OcrQuestionPointBean) getArguments().getSerializable("OCR_QUESTION_POINT_BEAN");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_ocr_question_check_result, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        // Multiplication binds first, so only the index height is doubled. For example, at density
        // 2, 340dp is 680px; with a 100px title and a 40px index, 680 - 100 - 80 = 500.
        mMaxHeight = DimenUtils.dpToPx(getActivity(), 340)
                - getResources().getDimensionPixelSize(R.dimen.ocr_checkout_result_title_height)
                - getResources().getDimensionPixelSize(R.dimen.ocr_checkout_result_index_height)
                * 2;

        mLlContent = (LinearLayout) view.findViewById(R.id.id_content);
        // Runs on every layout pass, but does nothing size-related until the content has a
        // non-zero height.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With mMaxHeight 500, a height of 600 reports setItemChecked(position, true) and
                // shows the more-hint and mask. A height of 400 reports false and hides both.
                mContentHeight = mLlContent.getHeight();
                if (mContentHeight > 0) {
                    mScrollCallback.setItemChecked(mPosition, mContentHeight > mMaxHeight);
                    // Removing the listener here means measuring and reporting happen once. Later
                    // size changes are not re-evaluated.
                    mLlContent.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);

                    if (mContentHeight > mMaxHeight && mTvHasMore != null) {
                        mTvHasMore.setVisibility(View.VISIBLE);
                        mLayoutMask.setVisibility(View.VISIBLE);
                    } else {
                        mTvHasMore.setVisibility(View.GONE);
                        mLayoutMask.setVisibility(View.GONE);
                    }

                    // If the parent is already at the top edge, the page starts in the expanded
                    // state, with the hint and mask hidden and take-up shown.
                    if (mScrollCallback != null
                            && mScrollCallback.getScrollEdge() != null
                            && mScrollCallback.getScrollEdge() == ScrollEdge.TOP) {
                        mTvHasMore.setVisibility(View.GONE);
                        mLayoutMask.setVisibility(View.GONE);
                        mTvTakeUp.setVisibility(View.VISIBLE);
                    }
                }

                // The same edge check also runs on passes where the height is still zero, because
                // those passes leave the listener registered.
                if (mScrollCallback != null
                        && mScrollCallback.getScrollEdge() != null
                        && mScrollCallback.getScrollEdge() == ScrollEdge.TOP) {
                    mTvHasMore.setVisibility(View.GONE);
                    mLayoutMask.setVisibility(View.GONE);
                    mTvTakeUp.setVisibility(View.VISIBLE);
                }
            }
        };
        // The listener reads mLayoutMask, mTvHasMore and mTvTakeUp, which are assigned below. It
        // depends on the first layout pass running after this method returns.
        mLlContent.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        mLayoutMask = (RelativeLayout) view.findViewById(R.id.layout_mask);
        mSvRoot = (ScrollView) view.findViewById(R.id.sv_ocr_root);
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvRecognizedPic = (ImageView) view.findViewById(R.id.iv_recognized_pic);
        mQtvResult = (QuestionTextView) view.findViewById(R.id.qtv_result);
        mTvChangeResult = (TextView) view.findViewById(R.id.tv_change_result);
        mTvErrorReasonTitle = (TextView) view.findViewById(R.id.tv_error_reason_title);
        mQtvErrorReason = (QuestionTextView) view.findViewById(R.id.tv_error_reason);
        mTvErrorReason = (TextView) view.findViewById(R.id.tv_error_name);
        mTvHasChanged = (TextView) view.findViewById(R.id.tv_has_changed);
        mTvHasMore = (TextView) view.findViewById(R.id.tv_has_more);
        mTvTakeUp = (TextView) view.findViewById(R.id.tv_take_up);

        // Started before the bean null check. The crop reads the bean's crop values on a
        // background thread.
        loadScreenshot(mQuestionPoint.bean);

        // The result text, and the choice between the change button and the has-changed label, are
        // only applied when both the bean and its result exist.
        if (mQuestionPoint.bean != null && mQuestionPoint.bean.result != null) {
            mQtvResult.getBuilder(mQuestionPoint.bean.result).setFontSize(DimenUtils.dpToPx(17))
                    .setTextColor(0xff333333)
                    .build();

            if (mQuestionPoint.canChange) {
                mTvChangeResult.setVisibility(View.VISIBLE);
                mTvHasChanged.setVisibility(View.GONE);
            } else {
                mTvChangeResult.setVisibility(View.GONE);
                mTvHasChanged.setVisibility(View.VISIBLE);
            }
        }

        // An empty or null error name hides all three error views. A name such as X is shown as
        // [X]. The reason text is only built when it is non-empty, but its view is made visible
        // either way.
        if(!TextUtils.isEmpty(mQuestionPoint.bean.errorName)){
            mTvErrorReasonTitle.setVisibility(View.VISIBLE);
            mTvErrorReason.setVisibility(View.VISIBLE);
            mQtvErrorReason.setVisibility(View.VISIBLE);

            mTvErrorReason.setText("[" + mQuestionPoint.bean.errorName + "]");

            if (!TextUtils.isEmpty(mQuestionPoint.bean.errorReason)) {
                mQtvErrorReason.getBuilder(mQuestionPoint.bean.errorReason)
                        .setFontSize(DimenUtils.dpToPx(17))
                        .setTextColor(0xff333333)
                        .build();
            }
        } else {
            mTvErrorReasonTitle.setVisibility(View.GONE);
            mTvErrorReason.setVisibility(View.GONE);
            mQtvErrorReason.setVisibility(View.GONE);
        }

        // Returning true consumes every touch before the ScrollView's own handling, so it never
        // scrolls by finger. Its children still receive touches first, so the buttons keep
        // working.
        mSvRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onClose();
                }
            }
        });

        mTvChangeResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again because the dialog could already be open when the flag changed.
                if (!mQuestionPoint.canChange)
                    return;

                NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(
                        getActivity(),
                        "确认要改判为正确?",
                        "改判后不能再次修改",
                        "确定",
                        "取消",
                        new CommonDialogHelper.ButtonListener() {
                            @Override
                            public void onButtonClick(FrameDialog dialog, int action) {
                                // Only action 0 applies the change, and only when a listener is
                                // set. In that case the flag is cleared and the button is swapped
                                // for the has-changed label. Every action dismisses the dialog.
                                if (action == 0) {
                                    if (mCallback != null) {
                                        mCallback.onItemChanged(mQuestionPoint.bean);

                                        mQuestionPoint.canChange = false;
                                        mTvChangeResult.setVisibility(View.GONE);
                                        mTvHasChanged.setVisibility(View.VISIBLE);
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                // Shows the dialog only if it was created and is not already showing, so repeated
                // taps do not stack dialogs.
                if (dialog != null && !dialog.isShown()) {
                    dialog.show(OcrQuestionCheckResultFragment.this);
                }
            }
        });

        mTvHasMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScrollCallback != null) {
                    mScrollCallback.scrollToBottom();
                }
            }
        });

        mTvTakeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScrollCallback != null) {
                    mScrollCallback.scrollToTop();
                }
            }
        });
    }

    @Override
    public void setItemChecked(int position, boolean canScrollToTop) {

    }

    @Override
    public ScrollEdge getScrollEdge() {
        return null;
    }

    /**
     * Reports every key as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Switches to the expanded state: the hint and mask are hidden and the take-up button is
     * shown.
     */
    @Override
    public void scrollToBottom() {
        mTvHasMore.setVisibility(View.GONE);
        mLayoutMask.setVisibility(View.GONE);
        mTvTakeUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void scrollToTop() {
        // Restores the collapsed state using the same test as the layout listener. Content that
        // fits shows neither the hint nor the mask, and take-up is hidden in both cases.
        if (mContentHeight > mMaxHeight && mTvHasMore != null) {
            mTvHasMore.setVisibility(View.VISIBLE);
            mLayoutMask.setVisibility(View.VISIBLE);
        } else {
            mTvHasMore.setVisibility(View.GONE);
            mLayoutMask.setVisibility(View.GONE);
        }
        mTvTakeUp.setVisibility(View.GONE);
    }

    /**
     * Crops on a worker thread and shows the result on the main thread through AsyncTask.
     */
    private void loadScreenshot(final OcrQuestionBean questionBean) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return cropScreenshot(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showScreenshot(result);
            }

            protected Bitmap cropScreenshot(Void... params) {
                try {
                    // Recycling first keeps at most one crop from this page in memory.
                    if (mScreenshot != null && !mScreenshot.isRecycled()) {
                        mScreenshot.recycle();
                    }
                    mScreenshot = null;

                    Matrix matrix = new Matrix();
                    // A scale of 1 keeps the crop at the pixel size of the source region.
                    matrix.postScale(1, 1);

                    // The source is the shared cached bitmap. If it is null, the task returns null
                    // and the failure toast appears.
                    Bitmap screenshot = BitmapCache.getInstance().getBitmap();
                    if (screenshot != null) {
                        // The crop rectangle comes from the bean, scaled to the screenshot's size.
                        // If createBitmap throws, the exception is logged and mScreenshot stays
                        // null.
                        mScreenshot = Bitmap.createBitmap(screenshot,
                                questionBean.cropLeft(screenshot.getWidth()),
                                questionBean.cropTop(screenshot.getHeight()),
                                questionBean.cropWidth(screenshot.getWidth()),
                                questionBean.cropHeight(screenshot.getHeight()),
                                matrix,
                                true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mScreenshot;
            }

            // A null result comes from a missing screenshot or a failed crop. The toast is skipped
            // when the fragment is no longer attached to an activity.
            protected void showScreenshot(Bitmap result) {
                super.onPostExecute(result);
                if (result != null) {
                    mIvRecognizedPic.setImageBitmap(result);
                } else {
                    if (getActivity() != null) {
                        ToastUtils.showToast(getActivity(), "截取屏幕失败");
                    }
                }
            }
        }.execute();
    }
}
