/*
 * A rounded, bordered box that lays out text or image content with the coretext builder and
 * typesetter and draws it centered inside given bounds. measure sizes the content in its own
 * environment with unbounded height. setContent builds the drawn layout in a second environment
 * sized to the bounds, and draw does nothing until that has happened. Load and invalidate events
 * from the drawing environment are passed on to the host callback. Selection and press flags
 * choose the fill and border colors on every draw.
 */
package com.cyvorio.base.coretext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.builder.BlockBuilder;
import com.solsabex.coretext.element.TextBlock;
import com.solsabex.coretext.element.TextPage;
import com.solsabex.coretext.element.layout.DelegatingStyle;
import com.solsabex.coretext.event.EnvironmentListener;
import com.solsabex.coretext.typeset.Typesetter;
import com.solsabex.coretext.util.Dimens;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RoundTextBox {
    private TextBoxHost callback;
    /**
     * Created lazily in measure, and apart from drawContext, so measuring never changes the page
     * size used for drawing.
     */
    private TextEnvironment measureContext;
    private TextEnvironment drawContext;
    private boolean readOnly;
    /**
     * Kept apart from readOnly: a box can be clickable while isEnabled is false.
     */
    private boolean clickable;// 是否可被点击，但不一定可编辑
    private Paint fillPaint;
    private Paint strokePaint;
    private int normalColor;
    private int selectedColor;
    private int borderColor;
    private int selectedBorderColor;

    private RectF bounds = new RectF();
    private int cornerRadius = 7 * Dimens.DP;

    /**
     * The page that is drawn; imageLayout is only used to report a measured size.
     */
    private TextPage textLayout;
    private TextPage imageLayout;
    private int width;

    private float offsetX;
    private float offsetY;
    /**
     * Returned by getPosition; nothing in this class reads it otherwise.
     */
    private int position;// id标记
    /**
     * Only ever set to true, so after image content is measured once, measure keeps the cached
     * imageLayout and setContent relayouts the existing page.
     */
    private boolean hasImage = false;

    private boolean selected;
    private boolean active;
    private boolean pressed;

    public RoundTextBox(TextBoxHost callback, int width, int position, boolean readOnly, boolean clickable, Paint fillPaint,
                        Paint strokePaint, int normalColor, int selectedColor, int borderColor, int selectedBorderColor) {
        this.position = position;
        this.callback = callback;
        this.width = width;
        this.readOnly = readOnly;
        this.clickable = clickable;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.borderColor = borderColor;
        this.selectedBorderColor = selectedBorderColor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Point measure(String content) {
        if (measureContext == null) {
            measureContext = new DelegatingStyle(callback.getTextEnvironment());
        }

        try {
            // Every '#' is stripped only for this type check; any exception is swallowed, so
            // non-JSON content goes to the builder unchanged.
            String json = content.replaceAll("#", "");
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type");
            if (type.equals("img")) {
                jsonObject.put("src", "");
                hasImage = true;
                // Runs on the original content. Each captured src value is deleted wherever it
                // occurs, e.g. "src":"a.png" becomes "src":"", so the image is laid out without
                // its source.
                Pattern pattern = Pattern.compile("\"src\":\"(.*?)\"");
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    content = content.replace(matcher.group(1), "");
                }
            }
        } catch (Exception e) {
        }

        measureContext.setPageWidth(width);
        // Unbounded height lets the typesetter fit everything on one page, which is why only
        // list.get(0) is kept.
        measureContext.setPageHeight(Integer.MAX_VALUE);
        List<TextBlock> aslist = BlockBuilder.getInstance().build(measureContext, content);
        if (imageLayout == null || !hasImage) {
            if (aslist != null && !aslist.isEmpty()) {
                List<TextPage> list = new Typesetter(measureContext, aslist).layout();
                if (list != null && list.size() > 0) {
                    imageLayout = list.get(0);
                    // Adds 20dp left and right and 10dp top and bottom to the measured size.
                    imageLayout.setPadding(20 * Dimens.DP, 10 * Dimens.DP, 20 * Dimens.DP, 10 * Dimens.DP);
                }
            }
        }

        if (imageLayout != null) {
            // The reported width is capped at the box width; with no layout, a (0, 0) Point is
            // returned.
            int maxWidth = Math.min(imageLayout.getWidth(), width);
            int maxHeight = imageLayout.getHeight();
            return new Point(maxWidth, maxHeight);
        } else {
            return new Point();
        }
    }

    public void setContent(String content, RectF bounds) {
        // The passed RectF is kept by reference, not copied.
        this.bounds = bounds;

        if (drawContext == null) {
            drawContext = new DelegatingStyle(callback.getTextEnvironment());
            // Registered only once, because drawContext is created only once.
            drawContext.getEventDispatcher().addListener(new EnvironmentListener() {
                @Override
                public void onLoadFinished(boolean asyncLoadFinished) {
                    if (RoundTextBox.this.callback != null) {
                        RoundTextBox.this.callback.notifyLayoutChanged();
                    }
                }

                @Override
                public void onInvalidate(Rect rect) {
                    if (RoundTextBox.this.callback != null) {
                        RoundTextBox.this.callback.notifyInvalidate();
                    }
                }

                @Override
                public void onRefresh() {
                }
            });
        }
        drawContext.setPageWidth((int) bounds.width());
        drawContext.setPageHeight((int) bounds.height());

        // With cached image content, the existing page is only relaid to the new size and the
        // content argument is not used.
        if (textLayout != null && hasImage) {
            textLayout.relayout();
        } else {
            List<TextBlock> aslist = BlockBuilder.getInstance().build(drawContext, content);
            if (aslist != null && !aslist.isEmpty()) {
                List<TextPage> list = new Typesetter(drawContext, aslist).layout();
                if (list != null && list.size() > 0) {
                    textLayout = list.get(0);
                }
            }
        }
    }

    public RoundTextBox hitTest(float x, float y) {
        // Tests against bounds without the offsets passed to draw, so x and y must be in the same
        // space as bounds.
        if (bounds.contains(x, y)) {
            return this;
        } else {
            return null;
        }
    }

    public int getPosition() {
        return position;
    }

    public boolean isClickable() {
        return clickable;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        // A read-only box is never enabled, whatever its active flag.
        if (readOnly) {
            return false;
        }

        return active;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void draw(Canvas canvas, int offsetX, int offsetY) {
        if (textLayout != null) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;

            // Selected uses the selected fill and border; pressed alone uses the selected fill
            // with the normal border. The given Paint objects keep the last color set here.
            if (selected) {
                fillPaint.setColor(selectedColor);
                strokePaint.setColor(selectedBorderColor);
            } else {
                if (pressed) {
                    fillPaint.setColor(selectedColor);
                    strokePaint.setColor(borderColor);
                } else {
                    fillPaint.setColor(normalColor);
                    strokePaint.setColor(borderColor);
                }
            }

            // save and restore keep the translations off the caller's canvas.
            canvas.save();
            canvas.translate(this.offsetX, this.offsetY);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
            // Centers the page in the bounds: bounds 200 wide at left 0 with a 120-wide page give
            // an x shift of 40.
            canvas.translate(bounds.left + (bounds.width() - textLayout.getWidth()) * 1.0f / 2,
                    bounds.top + (bounds.height() - textLayout.getHeight()) * 1.0f / 2);

            textLayout.draw(canvas);
            canvas.restore();
        }
    }
}
