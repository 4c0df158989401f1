/*
 * Pages through the photos passed in its arguments and lets the user pick or unpick the one on
 * screen with a check mark, writing to the shared SelectionManager. onCreateImpl reads the list,
 * the start photo and a type string; onViewCreatedImpl builds the pager, jumps to the start photo
 * and sets the check mark from the current selection. Each check tap and each page change reads
 * the selection again to redraw the mark, and taps also redraw the counter and the apply button.
 * The apply and back buttons report through PreviewListener and close the fragment.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.newalbum.adapter.ImagePagerAdapter;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.widget.CheckView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片预览Fragment
 */
public class AlbumPreviewFragment extends BaseUIFragment<FragmentHelper> implements ViewPager.OnPageChangeListener, View.OnClickListener{

    protected ViewPager viewPager;
    protected CheckView checkView;
    protected TextView applyButton;
    protected TextView indexText;
    protected SelectionConfig selectionConfig;
    protected ImagePagerAdapter pagerAdapter;

    private PreviewListener listener;
    private SelectionManager selectionManager;
    private String extraType;
    private MediaItem initialItem;
    private ArrayList<MediaItem> mediaList;
    /**
     * The same singleton as selectionConfig; the check handler reads the limit through this name.
     */
    private SelectionConfig config;
    /**
     * Stays -1 until the pager is placed on the start photo, which lets onPageSelected tell the
     * first placement from real page changes.
     */
    protected int currentPage = -1;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        selectionManager = SelectionManager.getInstance();
        if (getArguments() != null) {
            // The keys match those written by AlbumFragment.startPreview; mediaList is used
            // without a null check in onViewCreatedImpl.
            mediaList = (ArrayList<MediaItem>) getArguments().getSerializable("extra_album_media");
            initialItem = (MediaItem) getArguments().getSerializable("extra_item");
            extraType = getArguments().getString("extra_type");
        }
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_album_preview, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        selectionConfig = SelectionConfig.getInstance();
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        applyButton = (TextView) view.findViewById(R.id.button_apply);
        applyButton.setOnClickListener(this);
        indexText = (TextView) view.findViewById(R.id.tv_index);
        updateButtons();

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(getContext(), mediaList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // If the start photo is not in the list, the pager stays on page 0 and currentPage stays
        // -1, so the next onPageSelected updates only currentPage.
        int index = mediaList.indexOf(initialItem);
        // 记录当前位置
        if (index > -1) {
            viewPager.setCurrentItem(index, false);
            currentPage = index;
        }
        config = SelectionConfig.getInstance();
        checkView = (CheckView) view.findViewById(R.id.check_view);
        checkView.setCountable(selectionConfig.countable);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Acts on the photo on screen, not on the start photo.
                MediaItem item = mediaList.get(viewPager.getCurrentItem());
                // Multi mode: a tap toggles the photo; adding is refused with a toast once the
                // count equals the limit, for example a third pick when maxCount is 2. That
                // refusal returns early, so updateButtons is skipped.
                if (config.maxCount > 1) {
                    if (selectionManager.isSelected(item)) {
                        // 已选中
                        selectionManager.removeItem(item);
                        // Integer.MIN_VALUE is the value getPosition gives for an unpicked photo,
                        // and here it clears the number.
                        checkView.setCheckedNum(Integer.MIN_VALUE);
                    }else{
                        // 未选中
                        if (selectionManager.getCount() == config.maxCount) {
                            String warning = "多张模式" + "最多选择"
                                    + config.maxCount + "张";
                            ToastUtils.showErrorToast(getContext(), warning, true);
                            return;
                        }else{
                            selectionManager.addItem(item);
                            // Shows the new pick's number in pick order, counting from 1.
                            checkView.setCheckedNum(selectionManager.getPosition(item));
                        }
                    }
                } else {
                    // Single mode: an empty selection takes the photo, the already picked photo is
                    // unpicked, and a different photo is refused with a toast, leaving the
                    // selection as it was.
                    if (selectionManager.isEmpty()) {
                        // 未设置过
                        selectionManager.addItem(item);
                        checkView.setChecked(true);
                    }else{
                        if (selectionManager.getPosition(item) != Integer.MIN_VALUE) {
                            // 同一个，取消选中状态
                            selectionManager.removeItem(item);
                            checkView.setChecked(false);
                        } else {
                            // 不同，提示仅支持一张
                            ToastUtils.showErrorToast(getContext(), "当前仅支持上传一张图片", true);
                            // Logs a stats event with a source parameter when a second photo is
                            // refused.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("source", "1");
                            StatLogger.logEventWithParams("600308", map);
                        }
                    }
                }
                updateButtons();
            }
        });

        // Sets the first mark from the selection: a pick number when countable, or a plain check
        // otherwise.
        if (selectionConfig.countable) {
            checkView.setCheckedNum(selectionManager.getPosition(initialItem));
        } else {
            checkView.setChecked(selectionManager.isSelected(initialItem));
        }
    }

    protected void updateButtons() {
        applyButton.setEnabled(!selectionManager.isEmpty());
        // Shows picked count over the limit, for example "1/3"; the counter is hidden when only
        // one photo may be picked.
        indexText.setText(selectionManager.getCount() + "/" + selectionConfig.maxCount);
        if (selectionConfig.maxCount == 1) {
            indexText.setVisibility(View.GONE);
        }
        applyButton.setText("确定");
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        // Apply sends onApply and then onFinish before closing; back sends onBack and closes.
        if (id == R.id.button_apply) {
            if (listener != null) {
                listener.onApply();
                listener.onFinish();
            }
            finish();
        } else if (id == R.id.iv_back) {
            if (listener != null) {
                listener.onBack();
            }
            finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Skips the first placement and re-selection of the same page, so the mark is only redrawn
        // on a real page change.
        if (currentPage != -1 && currentPage != position) {
            MediaItem item = mediaList.get(position);
            if (selectionConfig.countable) {
                int checkedNum = selectionManager.getPosition(item);
                checkView.setCheckedNum(checkedNum);
                // A picked photo keeps the mark enabled so it can be unpicked; an unpicked photo
                // can only be checked while the selection is below the limit.
                if (checkedNum > 0) {
                    checkView.setEnabled(true);
                } else {
                    checkView.setEnabled(!selectionManager.isFull());
                }
            } else {
                boolean checked = selectionManager.isSelected(item);
                checkView.setChecked(checked);
                if (checked) {
                    checkView.setEnabled(true);
                } else {
                    checkView.setEnabled(!selectionManager.isFull());
                }
            }
        }
        currentPage = position;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    public static interface PreviewListener {
        public void onApply();

        public void onFinish();

        public void onBack();
    }
}
