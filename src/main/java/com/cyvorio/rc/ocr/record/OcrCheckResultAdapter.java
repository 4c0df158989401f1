/*
 * Builds one result fragment per question point on demand. Each fragment gets source and its point
 * through an arguments bundle, plus the shared scroll-state callback and result listener. Every
 * fragment built is remembered by position, so scrollToTop and scrollToBottom can be sent to all
 * of them, and the last direction sent is kept as scrollEdge. setItemChecked and canScrollToTop
 * share one map keyed by the position as a string. Both listeners must be set before pages are
 * built, because getItem copies them into each fragment at that moment.
 */
package com.cyvorio.rc.ocr.record;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.cyvorio.rc.ocr.OcrScrollable;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pager over the question points of a checked page, one OcrQuestionCheckResultFragment per point
 * (the record result dialogs). It forwards scroll-to-edge commands to every page it created and
 * keeps, per position, whether that page's content can scroll to the top.
 */
public class OcrCheckResultAdapter extends FragmentStatePagerAdapter implements OcrScrollable {

    /**
     * Used only to create fragments through BaseUIFragment.newFragment.
     */
    private Context context;
    private ArrayList<OcrQuestionPointBean> points;
    /**
     * Passed unchanged to every page as its "source" argument. It is 0 when the three-argument
     * constructor is used.
     */
    private int source;
    private OcrScrollable scrollStateCallback;
    private CheckResultListener checkResultListener;
    /**
     * Holds the last fragment built for each position. An entry is overwritten when its position
     * is rebuilt and is never removed.
     */
    private Map<Integer, OcrScrollable> pages = new HashMap<>();
    /**
     * Keys are positions written as strings, for example "2". setItemChecked writes them and
     * canScrollToTop reads them in the same form.
     */
    private Map<String, Boolean> scrollStates = new HashMap<>();
    /**
     * Stays BOTTOM until scrollToTop is first called.
     */
    private ScrollEdge scrollEdge = ScrollEdge.BOTTOM;

    public OcrCheckResultAdapter(FragmentManager fm, Context context, ArrayList<OcrQuestionPointBean> points) {
        this(fm, context, points, 0);
    }

    public OcrCheckResultAdapter(FragmentManager fm, Context context, ArrayList<OcrQuestionPointBean> points,
                                 int source) {
        super(fm);
        this.context = context;
        this.points = points;
        this.source = source;
    }

    public void setCheckResultListener(CheckResultListener listener) {
        this.checkResultListener = listener;
    }

    public void setScrollStateCallback(OcrScrollable callback) {
        this.scrollStateCallback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        OcrQuestionCheckResultFragment fragment = (OcrQuestionCheckResultFragment) BaseUIFragment.newFragment(
                context, OcrQuestionCheckResultFragment.class);
        Bundle bundle = new Bundle();
        bundle.putInt("source", source);
        // When points is null, getCount returns 0, so the pager never asks for a position and this
        // get is not reached.
        bundle.putSerializable("OCR_QUESTION_POINT_BEAN", points.get(position));
        fragment.setArguments(bundle);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);
        // Overwrites any fragment built earlier for the same position.
        pages.put(position, fragment);
        // The listener values are read at this moment. Calling the setters later does not reach
        // pages that already exist.
        fragment.bindCallback(position, scrollStateCallback);
        fragment.setResultListener(checkResultListener);
        return fragment;
    }

    @Override
    public int getCount() {
        return points == null ? 0 : points.size();
    }

    @Override
    public void scrollToTop() {
        // Set before the loop, so getScrollEdge already reports TOP while the pages are still
        // scrolling.
        scrollEdge = ScrollEdge.TOP;
        for (OcrScrollable page : pages.values()) {
            page.scrollToTop();
        }
    }

    @Override
    public void scrollToBottom() {
        scrollEdge = ScrollEdge.BOTTOM;
        for (OcrScrollable page : pages.values()) {
            page.scrollToBottom();
        }
    }

    @Override
    public void setItemChecked(int position, boolean canScrollToTop) {
        // A later call for the same position overwrites the earlier state.
        scrollStates.put(String.valueOf(position), canScrollToTop);
    }

    /**
     * Whether the page at position (given as a string) can scroll to the top; unknown pages can't.
     */
    public boolean canScrollToTop(String position) {
        Boolean state = scrollStates.get(position);
        // The null check guards the unboxing, so a missing key returns false instead of throwing.
        return state != null && state;
    }

    @Override
    public ScrollEdge getScrollEdge() {
        return scrollEdge;
    }

    /**
     * Told when a page's close icon is tapped and when the user re-marks a question as correct.
     */
    public interface CheckResultListener extends OcrQuestionCheckResultFragment.CheckResultListener {
    }
}
