/*
 * Entry screen with two choices. Tapping the Chinese or English view builds a fresh bundle with
 * app_key_ocr_type set to 2 or 1 and opens the next screen with it. That screen is the guidance
 * screen while the language's first-guide preference is true, which is also its value when never
 * stored, and the lesson chooser otherwise. Nothing here writes those preferences, so this
 * fragment alone never switches from guidance to the chooser.
 */
package com.cyvorio.ocr.modules.dictation;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;

public class MainDictationFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    /**
     * Both views must be bound by the time onViewCreatedImpl attaches the listeners, which runs
     * after the base class setup.
     */
    @AttachViewStrId(value = "iv_english_dictation")
    private View englishDictation;

    @AttachViewStrId(value = "iv_chinese_dictation")
    private View chineseDictation;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_dictation_main_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        englishDictation.setOnClickListener(this);
        chineseDictation.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // A new bundle per click, so each opened screen gets only the type chosen by that tap.
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.iv_chinese_dictation:
                GrowingIO.getInstance().track("g00014");
                args.putInt("app_key_ocr_type", 2);
                // Defaults to true, so on a device where this key was never stored the guidance
                // screen opens.
                boolean isFirst = AppPrefs.getBoolean("app_key_chinese_first_guide", true);
                if (isFirst) {
                    DictationGuidanceFragment chineseGuidance = (DictationGuidanceFragment) newFragment(getContext(),
                            DictationGuidanceFragment.class);
                    chineseGuidance.setArguments(args);
                    showFragment(chineseGuidance);
                } else {
                    DictationChooseLessonFragment chineseDictation = (DictationChooseLessonFragment) newFragment(getContext(),
                            DictationChooseLessonFragment.class);
                    chineseDictation.setArguments(args);
                    showFragment(chineseDictation);
                }
                break;

            case R.id.iv_english_dictation:
                StatLogger.logEvent("ocrx0104");
                GrowingIO.getInstance().track("g00021");
                // A separate key from the Chinese one, so each language tracks its own first-time
                // guide.
                boolean isEnFirst = AppPrefs.getBoolean("app_key_english_first_guide", true);
                args.putInt("app_key_ocr_type", 1);
                if (isEnFirst) {
                    DictationGuidanceFragment englishDictation = (DictationGuidanceFragment) newFragment(getContext(),
                            DictationGuidanceFragment.class);
                    englishDictation.setArguments(args);
                    showFragment(englishDictation);
                } else {
                    DictationChooseLessonFragment dictationChooseLessonFragment = (DictationChooseLessonFragment) newFragment
                            (getContext(), DictationChooseLessonFragment.class);
                    dictationChooseLessonFragment.setArguments(args);
                    showFragment(dictationChooseLessonFragment);
                }
                break;
        }
    }
}
