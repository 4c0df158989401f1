/*
 * Describes a view's placement as fractions of the screen width (startX to endX, startY to endY)
 * plus display attributes. The scaled methods multiply those fractions by the width they are given
 * to get sizes and margins, and clone returns a field-by-field copy.
 */
package com.cyvorio.rc.commons.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

public class ViewConfig implements Serializable, Cloneable{

	public int x;
	public int y;
	public String color;
	public int type;
	public float startX;
	public float startY;
	public float endX;
	/**
	 * Starts at -1, while the other fractions start at 0.
	 */
	public float endY = -1;
	public String desc;
	public String tag;
	public boolean checked;
	public String url;
	public String title;
	public String name;

	/**
	 * 根据以百分比描述的宽度换算实际宽度(dp)
	 * @return 视图实际宽度
	 */
	public int scaledWidth(float screenWidth) {
		// For example, startX 0.1, endX 0.6 and width 360 give 0.5 × 360 = 180; the int cast
		// truncates toward zero.
		return (int) ((this.endX - this.startX) * screenWidth);
	}

	/**
	 * 根据以百分比描述的宽度换算实际高度(dp)
	 * @return 视图实际高度
	 */
	public int scaledHeight(float screenWidth) {
		// The width argument also scales the vertical fractions: startY 0.2, endY 0.5 and width
		// 360 give 108, while an endY left at -1 with startY 0 gives -360.
		return (int) ((this.endY - this.startY) * screenWidth);
	}

	/**
	 * 根据以百分比描述的宽度换算实际左边距(dp)
	 * @return 距离屏幕左边距
	 */
	public int scaledLeft(float screenWidth) {
		return (int) (this.startX * screenWidth);
	}

	/**
	 * 根据以百分比描述的宽度换算实际上边距(dp)
	 * @return 距离屏幕上边距
	 */
	public int scaledTop(float screenWidth) {
		return (int) (this.startY * screenWidth);
	}

	/**
	 * 根据以百分比描述的宽度换算实际右边距(dp)
	 * @return 距离屏幕右边距
	 */
	public int scaledRight(float screenWidth) {
		// Measured from startX to the right edge: startX 0.25 with width 400 gives 0.75 × 400 =
		// 300.
		return (int) ((1.0 - this.startX) * screenWidth);
	}

	@Override
	public Object clone() {
        Object obj = null;
        try {
            // Object.clone copies fields shallowly, so the String fields are shared. The class
            // implements Cloneable, and obj stays null only if the catch runs.
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return obj;
    }
}
