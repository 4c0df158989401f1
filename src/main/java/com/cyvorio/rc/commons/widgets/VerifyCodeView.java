/*
 * Shows a centered row of single-digit boxes for entering a code one digit at a time, with only
 * the first empty box enabled and focused. Attributes are read in the constructor, but the boxes
 * are built in onFinishInflate, so the view must be inflated from XML before any other method
 * touches editTexts. Typing into a box fires textWatcher, which calls onCharAdded to move on to
 * the next empty box. The delete key runs onCharDeleted, which clears the last filled box and
 * moves back. Both report to InputCompleteListener, and getTextContent joins the digits of all
 * boxes.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.R;

/**
 * 验证码控件
 */
public class VerifyCodeView extends RelativeLayout {

    private Drawable dividerDrawable, normalBackground, focusBackground;
    private float textSize;
    private int textCount, textColor, dividerWidth, boxWidth;

    /**
     * The container is centered in this RelativeLayout and holds the boxes from left to right.
     */
    private LinearLayout container;
    private EditText[] editTexts;
    private InputCompleteListener listener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        container = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(params);
        addView(container);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnthenticationCodeView, defStyleAttr, 0);

        // With no attribute, one box is made. The pixel defaults 42, 32 and 16 apply when the
        // sizes are absent, and the text color defaults to opaque white.
        textCount = typedArray.getInteger(R.styleable.AnthenticationCodeView_icv_et_number, 1);
        boxWidth = typedArray.getDimensionPixelSize(R.styleable.AnthenticationCodeView_icv_et_width, 42);
        dividerWidth = typedArray.getDimensionPixelSize(R.styleable.AnthenticationCodeView_icv_et_divider_width, 32);
        dividerDrawable = typedArray.getDrawable(R.styleable.AnthenticationCodeView_icv_et_divider_drawable);
        textSize = typedArray.getDimensionPixelSize(R.styleable.AnthenticationCodeView_icv_et_text_size, 16);
        textColor = typedArray.getColor(R.styleable.AnthenticationCodeView_icv_et_text_color, 0xFFFFFFFF);
        focusBackground = typedArray.getDrawable(R.styleable.AnthenticationCodeView_icv_et_bg_focus);
        normalBackground = typedArray.getDrawable(R.styleable.AnthenticationCodeView_icv_et_bg_normal);

        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs after XML inflation and uses the attributes the constructor already read.
        createInputs(getContext(), textCount, textSize, textColor);
        addInputViews(editTexts);
    }

    /**
     * Instantiates defined numbers of {@link EditText}s and setups them.
     */
    private void createInputs(Context context, int count, float textSize, int textColor) {
        editTexts = new EditText[count];
        for (int i = 0; i < editTexts.length; i++) {
            EditText et = new EditText(context);
            // LengthFilter(1) limits each box to one character, also for setText, which keeps only
            // the first character of a longer string.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            et.setTextSize(textSize);
            et.setTextColor(textColor);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A new box has no text, so this always picks normalBackground.
            et.setBackgroundDrawable(TextUtils.isEmpty(et.getText()) ? normalBackground : focusBackground);
            et.setGravity(Gravity.CENTER);
            // Only the first box is focused and enabled. The rest stay disabled until onCharAdded
            // reaches them, so the user cannot skip ahead.
            if (i == 0) et.requestFocus();
            et.setEnabled(i == 0);
            // All boxes share one watcher and one key listener, and both act on the whole row
            // rather than on the box that fired.
            et.addTextChangedListener(textWatcher);
            et.setOnKeyListener(keyListener);
            editTexts[i] = et;
        }
    }

    /**
     * Adds EditText views inside container.
     */
    private void addInputViews(TextView[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // dividerWidth becomes the gap after each box except the last, so a row of n boxes has
            // n - 1 gaps.
            if (i != editTexts.length - 1) {
                params.rightMargin = dividerWidth;
            } else {
                params.rightMargin = 0;
            }
            this.container.addView(editTexts[i], params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // On a tap's up event, focus moves to the first empty box wherever the tap landed;
        // returning super's result leaves the touch with the children.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            focusEmptyBox();
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setText(String string) {
        // The string goes into the first empty box only, and a full row ignores it.
        for (int i = 0; i < this.editTexts.length; i++) {
            TextView editText = this.editTexts[i];
            if (editText.getText().toString().trim().equals("")) {
                // setText fires textWatcher, so a one-character string also runs onCharAdded. That
                // moves focus and notifies the listener before the onInputChanged call below.
                editText.setText(string);
                editText.setBackgroundDrawable(this.focusBackground);
                if (this.listener != null) {
                    this.listener.onInputChanged();
                }
                break;
            }
        }
    }

    public void onCharAdded() {
        int nextIndex = -1;
        // The first empty box, scanning from the left, is the next to fill; -1 means every box
        // holds a digit.
        for (int i = 0; i < this.editTexts.length; i++) {
            EditText editText = this.editTexts[i];
            if (editText.getText().toString().trim().equals("")) {
                nextIndex = i;
                break;
            }
        }
        if (nextIndex > -1) {
            EditText nextEditText = this.editTexts[nextIndex];
            nextEditText.setEnabled(true);
            nextEditText.requestFocus();
            // The box just filled is disabled, so only onCharDeleted can return focus to it.
            // Example with four boxes, after the second digit: nextIndex is 2, box 2 is enabled
            // and focused, and box 1 gets focusBackground and is disabled.
            if (nextIndex != 0) {

                EditText lastEditText = this.editTexts[nextIndex - 1];
                lastEditText.setBackgroundDrawable(this.focusBackground);
                lastEditText.setEnabled(false);
            }
        } else {
            // With the row full, the last box stays enabled but its cursor is hidden;
            // onCharDeleted shows it again.
            int lastEditTextIndex = this.editTexts.length - 1;
            this.editTexts[lastEditTextIndex].setCursorVisible(false);
            this.editTexts[lastEditTextIndex].setBackgroundDrawable(this.focusBackground);
        }
        if (this.listener != null) {
            this.listener.onInputChanged();
            if (nextIndex == -1) {
                this.listener.onInputComplete();
            }
        }
    }

    public void onCharDeleted() {
        int deleteIndex = -1;
        // The scan runs from the right to find the last filled box; that digit is the one removed,
        // whichever box has focus.
        for (int i = this.editTexts.length - 1; i >= 0; i--) {
            EditText editText = this.editTexts[i];
            if (!editText.getText().toString().trim().equals("")) {
                deleteIndex = i;
                break;
            }
        }
        // If nothing is filled, nothing changes and onInputDelete is not called.
        if (deleteIndex >= 0) {
            EditText deleteEditText = this.editTexts[deleteIndex];
            // Clearing fires textWatcher with empty text, which does not call onCharAdded.
            deleteEditText.setText("");
            deleteEditText.setEnabled(true);
            deleteEditText.requestFocus();
            deleteEditText.setBackgroundDrawable(this.normalBackground);
            // The box after the cleared one is disabled again, so a single box stays enabled. If
            // the cleared box is the last one, its hidden cursor is restored instead.
            if (deleteIndex != this.editTexts.length - 1) {
                this.editTexts[deleteIndex + 1].setEnabled(false);
            } else {
                deleteEditText.setCursorVisible(true);
            }
            if (this.listener != null) {
                this.listener.onInputDelete();
            }
        }
    }

    public void focusEmptyBox() {
        int nextIndex = -1;
        // Focuses the first empty box, or the last box when all are filled. Example with four
        // boxes: with two digits entered, box 2 gets focus; with four, box 3.
        for (int i = 0; i < this.editTexts.length; i++) {
            EditText editText = this.editTexts[i];
            if (editText.getText().toString().trim().equals("")) {
                nextIndex = i;
                break;
            }
        }
        if (nextIndex <= -1) {
            nextIndex = this.editTexts.length - 1;
        }
        this.editTexts[nextIndex].requestFocus();
    }

    /**
     * After any change to a box, a resulting length of 1 means a digit was added; clearing gives
     * length 0 and is ignored here.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 1) {
                onCharAdded();
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void afterTextChanged(Editable s) {
        }
    };

    OnKeyListener keyListener = new OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the down action of delete is handled, so one press removes one digit. Returning
            // true stops the box's own editing from also acting on the key.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                onCharDeleted();
                return true;
            } else {
                // Enter is consumed and moves focus to the first empty box instead of doing its
                // default action.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    focusEmptyBox();
                    return true;
                }
                return false;
            }
        }
    };

    /**
     * Empty boxes add nothing, so a partly filled row gives a shorter string. Four boxes holding
     * 1, 2 and two blanks give 12.
     */
    public String getTextContent() {
        final StringBuffer content = new StringBuffer();
        for (EditText editText : editTexts) {
            content.append(editText.getText().toString().trim());
        }
        return content.toString();
    }

    public void clearAll(){
        // Handed to ThreadUtil.post so the boxes are changed from the UI thread.
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < editTexts.length; i++) {
                    editTexts[i].setText("");
                    editTexts[i].setBackgroundDrawable(normalBackground);
                    if(i == 0) {
                        editTexts[i].setEnabled(true);
                        editTexts[i].requestFocus();
                    }else{
                        editTexts[i].setEnabled(false);
                        editTexts[i].setCursorVisible(true);
                    }
                }
            }
        }, 200L);
    }

    public int getTextCount(){
        return textCount;
    }

    public void setInputCompleteListener(InputCompleteListener listener){
        this.listener = listener;
    }

    /**
     * Focuses the first empty box and opens the soft keyboard on it.
     */
    public void showKeyboard() {
        // focusEmptyBox runs first so that findFocus returns the box to type into. If no box took
        // focus, findFocus is null and no keyboard is requested.
        focusEmptyBox();
        final View focused = findFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public interface InputCompleteListener{
        /**
         * All boxes are filled; it follows the onInputChanged of the last character.
         */
        void onInputComplete();

        /**
         * onInputChanged follows each added character, and onInputDelete follows each deletion.
         */
        default void onInputChanged() {
        }

        default void onInputDelete() {
        }
    }
}
