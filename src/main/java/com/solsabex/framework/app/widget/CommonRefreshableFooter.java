/*
 * Builds the load-more footer entirely in its constructor: a progress wheel and a grey 13dp hint
 * side by side, at least 48dp tall.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The default refresh panel below a list: pull up to load more. A small progress wheel and a
 * hint, built in code.
 */
public class CommonRefreshableFooter extends AbsRefreshablePanel {

    public CommonRefreshableFooter(Context context) {
        super(context);
        // Converts dp to px by density, truncated. At density 2.0 the wheel is 40px square, the
        // minimum height is 96px and the hint's left gap is size/2 = 20px.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMinimumHeight(height);

        ProgressBar progress = new ProgressBar(context);
        addView(progress, new LinearLayout.LayoutParams(size, size));

        TextView hint = new TextView(context);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(Color.GRAY);
        hint.setPadding(size / 2, 0, 0, 0);
        hint.setText("上拉加载更多");
        addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
