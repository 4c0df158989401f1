/*
 * Serializable holder for a titled, subtitled group of CorrectAnswer images; the constructor
 * leaves images null.
 */
package com.cyvorio.rc.ocr.composition.bean;

import com.cyvorio.rc.ocr.scanthing.newalbum.model.CorrectAnswer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 图片分组
 */
public class ImageGroup implements Serializable{
    public String title;
    public String subtitle;
    public ArrayList<CorrectAnswer> images;

    public ImageGroup(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
