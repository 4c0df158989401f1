/*
 * Shows one selectable English word tile built from a word and its question record, with
 * questionInfo.content as the displayed text. A tap on the tile or its text reports to the choose
 * listener, passing the current selected flag. A tap on the play icon marks the view as playing
 * and reports to the play listener. The view never flips its own selection; the owner changes it
 * through setWordSelected.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.lesson.SectionListResponse;

/**
 * description: 单个英语单词
 */

public class EnglishWordView extends RelativeLayout {
    /**
     * Passed to the choose listener as given, while the visible text comes from
     * questionInfo.content.
     */
    private String word;
    private SectionListResponse.SectionQuestion questionInfo; //对应的单词信息
    private TextView wordView;
    private View rootView;
    //控制是否选中状态
    private boolean selected = false;
    private boolean playing = false;

    private OnChooseListener chooseListener;
    private OnPlayListener playListener;

    public EnglishWordView(Context context, String word, SectionListResponse.SectionQuestion question) {
        super(context);
        this.word = word;
        this.questionInfo = question;
        initView(context);
    }


    private void initView(Context context) {
        // Inflating with this view as the root attaches the layout's views as children of this
        // RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.layout_english_word_view, this);
        rootView = findViewById(R.id.id_root_view);

        wordView = (TextView) findViewById(R.id.id_english_word_tv);

        // A null question leaves the text as the layout defines it.
        if (questionInfo != null) {
            wordView.setText(questionInfo.content);
        }
        rootView.setOnClickListener(clickListener);
        wordView.setOnClickListener(clickListener);
        findViewById(R.id.id_play_word).setOnClickListener(clickListener);
    }

    //获取单词信息
    public SectionListResponse.SectionQuestion getEnQUestionInfo() {
        return questionInfo;
    }

    /**
     * 设置选中状态
     */
    public void setWordSelected(boolean selected) {
        this.selected = selected;
        // Both the root and the text view get the selected state, so selectors on either one can
        // react.
        rootView.setSelected(selected);
        wordView.setSelected(selected);
    }

    /**
     * 设置是否处于播放状态
     */
    public void setPlaying(boolean play) {
        this.playing = play;
    }

    /**
     * 设置选中监听
     */
    public void setOnChooseListener(OnChooseListener l) {
        this.chooseListener = l;
    }

    /**
     * 设置播放监听
     */
    public void setOnPlayListener(OnPlayListener l){
        this.playListener=l;
    }


    /**
     * One listener for the root and word views (choose) and the play icon (play).
     */
    private OnClickListener clickListener = new OnClickListener() {


        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.id_root_view:
                case R.id.id_english_word_tv:
                    if (chooseListener != null)
                        chooseListener.onChoose(EnglishWordView.this, word, questionInfo, selected);
                    break;
                case R.id.id_play_word:
                    if (playListener != null){
                        // The playing flag is set only when a play listener exists, and before
                        // onPlay runs.
                        setPlaying(true);
                        playListener.onPlay(EnglishWordView.this,questionInfo);
                    }
                    break;
            }
        }
    };


    /**
     * 选中接口
     */
    public interface OnChooseListener {
        void onChoose(View v, String word, SectionListResponse.SectionQuestion questionInfo, boolean selected);
    }

    /**
     * 播放接口
     */
    public interface OnPlayListener{
        void onPlay(View v,SectionListResponse.SectionQuestion questionInfo);
    }
}
