/*
 * Shows a paged set of example compositions and, when a node id is given, reports that node as
 * done. The caller supplies the example query, the section titles, the node and xmind ids, a count
 * and a finished flag through the arguments, which onCreateImpl reads once. When the view is ready
 * it requests GET_COMPOSITION_EXAMPLE. onProcess builds the post request for each action id, and
 * onGet handles the matching result. The example result fills the pager and sets the page
 * indicator, and only after that is ENTER_STUDY requested. Two title tabs and the pager stay in
 * step: a tap moves the pager, and a page change recolours the tabs.
 */
package com.cyvorio.ocr.modules.composition;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.adapter.EssayModePagerAdapter;
import com.cyvorio.ocr.modules.model.CompositionListItem;
import com.cyvorio.ocr.modules.model.CompositionListResponse;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;

import java.util.ArrayList;

public class CompositionStudyFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    /**
     * Action ids shared by loadData, onPreAction, onProcess and onGet to tell the two requests
     * apart.
     */
    private static final int GET_COMPOSITION_EXAMPLE = 10;
    private static final int ENTER_STUDY = 11;

    View backView;
    ViewPager viewPager;
    LinearLayout indicatorLayout;
    View indicatorView;
    TextView firstTitleTV, secondTitleTV, nextTV;

    private String[] titles;
    private String examples, nodeId, xmindId;
    /**
     * Sent both in the example request and to the pager adapter.
     */
    private int count;
    private boolean allFinish;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Without arguments all fields keep their defaults: null strings and titles, count 0 and
        // allFinish false.
        if (getArguments() != null) {
            examples = getArguments().getString("examples");
            titles = getArguments().getStringArray("titleArray");
            nodeId = getArguments().getString("nodeId");
            xmindId = getArguments().getString("xmindId");
            count = getArguments().getInt("count");
            allFinish = getArguments().getBoolean("allFinish");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // The layout is inflated with a null parent, and the views are looked up in
        // onViewCreatedImpl.
        return View.inflate(getContext(), R.layout.composition_study_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        backView = view.findViewById(R.id.iv_back);
        viewPager = (ViewPager) view.findViewById(R.id.id_view_pager);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_indicator);
        indicatorView = view.findViewById(R.id.tv_indicator);
        firstTitleTV = (TextView) view.findViewById(R.id.tv_title_1);
        secondTitleTV = (TextView) view.findViewById(R.id.tv_title_2);
        nextTV = (TextView) view.findViewById(R.id.tv_next);
        backView.setOnClickListener(this);
        firstTitleTV.setOnClickListener(this);
        secondTitleTV.setOnClickListener(this);
        nextTV.setOnClickListener(this);
        // Keeps up to two pages on each side of the current one alive, so switching between the
        // tabs does not rebuild page content.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the first tab, and any other position highlights the second.
                // The highlighted tab is disabled and turns blue, the other is enabled and grey,
                // so tapping the current tab does nothing.
                if (position == 0) {
                    firstTitleTV.setEnabled(false);
                    firstTitleTV.setTextColor(Color.parseColor("#4DB5FD"));
                    secondTitleTV.setEnabled(true);
                    secondTitleTV.setTextColor(Color.parseColor("#7A8299"));
                } else {
                    secondTitleTV.setEnabled(false);
                    secondTitleTV.setTextColor(Color.parseColor("#4DB5FD"));
                    firstTitleTV.setEnabled(true);
                    firstTitleTV.setTextColor(Color.parseColor("#7A8299"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The example list is requested only after all views are bound, because onGet writes to
        // viewPager and the indicator views.
        loadData(GET_COMPOSITION_EXAMPLE, 1);
    }

    @Override
    public void onPreAction(int action, int type) {
        // ENTER_STUDY skips the base pre-action handling, so it runs without whatever
        // super.onPreAction does for the example request.
        if (action == ENTER_STUDY) {
            return;
        } else {
            super.onPreAction(action, type);
        }
    }

    @Override
    public HttpResult onProcess(int what, int type, Object... params) {
        if (GET_COMPOSITION_EXAMPLE == what) {
            // The examples argument and count go into the request, and the body is parsed as
            // CompositionListResponse, which onGet casts back.
            ApiRequest request = OcrApi.buildXmindCompositionInfoRequest(examples, count);
            return new HttpRequest<>().post(request.url, request.params, new CompositionListResponse());
        } else if (ENTER_STUDY == what) {
            // Uses xmindId and nodeId. The parsed result is ignored in onGet.
            ApiRequest request = OcrApi.buildXmindDoneRequest(xmindId, nodeId);
            return new HttpRequest<>().post(request.url, request.params, new CompositionInfo());
        }
        return super.onProcess(what, type, params);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... objs) {
        super.onGet(action, type, result, objs);
        if (ENTER_STUDY == action) {

        } else if (GET_COMPOSITION_EXAMPLE == action) {
            ArrayList<CompositionListItem> dataList = ((CompositionListResponse) result).compositionList;
            // On an empty list the pager keeps no adapter and the indicator views keep their
            // layout state.
            if (dataList.isEmpty()) {
                return;
            }
            // Give each part the title passed in by the caller
            for (CompositionListItem dataItem : dataList) {
                // Caller titles replace section titles by index, only as far as both lists reach.
                // With 3 sections and 2 titles, sections 0 and 1 get titles[0] and titles[1], and
                // section 2 keeps its own.
                for (int i = 0; i < dataItem.sections.size(); i++) {
                    if (i < titles.length) {
                        dataItem.sections.get(i).title = titles[i];
                    } else {
                        break;
                    }
                }
            }

            EssayModePagerAdapter adapter = new EssayModePagerAdapter(getActivity(), dataList, allFinish, count);
            viewPager.setAdapter(adapter);

            // The done report is sent only when a node id was passed, and only after the examples
            // have loaded and been shown.
            if (!TextUtils.isEmpty(nodeId)) {
                loadData(ENTER_STUDY, 2);
            }

            // One composition hides the multi-item indicator layout and shows the single indicator
            // view instead. Two or more do the opposite.
            if (dataList.size() == 1) {
                indicatorLayout.setVisibility(View.GONE);
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorLayout.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_title_1:
                // The tabs map to pages 0 and 1. The page change listener then updates the tab
                // colours.
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_title_2:
                viewPager.setCurrentItem(1);
                break;
            // Next and back both just close the fragment.
            case R.id.tv_next:
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected Animation getAnimationOut() {
        // No exit animation is returned before the fragment is initialised.
        if (!isInited()) {
            return null;
        }
        // Slides right by the fragment's own width (x from 0 to 1 × width), with no vertical
        // movement, linearly over 300 ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
