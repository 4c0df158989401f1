/*
 * One correction for a text line; TaskListResult sets endIndex to index + 1 when only a start is
 * given.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import java.io.Serializable;

public class CorrectAnswer implements Serializable {

    public String line; // 文本行
    public String rightText; // 正确答案
    public int index; // 开始位置
    public int endIndex; // 结束位置
}
