package com.cyvorio.ocr.modules.composition.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.rc.ocr.composition.widgets.LeftSlideView;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * List adapter for collected materials; each row is a LeftSlideView whose slide-open menu and
 * edit-mode check state are tracked here.
 */
public class CollectListAdapter extends BaseQuickAdapter<MaterialInfo, BaseViewHolder> implements View.OnClickListener,
        LeftSlideView.SlideListener {

    /**
     * In edit mode rows show a check box instead of the delete button, and tapping the row toggles
     * its check.
     */
    private boolean isEdit;
    /**
     * The one row whose slide menu is currently open, or null; at most one is tracked at a time.
     */
    private LeftSlideView mMenu = null;
    private ItemActionListener listener;

    public CollectListAdapter() {
        super(R.layout.collect_item, null);
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void convert(BaseViewHolder helper, MaterialInfo item) {
        helper.setText(R.id.tv_title, item.title).
                setText(R.id.tv_tags, item.tag).
                setTag(R.id.layout_content, item).
                setOnClickListener(R.id.layout_content, this).
                setTag(R.id.iv_delete, item).
                setOnClickListener(R.id.iv_delete, this).
                setTag(R.id.iv_share, item).
                setOnClickListener(R.id.iv_share, this).
                setImageResource(R.id.iv_collect, R.drawable.icon_collect_list_light).
                setTag(R.id.iv_collect, item).
                setOnClickListener(R.id.iv_collect, this)
                .setTag(R.id.iv_check, item).
                setOnClickListener(R.id.iv_check, this);



        if (!TextUtils.isEmpty(item.content)) {
            // setGone(id, true) here shows the view, so the row only appears when there is text
            // for it.
            helper.setGone(R.id.tv_content, true).setText(R.id.tv_content, item.content);
        } else {
            helper.setGone(R.id.tv_content, false);
        }
        if (!TextUtils.isEmpty(item.source)) {
            helper.setGone(R.id.tv_author, true).setText(R.id.tv_author, "一 " + item.source);
        } else {
            helper.setGone(R.id.tv_author, false);
        }

        if (isEdit) {
            int resId = item.selected ? R.drawable.composition_book_check : R.drawable.composition_book_uncheck;
            helper.setGone(R.id.iv_delete, false).
                    setGone(R.id.iv_check, true).
                    setImageResource(R.id.iv_check, resId);
        } else {
            helper.setGone(R.id.iv_delete, true).
                    setGone(R.id.iv_check, false);
        }

        // The item layout root must be a LeftSlideView or this cast fails.
        LeftSlideView slideView = (LeftSlideView) helper.itemView;
        slideView.setSlidingButtonListener(this);
        slideView.setCheckMode(isEdit);

        // Content is forced to screen width minus 32dp so the slide menu stays off screen until
        // swiped; mContext must be an Activity.
        helper.getView(R.id.layout_content).getLayoutParams().width = DimenUtils.getScreenWidth((Activity) mContext) - DimenUtils.dpToPx(32);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Tags are set in convert; an untagged view or no listener means nothing to report.
        if (listener == null || view.getTag() == null) {
            return;
        }
        MaterialInfo model = (MaterialInfo) view.getTag();
        if (view.getId() == R.id.layout_content) {
            if (isEdit) {
                model.selected = !model.selected;
                // Rebinds every row so the check icon reflects the toggled flag before the
                // listener reads it.
                notifyDataSetChanged();
                listener.onCheck(model);
            } else {
                // A tap while any menu is open only closes it, so the first tap never opens an
                // item.
                if (menuIsOpen()) {
                    closeMenu();
                } else {
                    listener.onOpen(model);
                }
            }
        } else if (view.getId() == R.id.iv_delete) {
            listener.onDelete(model);
        } else if (view.getId() == R.id.iv_check) {
            model.selected = !model.selected;
            notifyDataSetChanged();
            listener.onCheck(model);
        } else if (view.getId() == R.id.iv_share) {
            listener.onShare(model);
        } else if (view.getId() == R.id.iv_collect) {
            listener.onCollect(model);
        }
    }

    /**
     * Only call when menuIsOpen is true; mMenu is dereferenced without a check.
     */
    public void closeMenu() {
        mMenu.close();
        mMenu = null;
    }

    public Boolean menuIsOpen() {
        if (mMenu != null) {
            return true;
        }
        return false;
    }

    public void selectAll(boolean selected) {
        for (MaterialInfo item : getData()) {
            item.selected = selected;
        }
        notifyDataSetChanged();
    }

    public void clearSelect() {
        for (MaterialInfo item : getData()) {
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    public void setOnClickListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMenuIsOpen(View view) {
        // Replaces any previously tracked row without closing it.
        mMenu = (LeftSlideView) view;
    }

    @Override
    public void onDownOrMove(LeftSlideView leftSlideView) {
        // Touching a different row closes the open menu; touching the open row leaves it alone.
        if (menuIsOpen()) {
            if (mMenu != leftSlideView) {
                closeMenu();
            }
        }
    }




    public interface ItemActionListener {

        void onOpen(MaterialInfo material);

        void onDelete(MaterialInfo material);

        void onCheck(MaterialInfo material);

        void onShare(MaterialInfo material);

        void onCollect(MaterialInfo material);
    }
}
