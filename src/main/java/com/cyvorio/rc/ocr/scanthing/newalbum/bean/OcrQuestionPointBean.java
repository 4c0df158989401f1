/*
 * Serializable holder of one question bean and a change flag. canChange starts true and bean stays
 * null until a caller sets it. Serializing the holder also writes the bean it holds.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.bean;

import com.cyvorio.rc.commons.bean.OcrQuestionBean;

import java.io.Serializable;

/**
 * One question point of a checked page as the result pages show it: the question and whether its
 * result may still be changed (a result is changed once; after that canChange is false).
 */
public class OcrQuestionPointBean implements Serializable {

    public OcrQuestionBean bean;

    public boolean canChange = true;
}
