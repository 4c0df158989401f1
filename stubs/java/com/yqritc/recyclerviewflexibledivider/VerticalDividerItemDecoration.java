// Stand-in for VerticalDividerItemDecoration of yqritc RecyclerView-FlexibleDivider, which no Maven
// registry serves; written from the app's callers.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider for horizontal lists: a vertical bar of the given width and colour to the right of every
 * item but the last, with the items spaced apart by that width.
 */
public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int size;
    private final Paint paint = new Paint();

    private VerticalDividerItemDecoration(Builder builder) {
        size = builder.size;
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin + (int) child.getTranslationX();
            c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
        }
    }

    private static boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        return position == RecyclerView.NO_POSITION || position >= parent.getAdapter().getItemCount() - 1;
    }

    public static class Builder {

        private int size = 2;
        private int color = 0xFF000000;

        /**
         * The context goes unused, so with no color() set the divider is black; the library's
         * builder takes its default divider from the theme's android:listDivider drawable instead.
         */
        public Builder(Context context) {
        }

        /**
         * Divider width in pixels.
         */
        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(this);
        }
    }
}
