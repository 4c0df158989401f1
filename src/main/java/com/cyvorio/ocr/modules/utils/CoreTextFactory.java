/*
 * Supplies the layout engine's blocks for this app. createBlock picks a block class by style name:
 * audio items get custom icons, paragraph starts get a per-style format table, and match blocks
 * get extra vertical spacing; every other style goes to BaseBlockMaker. AudioElement chooses one
 * of two icon sets. ParagraphStyleSetter rewrites the ParagraphStyle that its superclass returns,
 * keyed on the style string inside it, with sizes and margins given as whole multiples of
 * DensityUtil.DP_UNIT.
 */
package com.cyvorio.ocr.modules.utils;

import android.graphics.Bitmap;

import com.solsabex.coretext.TextEnv;
import com.solsabex.coretext.element.Alignment;
import com.solsabex.coretext.element.BaseBlock;
import com.solsabex.coretext.element.ParagraphStyle;
import com.solsabex.coretext.utils.DensityUtil;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.base.coretext.AudioBlock;
import com.cyvorio.base.coretext.BaseBlockMaker;
import com.cyvorio.base.coretext.MatchBlock;
import com.cyvorio.base.coretext.ParagraphBlock;
import com.cyvorio.base.service.audio.PlayListener;
import com.cyvorio.ocr.R;

import org.json.JSONObject;

public class CoreTextFactory extends BaseBlockMaker {

    /**
     * Audio block whose three image hooks each return one of two icon sets, chosen once by
     * useAltIcons in the constructor.
     */
    private class AudioElement extends AudioBlock {

        /**
         * The initializer is always overwritten by the constructor argument.
         */
        private boolean useAltIcons = true;

        public AudioElement(TextEnv context, String itemName, boolean useAltIcons) {
            super(context, itemName);
            this.useAltIcons = useAltIcons;
        }

