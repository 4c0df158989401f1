/*
 * Shows one recognized OCR question region on a page that touch cannot scroll: a crop of the
 * cached source image, the recognized text and, when the region has a title, an error block with
 * its description. The arguments supply the region as a SelectableResult under
 * "OCR_QUESTION_POINT_BEAN", along with a source value and an example flag. The crop is built on
 * an AsyncTask, saved to a cache file whose returned path goes into region.tag, and then
 * displayed. Once a layout pass gives the content a height, the fragment asks the callback from
 * bindResultCallback to check its index.
 */
package com.cyvorio.rc.ocr;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.coretext.TextBuilder;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.base.coretext.QuestionTextView;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;

public class OcrQuestionSingleResultFragment extends BaseUIFragment<FragmentHelper> implements OcrScrollable{

    private ScrollView scrollRoot;
    private ImageView recognizedImage;
    private QuestionTextView resultText;

    private TextView errorReasonTitleText;
    private TextView errorNameText;
    private QuestionTextView errorReasonText;
    private LinearLayout errorLayout;

    private LinearLayout contentLayout;
    private ImageView topIcon;

    /**
     * Deserialized from the arguments in onCreateImpl; its region drives the crop, the text and
     * the error block.
     */
    private SelectableResult selectableResult;

    /**
     * The most recent crop; it is recycled before a new one is made, so only one crop at a time is
     * held here.
     */
    private Bitmap screenshot;

    /**
     * Receives setItemChecked(itemIndex, true) from the layout listener, so it must be bound
     * before the first layout that gives the content a height.
     */
    private OcrScrollable resultCallback;

    private int itemIndex;
    private int contentHeight = 0;
    private int availableHeight = 0;

    private boolean exampleMode = false;

    private int source;
    private ImageView exampleImage;

    public TopIconClickListener listener;

    public interface TopIconClickListener{
        void onTopIconClick();
    }

    /**
     * Call before the view is laid out, because the layout listener uses the callback without a
     * null check.
     */
    public void bindResultCallback(int index, OcrScrollable callback){
        this.resultCallback = callback;
        this.itemIndex = index;
    }

    public void setListener(TopIconClickListener listener){
        this.listener = listener;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        selectableResult = (SelectableResult) getArguments().getSerializable("OCR_QUESTION_POINT_BEAN");
        if (getActivity() != null){
            // The height is 380dp converted to pixels, minus the title height, minus twice the
            // index height; for example, 760px minus 48 minus 2×40 gives 632px.
            availableHeight = DimenUtils.dpToPx(getActivity(), 380.0F) - getResources()
                    .getDimensionPixelSize(R.dimen.ocr_checkout_result_title_height) - getResources()
                    .getDimensionPixelSize(R.dimen.ocr_checkout_result_index_height) * 2;
        }
        if (getArguments() != null){
            source = getArguments().getInt("source");
            // When this flag is true, the example image is shown in onViewCreatedImpl.
            exampleMode = getArguments().getBoolean("params_example");
        }

    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_ocr_question_single_result, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Repeats the calculation if onCreateImpl ran without an activity and so left the height
        // at zero.
        if (availableHeight == 0 && getActivity() != null){
            availableHeight = DimenUtils.dpToPx(getActivity(), 380.0F) - getResources()
                    .getDimensionPixelSize(R.dimen.ocr_checkout_result_title_height) - getResources()
                    .getDimensionPixelSize(R.dimen.ocr_checkout_result_index_height) * 2;
        }
        scrollRoot = (ScrollView) view.findViewById(R.id.sv_ocr_root);
        recognizedImage = (ImageView) view.findViewById(R.id.iv_recognized_pic);
        resultText = (QuestionTextView) view.findViewById(R.id.qtv_result);
        errorReasonTitleText = (TextView) view.findViewById(R.id.tv_error_reason_title);
        errorReasonText = (QuestionTextView) view.findViewById(R.id.tv_error_reason);
        errorNameText = (TextView) view.findViewById(R.id.tv_error_name);
        contentLayout = (LinearLayout) view.findViewById(R.id.id_content);
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error_layout);
        exampleImage = (ImageView) view.findViewById(R.id.iv_example);
        exampleImage.setVisibility(exampleMode ?View.VISIBLE:View.GONE);

