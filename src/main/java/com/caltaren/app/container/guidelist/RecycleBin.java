/*
 * Pool of spare views handed out oldest first: obtainView removes and returns the earliest
 * recycled view, or null when the pool is empty.
 */
package com.caltaren.app.container.guidelist;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecycleBin {

    private List<View> views;

    public RecycleBin() {
        views = new ArrayList<View>();
    }

    public RecycleBin(final List<View> views) {
        this.views = views;
    }

    public RecycleBin(final int capacity) {
        views = new ArrayList<View>(capacity);
    }

    public View obtainView() {
        return views != null && views.size() > 0 ? views.remove(0) : null;
    }

    public void recycle(final View v) {
        views.add(v);
    }

}