        @Override
        protected Bitmap getDefaultBitmap() {
            Bitmap result;
            if (useAltIcons) {
                result = ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_3);
            } else {
                result = ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon__1);
            }
            return result;
        }

        @Override
        protected Bitmap[] getPlayingBitmaps() {
            Bitmap[] result;
            if (useAltIcons) {
                result = new Bitmap[]{
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_0),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_1),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_3)};
            } else {
                result = new Bitmap[]{
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_1),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_2),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon__1)
                };
            }
            return result;
        }

        @Override
        protected Bitmap[] getLoadingBitmaps() {
            Bitmap[] result;
            if (useAltIcons) {
                result = new Bitmap[]{
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_loading_0),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_loading_1),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_icon_loading_2)};
            } else {
                // These frames are listed as loading_1, loading_0, loading_2, and the superclass
                // receives them in that array order.
                result = new Bitmap[]{
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_loading_1),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_loading_0),
                        ImageLoader.getInstance().loadBitmap("drawable://" + R.drawable.icon_voice_loading_2)
                };
            }
            return result;
        }

    }

    /**
     * Paragraph block that adjusts alignment, text size, text color and bottom margin for known
     * style names before the style is used.
     */
    public class ParagraphStyleSetter extends ParagraphBlock {

        public ParagraphStyleSetter(TextEnv context, String
                itemName) {
            super(context, itemName);
        }

        @Override
        public ParagraphStyle getParagraphStyle() {
            // The style object from the superclass is changed in place and returned; a null or
            // unknown style name matches no branch and leaves it as it was.
            ParagraphStyle result = super.getParagraphStyle();
            String styleName = result.getStyle();
            // Guide styles share a size of 14 times DP_UNIT and one color value; the margin is 12
            // for chinese and 9 for english and math.
            if ("chinese_guide".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 14);
                result.setTextColor(-10722970);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_text".equals(styleName)) {
                // Body text is 15 times DP_UNIT for chinese and english and 16 for math, all with
                // the same color value.
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 15);
            } else if ("chinese_picture".equals(styleName)) {
                // Picture and audio styles set only left alignment and a margin, 15 for chinese
                // and 12 for english and math, so text size and color stay as the superclass gave
                // them.
                result.setAlignment(Alignment.LEFT);
                result.setMarginBottom(DensityUtil.DP_UNIT * 15);
            } else if ("chinese_audio".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setMarginBottom(DensityUtil.DP_UNIT * 15);
            } else if ("chinese_tiptext".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                // Tip text has the largest size in this table, 18 times DP_UNIT.
                result.setTextSize(DensityUtil.DP_UNIT * 18);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_read".equals(styleName)) {
                // The five chinese read, recite and paratext styles are identical and, unlike the
                // other chinese styles, do not set alignment, so the superclass alignment stands.
                result.setTextColor(-12693922);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_read_pinyin".equals(styleName)) {
                result.setTextColor(-12693922);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_recite".equals(styleName)) {
                result.setTextColor(-12693922);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_recite_pinyin".equals(styleName)) {
                result.setTextColor(-12693922);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("chinese_paratext".equals(styleName)) {
                result.setTextColor(-12693922);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_guide".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 14);
                result.setTextColor(-10722970);
                result.setMarginBottom(DensityUtil.DP_UNIT * 9);
            } else if ("english_text".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_picture".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_audio".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_tiptext".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 18);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 9);
            } else if ("english_blank".equals(styleName)) {
                // english_blank, english_spell, english_sentence, english_read and english_recite
                // all repeat english_text exactly.
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_spell".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_sentence".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_read".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("english_recite".equals(styleName)) {
                result.setAlignment(Alignment.LEFT);
                result.setTextSize(DensityUtil.DP_UNIT * 15);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
            } else if ("math_guide".equals(styleName)) {
                // The math branches set alignment last, and their values match the english ones
                // except for math_text's size of 16.
                result.setTextSize(DensityUtil.DP_UNIT * 14);
                result.setTextColor(-10722970);
                result.setMarginBottom(DensityUtil.DP_UNIT * 9);
                result.setAlignment(Alignment.LEFT);
            } else if ("math_text".equals(styleName)) {
                result.setTextSize(DensityUtil.DP_UNIT * 16);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
                result.setAlignment(Alignment.LEFT);
            } else if ("math_picture".equals(styleName)) {
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
                result.setAlignment(Alignment.LEFT);
            } else if ("math_audio".equals(styleName)) {
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
                result.setAlignment(Alignment.LEFT);
            } else if ("math_tiptext".equals(styleName)) {
                result.setTextSize(DensityUtil.DP_UNIT * 18);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 9);
                result.setAlignment(Alignment.LEFT);
            } else if ("math_fill_image".equals(styleName)) {
                // keeps the default style
            } else if ("math_shushi_hengshi".equals(styleName)) {
                // Same values as math_text.
                result.setTextSize(DensityUtil.DP_UNIT * 16);
                result.setTextColor(-13421773);
                result.setMarginBottom(DensityUtil.DP_UNIT * 12);
                result.setAlignment(Alignment.LEFT);
            }
            return result;
        }
    }

    @Override
    protected <T extends BaseBlock> T createBlock(TextEnv textEnv, String styleName, String itemName) {
        if ("audio".equals(styleName)) {
            AudioElement result = null;
            try {
                // An itemName that is not a JSON object throws here; the catch swallows the
                // exception and the fallback below builds a default element.
                JSONObject json = new JSONObject(itemName);
                // optString gives an empty string when "style" is missing, so equals never sees
                // null.
                String itemStyle = json.optString("style");
                if (itemStyle.equals("math_reading")) {
                    // A math_reading item uses the second icon set, calls setContent instead of
                    // loadContent, and gets a play listener that does nothing when playback ends.
                    result = new AudioElement(textEnv, itemName, false);
                    result.setContent(itemName, false);
                    result.setPlayListener(new PlayListener() {
                        @Override
                        public void onPlayEnd() {
                        }
                    });
                }
            } catch (Exception e) {
            }

            // Fall back to the default audio element when the item is not a math reading
            if (result == null) {
                result = new AudioElement(textEnv, itemName, true);
                result.loadContent(itemName);
            }

            return (T) result;
        } else if ("para_begin".equals(styleName)) {
            // This block applies the style table above in getParagraphStyle.
            return (T) new ParagraphStyleSetter(textEnv, itemName);
        } else if ("match".equals(styleName)) {
            // The spacing is set on the TextEnv object passed in, not on the block, so it stays
            // set on that env after this call.
            textEnv.setVerticalSpacing(DensityUtil.DP_UNIT * 15);
            return (T) new MatchBlock(textEnv, itemName);
        }
        // Any other style name, including null, goes to BaseBlockMaker.
        return super.createBlock(textEnv, styleName, itemName);
    }
}
