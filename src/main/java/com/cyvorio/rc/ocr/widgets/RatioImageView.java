/*
 * Image view whose height follows its width through a ratio attribute that is read once at
 * construction; the two shorter constructors delegate to the three-argument one.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvorio.rc.ocr.R;

public class RatioImageView extends ImageView {
    //宽高比
    private float ratio;

    public RatioImageView(Context context) {
        this(context,null);
    }

    public RatioImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context,attrs);
    }

    private void readAttributes(Context context,AttributeSet attrs) {
        TypedArray typedArray =context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        // A missing attribute reads as 0, which turns the sizing off and leaves normal ImageView
        // measuring.
        ratio = typedArray.getFloat(R.styleable.RatioImageView_ratio,0.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only an exact width is converted: the height becomes width divided by ratio, rounded by
        // adding 0.5, and is forced exact, so 900px at ratio 1.5 gives 600px; other width modes
        // pass through unchanged.
        if(widthSpecMode == MeasureSpec.EXACTLY&&ratio>0){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthSpecSize/ratio+0.5f),MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
