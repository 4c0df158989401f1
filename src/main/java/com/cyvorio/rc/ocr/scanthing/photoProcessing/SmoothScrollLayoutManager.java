/*
 * Makes smoothScrollToPosition use its own LinearSmoothScroller with a fixed, slower speed than
 * the library default.
 */
package com.cyvorio.rc.ocr.scanthing.photoProcessing;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLayoutManager extends LinearLayoutManager {
  public SmoothScrollLayoutManager(Context context) {
    super(context);
  }
  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

      @Override
      protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Milliseconds per pixel, equal to 150 ms per inch. At 480 dpi each pixel takes 0.3125 ms,
        // so a 1080-pixel scroll lasts about 337 ms.
        return 150f/displayMetrics.densityDpi;
      }
    };
    smoothScroller.setTargetPosition(position);
    startSmoothScroll(smoothScroller);
  }
}
