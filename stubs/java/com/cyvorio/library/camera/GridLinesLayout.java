// Stand-in for GridLinesLayout of the renamed CameraView fork (com.cyvorio.library.camera), which no
// Maven registry serves; written from the app's callers.
package com.cyvorio.library.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view that draws grid lines over what lies beneath it: for DRAW_3X3 two vertical and
 * two horizontal lines that cut it into thirds.
 */
public class GridLinesLayout extends View {

    private GridMode gridMode = GridMode.OFF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridLinesLayout(Context context) {
        this(context, null);
    }

    public GridLinesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x80FFFFFF);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setGridMode(GridMode gridMode) {
        this.gridMode = gridMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gridMode != GridMode.DRAW_3X3) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(width * i / 3, 0, width * i / 3, height, paint);
            canvas.drawLine(0, height * i / 3, width, height * i / 3, paint);
        }
    }
}
