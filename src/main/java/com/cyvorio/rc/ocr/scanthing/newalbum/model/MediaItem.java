/*
 * A media file identified by its path and ordered by timestamp.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import android.text.TextUtils;

import java.io.Serializable;

public class MediaItem implements Serializable, Comparable {
    public String path;
    public long timestamp;

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than a MediaItem throws ClassCastException.
        MediaItem item = (MediaItem) o;
        return compareByTime(item);
    }

    public MediaItem() {

    }

    public MediaItem(String path) {
        this.path = path;
    }

    public int compareByTime(MediaItem item) {
        // The long difference is clamped into int range, keeping its sign; for example, a
        // difference of 3,000,000,000 gives Integer.MAX_VALUE.
        long diff = timestamp - item.timestamp;
        if (diff > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        if (diff < -Integer.MAX_VALUE)
            return -Integer.MAX_VALUE;
        return (int) diff;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaItem)) return false;
        MediaItem oi = (MediaItem) o;
        // Equality uses the path only and ignores the timestamp, matching hashCode.
        return TextUtils.equals(this.path, oi.path);
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    public String toString() {
        return path + "\n";
    }
}
