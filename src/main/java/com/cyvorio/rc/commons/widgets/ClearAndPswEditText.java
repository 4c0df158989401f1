/*
 * An EditText that draws an optional clear icon and an optional password toggle at its right edge
 * and reacts to taps on them. The icons and their enable flags come from the inputAttrs styleable.
 * onSizeChanged works out the icons' x positions and onDraw paints them. On finger-up,
 * onTouchEvent compares the tap's x with those positions and either switches the transformation
 * method or clears the text. Helper methods install a digits key listener or add input filters to
 * the existing ones.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.R;

public class ClearAndPswEditText extends AppCompatEditText {
    private Drawable closeDrawable, pswOpenDrawable, pswCloseDrawable;
    Paint paint, secondPaint;
    /**
     * Left x of the toggle and clear icons, set in onSizeChanged; both are 0 until the first size
     * change.
     */
    int pswX, closeX;
    /**
     * pswVisible picks which toggle icon is drawn and flips on each tap on the toggle.
     */
    private boolean pswEnabled = false, pswVisible = false;
    private boolean closeEnabled;

    public ClearAndPswEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint = getPaint();
        secondPaint = getPaint();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.inputAttrs);
            closeDrawable = typedArray.getDrawable(R.styleable.inputAttrs_closeTogDrawable);
            if (closeDrawable != null) {
                // Bounds at intrinsic size let draw paint at the origin, which the canvas
                // translate then moves into place.
                closeDrawable.setBounds(0, 0, closeDrawable.getIntrinsicWidth(), closeDrawable.getIntrinsicHeight());
            }
            closeEnabled = typedArray.getBoolean(R.styleable.inputAttrs_closeTogEnabled, false);
            pswOpenDrawable = typedArray.getDrawable(R.styleable.inputAttrs_pswTogDrawableOpen);
            pswCloseDrawable = typedArray.getDrawable(R.styleable.inputAttrs_pswTogDrawableClose);
            if (pswOpenDrawable != null) {
                pswOpenDrawable.setBounds(0, 0, pswOpenDrawable.getIntrinsicWidth(), pswOpenDrawable.getIntrinsicHeight());
            }
            if (pswCloseDrawable != null) {
                pswCloseDrawable.setBounds(0, 0, pswCloseDrawable.getIntrinsicWidth(), pswCloseDrawable.getIntrinsicHeight());
            }
            pswEnabled = typedArray.getBoolean(R.styleable.inputAttrs_pswTogEnabled, false);
            // The TypedArray is recycled once every attribute has been read.
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pswOpenDrawable != null) {
            // The toggle sits flush with the right edge: a width of 600 and a 48 px icon give pswX
            // 552.
            pswX = getWidth() - pswOpenDrawable.getIntrinsicWidth();
        }
        if (closeDrawable != null) {
            // With the toggle shown, the clear icon moves left by the toggle width plus 15 dp; if
            // 15 dp is 45 px, 600 - 48 - (48 + 45) gives 459.
            closeX = getWidth() - closeDrawable.getIntrinsicWidth() - (pswEnabled && pswOpenDrawable != null ? pswOpenDrawable.getIntrinsicWidth() + DimenUtils.dpToPx(15) : 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clear icon appears only while there is text.
        if (closeEnabled && getText().toString().length() > 0) {
            drawClose(canvas);
        }
        if (pswEnabled) {
            if (pswVisible) {
                drawPswOpen(canvas);
            } else {
                drawPswClose(canvas);
            }
        }
    }

    private void drawClose(Canvas canvas) {
        if (closeDrawable != null) {
            canvas.save();
            // Integer halves centre the icon vertically within the view height.
            canvas.translate(closeX, getHeight() / 2 - closeDrawable.getIntrinsicHeight() / 2);
            closeDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private void drawPswOpen(Canvas canvas) {
        if (pswOpenDrawable != null) {
            canvas.save();
            canvas.translate(pswX, getHeight() / 2 - pswOpenDrawable.getIntrinsicHeight() / 2);
            pswOpenDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private void drawPswClose(Canvas canvas) {
        if (pswCloseDrawable != null) {
            canvas.save();
            canvas.translate(pswX, getHeight() / 2 - pswCloseDrawable.getIntrinsicHeight() / 2);
            pswCloseDrawable.draw(canvas);
            canvas.restore();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_UP is handled here, and every event still goes to super so normal text
        // handling runs.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap right of pswX within the view height switches the toggle; a tap between closeX
            // and pswX reaches the clear branch.
            if (pswEnabled && event.getX() > pswX && event.getY() > 0 && event.getY() < getHeight()) {
                if (pswVisible) {
                    // PasswordTransformationMethod masks the text, while
                    // HideReturnsTransformationMethod shows it in plain form.
                    setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    pswVisible = false;
                } else {
                    setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    pswVisible = true;
                }
            } else if (closeEnabled && event.getX() > closeX) {
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }


    public void setDigist(String digist) {
        // digist lists the accepted characters, so "0123456789" allows digits only; it replaces
        // the current key listener.
        setKeyListener(DigitsKeyListener.getInstance(digist));
    }

    public void setMaxLength(int length) {
        // The length filter is added to the others, so any earlier length filter also stays
        // active.
        addFilter(new InputFilter.LengthFilter(length));
    }

    public void addFilter(InputFilter filter) {
        // The existing filters are copied and the new one goes last: two filters become three.
        InputFilter[] filters = getFilters();
        if (filters != null) {
            InputFilter[] ins = new InputFilter[filters.length + 1];
            for (int i = 0; i < filters.length; i++) {
                ins[i] = filters[i];
            }
            ins[filters.length] = filter;
            setFilters(ins);
        } else {
            // With no filter array, the new filter is installed on its own.
            filters = new InputFilter[1];
            filters[0] = filter;
            setFilters(filters);
        }
    }


}
