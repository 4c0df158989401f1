package com.cyvorio.ocr.modules.dictation;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.ocr.OcrUtils;

/**
 * Renders one intro page from the arguments its parent sets: a title, a description and an image
 * from a GuidancePageData object, plus a start button shown only on the last page. Tapping start
 * logs an event for English, opens DictationChooseLessonFragment with the same arguments and
 * finishes both the parent guide and this page.
 */
public class DictationGuidanceItemFragment extends BaseUIFragment<BoxFragmentDelegate> {
    private static final String TAG = DictationGuidanceItemFragment.class.getSimpleName();

    @AttachViewId(R.id.tv_start)
    private TextView startButton;
    @AttachViewId(R.id.tv_title)
    private TextView titleText;
    @AttachViewId(R.id.tv_desc)
    private TextView descText;
    @AttachViewId(R.id.iv_img)
    private ImageView imageView;

    /**
     * True only for the last page, from the "ShowBtn" argument.
     */
    private boolean showButton;
    private int ocrType;
    /**
     * Page content taken from the serializable "data" argument; initViews reads it without a null
     * check, so the argument must be present.
     */
    private DictationGuidanceFragment.GuidancePageData guidanceItem;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_dictation_guidance_item, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Hides the title bar for each page.
        this.getUIFragmentHelper().getFragment().getTitleBar().setTitleVisible(false);
        if (getArguments() != null) {
            ocrType = getArguments().getInt("app_key_ocr_type");
            showButton = getArguments().getBoolean("ShowBtn");
            guidanceItem = (DictationGuidanceFragment.GuidancePageData) getArguments().getSerializable("data");
        }
        initViews(view);
    }

    private void initViews(View view) {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (1 == ocrType) {
                    // The start tap is logged only for English, where ocrType is 1.
                    StatLogger.logEvent("ocrx0105");
                }
                DictationChooseLessonFragment chooseLesson = (DictationChooseLessonFragment) DictationGuidanceItemFragment.
                        newFragment(getContext(), DictationChooseLessonFragment.class);
                // Passing these arguments on gives the lesson screen the "app_key_ocr_type" value
                // it reads in onCreateImpl.
                chooseLesson.setArguments(getArguments());
                showFragment(chooseLesson);
                // Closes the hosting guidance fragment when it is this page's parent, then closes
                // this page, so going back does not return to the guide.
                if (getParentFragment() instanceof DictationGuidanceFragment) {
                    ((DictationGuidanceFragment) getParentFragment()).finish();
                }
                DictationGuidanceItemFragment.this.finish();
            }
        });
        titleText.setText(guidanceItem.title);
        descText.setText(guidanceItem.desc);
        imageView.setImageResource(guidanceItem.iconResId);

        // Sizes the image view through OcrUtils using the ratio 840/900, which is about 0.933, and
        // a second argument of 1.
        OcrUtils.setViewSizeByRatio(imageView, 840f / 900f, 1);

        startButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }
}
