/*
 * Plain mutable holder with public fields, which stay null or false until a caller fills them.
 */
package com.cyvorio.rc.ocr.scanthing.data.bean;

import com.cyvorio.rc.commons.model.CheckItem;

/**
 * One question cut out of a scanned page: the picture, the question it shows and whether the
 * picture has been uploaded.
 */
public class ScanItem {

    public ScanBitmap scanBitmap;

    public CheckItem checkItem;

    public boolean uploaded;
}
