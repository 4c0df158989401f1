/*
 * Measures a FlowLayout 100 pixels wide with fixed-size children and checks how it wraps rows and
 * how tall it reports itself, in the default mode and in EXAPND mode.
 */
package com.cyvorio.ocr.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

    /**
     * Each child is 30 tall with the given width. The layout is measured at exactly 100 wide with
     * unbounded height, then laid out at its measured height so child positions can be read.
     */
    private FlowLayout layoutWithChildren(int... widths) {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int width : widths) {
            View child = new View(layout.getContext());
            layout.addView(child, new FlowLayout.LayoutParams(width, 30));
        }
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        return layout;
    }

    @Test
    public void wrapsChildrenThatPassTheWidthAndShrinksToTwoLines() {
        // 60 + 30 = 90 fits the first row. Adding 50 would make 140, so that child opens row two
        // at top 30. Then 50 + 80 = 130 passes 100, so the 80-wide child opens a third row.
        FlowLayout layout = layoutWithChildren(60, 30, 50, 80);

        assertEquals(3, layout.getLineCount());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(30, layout.getChildAt(2).getTop());
        // In the default mode the reported height is 60, two rows of 30, even though three lines
        // are counted.
        assertEquals(60, layout.getMeasuredHeight());

        layout.setMode(FlowLayout.LayoutMode.EXAPND);
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // After switching to EXAPND and measuring again, all three rows of 30 count toward the
        // height: 90.
        assertEquals(90, layout.getMeasuredHeight());
    }
}
