/*
 * One region with an enabled flag, true by default, and a checked flag that starts null because it
 * is a Boolean.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import java.io.Serializable;

import com.cyvorio.rc.commons.data.ViewConfig;

public class SelectableResult implements Serializable {
    public boolean enabled = true;

    public Boolean checked;

    public ViewConfig region;

    public SelectableResult() {

    }
}
