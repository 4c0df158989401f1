/*
 * Abstract holder for the child views that a MarqueeView shows, made Observable so that the bound
 * view is registered as its observer. attach allows only one binding and throws
 * IllegalStateException on a second attach. getItems never returns null.
 */
package com.cyvorio.rc.ocr.marqueen;

import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Observable;

/**
 * 公告栏子项资源基类
 */

public abstract class MarqueeItemSource<T extends View, E> extends Observable {

    protected List<T> items;
    private MarqueeView marqueeView;

    /**
     * 获取子项列表
     */
    protected List<T> getItems() {
        if (this.items != null) {
            return this.items;
        }
        // The empty list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * 是否已与marquee view绑定
     */
    private boolean isAttached() {
        return marqueeView != null;
    }

    /**
     * 与marquee view绑定
     */
    protected void attach(MarqueeView marqueeView) {
        if (isAttached()) {
            throw new IllegalStateException(String.format("The %s has been attached to the %s!",
                    toString(), this.marqueeView.toString()));
        }
        this.marqueeView = marqueeView;
        addObserver(marqueeView);
    }



}
