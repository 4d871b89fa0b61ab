/*
 * Full-screen black ScreenSaverView opened by MenuActivity.showScreenSaver; any key, any touch or
 * a pause finishes it.
 */
package com.caltaren.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.caltaren.app.container.ScreenSaverView;

public class ScreenSaverActivity extends BaseActivity {

    private View screenSaverView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenSaverView = new ScreenSaverView(this);
        screenSaverView.setBackgroundColor(Color.BLACK);
        setContentView(screenSaverView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key is consumed, so the first press only closes the screen saver.
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also finishes it, so it does not stay behind other screens.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        finish();
        return true;
    }
}
