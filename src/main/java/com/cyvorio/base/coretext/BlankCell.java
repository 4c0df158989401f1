/*
 * Represents one fill-in blank. It builds a BlankItem from a JSON descriptor that carries the
 * cell's index, and stores the cell's value and parsed colour in the shared TextEnvironment under
 * that same index. It also keeps a Paint copied from the environment and tinted with that colour.
 * FillBlankBlock creates the cells, positions them through setTop and setWidth, and draws them; it
 * learns of text changes through the ChangeListener it passes in.
 */
package com.cyvorio.base.coretext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.element.SelectableItem;
import com.solsabex.coretext.utils.Const;
import com.solsabex.coretext.utils.EditableValue;

public class BlankCell {
    private FillBlankBlock.ChangeListener listener;

    protected Paint paint;
    private FillBlankBlock owner;
    private int index;
    private BlankItem view;
    private TextEnvironment container;
    /**
     * -1 means no colour was parsed; the paint is tinted only when another value was set.
     */
    private int color = -1;

    public BlankCell(FillBlankBlock owner, TextEnvironment container, int index, FillBlankBlock.ChangeListener listener, float indent, String value, String htmlColor, boolean editable, int width) {
        this.index = index;
        this.owner = owner;
        this.container = container;

        this.listener = listener;

        // Any exception from Color.parseColor is swallowed, so an unparsable colour string leaves
        // color at -1.
        try {
            if (!TextUtils.isEmpty(htmlColor)) {
                color = Color.parseColor(htmlColor);
            } else {
                color = -1;
            }
        } catch (Exception e) {

        }
        container.setEditableValue(index, new EditableValue(color, value));
        container.setEditable(editable);

        container.setPageWidth(width);
        container.setEditableValue(100, String.valueOf(Const.DP_1 * 40));
        // The id in the descriptor equals the index used for the stored value, and each text edit
        // reaches the block's listener after the item's own handling.
        view = new BlankItem(container, "{\"type\": \"blank\", \"class\": \"delivery\", \"size\": \"delivery\", \"id\":" + index + "}") {
            @Override
            public void onTextChanged() {
                super.onTextChanged();
                if (listener != null) {
                    listener.onChanged();
                }
            }
        };

        view.setLeft((int) indent);
        view.setEditable(editable);
        view.setFocus(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.set(container.getPaint());
        if (color != -1) {
            paint.setColor(color);
        }
    }


    public int getId() {
        return index;
    }

    public SelectableItem getView() {
        return view;
    }

    /**
     * Only y is compared, against the item's line rectangle with both edges inclusive.
     */
    public SelectableItem findViewAt(float x, float y) {
        if (view.getLineRect().top <= y && view.getLineRect().bottom >= y) {
            return view;
        }
        return null;
    }

    public Rect getBounds() {
        return view.getLineRect();
    }

    public String getValue() {
        return view.getText();
    }

    public float getHeight() {
        return view.getHeight();
    }

    public void setTop(int top) {
        view.setTop(top);
    }

    public void draw(Canvas canvas) {
        view.draw(canvas);
    }

    /**
     * Toggles focus rather than the editable flag; the block uses this to move the selection from
     * one cell to another.
     */
    public void setEditable(boolean flag) {
        view.setFocus(flag);
    }

    public boolean isSelected() {
        return view.isEditable();
    }

    public void setWidth(int height) {
        view.setWidth(height);
    }

    /**
     * Called for each visible cell from the block's onMeasure, before the base measure and the
     * relayout.
     */
    public void updateSize(int width) {
        view.getTextEnvironment().setPageWidth(width);
        view.setText(view.getText());
    }

    public Paint getPaint() {
        return paint;
    }
}
