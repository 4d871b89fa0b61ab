/*
 * List that, for a short time after gaining focus, swallows left or right D-pad events when the
 * matching filter is on, so key events arriving just after focus passed in are not acted on. Each
 * filter is switched by its own setter.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public class GenresListView extends ListView {
    
    // ======================== public methods =======================================
    
    public GenresListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GenresListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenresListView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(gainFocus) {
            // Before the first focus the timestamp is 0, and uptime is normally far past 500 ms,
            // so nothing is filtered.
            lastFocusTime = SystemClock.uptimeMillis();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events of the key are consumed. For example, with focus gained at 10000
        // ms, a right press at 10300 gives 300 < 500 and is swallowed, while one at 10600 passes
        // to the list.
        if ( filterDpadRight && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                            && (SystemClock.uptimeMillis() - lastFocusTime < 500) ) {
            return true;
        }
        if ( filterDpadLeft && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
                            && (SystemClock.uptimeMillis() - lastFocusTime < 500) ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setNeedFilterDpadLeft(boolean filterDpadLeft) {
        this.filterDpadLeft = filterDpadLeft;
    }

    public void setNeedFilterDpadRight(boolean filterDpadRight) {
        this.filterDpadRight = filterDpadRight;
    }
    
    // ======================== private ==============================================
    
    private long lastFocusTime; // last focus timestamp, to not responding for keys in-short related to focus passing/taking
    private boolean filterDpadLeft;
    private boolean filterDpadRight;
    
}
