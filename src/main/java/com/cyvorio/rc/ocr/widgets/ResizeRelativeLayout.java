/*
 * RelativeLayout that reports each size change to one optional listener after the framework has
 * handled it, passing the new and old width and height.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeRelativeLayout extends RelativeLayout {
    private OnResizeListener resizeListener;
    public interface OnResizeListener{
        void onResize(int w,int h,int oldw,int oldh);
    }

    public void setOnResizeListener(OnResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Callbacks are skipped in the layout editor preview, where isInEditMode is true.
        if(isInEditMode()) return;

        if(resizeListener!=null){
            resizeListener.onResize(w,h,oldw,oldh);
        }
    }


}
