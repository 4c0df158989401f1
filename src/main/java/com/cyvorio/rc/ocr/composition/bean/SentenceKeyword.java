/*
 * Serializable keyword entry; selected is the flag KeywordAdapter moves between rows.
 */
package com.cyvorio.rc.ocr.composition.bean;

import java.io.Serializable;

/**
 * 句子关键词
 */
public class SentenceKeyword implements Serializable {

    public int position;
    public String text;
    public int type;// 素材分类类型（素材库筛选用）
    public boolean selected;
}
