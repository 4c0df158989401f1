/*
 * Draws an item's face into outer and inner rectangles, with focus and reset hooks.
 */
package com.solsabex.coretext.element;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface FaceRenderer {
	public void draw(Canvas deviceScreen, Rect drawStartPoi, Rect innerRect);

	public void setFocused(boolean isFocused);

	public void reset();
}
