/*
 * Builds one result page per section item for a pager. getItem creates the page fragment and
 * passes it the item under "data_info" and its index under "position". It records each fragment it
 * builds in a position-keyed map, which getCachedFragment reads. The page count is zero while the
 * list is null.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.cyvorio.rc.commons.lesson.section.SectionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EnResultPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private ArrayList<SectionItem> results;
    /**
     * Holds the fragment most recently built for each position; a later getItem call for the same
     * position replaces the entry.
     */
    private Map<Integer, EnOcrQuestionSingleResultFragment> fragmentCache = new HashMap<Integer, EnOcrQuestionSingleResultFragment>();


    public EnResultPagerAdapter(FragmentManager fm, Context context, ArrayList<SectionItem> results) {
        super(fm);
        this.context = context;
        this.results = results;
    }

    @Override
    public Fragment getItem(int position) {
        EnOcrQuestionSingleResultFragment fragment = (EnOcrQuestionSingleResultFragment) BaseUIFragment.newFragment(context,
                EnOcrQuestionSingleResultFragment.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_info", results.get(position));
        bundle.putInt("position", position);
        // The fragment is recorded before being returned, so getCachedFragment only finds pages
        // the pager has already requested and returns null otherwise.
        fragmentCache.put(position, fragment);
        fragment.setArguments(bundle);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);
        return fragment;
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    public EnOcrQuestionSingleResultFragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }
}
