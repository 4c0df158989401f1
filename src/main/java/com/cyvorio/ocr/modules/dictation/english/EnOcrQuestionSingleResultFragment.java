/*
 * Shows one result page of the pager: the question's word, a crop of the cached sheet image cut to
 * the recognised region, and the recognised text, or a not-recognised view when the item has no
 * region. The play button plays the question through the shared DictationPlayer and starts a frame
 * animation. A player callback or the parent's resetView returns the button to idle. Touches on
 * the scroll view and key presses are consumed, so the page can't be scrolled or dismissed by
 * keys.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.dictation.DictationPlayer;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.lesson.section.SectionItem;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;

public class EnOcrQuestionSingleResultFragment extends BaseUIFragment<FragmentHelper> {
    public static final String TAG = "EnOcrQuestionSingleResultFragment";

    private SectionItem resultData;
    /**
     * Stays -1 when no arguments were given and is only used in log lines.
     */
    private int position = -1;

    private ImageView picView;
    private TextView wordText;
    private ImageView playButton;
    private TextView resultText;
    private View noRecognizedView;
    DictationPlayer player;
    private AnimationDrawable playAnimation;
    private ScrollView scrollView;
    private View titleView;
    private View lineView;

    /**
     * 播放器回调
     */
    private SongStateCallback playerListener = new SongStateCallback() {
        @Override
        public void onSongState(Song song, int state) {
            switch (state) {
                // States -1, 5, 6 and 7 each stop the play animation and restore the idle icon;
                // other states leave the button as it is.
                case -1:
                    resetView();
                    break;
                case 5:
                    resetView();
                    break;
                case 6:
                case 7:
                    resetView();
                    break;
                default:
                    break;
            }
        }
    };


    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // The arguments are read before inflation so resultData is set before onViewCreatedImpl
        // runs. resultData and its info must be non-null there, or the view setup throws a
        // NullPointerException.
        if (getArguments() != null) {
            resultData = (SectionItem) getArguments().getSerializable("data_info");
            position = getArguments().getInt("position");
        }
        return View.inflate(getContext(), R.layout.layout_english_question_result_info_item, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        LogUtils.log(TAG, " onViewCreatedImpl : " + position);
        wordText = view.findViewById(R.id.id_english_word);
        playButton = view.findViewById(R.id.id_play_word);
        picView = view.findViewById(R.id.iv_recognized_pic);
        noRecognizedView = view.findViewById(R.id.id_no_recognized);
        titleView = view.findViewById(R.id.id_result_title);
        lineView = view.findViewById(R.id.view_line);
        resultText = view.findViewById(R.id.qtv_result);
        if (resultData.question != null) {
            wordText.setText(resultData.question.content);
        }
        // An endY of -1 means the item has no recognised region, so there is nothing to crop and
        // the not-recognised view is shown in place of the image, text, title and line.
        if (resultData.info.endY != -1) {
            loadScreenshot(resultData.info, picView);
            noRecognizedView.setVisibility(View.GONE);
            picView.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(resultData.info.name);
            // Checked items show the recognised text in red and the others in the dark text
            // colour, the same red used in the parent's number strip.
            resultText.setTextColor(getContext().getResources().getColor(resultData.info.checked ? R.color.color_FD4F4E : R.color.color_1f2433));
            titleView.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);

        } else {
            noRecognizedView.setVisibility(View.VISIBLE);
            picView.setVisibility(View.GONE);
            resultText.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        // Every page uses the same player instance. This page's listener is added here and must be
        // removed in onDestroyImpl.
        player = DictationPlayer.getInstance(getContext());
        player.addPlayerListener(playerListener);
        playAnimation = (AnimationDrawable) getActivity().getResources().getDrawable(R.drawable.ani_english_word_play_unselected);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this,v);
                // The question is set again on each tap because other pages may have set their own
                // question on the shared player since.
                player.setQuestion(resultData.question);
                player.play();
                playButton.setImageDrawable(playAnimation);
                if (!playAnimation.isRunning()) {
                    playAnimation.start();
                }

            }
        });
        scrollView = view.findViewById(R.id.sv_ocr_root);
        // Returning true consumes every touch, so the ScrollView never scrolls from user input.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        LogUtils.log(TAG, " onDestroyImpl : " + position);
        playButton.setImageResource(R.drawable.ic_unselected_unplay);
        // This pauses the shared player even if another page started the audio.
        player.pause();
        player.removePlayerListener(playerListener);
        // After this, resetView skips the pause, so a late reset from the parent doesn't reach the
        // player.
        player = null;
        if (playAnimation != null && playAnimation.isRunning()) {
            playAnimation.stop();
        }
    }


    // 按识别区域裁剪截图
    private void loadScreenshot(final ViewConfig viewConfig, final ImageView iv) {
        // Crops off the main thread and sets the bitmap on the main thread in onPostExecute.
        new AsyncTask<Void, Integer, Bitmap>() {

            protected Bitmap doInBackground(Void... params) {
                Bitmap originBitmap = null;
                try {
                    Matrix matrix = new Matrix();
                    // A 1:1 scale leaves the crop at its source pixel size.
                    matrix.postScale(1f, 1f);
                    originBitmap = BitmapCache.getInstance().getBitmap();
                    Bitmap bitmap = null;
                    if (originBitmap != null) {
                        // The ViewConfig scaling methods turn the stored region into pixel bounds
                        // for the cached bitmap's actual width and height.
                        bitmap = Bitmap.createBitmap(originBitmap, viewConfig.scaledLeft(originBitmap.getWidth()), viewConfig.scaledTop(originBitmap.getHeight()),
                                viewConfig.scaledWidth(originBitmap.getWidth()), viewConfig.scaledHeight(originBitmap.getHeight()), matrix, true);
                    }

                    return bitmap;
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A missing cached bitmap also gives null here; the toast is skipped once the
                // fragment is detached.
                if (result != null) {
                    if (iv != null) {
                        iv.setImageBitmap(result);
                    }
                } else {
                    if (getActivity() != null) {
                        ToastUtils.showErrorToast(getActivity(), "截取屏幕失败", true);
                    }
                }
            }
        }.execute();

    }

    /**
     * Each step is null-checked because the parent may call this on a neighbour page whose views
     * aren't created yet or whose player was already released.
     */
    public void resetView() {
        LogUtils.log(TAG, " reSetView : " + position);
        if (player != null) {
            player.pause();
        }
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_unselected_unplay);
        }
        if (playAnimation != null && playAnimation.isRunning()) {
            playAnimation.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

}
