/*
 * Shows a sequence of fill-in blanks laid over the view's bitmap, built from the "blanklist" array
 * of the JSON content given to the constructor. Each blank is stored with a fractional position,
 * pulled back so that it fits inside the view's content size. On each draw the fraction is turned
 * into pixel coordinates inside the bitmap rect. Hit testing and focus lookup walk the same list
 * in order.
 */
package com.cyvorio.base.coretext;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.element.ItemContainer;
import com.solsabex.coretext.element.SelectableItem;
import com.solsabex.coretext.util.Dimens;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填空列表，可以同时显示一个序列的填空框
 *
 */
public class BlankListView extends BaseTextView implements ItemContainer {
    /**
     * Holds only BlankItem instances made by createBlank; the casts in draw, hitTest and
     * getRootItem rely on that.
     */
    private List<SelectableItem> blanks = new ArrayList<SelectableItem>();

    public BlankListView(TextEnvironment context, String content) {
        super(context, content);
        setFocusable(true);
        // Runs after the base constructor, so createBlank can already read the environment and
        // this view's content size, which the position clamping uses.
        loadBlanks(content);
    }

    @Override
    protected int getContentType() {
        return 1;
    }

    private void loadBlanks(String content) {
        try {
            // Cleared first, so a content string that fails to parse as a JSON object leaves no
            // blanks.
            blanks.clear();
            JSONObject jsonObj = new JSONObject(content);
            // A missing or non-array "blanklist" yields null and no blanks; entries that are not
            // objects are skipped.
            JSONArray jsonArr = jsonObj.optJSONArray("blanklist");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonItemObj = jsonArr.optJSONObject(i);
                    if (jsonItemObj != null) {
                        BlankItem blankItem = createBlank(jsonItemObj);
                        blanks.add(blankItem);
                    }
                }
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private BlankItem createBlank(JSONObject jsonObj) {
        BlankItem blankItem = new BlankItem(getTextEnvironment(), jsonObj.toString()) {
            @Override
            public void onAttached() {
                super.onAttached();
            }

            @Override
            public void onDetached() {
                super.onDetached();
            }

            @Override
            public void draw(Canvas canvas) {
                if (getTextEnvironment().isWideMode()) {
                    // Both branches pass unscaled sizes; the setPadding override below multiplies
                    // them by the view's scale.
                    setPadding(3 * Dimens.DP, Dimens.DP, 3 * Dimens.DP, Dimens.DP);
                } else {
                    setPadding(Dimens.DP, Dimens.DP, Dimens.DP, Dimens.DP);
                }
                BlankInput input = (BlankInput) getInput();
                // Reset before every draw so that a scale change takes effect on the next frame.
                input.getTextPaint().setTextSize(9 * Dimens.DP * BlankListView.this.getScale());
                input.refresh();
                super.draw(canvas);
            }

            @Override
            public int getContentWidth() {
                // The padding subtracted here is already scaled, so only the base content size is
                // multiplied by the scale.
                return (int) (super.getContentWidth() * BlankListView.this.getScale() - getPaddingLeft()
                        - getPaddingRight());
            }

            @Override
            public int getContentHeight() {
                return (int) (super.getContentHeight() * BlankListView.this.getScale() - getPaddingTop()
                        - getPaddingBottom());
            }

            @Override
            public void setPadding(int left, int top, int right, int bottom) {
                // With scale 2, a passed value of 3 * Dimens.DP becomes 6 * Dimens.DP.
                super.setPadding((int) (left * BlankListView.this.getScale()),
                        (int) (top * BlankListView.this.getScale()),
                        (int) (right * BlankListView.this.getScale()),
                        (int) (bottom * BlankListView.this.getScale()));
            }
        };

        // x_pos and y_pos are percentages; if a key is missing, optDouble gives NaN and the
        // comparisons below leave it unchanged.
        double x = jsonObj.optDouble("x_pos") / 100;
        double y = jsonObj.optDouble("y_pos") / 100;
        // Example: content width 400, x_pos 90 and blank width 80 give 360 + 80 > 400, so x
        // becomes 320 / 400 = 0.8 and the blank ends at the right edge.
        if (getContentWidth() * x + blankItem.getWidth() > getContentWidth()) {
            x = 1.0f * (getContentWidth() - blankItem.getWidth()) / getContentWidth();
        }

        if (getContentHeight() * y + blankItem.getHeight() > getContentHeight()) {
            y = 1.0f * (getContentHeight() - blankItem.getHeight()) / getContentHeight();
        }

        Log.e("XXXXX", "x = " + x + "， y = " + y);

        blankItem.setPosition(x, y);

        return blankItem;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Blanks are positioned against the bitmap rect, so nothing is placed until the bitmap is
        // ready.
        if (bitmap == null || !isBitmapReady()) {
            return;
        }
        Rect rect = getBitmapRect();
        for (int i = 0; i < blanks.size(); i++) {
            BlankItem blankItem = (BlankItem) blanks.get(i);
            blankItem.setLineHeight(blankItem.getHeight());
            // Example: rect.left 10, width 200 and fraction 0.8 give x = 170.
            blankItem.setX((int) (rect.left + blankItem.getPositionX() * rect.width()));
            blankItem.setY((int) (rect.top + blankItem.getPositionY() * rect.height()));
            blankItem.draw(canvas);
        }
    }

    @Override
    public SelectableItem hitTest(float x, float y) {
        // Adds the view's own offset so the point is in the same space as each blank's block rect.
        float mx = x + getX();
        float my = y + getY();
        // The first match in list order wins when blanks overlap.
        for (int i = 0; i < blanks.size(); i++) {
            BlankItem blankItem = (BlankItem) blanks.get(i);
            if (blankItem.getBlockRect().contains((int) mx, (int) my)) {
                return blankItem;
            }
        }

        return null;
    }

    @Override
    public SelectableItem getRootItem() {
        // Returns the first focused blank, or null when none has focus.
        for (int i = 0; i < blanks.size(); i++) {
            BlankItem blankItem = (BlankItem) blanks.get(i);
            if (blankItem.hasFocus()) {
                return blankItem;
            }
        }
        return null;
    }

    @Override
    public List<SelectableItem> getItems() {
        // Returns the live list, so changes made by callers change this view's blanks.
        return blanks;
    }
}
