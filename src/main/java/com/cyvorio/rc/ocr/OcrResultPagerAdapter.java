/*
 * Supplies a ViewPager with one single-result fragment for each SelectableResult, passing the
 * source, the example flag and that page's result as arguments, along with the scroll and top-icon
 * callbacks. Each fragment it creates is kept by position, so scrollToTop and scrollToBottom are
 * sent to every page built so far, and the last edge requested is remembered for getScrollEdge.
 * setCallbacks must run before pages are built, because getItem hands each new fragment whatever
 * listeners are set at that moment. Checked state is kept per position.
 */
package com.cyvorio.rc.ocr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OcrResultPagerAdapter extends FragmentStatePagerAdapter implements OcrScrollable {

    private Context context;

    private ArrayList<SelectableResult> pointBeans;

    private int source;

    private OcrScrollable scrollListener;
    /**
     * Fragments built by getItem, keyed by position. A later getItem for the same position
     * replaces the entry, and nothing here removes entries.
     */
    private Map<Integer, OcrScrollable> fragments = new HashMap<>();
    /**
     * Keys are positions in string form, so isItemChecked has to be called with
     * String.valueOf(position) to find what setItemChecked stored.
     */
    private Map<String, Boolean> checkedItems = new HashMap<>();
    /**
     * Starts at BOTTOM and changes only when a scroll is sent to all pages.
     */
    private OcrScrollable.ScrollEdge scrollEdge = OcrScrollable.ScrollEdge.BOTTOM;
    private boolean exampleMode = false;

    private OcrQuestionSingleResultFragment.TopIconClickListener singleResultListener;

    public OcrResultPagerAdapter(FragmentManager fm, Context context,
                                 ArrayList<SelectableResult> pointBeans, int source,
                                 boolean exampleMode) {

        super(fm);
        this.context = context;
        this.pointBeans = pointBeans;
        this.source = source;
        this.exampleMode = exampleMode;
    }

    public void setCallbacks(OcrScrollable scrollListener,
                             OcrQuestionSingleResultFragment.TopIconClickListener singleResultListener) {
        this.scrollListener = scrollListener;
        this.singleResultListener = singleResultListener;
    }

    @Override
    public Fragment getItem(int position) {
        OcrQuestionSingleResultFragment fragment = (OcrQuestionSingleResultFragment) BaseUIFragment.newFragment(context, OcrQuestionSingleResultFragment.class);
        Bundle bundle = new Bundle();
        bundle.putInt("source", source);
        bundle.putBoolean("params_example", exampleMode);
        bundle.putSerializable("OCR_QUESTION_POINT_BEAN", pointBeans.get(position));
        fragment.setArguments(bundle);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);

        // Registers the page before binding callbacks so that a scroll sent to all pages reaches
        // it. The listeners passed here are read at creation time, so pages built before
        // setCallbacks keep null listeners.
        fragments.put(position, fragment);
        fragment.bindResultCallback(position, scrollListener);
        fragment.setListener(singleResultListener);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null result list gives an empty pager instead of failing.
        return pointBeans == null ? 0 : pointBeans.size();
    }

    @Override
    public void scrollToTop() {
        scrollEdge = ScrollEdge.TOP;
        for (Map.Entry<Integer, OcrScrollable> entry: fragments.entrySet()) {
            entry.getValue().scrollToTop();
        }
    }

    @Override
    public void scrollToBottom() {
        scrollEdge = ScrollEdge.BOTTOM;
        for (Map.Entry<Integer, OcrScrollable> entry: fragments.entrySet()) {
            entry.getValue().scrollToBottom();
        }
    }

    @Override
    public void setItemChecked(int position, boolean isChecked) {
        checkedItems.put(String.valueOf(position), isChecked);
    }

    public boolean isItemChecked(String position) {
        if (checkedItems.containsKey(position)) {
            // A stored false and a missing position both return false.
            return checkedItems.get(position);
        }
        return false;
    }

    @Override
    public ScrollEdge getScrollEdge() {
        return scrollEdge;
    }
}
