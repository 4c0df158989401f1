/*
 * Shows the screen that invites the user to check a finished dictation, with the subtitle and
 * start label chosen by the type in the arguments: 1 for English, 2 for Chinese. onCreateImpl
 * reads the question list and the type into argOcrType, and onViewCreatedImpl reads the same key
 * again into ocrType, which drives the close icon and the back key. The start button, and the
 * first button of either exit dialog, pass the question list under the same key to the English
 * shoot page or the Chinese check page. The second dialog button finishes the screen. It also
 * finishes itself when a friend notification reports the English dictation as complete.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.dictation.chinese.CheckChineseFragment;
import com.cyvorio.ocr.modules.dictation.english.EnShootFragment;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.widgets.BoxTitleBar;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;

import java.util.ArrayList;

public class DictationStartPhotoFragment extends BaseUIFragment<BoxFragmentDelegate> implements View
        .OnClickListener {

    @AttachViewStrId(value = "iv_center_icon")
    private ImageView centerIcon;

    @AttachViewStrId(value = "tv_subtitle")
    private TextView subtitleView;

    private TextView startButton;

    /**
     * 1 表示英语
     * 2 表示语文
     */
    private int ocrType;

    /**
     * ocr 类型
     */
    private int argOcrType;

    /**
     * 本次听写的单词
     */
    private ArrayList<SectionListResponse.SectionQuestion> questionInfos;

    @Override
    public void onFriendsDataChange(Intent baseIntent) {
        super.onFriendsDataChange(baseIntent);
        // The constant is compared against the extra, so a missing friend_action reads as null and
        // just fails the check, leaving the screen open.
        String action = baseIntent.getStringExtra("friend_action");
        if ("action_english_dictation_complete".equals(action)) {
            finish();
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        // Without arguments the question list stays null and the type stays 0, so neither subtitle
        // branch nor start action applies.
        if (getArguments() != null) {
            // Unchecked cast: the arguments must hold an ArrayList of SectionQuestion under this
            // key for the later pages to receive a usable list.
            questionInfos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments()
                    .getSerializable("en_question_infos");
            argOcrType = getArguments().getInt("app_key_ocr_type");
        }
        getUIFragmentHelper().playSound("music/onclick_end_btn.mp3", false);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_start_photo, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        if (getArguments() != null) {
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
        getUIFragmentHelper().getFragment().getTitleBar().setTitleVisible(true);
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar())
                .setBackIcon(R.drawable.icon_nav_close, 20, new View
                        .OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // A type other than 1 or 2 makes the close icon do nothing. Only the
                        // English branch logs an event before its dialog.
                        switch (ocrType) {
                            case 1:
                                StatLogger.logEvent("ocrx0119");
                                showEnExitDialog();
                                break;
                            case 2:
                                showChineseExitDialog();
                                break;
                        }
                    }
                });
        startButton = (TextView) view.findViewById(R.id.tv_start);
        startButton.setOnClickListener(this);

        if (argOcrType == 1) {
            subtitleView.setText("只需轻轻一拍，小象帮您自动检查孩子本次的听写内容，去看看孩子都掌握了多少单词吧");
            startButton.setText("拍照检查");
        } else if (argOcrType == 2){
            subtitleView.setText("帮孩子检查一下听写结果吧~");
            startButton.setText("去检查");
        }

        // Announces the start so that friend pages can react; after this screen's own transaction,
        // as the preview closes itself on it.
        view.post(new Runnable() {
            @Override
            public void run() {
                FriendNotifier.notifyDictationStart(DictationStartPhotoFragment.this);
            }
        });

        ScreenUtils.setWidthByScreenRatio(centerIcon, 0.88F, 0.9538764F);
    }

    /**
     * 进入单词听写拍照页面
     */
    private void openEnShootPage() {
        // The shoot page receives the same question list this screen was given, under the same
        // key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("en_question_infos", questionInfos);
        EnShootFragment fragment = (EnShootFragment) newFragment(getContext(),
                EnShootFragment.class);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    public void openCheckChinesePage() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("en_question_infos", questionInfos);
        CheckChineseFragment fragment = (CheckChineseFragment) newFragment
                (getContext(), CheckChineseFragment.class);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and never reaches the base class: it shows the dialog
        // for the type, or does nothing when the type is neither 1 nor 2.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (ocrType) {
                case 1:
                    showEnExitDialog();
                    break;
                case 2:
                    showChineseExitDialog();
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 英文退出dialog
     */
    private void showEnExitDialog() {
        // Made non-cancelable below, so the dialog can close only through one of its two buttons.
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "确定退出吗？", "检查后可快速了解孩子本次听写单词的掌握情况，" +
                        "是否继续退出？", "拍照批改", "退出", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        // A which of 0 is the continue choice that opens the shoot page; any other
                        // value exits. Either way the dialog is dismissed before navigating or
                        // finishing.
                        if (which == 0) {
                            // Logged only when the argument type is English, although this dialog
                            // is chosen from ocrType.
                            if (isEnglishMode()) {
                                StatLogger.logEvent("ocrx0120");
                            }

                            if ( dialog.isShown()) {
                                dialog.dismiss();
                            }
                            openEnShootPage();
                        } else {
                            if (isEnglishMode()) {
                                StatLogger.logEvent("ocrx0121");
                            }

                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    }
                });
        dialog.setCancelable(false);
        dialog.show(this);
    }

    /**
     * 语文退出dialog
     */
    private void showChineseExitDialog() {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "确定退出吗？", "检查后可快速了解孩子本次听写的掌握情况，" +
                        "是否继续退出？", "去检查", "退出", new CommonDialogHelper.ButtonListener
                        () {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        // Same split as the English dialog, but continuing opens the Chinese check
                        // page and no events are logged.
                        if (which == 0) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            openCheckChinesePage();
                        } else {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    }
                });
        dialog.setCancelable(false);
        dialog.show(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.tv_start) {
            // Branches on argOcrType, read in onCreateImpl, rather than ocrType; a type other than
            // 1 or 2 makes the button do nothing.
            if (argOcrType == 1) {
                StatLogger.logEvent("ocrx0118");
                openEnShootPage();
                GrowingIO.getInstance().track("g00026");
            } else if (argOcrType == 2) {
                openCheckChinesePage();
                GrowingIO.getInstance().track("g00019");
            }
        }
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle data) {
        // A fixed list of three fragment classes handed to the base class; the data bundle is not
        // read.
        return new Class[]{
                DictationPreviewFragment.class,
                DictationChooseLessonFragment.class,
                DictationStartFragment.class
        };
    }

    // 是英文模式吗？
    private boolean isEnglishMode() {
       return argOcrType == 1;
    }
}