        topIcon = (ImageView) view.findViewById(R.id.iv_top_icon);
        topIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // The click is reported to the instrumentation agent before the listener, which
                // may be unset, is invoked.
                VdsAgent.onClick(this, v);
                if (listener != null){
                    listener.onTopIconClick();
                }
            }
        });


        // The crop starts before the region null check below; a null region makes the crop code
        // throw inside its try block, which leads to a null result.
        loadScreenshot(selectableResult.region);

        if (selectableResult.region != null){
            if (selectableResult.region.name != null){
                // The recognized name is drawn at 17dp in opaque dark gray; if the name is null,
                // the text view keeps its inflated content.
                TextBuilder builder = resultText.getBuilder(selectableResult.region.name).setFontSize
                        (DimenUtils.dpToPx(17.0F)).setTextColor(0xFF333333);
                builder.setOption(400, "0.64f");
                builder.build();
            }
        }

        // The error block appears only for a non-empty title, which is shown wrapped in square
        // brackets, for example "[Title]".
        if (selectableResult.region != null && !TextUtils.isEmpty(selectableResult.region.title)){
            errorLayout.setVisibility(View.VISIBLE);
            errorNameText.setText("["+selectableResult.region.title+"]");
            // An empty description leaves the reason view untouched while the rest of the block
            // stays visible.
            if (!TextUtils.isEmpty(selectableResult.region.desc)){
                TextBuilder builder = errorReasonText.getBuilder(selectableResult.region.desc)
                        .setFontSize(DimenUtils.dpToPx(17.0F)).setTextColor(0xFF1F2433);
                builder.build();
            }
        }else {
            errorLayout.setVisibility(View.GONE);
        }

        // Swallow all touches so the content cannot be scrolled by the user
        scrollRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Global layout can fire several times; the listener waits for a nonzero content height,
        // reports the check once, and then removes itself.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentHeight = contentLayout.getHeight();
                if(contentHeight > 0){
                    resultCallback.setItemChecked(itemIndex, true);
                    contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }


            }
        };

        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Holds the listener so that it can unregister itself from inside onGlobalLayout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private void loadScreenshot(final ViewConfig bean) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return createScreenshot(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onBitmapLoaded(bitmap);
            }

            // Runs off the main thread: it frees the previous crop, then cuts the region's scaled
            // rectangle from the cached bitmap. The unit matrix keeps the pixels at their original
            // size, and the filter flag is set to true. Any exception is printed, and the method
            // returns whatever sits in the screenshot field, which is null if no cached bitmap
            // existed or the crop failed.
            protected Bitmap createScreenshot(Void... params) {
                try {
                    if (screenshot != null && !screenshot.isRecycled()) {
                        screenshot.recycle();
                        screenshot = null;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postScale(1f, 1f);
                    Bitmap origianlBitmap = BitmapCache.getInstance().getBitmap();
                    if (origianlBitmap != null) {
                        screenshot = Bitmap.createBitmap(origianlBitmap, bean.scaledLeft(origianlBitmap.getWidth()),
                                bean.scaledTop(origianlBitmap.getHeight()), bean.scaledWidth(origianlBitmap.getWidth()), bean.scaledHeight(origianlBitmap.getHeight()), matrix, true);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return screenshot;
            }

            // Runs on the main thread. A non-null crop is saved under "wrongCache" with the
            // current time in milliseconds as its name, and the saved result is written to
            // region.tag. A null crop shows an error toast, but only while an activity is
            // attached.
            protected void onBitmapLoaded(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    selectableResult.region.tag = OcrUtils.saveBitmap(bitmap, System.currentTimeMillis() + "", "wrongCache");
                    recognizedImage.setImageBitmap(bitmap);
                } else {
                    if (getActivity() != null) {
                        ToastUtils.showErrorToast(getActivity(), "截取屏幕失败", true);
                    }
                }

            }

        }.execute();
    }

    /**
     * Empty because this page only sends check notifications and does not act on them.
     */
    @Override
    public void setItemChecked(int index, boolean isChecked) {

    }

    /**
     * Both scroll ends set the same icon; the isAdded guard skips the update when the fragment is
     * detached.
     */
    @Override
    public void scrollToTop() {
        if (isAdded()){
            topIcon.setImageResource(R.drawable.ocr_wrong_ping_line_icon);
        }
    }

    @Override
    public void scrollToBottom() {
        if(isAdded()){
            topIcon.setImageResource(R.drawable.ocr_wrong_ping_line_icon);
        }
    }

    /**
     * No scroll edge is reported for this page.
     */
    @Override
    public OcrScrollable.ScrollEdge getScrollEdge() {
        return null;
    }

    /**
     * Returns true for every key code.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
