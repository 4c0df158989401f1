package com.cyvorio.ocr.modules.composition.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.ocr.composition.widgets.LeftSlideView;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * Composition list adapter; same slide menu and edit check handling as CollectListAdapter, with
 * the visible flag used as the check state.
 */
public class CompositionAdapter extends BaseQuickAdapter<Composition, BaseViewHolder> implements View.OnClickListener,
        LeftSlideView.SlideListener {

    /**
     * Values for setType; anything other than TYPE_COLLECT is laid out as a book entry.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_COLLECT = 1;

    private CompositionItemListener listener;
    private boolean isEdit;
    private LeftSlideView mMenu = null;
    private int type;

    public CompositionAdapter() {
        super(R.layout.compsition_item, null);
    }

    public void setType(int type) {
        this.type = type;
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
    protected void convert(BaseViewHolder helper, Composition item) {
        String title = item.title;
        // Titles longer than 7 characters are cut to 7 plus an ellipsis, e.g. a 10 character title
        // shows 7 characters then "...".
        if (!TextUtils.isEmpty(title) && title.length() > 7) {
            title = title.substring(0, 7) + "...";
        }
        helper.setText(R.id.tv_title, title).
                setTag(R.id.layout_content, item).
                setOnClickListener(R.id.layout_content, this).
                setTag(R.id.iv_delete, item).
                setOnClickListener(R.id.iv_delete, this).
                setTag(R.id.iv_check, item).
                setOnClickListener(R.id.iv_check, this);

        if (type == TYPE_COLLECT) {
            helper.setText(R.id.tv_content, item.description);
            StringBuilder stringBuilder = new StringBuilder();
            // Each tag gets a leading space, so two tags a and b show as " a b"; item.tags must
            // not be null.
            for (String tag : item.tags) {
                stringBuilder.append(" ").append(tag);
            }
            helper.setText(R.id.tv_tags, stringBuilder.toString());
        } else {
            String content = item.content;
            // Book entries show only the first line of content; content must not be null.
            if (content.contains("\n")) {
                content = content.substring(0, content.indexOf("\n"));
            }
            helper.setText(R.id.tv_content, content);
            helper.setText(R.id.tv_tags, DateUtils.formatSlashDate(item.addTime));
        }


        if (isEdit) {
            int resId = item.visible ? R.drawable.composition_book_check : R.drawable.composition_book_uncheck;
            helper.setGone(R.id.iv_delete, false).
                    setGone(R.id.iv_check, true).
                    setImageResource(R.id.iv_check, resId);
        } else {
            helper.setGone(R.id.iv_delete, true).
                    setGone(R.id.iv_check, false);
        }

        LeftSlideView slideView = (LeftSlideView) helper.itemView;
        slideView.setSlidingButtonListener(this);
        slideView.setCheckMode(isEdit);

        // Content is set to screen width minus 20dp so the slide menu starts hidden; mContext must
        // be an Activity.
        helper.getView(R.id.layout_content).getLayoutParams().width = DimenUtils.getScreenWidth((Activity) mContext) - DimenUtils.dpToPx(20);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (listener == null || view.getTag() == null) {
            return;
        }
        Composition model = (Composition) view.getTag();
        if (view.getId() == R.id.layout_content) {
            if (isEdit) {
                model.visible = !model.visible;
                notifyDataSetChanged();
                listener.onCheck(model);
            } else {
                // The first tap while a menu is open just closes it instead of opening the item.
                if (menuIsOpen()) {
                    closeMenu();
                } else {
                    listener.onOpen(model);
                }
            }
        } else if (view.getId() == R.id.iv_delete) {
            listener.onDelete(model);
        } else if (view.getId() == R.id.iv_check) {
            model.visible = !model.visible;
            notifyDataSetChanged();
            listener.onCheck(model);
        }
    }

    /**
     * Caller must ensure a menu is open, since mMenu is not null-checked.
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
        for (Composition item : getData()) {
            item.visible = selected;
        }
        notifyDataSetChanged();
    }

    public void clearSelect() {
        for (Composition item : getData()) {
            item.visible = false;
        }
        notifyDataSetChanged();
    }

    public void setOnClickListener(CompositionItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMenuIsOpen(View view) {
        mMenu = (LeftSlideView) view;
    }

    @Override
    public void onDownOrMove(LeftSlideView leftSlideView) {
        // Starting to touch another row closes whichever menu is open.
        if (menuIsOpen()) {
            if (mMenu != leftSlideView) {
                closeMenu();
            }
        }
    }

    public interface CompositionItemListener {

        void onOpen(Composition composition);

        void onDelete(Composition composition);

        void onCheck(Composition composition);
    }
}
