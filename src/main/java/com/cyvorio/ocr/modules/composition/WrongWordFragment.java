/*
 * Shows a composition with its wrong words underlined and lets the user replace them one at a time
 * or all at once, then returns to editing. onCreateImpl reads an ImageGroup from the arguments.
 * setUI turns each CorrectAnswer into a WaveSegment holding character offsets and the correct
 * word, and hands the segments to WrongWordTextView for underlining. A floating box with an arrow
 * points at the current segment: showFolat picks the first unreplaced one, and tapping an
 * underline switches to that segment. Replacing a word splices the text and shifts later offsets,
 * and leaving by back or next opens CompositionBookFragment with the edited text and closes this
 * page.
 */
package com.cyvorio.ocr.modules.composition;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.database.model.WaveSegment;
import com.cyvorio.rc.commons.widgets.WrongWordTextView;
import com.cyvorio.rc.ocr.composition.bean.ImageGroup;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.CorrectAnswer;

import java.util.ArrayList;
import java.util.List;

@Scene("scene_wrong_word")
public class WrongWordFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    private View mBackView;
    private TextView mReplaceAllTV;
    private TextView mTitleTV;
    private WrongWordTextView mContentTV;
    private View mFloatLayout;
    private TextView mReplaceWordTV;
    private View mReplaceIV;
    private View mArrowIV;
    private View mNextTV;

    /**
     * Kept for the hand-off bundle. When it is null or empty, no title is passed on.
     */
    private String mTitle;
    /**作文对象*/
    private ImageGroup wordSententceInfo;
    /***待修改句子集合*/
    private List<WaveSegment> signSentenceList = new ArrayList<>();
    /***当前修改的句子*/
    private WaveSegment currentSentenceInfo;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if(getArguments() != null) {
            // Without arguments wordSententceInfo stays null, and setUI then draws nothing.
            wordSententceInfo = (ImageGroup) getArguments().getSerializable("wordSententceInfo");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.wrong_word_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        mBackView = view.findViewById(R.id.iv_back);
        mReplaceAllTV = view.findViewById(R.id.tv_edit);
        mTitleTV = view.findViewById(R.id.tv_title);
        mContentTV = view.findViewById(R.id.tv_content);
        mFloatLayout = view.findViewById(R.id.float_layout);
        mReplaceWordTV = view.findViewById(R.id.tv_replace_word);
        mReplaceIV = view.findViewById(R.id.iv_replace);
        mArrowIV = view.findViewById(R.id.iv_arrow);
        mNextTV = view.findViewById(R.id.tv_next);

        mBackView.setOnClickListener(this);
        mReplaceAllTV.setOnClickListener(this);
        mReplaceIV.setOnClickListener(this);
        mNextTV.setOnClickListener(this);

        setUI();
    }

    private void setUI() {
        if(wordSententceInfo == null) {
            return;
        }
        mTitle = wordSententceInfo.title;
        if(!TextUtils.isEmpty(wordSententceInfo.title)) {
            mTitleTV.setText(wordSententceInfo.title);
        }
        // The segment offsets below index into this subtitle text.
        mContentTV.setText(wordSententceInfo.subtitle);
        if(wordSententceInfo.images != null && !wordSententceInfo.images.isEmpty()) {
            for(CorrectAnswer correctAnswer : wordSententceInfo.images) {
                WaveSegment sentenceInfo = new WaveSegment();
                // index and endIndex become a substring range with an exclusive end, which
                // replaceSingle uses to splice.
                sentenceInfo.start = correctAnswer.index;
                sentenceInfo.end = correctAnswer.endIndex;
                sentenceInfo.correctWord = correctAnswer.rightText;
                // position holds a colour here. It is set for unreplaced segments now and changed
                // once a segment is replaced.
                sentenceInfo.position = Color.parseColor("#FD4F4E");
                signSentenceList.add(sentenceInfo);
            }
        }
        // With nothing to fix, the replace-all button is hidden.
        if(signSentenceList.isEmpty()) {
            mReplaceAllTV.setVisibility(View.GONE);
        } else {
            mReplaceAllTV.setVisibility(View.VISIBLE);
            mContentTV.setUnderline(signSentenceList);
        }
        mContentTV.setOnSentenceListener(new WrongWordTextView.OnWrongWordListener() {
            @Override
            public void onWordSelected(WaveSegment sentenceInfo, int left, int top, int right) {
                // currentSentenceInfo is only set 500 ms after showFolat runs, so a tap before
                // then has no previous segment to clear.
                if(currentSentenceInfo == sentenceInfo) {
                    return;
                }
                // The previous segment loses its highlight before the tapped one takes over.
                if(currentSentenceInfo != null) {
                    currentSentenceInfo.highlighted = false;
                }
                currentSentenceInfo = sentenceInfo;
                setFolatLayoutMagin(sentenceInfo);
            }
        });

        showFolat();
        setSetenceTextColor();
    }

    private void showFolat() {
        if(signSentenceList.isEmpty()) {
            return;
        }
        WaveSegment tmpInfo = null;
        // Picks the first unreplaced segment in list order. When all are replaced, nothing is
        // scheduled.
        for(WaveSegment sentenceInfo : signSentenceList) {
            if(!sentenceInfo.isReplaced) {
                tmpInfo = sentenceInfo;
                break;
            }
        }
        if(tmpInfo == null) {
            return;
        }
        WaveSegment sentenceInfo = tmpInfo;
        // Applied 500 ms later, so a tap in that window is overwritten by this segment.
        mContentTV.postDelayed(new Runnable() {
            @Override
            public void run() {
                sentenceInfo.highlighted = true;
                currentSentenceInfo = sentenceInfo;
                setFolatLayoutMagin(sentenceInfo);
            }
        }, 500);
    }

    /***设置句子颜色*/
    public void setSetenceTextColor() {
        if(signSentenceList.isEmpty()) {
            return;
        }
        // Rebuilds the spans from the plain text and gives each segment's range a white
        // foreground. It uses the current offsets, so it has to run after replaceSingle has
        // shifted them.
        SpannableString spStr = new SpannableString(mContentTV.getText().toString());
        for(int i = 0; i < signSentenceList.size(); i++) {
            spStr.setSpan(new ForegroundColorSpan(Color.WHITE), signSentenceList.get(i).start,
                    signSentenceList.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mContentTV.setText(spStr);
    }

    private void setFolatLayoutMagin(WaveSegment sentenceInfo) {
        mArrowIV.setVisibility(View.VISIBLE);
        mFloatLayout.setVisibility(View.VISIBLE);
        // rectLeft and rectTop are the segment's spot inside the text view, so the view's own
        // top and left are added, and the arrow is raised 8 dp.
        int topMargin = (int) sentenceInfo.rectTop + mContentTV.getTop() - DimenUtils.dpToPx(8);
        int leftMagin = (int) sentenceInfo.rectLeft + mContentTV.getLeft();
        mReplaceWordTV.setText("更正为：" + sentenceInfo.correctWord);

        // Measured with unspecified specs to get the box's natural width before its margins are
        // set.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mFloatLayout.measure(w, h);
        int floatW = mFloatLayout.getMeasuredWidth();
        // Starts from a negative left margin of (width − 16 dp) / 2. Example: width 200 px with 16
        // dp = 32 px gives −84.
        int horizontalMagin = -(floatW - DimenUtils.dpToPx(16)) / 2;
        // The margin never goes below −(leftMagin − 8 dp). Example: leftMagin 50 px with 8 dp = 16
        // px gives a floor of −34, so −84 becomes −34.
        int min = -(leftMagin - DimenUtils.dpToPx(8));
        horizontalMagin = horizontalMagin < min ? min : horizontalMagin;
        int minLeft = -horizontalMagin + leftMagin;
        // When leftMagin minus the margin passes the screen width less 8 dp, the margin is moved
        // by the overshoot.
        if(minLeft > DimenUtils.getScreenWidth(getActivity()) - DimenUtils.dpToPx(8)) {
            horizontalMagin += (leftMagin - DimenUtils.getScreenWidth(getActivity()) + DimenUtils.dpToPx(8));
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFloatLayout.getLayoutParams();
        // The box gets only left and bottom margins, and the arrow gets left and top.
        lp.setMargins(horizontalMagin, 0, 0, DimenUtils.dpToPx(3));
        mFloatLayout.setLayoutParams(lp);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mArrowIV.getLayoutParams();
        lp1.setMargins(leftMagin, topMargin, 0, 0);
        mArrowIV.setLayoutParams(lp1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key takes the same path as the back button, so the edited text is still
            // handed on.
            mBackView.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Back and next both pass the current text, with any replacements, to
        // CompositionBookFragment and ask it to jump to editing, then close this page.
        if(view.getId() == R.id.iv_back || view.getId() == R.id.tv_next) {
            Bundle bundle = new Bundle();
            if(!TextUtils.isEmpty(mTitle)) {
                bundle.putString("composition_title", mTitle);
            }
            bundle.putString("composition_content", mContentTV.getText().toString());
            bundle.putBoolean("composition_jump_to_edit", true);
            showFragment(CompositionBookFragment.class, bundle);
            finish();
        } else if(view.getId() == R.id.iv_replace) {
            // After one replacement the spans are redrawn from the shifted offsets, and the float
            // box moves on to the next unreplaced segment.
            replaceSingle(currentSentenceInfo);
            mContentTV.invalidate();
            setSetenceTextColor();
            showFolat();
        } else if(view.getId() == R.id.tv_edit) {
            // showFolat is not called here. Once every segment has been replaced, replaceSingle
            // has already hidden the float box.
            replaceAll();
            mContentTV.invalidate();
            setSetenceTextColor();
        }
    }
    /**
     *  替换单个句子*/
    private void replaceSingle(WaveSegment sentenceInfo) {
        if(sentenceInfo == null) {
            return;
        }
        String orgString = mContentTV.getText().toString();
        // This splices by offsets into the current text. When the correct word differs in length
        // from the original, later segments move by the difference and this one then spans the
        // correct word.
        String left = orgString.substring(0, sentenceInfo.start);
        String right = orgString.substring(sentenceInfo.end);
        orgString = left + sentenceInfo.correctWord + right;
        mContentTV.setText(orgString);
        // Example: text "abcdef" with segment 2..4 and correct word "XYZ" becomes "abXYZef" with a
        // shift of 1. A later segment at 5..6 moves to 6..7, and this segment becomes 2..5.
        int shift = sentenceInfo.correctWord.length() - (sentenceInfo.end - sentenceInfo.start);
        for(WaveSegment other : signSentenceList) {
            // Only segments that start at or after this one's end are moved. Earlier or
            // overlapping segments keep their offsets.
            if(other != sentenceInfo && other.start >= sentenceInfo.end) {
                other.start += shift;
                other.end += shift;
            }
        }
        sentenceInfo.end = sentenceInfo.start + sentenceInfo.correctWord.length();
        sentenceInfo.position = Color.parseColor("#7ED321");
        sentenceInfo.isReplaced = true;
        // Once no segment is left unreplaced, the replace-all button is relabelled and disabled
        // and the float box is hidden.
        boolean allYi = true;
        for(WaveSegment sentenceInfo1: signSentenceList) {
            if(!sentenceInfo1.isReplaced) {
                allYi = false;
                break;
            }
        }
        if(allYi) {
            mReplaceAllTV.setText("替换完成");
            mReplaceAllTV.setTextColor(Color.parseColor("#B8BDCC"));
            mReplaceAllTV.setEnabled(false);
            mArrowIV.setVisibility(View.GONE);
            mFloatLayout.setVisibility(View.GONE);
        }
    }

    private void replaceAll() {
        if(signSentenceList.isEmpty()) {
            return;
        }
        // Calls replaceSingle on each segment in list order, relying on the offset shifting that
        // replaceSingle does after every splice.
        for(WaveSegment sentenceInfo : signSentenceList) {
            replaceSingle(sentenceInfo);
        }
    }
}
