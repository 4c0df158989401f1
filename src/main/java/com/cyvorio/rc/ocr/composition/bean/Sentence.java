/*
 * Plain holder for one sentence's content and the id of its composition.
 */
package com.cyvorio.rc.ocr.composition.bean;

/**
 * 句子
 */
public class Sentence {

    public String content;
    public String compositionId;
}
