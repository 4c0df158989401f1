package com.cyvorio.ocr.modules.dictation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solsabex.framework.app.fragment.BaseSubFragment;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.ocr.widgets.XCircleIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows subject-specific intro pages in a ViewPager with a page indicator, moving on by itself
 * every two seconds until it reaches the last page. onViewCreatedImpl picks the English or Chinese
 * page set from the ocr type argument, clears that subject's first-guide flag and builds one item
 * fragment per page, where only the last page gets a start button. A Handler message moves to the
 * next page; onPageSelected keeps currentPosition and the indicator in step and schedules the next
 * move, and a drag or settle cancels any pending move. onDestroyImpl removes pending messages and
 * listeners.
 */
public class DictationGuidanceFragment extends BaseUIFragment<BoxFragmentDelegate> {

    private static final String TAG = DictationGuidanceFragment.class.getSimpleName();

    /**
     * Serializable so each page's data can be put into its item fragment's argument Bundle.
     */
    public static class GuidancePageData implements Serializable {
        public int iconResId;
        public String title;
        public String desc;

        GuidancePageData(int iconResId, String title, String desc) {
            this.iconResId = iconResId;
            this.title = title;
            this.desc = desc;
        }
    }

    /**
     * Read from the "app_key_ocr_type" argument; 1 shows the English pages and 2 the Chinese
     * pages.
     */
    private int ocrType;
    private ViewPager pager;
    private XCircleIndicator pageIndicator;
    /**
     * Three English pages, used by default when no argument or an unknown type is given.
     */
    private GuidancePageData[] englishItems = {
            new GuidancePageData(
                    R.drawable.ocr_english_yindao_1_icon,
                    "英语单词听写小助手上线啦",
                    "辅导孩子听写有困难？我们来帮你解决"
            ),
            new GuidancePageData(
                    R.drawable.ocr_english_yindao_2_icon,
                    "专业英语发音报听写",
                    "不再担心发音不准误导孩子"
            ),
            new GuidancePageData(
                    R.drawable.ocr_english_yindao_3_icon,
                    "轻轻一拍错词全找出",
                    "孩子单词掌握情况了然于心"
            ),
    };
    /**
     * Two Chinese pages, chosen when the ocr type is 2.
     */
    private GuidancePageData[] chineseItems = {
            new GuidancePageData(
                    R.drawable.ocr_english_yindao_1_icon,
                    "语文字词听写小助手上线啦",
                    "没有时间辅导孩子听写？我们来帮你"
            ),
            new GuidancePageData(
                    R.drawable.ocr_english_yindao_2_icon,
                    "标准普通话发音报听写",
                    "不再担心普通话不准误导孩子"
            ),
    };
    private List<BaseSubFragment> itemFragments = new ArrayList<>();
    /**
     * The page set currently shown; the item fragments, indicator count and modulo in the handler
     * all follow its length.
     */
    private GuidancePageData[] currentItems = englishItems;
    //当前查看的页数
    private int currentPosition = 0;
    /**
     * Message 1000 moves the pager one page on, and it is only sent from this fragment with a
     * delay of 2000 ms.
     */
    private Handler autoScrollHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // Skips the move if no adapter is set on the pager yet.
                    if (pager.getAdapter() == null) {
                        return;
                    }
                    currentPosition++;
                    // For example, with three English pages and currentPosition 0, the message
                    // makes it 1 and shows page 1; onPageSelected then resets currentPosition to
                    // the page actually shown.
                    int pos = currentPosition % currentItems.length;
                    LogUtils.log(TAG, "  Handler  mValueData.length:" + currentItems.length + "   pos:" + pos);
                    pager.setCurrentItem(pos);
                    break;
            }
        }
    };

    public DictationGuidanceFragment() {
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_dictation_guidance, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        this.getUIFragmentHelper().getFragment().getTitleBar().setTitleVisible(true);
        if (getArguments() != null) {
            ocrType = getArguments().getInt("app_key_ocr_type");
            switch (ocrType) {
                case 1:
                    currentItems = englishItems;
                    // Clearing this flag marks the English guide as seen.
                    AppPrefs.putBoolean("app_key_english_first_guide", false);
                    break;
                case 2:
                    currentItems = chineseItems;
                    // Clearing this flag marks the Chinese guide as seen.
                    AppPrefs.putBoolean("app_key_chinese_first_guide", false);
                    break;
            }
        }
        // Cleared first so that rebuilding the view does not append a second set of pages.
        itemFragments.clear();
        for (int i = 0; i < currentItems.length; i++) {
            Bundle args = new Bundle();
            args.putInt("app_key_ocr_type", ocrType);
            // Only the last page shows the start button, e.g. index 2 of the three English pages
            // or index 1 of the two Chinese pages.
            args.putBoolean("ShowBtn", i == currentItems.length - 1);
            args.putSerializable("data", currentItems[i]);
            DictationGuidanceItemFragment itemFragment = (DictationGuidanceItemFragment) newFragment(
                    getContext(), DictationGuidanceItemFragment.class);
            itemFragment.setAnimationType(SceneAnimation.ANIM_NONE);
            itemFragment.setArguments(args);
            itemFragments.add(itemFragment);
        }

        pager = view.findViewById(R.id.description_pages);
        pageIndicator = view.findViewById(R.id.indicator);
        GuidancePagerAdapter pagerAdapter = new GuidancePagerAdapter(
                getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The indicator count matches the page count, since both come from currentItems.
        pageIndicator.setPageCount(currentItems.length);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the handler's counter in step with manual swipes, so the next automatic
                // move starts from the page on screen.
                currentPosition = position;
                pageIndicator.setCurrentPage(position);

                // Drops any pending move before scheduling a new one, so only one is queued at a
                // time.
                autoScrollHandler.removeCallbacksAndMessages(null);
                if (pager.getAdapter() == null) {
                    return;
                }
                LogUtils.log(TAG, "onPageSelected  position: " + position
                        + "   size:" + pager.getAdapter().getCount());
                // A new move is queued only below the last index, so auto scrolling stops on the
                // page that has the start button.
                if (position < (pager.getAdapter().getCount() - 1)) {
                    autoScrollHandler.sendEmptyMessageDelayed(1000, 2000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // A drag or settle cancels the pending move; onPageSelected queues a new
                        // one once a new page is selected.
                        autoScrollHandler.removeCallbacksAndMessages(null);
                        break;
                }
            }
        });

        // Starts the first automatic move two seconds after the view is set up.
        autoScrollHandler.sendEmptyMessageDelayed(1000, 2000);
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            // Nulled after its messages are removed, so no queued move runs once the fragment is
            // destroyed.
            autoScrollHandler = null;
        }
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
    }

    /**
     * Serves the prebuilt item fragments by position, so the page count always equals
     * itemFragments.size().
     */
    private class GuidancePagerAdapter extends FragmentPagerAdapter {

        public GuidancePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return itemFragments.get(i);
        }

        @Override
        public int getCount() {
            return itemFragments.size();
        }
    }
}
