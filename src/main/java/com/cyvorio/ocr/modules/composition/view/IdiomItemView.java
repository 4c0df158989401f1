/*
 * Renders one idiom as a list row. The row has a paraphrase line that opens with an icon and a
 * styled label, and a row of fixed-size word tiles with their spellings above. setData rebuilds
 * everything on each call, so a reused view shows only the latest entry.
 */
package com.cyvorio.ocr.modules.composition.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.ocr.modules.composition.span.CenteredImageSpan;
import com.cyvorio.rc.ocr.widgets.FakeTextView;

public class IdiomItemView extends RelativeLayout {

    private TextView paraphraseText;
    private LinearLayout spellContainer, wordContainer;
    private View rootView;

    public IdiomItemView(Context context) {
        super(context);
        initViews();
    }

    public IdiomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void initViews() {

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.idiom_item, this, true);
        paraphraseText = (TextView) rootView.findViewById(R.id.tv_idiom_paraphrase);
        spellContainer = (LinearLayout) rootView.findViewById(R.id.ll_spell_container);
        wordContainer = (LinearLayout) rootView.findViewById(R.id.ll_word_container);
    }

    /**
     * A null entry is ignored, keeping the previous content and tag. Otherwise the entry is stored
     * as the view's tag, so code holding only the view can get it back with getTag.
     */
    public void setData(IdiomInfo idiomInfo) {
        if (idiomInfo == null) {
            return;
        }
        setTag(idiomInfo);
        // The three leading spaces fix the span positions. Index 0 is replaced by the icon, and
        // indices 3 to 4, the two-character label before the colon, are bolded and colored. The
        // paraphrase starts at index 6 and keeps the TextView's own style.
        String explanation = "   释义：" + idiomInfo.paraphrase;
        SpannableString spannableString = new SpannableString(explanation);
        CenteredImageSpan imageSpan = new CenteredImageSpan(getContext(), R.drawable.idiom_list_question);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#474f66"));
        spannableString.setSpan(foregroundColorSpan, 3, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        paraphraseText.setText(spannableString);

        // Clearing before the empty check means an entry without words keeps no tiles from the
        // previous entry.
        spellContainer.removeAllViews();
        wordContainer.removeAllViews();
        if (idiomInfo.words == null || idiomInfo.words.isEmpty()) {
            return;
        }
        for (int i = 0; i < idiomInfo.words.size(); i++) {
            IdiomInfo.IdiomWordPair idiomWordPair = idiomInfo.words.get(i);

            TextView spell = new TextView(getContext());
            spell.setGravity(Gravity.CENTER);
            spell.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
            spell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            // Cells are a fixed 45 dp rather than sized to the screen, so the row grows with the
            // word count: 4 words take 180 dp of tiles plus 4.5 dp of separators.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(45.0F), DimenUtils.dpToPx(14.0F));
            spell.setLayoutParams(layoutParams);
            spell.setText(idiomWordPair.spell);
            spellContainer.addView(spell);

            FakeTextView word = new FakeTextView(getContext());
            word.setGravity(Gravity.CENTER);
            word.setTextColor(getContext().getResources().getColor(R.color.color_474F66));
            word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            word.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(45.0F), DimenUtils.dpToPx(45.0F)));

            word.setText(idiomWordPair.word);
            word.setBackgroundResource(R.drawable.idiom_word_bg_small);

            wordContainer.addView(word);

            // Separators go only between tiles, n - 1 of them, each 1.5 dp wide.
            if (i != idiomInfo.words.size() - 1) {
                View backgroundView = new View(getContext());
                backgroundView.setBackgroundColor(Color.parseColor("#dff1ff"));
                backgroundView.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(1.5f), ViewGroup.LayoutParams.MATCH_PARENT));
                wordContainer.addView(backgroundView);
                // keeps the spell row aligned with the separators of the word row
                layoutParams.rightMargin = DimenUtils.dpToPx(1.5f);
            }
        }
    }

}
