/*
 * Binds composition records into swipeable rows for either the collect list or the book list, and
 * reports taps to a single ItemActionListener. Selection is stored on the records themselves as
 * isSelected. Toggles, selectAll and clearSelect change the data list in place and then redraw
 * every row. Edit mode swaps each row's delete icon for a check icon and puts the row view into
 * check mode. LeftSlideView callbacks track the one open swipe menu, which is closed when another
 * row is touched or its content is tapped.
 */
package com.cyvorio.rc.ocr.composition.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.database.bean.CompositionRecord;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.widgets.LeftSlideView;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

import java.util.List;

public class CompositionAdapter extends BaseQuickAdapter<CompositionRecord, BaseViewHolder> implements View.OnClickListener, LeftSlideView.SlideListener {
    /**
     * setEdit redraws all rows when this changes. In edit mode, content taps toggle selection
     * instead of opening the item.
     */
    private boolean isEdit;
    /**
     * TYPE_COLLECT shows the excerpt and tags; any other value is bound as a book row.
     */
    private int type;
    public static final int TYPE_BOOK=0;
    public static final int TYPE_COLLECT=1;
    /**
     * The row whose swipe menu is open, or null if none is.
     */
    private LeftSlideView mMenu = null;
    private ItemActionListener listener;
    public CompositionAdapter() {
        super(R.layout.compsition_item, null);
    }

    public void setType(int type){
        this.type=type;
    }

    public void setEdit(boolean isEdit){
        this.isEdit=isEdit;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void convert(BaseViewHolder helper, CompositionRecord item) {
        String title=item.title;
        if (!TextUtils.isEmpty(title)){
            // Titles longer than 7 characters keep the first 7 and get an ellipsis, so a
            // 10-character title becomes 7 characters plus three dots. Null or empty titles pass
            // through unchanged.
            if (title.length()>7){
                title=title.substring(0,7)+"...";
            }
        }
        // Each clickable view carries its record as a tag, so the shared onClick can find the
        // record without looking up the position.
        helper.setText(R.id.tv_title,title)
                .setTag(R.id.layout_content,item)
                .setOnClickListener(R.id.layout_content,this)
                .setTag(R.id.iv_delete,item)
                .setOnClickListener(R.id.iv_delete,this)
                .setTag(R.id.iv_check,item)
                .setOnClickListener(R.id.iv_check,this);

        if (type==TYPE_COLLECT){
            helper.setText(R.id.tv_content,item.excerpt);
            StringBuilder builder=new StringBuilder();
            // Each tag gets a leading space, so tags a and b become " a b".
            for (String str:item.tags){
                builder.append(" ").append(str);
            }
            helper.setText(R.id.tv_tags,builder.toString());
        } else {
            String content=item.content;
            // Book rows show only the text before the first line break.
            if (content.contains("\n")){
                content=content.substring(0,content.indexOf("\n"));
            }
            helper.setText(R.id.tv_content, content);
            helper.setText(R.id.tv_tags,DateUtils.formatSlashDate(item.createTime));
        }
        if (isEdit){
            int drawableId=item.isSelected?R.drawable.composition_book_check:R.drawable.composition_book_uncheck;
            helper.setGone(R.id.iv_delete,false)
                    .setGone(R.id.iv_check,true)
                    .setImageResource(R.id.iv_check,drawableId);
        } else {
            helper.setGone(R.id.iv_delete,true)
                    .setGone(R.id.iv_check,false);
        }
        // The row's root view must be a LeftSlideView and mContext must be an Activity, or the
        // casts here and below fail.
        LeftSlideView leftSlideView=(LeftSlideView)helper.itemView;
        leftSlideView.setSlidingButtonListener(this);
        leftSlideView.setCheckMode(isEdit);
        View content=helper.getView(R.id.layout_content);

        //设置动态宽度
        ViewGroup.LayoutParams layoutParams=content.getLayoutParams();
        // The content width is the screen width minus 20dp; for example, a 1080px screen at
        // density 3 gives 1020px.
        layoutParams.width= DimenUtils.getScreenWidth((Activity) mContext)-DimenUtils.dpToPx(20);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this,v);
        // Taps are ignored while no listener is set, and on views that carry no record tag.
        if (listener==null||v.getTag()==null){
            return;
        }
        CompositionRecord item = (CompositionRecord)v.getTag();
        if (v.getId()==R.id.layout_content){//item内容
            if (isEdit){//编辑模式
                item.isSelected=!item.isSelected;//翻转
                CompositionAdapter.this.notifyDataSetChanged();
                listener.onCheckChanged(item);
            } else {//非编辑模式
                // While a swipe menu is open, the first content tap only closes it and does not
                // open the item.
                if (menuIsOpen()){//如果有滑动出来的菜单，则只是关闭
                    closeMenu();
                }else {//否则走点击事件
                    listener.onItemClick(item);
                }
            }
        } else if (v.getId()==R.id.iv_delete){//删除
            listener.onDeleteClick(item);
        } else if (v.getId()==R.id.iv_check){//选中按钮
            item.isSelected=!item.isSelected;//翻转
            CompositionAdapter.this.notifyDataSetChanged();
            listener.onCheckChanged(item);
        }
    }

    /**
     * mMenu is dereferenced, so callers check menuIsOpen first.
     */
    public void closeMenu() {
        mMenu.close();
        mMenu = null;
    }

    public Boolean menuIsOpen() {
        if(mMenu != null) {
            return true;
        }
        return false;
    }

    public void selectAll(boolean isSelected){
        List<CompositionRecord> list=getData();
        for (CompositionRecord record:list){
            record.isSelected=isSelected;
        }
        notifyDataSetChanged();
    }

    public void clearSelect(){
        List<CompositionRecord> list=getData();
        for (CompositionRecord record:list){
            record.isSelected=false;
        }
        notifyDataSetChanged();
    }

    public void setOnClickListener(ItemActionListener listener){
        this.listener=listener;
    }

    @Override
    public void onMenuIsOpen(View view) {
        // Called when a row opens its menu; that row is remembered as the one open menu.
        mMenu = (LeftSlideView) view;
    }

    @Override
    public void onDownOrMove(LeftSlideView slideView) {
        // Touching any other row closes the open menu, which keeps at most one menu open.
        if(menuIsOpen()) {
            if(mMenu != slideView) {
                closeMenu();
            }
        }
    }

    public interface ItemActionListener{
        void onItemClick(CompositionRecord compositionInfo);
        void onDeleteClick(CompositionRecord compositionInfo);
        void onCheckChanged(CompositionRecord compositionInfo);
    }
}
