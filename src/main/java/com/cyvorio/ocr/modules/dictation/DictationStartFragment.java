/*
 * Shows a random dictation tip and a start button, then forwards the question list and OCR type it
 * received to DictationPlayFragment. onCreateImpl reads the arguments that
 * DictationPreviewFragment supplies. onViewCreatedImpl picks the tip set for the type and adjusts
 * the host title bar. On start, onClick logs the event, plays a sound, opens the play screen and
 * then finishes this one.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.widgets.BoxTitleBar;

import java.util.ArrayList;

public class DictationStartFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId("tv_desc")
    private TextView descText;
    @AttachViewStrId("iv_center_icon")
    private ImageView centerIcon;
    /**
     * Default tips, kept only when ocrType is neither 1 nor 2; onViewCreatedImpl replaces them for
     * those two types.
     */
    private String[] tipTexts = {"听写完成后拍照即可批改听写内容", "听写过程中记得专心听讲", "写错后记得划掉错误单词并在后面改正哦",
            "不会写记得留空哦,养成听写好习惯"};
    /**
     * Received from DictationPreviewFragment already shuffled, and passed on unchanged under the
     * same key.
     */
    private ArrayList<SectionListResponse.SectionQuestion> questionInfos;

    private int ocrType;

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        String action = intent.getStringExtra("friend_action");
        // Finishes on the same broadcast action that closes DictationPreviewFragment.
        if ("action_english_dictation_start".equals(action)) {
            finish();
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            questionInfos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments().getSerializable("en_question_infos");
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_dictation_start, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Makes the host title bar's title visible and swaps its back icon for a close icon.
        getUIFragmentHelper().getFragment().getTitleBar().setTitleVisible(true);
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar()).setBackBtnResource(R.drawable.icon_nav_close);
        switch (ocrType) {
            case 1:
                //英语
                tipTexts = new String[]{"听写完成后拍照即可批改听写内容", "听写过程中记得专心听讲",
                        "写错后记得划掉错误单词并在后面改正哦", "不会写记得留空哦，养成听写好习惯"};
                break;
            case 2:
                //语文
                tipTexts = new String[]{"听写完成后记得帮孩子检查听写内容哦", "听写过程中记得提醒孩子专心听哦",
                        "写错后记得让孩子划掉错误字词并在后面改正哦", "告诉孩子不会写记得留空哦，养成听写好习惯"};
                break;
        }
        view.findViewById(R.id.tv_start).setOnClickListener(this);
        // Math.random()*100+1 is truncated to 1..100, and mod 4 gives 0..3, which matches the four
        // entries in every tip array. For example, 0.42 gives 43 and then index 3.
        int index = (int) ((Math.random() * 100 + 1)) % 4;
        descText.setText(tipTexts[index]);
        ScreenUtils.setWidthByScreenRatio(centerIcon, 0.933333333333f, 1f);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.tv_start) {
            // Type 1 sends one tracker event plus a StatLogger event; every other type sends only
            // a different tracker event.
            if (ocrType == 1){
                GrowingIO.getInstance().track("g00024");
                StatLogger.logEvent("ocrx0111");
            }else {
                GrowingIO.getInstance().track("g00017");
            }
            DictationPlayFragment fragment = (DictationPlayFragment) newFragment(getContext(), DictationPlayFragment.class);
            getUIFragmentHelper().playSound("music/onclick_start_btn.mp3", false);
            Bundle args = new Bundle();
            args.putSerializable("en_question_infos", questionInfos);
            args.putInt("app_key_ocr_type", ocrType);
            fragment.setArguments(args);
            showFragment(fragment);
            // Finishes right after the play screen is shown, so this screen does not remain behind
            // it.
            finish();
        }
    }
}
