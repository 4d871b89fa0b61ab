/*
 * A ListView that reports focus changes straight to its OnFocusChangeListener.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

public class ProgramsListView extends ListView{
    public ProgramsListView(Context context) {
        super(context);
    }

    public ProgramsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super.onFocusChanged is not called, so ListView's own handling of this event does not run;
     * the listener is notified only here.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (getOnFocusChangeListener() != null){
            getOnFocusChangeListener().onFocusChange(this, gainFocus);
        }
    }
}
