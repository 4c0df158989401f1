/*
 * Pairs a chosen image path with its TaskListResult.TaskDetail; index starts at -1.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import java.io.Serializable;

public class PickedImage implements Serializable {
    public String path;
    public TaskListResult.TaskDetail taskDetail;
    public int index = -1;

    public PickedImage(String path, TaskListResult.TaskDetail taskDetail) {
        this.path = path;
        this.taskDetail = taskDetail;
    }
}
