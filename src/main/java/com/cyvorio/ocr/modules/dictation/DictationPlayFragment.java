/*
 * Runs a timed dictation session. After a 3-2-1 countdown overlay, each question from the
 * arguments is played through DictationPlayer on its own ViewPager page and replayed until it has
 * been heard three times. The page moves on after 25 seconds of unpaused time, or at once with the
 * previous/next buttons. playState records whether the user has playback running (4) or paused
 * (5). audioState, set from player callbacks, records whether the audio is active (0), paused in
 * the player (1) or finished (2), so pause and resume know whether to act on the player or on the
 * pending replay message. After the last question the same arguments go to
 * DictationStartPhotoFragment.
 */
package com.cyvorio.ocr.modules.dictation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.solsabex.framework.utils.ThreadUtil;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.ocr.widgets.WaveView;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.web.WebFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class DictationPlayFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    public static final String TAG = "DictationPlayFragment";
    @AttachViewStrId("id_close_btn")
    private View closeBtn;
    @AttachViewStrId("id_progress")
    private ProgressBar progressBar;
    @AttachViewStrId("id_current_index")
    private TextView currentIndexText;
    @AttachViewStrId("id_total")
    private TextView totalText;
    @AttachViewStrId("id_view_pager")
    private ViewPager viewPager;
    @AttachViewStrId("id_last_play")
    private ImageView lastBtn;
    @AttachViewStrId("id_start_or_pause")
    private ImageView startOrPauseBtn;
    @AttachViewStrId("id_next_play")
    private ImageView nextBtn;
    @AttachViewStrId("rl_countdown_mask")
    private RelativeLayout countdownMask;
    @AttachViewStrId("iv_countdown")
    private ImageView countdownImage;
    @AttachViewStrId("id_feedback_for_play")
    private View feedbackBtn;
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider parentConfig;

    /**
     * 1 selects the English feedback URL and the extra StatLogger events, and 2 selects the
     * Chinese feedback URL.
     */
    private int ocrType;

    private ArrayList<SectionListResponse.SectionQuestion> infos;

    private NewCommonDialog exitDialog;

    private PlayPagerAdapter pagerAdapter;
    private View currentPageView;
    /**
     * Position both in infos and in the ViewPager; pageViews is looked up with its decimal string,
     * e.g. index 2 under "2".
     */
    private int currentIndex;
    //当前音频播放状态
    private int audioState = 2;
    /**
     * The first play counts as 1, and each replay message raises it to 2 and then 3, so a question
     * plays at most three times before the handler ignores further completions.
     */
    private int playCount = 1;//播放次数
    /**
     * Unpaused time on the current page, added in 100 ms steps by the wave timer; at 25000 the
     * session moves to the next question.
     */
    private int elapsedMillis = 0;
    /**
     * 4 means playing and 5 means paused; playCurrentWord sets 4, and pausePlayback and
     * resumePlayback switch between the two.
     */
    private int playState = 4;

    private DictationPlayer playManager;

    private Timer waveTimer;

    private Timer countdownTimer;

    /**
     * Message 1 is a replay request, sent 1000 ms after the audio finishes. It plays again only if
     * playback is not paused and fewer than three plays have happened. onDestroyImpl clears it and
     * sets the field to null, which the countdown runnable checks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (playCount < 3 && playState == 4) {
                    playCount++;
                    playCurrentWord();
                    LogUtils.verbose("english_dictation", playCount + "");
                }
            }
        }
    };

    /**
     * Digit still to show on the countdown mask. It is decremented on the UI thread and read on
     * the countdown timer thread.
     */
    private int countdown = 3;

    /**
     * Keyed by the page position as a string and filled by PlayPagerAdapter.instantiateItem; the
     * wave code reads the current page from it.
     */
    private HashMap<String, View> pageViews = new HashMap<>();

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            // The same two argument keys are passed on to DictationStartPhotoFragment when the
            // last question is done.
            infos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments().getSerializable("en_question_infos");
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_dictation_play_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Exits before the player is created or a listener is registered when there is nothing to
        // play.
        if (infos == null || infos.size() <= 0) {
            finish();
            return;
        }
        playManager = DictationPlayer.getInstance(getContext());
        playManager.addPlayerListener(playListener);
        pagerAdapter = new PlayPagerAdapter();
        ScreenUtils.setWidthByScreenRatio(viewPager, 0.78571427f, 1.0909091f);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(DimenUtils.dpToPx(10.0f));
        // Keeps up to three pages on each side instantiated, so pageViews holds neighbouring pages
        // before they are selected.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ZoomPageTransformer());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Re-selecting the page already playing keeps its play count and timer.
                if (position == currentIndex) {
                    return;
                }
                // Runs before currentIndex changes, so the wave of the page being left is stopped.
                // pausePlayback and resetPlayState clear its audio and counters. playCurrentWord
                // then sets playState back to 4, so showPage shows the pause icon.
                pauseWave();
                pausePlayback();
                resetPlayState();
                currentIndex = position;
                playCurrentWord();
                showPage(currentIndex);
                // Moves the wave timer onto the new page. Because elapsedMillis is now 0, that
                // timer calls startWave rather than restartWave.
                currentPageView = pageViews.get("" + currentIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initIndicator();
        startOrPauseBtn.setOnClickListener(this);
        lastBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        feedbackBtn.setOnClickListener(this);
        // Playback and the wave timer both start only when the countdown ends.
        startCountdown();
    }

    /**
     * Called on every page change so the new question gets three plays and a full 25 seconds.
     */
    private void resetPlayState() {
        playCount = 1;
        elapsedMillis = 0;
    }

    private void initIndicator() {
        progressBar.setMax(infos.size());
        progressBar.setProgress(1);
        currentIndexText.setText("01");
        // Pads the total to two digits: 8 questions show "/08" and 12 show "/12".
        if (infos.size() < 10) {
            totalText.setText("/0" + infos.size());
        } else {
            totalText.setText("/" + infos.size());
        }
        lastBtn.setEnabled(false);
        startOrPauseBtn.setImageResource(R.drawable.selector_audio_pause);
        nextBtn.setEnabled(true);
        currentIndex = 0;
        // Pages are usually not instantiated yet at this point, so this may be null.
        currentPageView = pageViews.get("" + currentIndex);
    }

    private void showPage(int index) {
        currentIndex = index;
        progressBar.setProgress(index + 1);
        // Shows a one-based, two-digit number: index 4 shows "05" and index 11 shows "12".
        if (index + 1 < 10) {
            currentIndexText.setText("0" + (index + 1));
        } else {
            currentIndexText.setText("" + (index + 1));
        }
        if (index > 0) {
            lastBtn.setEnabled(true);
        } else {
            lastBtn.setEnabled(false);
        }
        if (playState == 4) {
            startOrPauseBtn.setImageResource(R.drawable.selector_audio_pause);
        } else {
            startOrPauseBtn.setImageResource(R.drawable.selector_audio_play);
        }

        // Next stays enabled on the last page because playNext then ends the session.
        nextBtn.setEnabled(true);
    }

    /**
     * 显示倒计时
     */
    private void startCountdown() {
        // Fires every 1000 ms starting at once, so the digits 3, 2 and 1 appear about a second
        // apart before the finishing tick.
        final Timer timer = new Timer();
        countdownTimer = timer;
        countdown = 3;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The tick after "1" has been shown. It schedules the first play 1500 ms later,
                // starts the wave timer, hides the mask and cancels this timer from the UI thread.
                if (countdown < 1) {
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            // The screen was closed during the countdown.
                            if (handler == null) {
                                return;
                            }
                            //点读第一首
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playCurrentWord();
                                }
                            }, 1500);

                            // The pages exist by now; the wave timer draws on the first one.
                            currentPageView = pageViews.get("" + currentIndex);

                            if (playCount <= 1) {
                                startWaveTimer();
                            }
                            countdownMask.setVisibility(View.GONE);
                            timer.cancel();
                        }
                    });
                    getUIFragmentHelper().playSound("music/homework_countdown_three.mp3", false);
                    return;
                }
                // Image updates and the decrement run on the UI thread, while the check below
                // reads countdown on the timer thread.
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countdown == 1) {
                            countdownImage.setImageResource(R.drawable.ic_count_down_1);
                        } else if (countdown == 2) {
                            countdownImage.setImageResource(R.drawable.ic_count_down_2);
                        } else if (countdown == 3) {
                            countdownImage.setImageResource(R.drawable.ic_count_down_3);
                        }
                        countdown--;
                    }
                });
                // The first tick skips this sound, which plays on later ticks while countdown
                // reads below 3.
                if (countdown < 3) {
                    getUIFragmentHelper().playSound("music/homework_countdown_first.mp3", false);
                }
            }
        }, 0, 1000);
    }

    //开始定时器,更新播放时间时间
    private void startWaveTimer() {
        waveTimer = new Timer();
        waveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once 25000 ms of playing time has built up, each tick posts playNext instead of
                // drawing.
                if (elapsedMillis >= 25000) {
                    LogUtils.verbose("english_dictation", "总时间" + elapsedMillis);
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            playNext();
                        }
                    });
                    return;
                }
                if (currentPageView != null) {
                    WaveView waveView = currentPageView.findViewById(R.id.id_wave_tank);
                    // While playing, a stopped wave starts fresh if under 100 ms have passed and
                    // otherwise restarts, for a resume after a pause. The level fills in
                    // proportion: 12500 ms gives 0.5.
                    if (playState == 4) {
                        if (waveView != null && !waveView.isRunning()) {
                            if (elapsedMillis < 100) {
                                LogUtils.verbose("english_dictation", currentPageView.hashCode() + "开始");
                                waveView.startWave();
                            } else {
                                LogUtils.verbose("english_dictation", currentPageView.hashCode() + "继续");
                                waveView.restartWave();
                            }
                        }
                        elapsedMillis = elapsedMillis + 100;

                        waveView.setLevel(elapsedMillis / 25000f);
                    } else if (playState == 5) {
                        if (waveView != null && waveView.isRunning()) {
                            LogUtils.verbose("english_dictation", currentPageView.hashCode() + "暂停");
                            waveView.release();
                        }
                    }

                }
            }
        }, 0, 100);


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Plays infos[currentIndex] from the start and marks the session playing. Completion callbacks
     * then drive the replays.
     */
    private void playCurrentWord() {
        playState = 4;
        playManager.setQuestion(infos.get(currentIndex));
        playManager.play();
    }

    private void pausePlayback() {
        // Audio that is still active is paused in the player. If the audio has finished, only the
        // pending replay is cancelled. Calls while already paused do nothing.
        if (playState == 4) {
            if (audioState == 0) {
                playManager.pause();
            } else if (audioState == 2) {
                handler.removeMessages(1);
            }
            playState = 5;
            startOrPauseBtn.setImageResource(R.drawable.selector_audio_play);
        }

    }

    /**
     * 播放返回上一次暂停播放位置
     */
    private void resumePlayback() {
        // A player-paused track is resumed. A finished track gets a new replay request after 1000
        // ms, which the handler ignores once playCount is 3. Calls while already playing do
        // nothing.
        if (playState == 5) {
            if (audioState == 1) {
                // 回复播放
                playManager.resume();
            } else if (audioState == 2) {
                handler.sendEmptyMessageDelayed(1, 1000);
            }
            playState = 4;
            startOrPauseBtn.setImageResource(R.drawable.selector_audio_pause);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.id_close_btn:
                if (isOcrTypeOne()) {
                    StatLogger.logEvent("ocrx0115");
                    GrowingIO.getInstance().track("g00025");
                } else {
                    GrowingIO.getInstance().track("g00018");
                }
                showExitDialog();
                break;
            case R.id.id_feedback_for_play:
                Bundle bundle = new Bundle();
                HashMap<String, String> params = new HashMap<String, String>();
                String url = "";
                // Leaves without opening anything if the remote configuration or its ocr section
                // is missing.
                if (parentConfig == null || parentConfig.getData() == null || parentConfig.getData().ocrConfig == null) {
                    return;
                }
                // OCR type 1 uses the English dictation feedback URL and type 2 the Chinese one. Any
                // other type keeps the empty string.
                switch (ocrType) {
                    case 1:
                        url = parentConfig.getData().ocrConfig.englishDictatingFeedbackUrl;
                        break;
                    case 2:
                        url = parentConfig.getData().ocrConfig.chineseFeedbackUrl;
                        break;
                }
                // The params map is empty, so only the chosen URL goes to ApiUrls.buildH5Url.
                StringBuilder buffer = new StringBuilder(ApiUrls.buildH5Url(url, params));
                bundle.putString(WebFragment.WEBURL, buffer.toString());
                WebFragment fragment = (WebFragment) newFragment(getContext(), WebFragment.class);
                fragment.setArguments(bundle);
                showFragment(fragment);
                pausePlayback();
                break;
            case R.id.id_last_play:
                playPrevious();
                if (isOcrTypeOne()) {
                    StatLogger.logEvent("ocrx0113");
                }

                break;
            case R.id.id_next_play:
                playNext();
                if (isOcrTypeOne()) {
                    StatLogger.logEvent("ocrx0114");
                }

                break;
            case R.id.id_start_or_pause:
                HashMap<String, String> map = new HashMap<>();
                // bittontype "1" records a pause and "2" a resume.
                if (playState == 4) {
                    pausePlayback();
                    map.put("bittontype", "1");
                } else if (playState == 5) {
                    resumePlayback();
                    map.put("bittontype", "2");
                }
                if (isOcrTypeOne()) {
                    StatLogger.logEventWithParams("ocrx0112", map);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back asks for confirmation through the exit dialog instead of leaving at once.
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void playNext() {
        // On the last question, the session ends. The wave timer and player are stopped and the
        // listener removed before the photo step opens, and this fragment finishes. Otherwise the
        // pager moves one page ahead, and onPageSelected starts the next question.
        if (currentIndex >= (infos.size() - 1)) {
            if (waveTimer != null) {
                waveTimer.cancel();
                waveTimer = null;
            }
            playManager.pause();
            playManager.removePlayerListener(playListener);
            DictationStartPhotoFragment fragment = (DictationStartPhotoFragment) newFragment(getContext(), DictationStartPhotoFragment.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("en_question_infos", infos);
            bundle.putInt("app_key_ocr_type", ocrType);
            fragment.setArguments(bundle);
            showFragment(fragment);
            finish();
        } else {
            viewPager.setCurrentItem(currentIndex + 1);
        }
    }

    private void pauseWave() {
        // Looks up the page by currentIndex, so it must run before currentIndex changes.
        View view = pageViews.get("" + currentIndex);
        if (view != null) {
            WaveView waveView = view.findViewById(R.id.id_wave_tank);
            if (waveView != null && waveView.isRunning()) {
                waveView.stopWave();
            }
        }
    }

    private void playPrevious() {
        // Does nothing on the first page; onPageSelected does the switch.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        }
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // The dialog is dismissed first so it is not left over this fragment after it is gone.
        if (exitDialog != null && exitDialog.isShown()) {
            exitDialog.dismiss();
        }
        // Runs before pageViews is cleared, because it finds the page view through that map.
        pauseWave();
        if (currentPageView != null) {
            WaveView waveView = currentPageView.findViewById(R.id.id_wave_tank);
            if (waveView != null && waveView.isRunning()) {
                waveView.stopWave();
            }
            currentPageView = null;
        }
        if (pageViews != null) {
            pageViews.clear();
        }
        // Pending replays and the delayed first play are removed. Setting the field to null also
        // stops a countdown that ends later.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (waveTimer != null) {
            waveTimer.cancel();
            waveTimer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // the player is never created when there are no questions to play
        if (playManager != null) {
            playManager.pause();
            playManager.removePlayerListener(playListener);
        }
    }


    public class ZoomPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position >= -1 && position <= 1) {
                float pageHeight = page.getHeight();
                float pageWidth = page.getWidth();
                // The centred page (position 0) keeps full size, and scale shrinks with distance
                // down to 0.8. Pages outside -1..1 are left as last set. Example: at position -1
                // with a 300 by 330 page, scale is 0.8, dx is 30 and dy is 33, so the page moves
                // right by 13.5.
                float scaleX = Math.max(0.8f, 1 - Math.abs(position));
                float scaleY = Math.max(0.8f, 1 - Math.abs(position));
                float dy = pageHeight * (1 - scaleY) / 2;
                float dx = pageWidth * (1 - scaleX) / 2;
                page.setPivotY(0.5f * pageHeight);
                page.setPivotX(0.5f * pageWidth);
                // Side pages are shifted toward the centre page, so the gap after shrinking stays
                // smaller than the full page width.
                if (position < 0) {
                    page.setTranslationX(dx - dy / 2);
                } else {
                    page.setTranslationX(-dx + dy / 2);
                }
                page.setScaleX(scaleX);
                page.setScaleY(scaleY);
            }
        }
    }

    private class PlayPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(getContext(), R.layout.layout_english_dictation_play_item, null);
            WaveView waveView = view.findViewById(R.id.id_wave_tank);
            TextView indexTv = view.findViewById(R.id.id_current_index);
            TextView totalCountTv = view.findViewById(R.id.id_total_count_tv);
            // Page labels are one-based and not zero-padded, unlike the header indicator.
            indexTv.setText(position + 1 + "");
            if (infos != null) {
                totalCountTv.setText("/" + infos.size());
            }
            // Records the view under its position so the wave timer and pauseWave can find it.
            // destroyItem only removes it from the container.
            pageViews.put("" + position, view);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            if (infos != null) {
                return infos.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) (object));
        }
    }

    private void showLoadError() {
        try {
            pausePlayback();
            // Pauses first so the wave and counter stop while the dialog is up.
            NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "音频文件下载失败，请点击重试", "重试", "退出", new CommonDialogHelper.ButtonListener() {
                @Override
                public void onButtonClick(FrameDialog dialog, int which) {
                    // Retry replays the current question only when the network is available;
                    // otherwise the dialog stays open. The other button ends the session.
                    if (which == 0) {
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            playCurrentWord();
                        }
                    } else if (which == 1) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        finish();
                    }

                }
            });
            commonDialog.setCancelable(true);
            commonDialog.show(this);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private SongStateCallback playListener = new SongStateCallback() {
        @Override
        public void onSongState(Song song, int state) {

            // States 1 to 4 mark audio as active. States 6 and 7 mark it finished and queue a
            // replay 1000 ms later. State 5 marks a player pause, which resumePlayback answers
            // with resume(). State -1 opens the load-error dialog.
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                    audioState = 0;
                    break;
                case 6:
                case 7:
                    audioState = 2;
                    if (handler != null) handler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 5:
                    audioState = 1;
                    break;
                case -1:
                    showLoadError();
                    break;
            }
        }
    };

    private void showExitDialog() {
        // Closes a dialog that is still open before building a new one, so only one exit dialog is
        // kept in exitDialog.
        if (exitDialog != null && exitDialog.isShown()) {
            exitDialog.finish();
        }
        // Pauses before asking; the first button resumes through resumePlayback, and the second
        // ends the session.
        pausePlayback();
        exitDialog = CommonDialogHelper.showCommonDialog(getActivity(), "确定退出吗？", "退出后下次将重新开始听写", "继续听写", "退出", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dialog, int which) {
                if (which == 0) {
                    if (isOcrTypeOne()) {
                        StatLogger.logEvent("ocrx0116");
                    }
                    if (exitDialog.isShown()) {
                        exitDialog.dismiss();
                    }
                    resumePlayback();

                } else if (which == 1) {
                    if (isOcrTypeOne()) {
                        StatLogger.logEvent("ocrx0117");
                    }
                    if (exitDialog.isShown()) {
                        exitDialog.dismiss();
                    }
                    finish();
                }
            }
        });
        // Not cancelable, so the user must choose one of the two buttons.
        exitDialog.setCancelable(false);
        exitDialog.show(this);
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        LogUtils.log(TAG, "setVisibleToUser: " + isVisibleToUser);
        // Hiding the fragment pauses playback, but becoming visible again does not resume; the
        // start/pause button does that.
        if (!isVisibleToUser) {
            pausePlayback();
        } else {
            if (playManager != null && infos != null && infos.size() > currentIndex && infos.get(currentIndex) != null) {
                LogUtils.log(TAG, "mEnglishWordPlayManager: " + playManager + "  mInfos:" + infos);
            }
        }
    }

    @Override
    public void onStopImpl() {
        super.onStopImpl();
        // Stopping the fragment pauses audio, wave and replays, so nothing plays in the
        // background.
        pausePlayback();
    }

    private boolean isOcrTypeOne() {
        return ocrType == 1;
    }
}
