package com.cyvorio.ocr.modules.composition.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

/**
 * Image span that draws its drawable vertically centred on the text line instead of sitting on the
 * baseline.
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Midpoint of ascent and descent around baseline y, minus half the drawable height; e.g.
        // y=100, ascent=-30, descent=10 gives 90, and a 40px drawable starts at 70.
        int transY = (y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2 -
                drawable.getBounds().bottom / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
