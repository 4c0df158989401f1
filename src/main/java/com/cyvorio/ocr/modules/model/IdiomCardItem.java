/*
 * One card in a multi-type list; getItemType gives the adapter the public itemType, which is 0
 * unless a caller sets it.
 */
package com.cyvorio.ocr.modules.model;

import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.entity.MultiItemEntity;

import java.util.List;

public class IdiomCardItem implements MultiItemEntity {

    public int itemType;

    public String title;

    public String indexLabel;

    public String content;

    public List<String> synonyms;

    public List<String> antonyms;

    public boolean visible = true;// 近反义词显示逻辑特殊，使用visible字段控制

    public boolean showTopDivider;

    public boolean selected;// 标题条中当前选中的卡片

    @Override
    public int getItemType() {
        return itemType;
    }
}
