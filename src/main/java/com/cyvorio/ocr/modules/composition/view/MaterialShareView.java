/*
 * Lays out a shareable card for one idiom or material entry and turns it into an image. bindData
 * fills the same two header variants as the detail view, lists every body card with its synonym
 * and antonym tags, and sets a QR bitmap supplied by the caller. captureImage and saveCapture then
 * draw the whole view into a bitmap and pass it to FileUtils: the first returns what
 * saveScreenshot returns, the second saves to the gallery and shows a toast. Both must run after
 * layout, since they size the bitmap from the measured width and child heights.
 */
package com.cyvorio.ocr.modules.composition.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.ocr.modules.model.IdiomCardItem;
import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.ocr.composition.widgets.AutoFlowLayout;
import com.cyvorio.rc.ocr.widgets.FakeTextView;

public class MaterialShareView extends LinearLayout {

    private ImageView qrImage;
    private View idiomLayout;
    private LinearLayout spellContainer, wordContainer;

    private View materialLayout;
    private TextView materialTitleText, materialSourceText;
    private LinearLayout contentContainer;

    public MaterialShareView(Context context) {
        super(context);
        initViews();
    }

    public MaterialShareView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated layout as a child, so the ids below are
        // found in this view's tree.
        View rootView = View.inflate(getContext(), R.layout.material_share_view, this);
        //成语
        idiomLayout = rootView.findViewById(R.id.layout_idiom);
        spellContainer = (LinearLayout) rootView.findViewById(R.id.ll_spell_container);
        wordContainer = (LinearLayout) rootView.findViewById(R.id.ll_word_container);

        //素材
        materialLayout = rootView.findViewById(R.id.layout_material);
        materialTitleText = (TextView) rootView.findViewById(R.id.tv_material_title);
        materialSourceText = (TextView) rootView.findViewById(R.id.tv_material_source);

