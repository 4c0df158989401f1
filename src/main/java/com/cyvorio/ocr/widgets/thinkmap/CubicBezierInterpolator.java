/*
 * Maps animation progress through a cubic Bézier curve from (0,0) to (1,1) with the two given
 * control points. getInterpolation walks sampled curve parameters to find where the curve's x
 * reaches the input, then returns the curve's y at that parameter.
 */
package com.cyvorio.ocr.widgets.thinkmap;

import android.graphics.PointF;
import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator{

    // Sample index where the previous lookup stopped; reset once the curve reaches its end
    private int lastIndex = 0;

    private final PointF controlPoint1 = new PointF();
    private final PointF controlPoint2 = new PointF();

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        controlPoint1.x = x1;
        controlPoint1.y = y1;
        controlPoint2.x = x2;
        controlPoint2.y = y2;
    }

    @Override
    public float getInterpolation(float input) {
        float result = input;
        // The scan resumes from lastIndex, so rising inputs stay cheap. With control x values 1/3
        // and 2/3, x(t)=t, so input 0.5 stops at i=2048.
        for (int i = lastIndex;i < 4096;i++) {
            result = i * 1.0f/4096;
            double x = bezier(result, 0, controlPoint1.x, controlPoint2.x, 1);
            if (x >= input) {
                lastIndex = i;
                break;
            }
        }
        double y = bezier(result, 0, controlPoint1.y, controlPoint2.y, 1);
        if (y > 0.999) {
            y = 1;
            lastIndex = 0;
        }
        return (float)y;
    }

    public static double bezier(double t, double a, double b, double c, double d) {
        final double t2 = 1 - t;
        return t2 * t2 *t2 * a + 3 * t2 * t2 * t * b + 3 * t2 * t * t * c + t * t * t * d;
    }

}