        contentContainer = (LinearLayout) rootView.findViewById(R.id.ll_content);
        qrImage = (ImageView) rootView.findViewById(R.id.id_qr_iv);
    }

    /**
     * A null entry is ignored entirely, including the QR bitmap. Type 4 shows the idiom header,
     * and any other type shows the title with its optional source.
     */
    public void bindData(IdiomInfo idiomInfo, Bitmap qrBitmap) {
        if (idiomInfo == null) {
            return;
        }
        if (idiomInfo.type == 4) {
            idiomLayout.setVisibility(View.VISIBLE);
            materialLayout.setVisibility(View.GONE);
            setIdiomWord(idiomInfo);
        } else {
            idiomLayout.setVisibility(View.GONE);
            materialLayout.setVisibility(View.VISIBLE);
            materialTitleText.setText(idiomInfo.name);
            if (TextUtils.isEmpty(idiomInfo.source)) {
                materialSourceText.setVisibility(GONE);
            } else {
                materialSourceText.setVisibility(VISIBLE);
                materialSourceText.setText("一 " + idiomInfo.source);
            }
        }

        // Cards from an earlier bind are removed first, so rebinding does not stack them.
        contentContainer.removeAllViews();
        // The null check is on buildCards, but the loop walks buildBodyCards.
        if (idiomInfo.buildCards() != null && !idiomInfo.buildBodyCards().isEmpty()) {
            for (IdiomCardItem cardItem : idiomInfo.buildBodyCards()) {
                // Each card is inflated fresh with no parent, padded 11 dp at the sides and 24 dp
                // below, and appended in buildBodyCards order.
                View cardItemView = View.inflate(getContext(), R.layout.idiom_detail_card_item, null);
                cardItemView.setPadding(DimenUtils.dpToPx(11.0F), 0, DimenUtils.dpToPx(11.0F), DimenUtils.dpToPx(24.0F));
                TextView indexText = (TextView) cardItemView.findViewById(R.id.tv_index);
                TextView titleText = (TextView) cardItemView.findViewById(R.id.tv_title);
                TextView contentText = (TextView) cardItemView.findViewById(R.id.tv_content);
                View nearLayout = cardItemView.findViewById(R.id.layout_near);
                View oppositeLayout = cardItemView.findViewById(R.id.layout_opposite);
                indexText.setText(cardItem.indexLabel);
                titleText.setText(cardItem.title);
                contentText.setText(cardItem.content);

                // The synonym and antonym sections are each shown only for a non-empty list; a
                // null or empty list hides the section.
                if (cardItem.synonyms != null && !cardItem.synonyms.isEmpty()) {
                    nearLayout.setVisibility(VISIBLE);
                    AutoFlowLayout nearContainer = (AutoFlowLayout) cardItemView.findViewById(R.id.near_container);
                    nearContainer.removeAllViews();
                    for (String word : cardItem.synonyms) {
                        nearContainer.addView(createTagView(word));
                    }
                } else {
                    nearLayout.setVisibility(GONE);
                }

                if (cardItem.antonyms != null && !cardItem.antonyms.isEmpty()) {
                    oppositeLayout.setVisibility(VISIBLE);
                    AutoFlowLayout oppositeContainer = (AutoFlowLayout) cardItemView.findViewById(R.id.opposite_container);
                    oppositeContainer.removeAllViews();
                    for (String word : cardItem.antonyms) {
                        oppositeContainer.addView(createTagView(word));
                    }
                } else {
                    oppositeLayout.setVisibility(GONE);
                }

                contentContainer.addView(cardItemView);
            }
        }
        // Set after the cards on every non-null bind, whether or not any card was added.
        qrImage.setImageBitmap(qrBitmap);
    }

    /**
     * Builds a tag chip: centered 14 dp text, 13 dp side padding, content-wrapped width and 35 dp
     * height. The 12 dp top and right margins space the chips apart inside AutoFlowLayout.
     */
    private TextView createTagView(String tag) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(tag);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.bg_corner_8_eaf0f4);
        textView.setPadding(DimenUtils.dpToPx(13.0F), 0, DimenUtils.dpToPx(13.0F), 0);
        AutoFlowLayout.LayoutParams layoutParams = new AutoFlowLayout.LayoutParams(AutoFlowLayout.LayoutParams.WRAP_CONTENT, DimenUtils.dpToPx(35.0F));
        layoutParams.setMargins(0, DimenUtils.dpToPx(12.0F), DimenUtils.dpToPx(12.0F), 0);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    private void setIdiomWord(IdiomInfo idiomInfo) {
        spellContainer.removeAllViews();
        wordContainer.removeAllViews();
        if (idiomInfo.words == null || idiomInfo.words.isEmpty()) {
            return;
        }
        int rowCount = idiomInfo.words.size();
        // Built like the detail header's row but reserving (n + 1) * 2 + 112 dp, so 4 words
        // reserve 122 dp and each cell gets a quarter of the remaining screen width. The context
        // must be an Activity for this cast.
        int width = (DimenUtils.getScreenWidth((Activity) getContext()) - DimenUtils.dpToPx((rowCount  + 1) * 2 + 112)) / rowCount;
        int spellSize;
        int wordSize;
        // More than four words use 16/28 dp spelling and word text, otherwise 20/36 dp.
        if (rowCount > 4) {
            spellSize = 16;
            wordSize = 28;
        } else {
            spellSize = 20;
            wordSize = 36;
        }
        for (int i = 0; i < idiomInfo.words.size(); i++) {
            IdiomInfo.IdiomWordPair idiomWordPair = idiomInfo.words.get(i);

            TextView spell = new TextView(getContext());
            spell.setGravity(Gravity.CENTER);
            spell.setTextColor(getContext().getResources().getColor(R.color.color_474F66));
            spell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, spellSize);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            spell.setLayoutParams(layoutParams);
            spell.setText(idiomWordPair.spell);
            spell.setPadding(0, 0, 0, DimenUtils.dpToPx(5.0F));
            spellContainer.addView(spell);

            FakeTextView word = new FakeTextView(getContext());
            word.setGravity(Gravity.CENTER);
            word.setTextColor(getContext().getResources().getColor(R.color.white));
            word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordSize);
            word.setLayoutParams(new LinearLayout.LayoutParams(width, width));

            word.setText(idiomWordPair.word);
            word.setBackgroundResource(R.drawable.idiom_word_bg_large);
            word.setShadowLayer(1.0f, 0F, DimenUtils.dpToPx(2.0F), Color.parseColor("#228EF6"));

            wordContainer.addView(word);

            // Only between tiles: n - 1 separators of 2 dp each.
            if (i != idiomInfo.words.size() - 1) {
                View backgroundView = new View(getContext());
                backgroundView.setBackgroundColor(Color.parseColor("#1e90ff"));
                backgroundView.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(2.0F), ViewGroup.LayoutParams.MATCH_PARENT));
                wordContainer.addView(backgroundView);
                // keeps the spell row aligned with the separators of the word row
                layoutParams.rightMargin = DimenUtils.dpToPx(2.0F);
            }
        }
    }

    /**
     * The bitmap is this view's width by the sum of its children's heights. If the view has not
     * been laid out, one of these is 0 and Bitmap.createBitmap throws IllegalArgumentException.
     */
    public String captureImage() {

        int height = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            height += this.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Renders this view and all its children into the bitmap at their current layout
        // positions.
        this.draw(canvas);
        return FileUtils.saveScreenshot(bitmap);
    }

    /**
     * Same drawing as captureImage, but the bitmap goes to FileUtils.saveImageToGallery. The
     * success toast is shown whenever that call returns without throwing.
     */
    public void saveCapture(Context context) {

        int height = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            height += this.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.draw(canvas);
        FileUtils.saveImageToGallery(context, bitmap);
        ToastUtils.showToast(context, "图片保存成功");
    }

}
