/*
 * Turns remote-control key presses into a stepped seek: a direction key starts or speeds up a
 * seek, a handler tick every 500 ms moves the target by 8000 times the speed multiplier, and a
 * confirm key ends it. The data provider supplies the current position and the bounds, and is told
 * when seeking starts, stops and when the target changes, which it reads through getSeekPosition.
 * The Handler is built in the constructor, so the controller must be created on a thread with a
 * Looper, and the ticks run there.
 */
package com.caltaren.app.activity.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class PlayerSeekController {

    public interface PlayerSeekDataProvider {

        int plcGetMaxSeekPosition();

        int plcGetMinSeekPosition();

        void plcSeekStart();

        void plcSeekStop(boolean seek);

        int plcGetCurrentPosition();

        void plcSeekUpdated();
    }

    private final String tag = PlayerSeekController.class.getSimpleName();

    private PlayerSeekDataProvider dataProvider;

    private long lastKeyTime;

    private boolean seeking;

    private int speedMultiplier;

    private int seekDirection;

    private int seekPosition;

    private Handler handler;

    public PlayerSeekController(PlayerSeekDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        handler = new Handler();
    }

    /**
     * Returns true when the key was consumed by seeking.
     */
    public boolean onKeyDown(int keyCode) {
        boolean result;

        int direction = keyToDirection(keyCode);

        if (direction != 0) {
            if (seeking) {
                // Reversing resets the speed to 1 but keeps seekPosition, so the seek continues
                // from the current target.
                if (seekDirection != direction) { // user changed direction
                    speedMultiplier = 1;
                    seekDirection = direction;

                    Log.d(tag, "user changed direction");
                } else if (SystemClock.uptimeMillis() - lastKeyTime > 500) {
                    growSpeed();
                }
            } else {
                Log.d(tag, "seek start");

                speedMultiplier = 1;
                seekDirection = direction;
                seekPosition = dataProvider.plcGetCurrentPosition();
                seeking = true;

                // The first step lands 500 ms after the key, not immediately.
                handler.postDelayed(seekRunnable, 500);
                dataProvider.plcSeekStart();
            }

            lastKeyTime = SystemClock.uptimeMillis();
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (seeking) {
                // Passes true, unlike the stops at the bounds in seekRunnable, which pass false.
                dataProvider.plcSeekStop(true);
                seeking = false;

                handler.removeCallbacks(seekRunnable);
                dataProvider.plcSeekUpdated();

                Log.d(tag, "seek stop");
                result = true;
            } else
                result = false;
        } else {
            // Stop or Back cancels the seek without calling plcSeekStop or plcSeekUpdated.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                if (seeking) {
                    seeking = false;

                    handler.removeCallbacks(seekRunnable);
                }
            }
            // While seeking, any other key is consumed; after Stop or Back cancels, seeking is
            // false, so those keys pass on.
            result = seeking;
        }

        return result;
    }

    private void growSpeed() {
        // Cycles 1, 2, 4, 8 and back to 1.
        speedMultiplier = speedMultiplier * 2;

        if (speedMultiplier > 8) {
            speedMultiplier = 1;
        }
        Log.d(tag, "grow speed");
    }

    private Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {
            // With speed 4 and direction -1, a target of 60000 becomes 28000.
            seekPosition = seekPosition + (8000 * speedMultiplier * seekDirection);

            // Hitting a bound clamps the target and ends the seek; the runnable is not posted
            // again, so the ticks stop.
            if (seekPosition > dataProvider.plcGetMaxSeekPosition()) {
                seekPosition = dataProvider.plcGetMaxSeekPosition();

                dataProvider.plcSeekStop(false);
                seeking = false;

                dataProvider.plcSeekUpdated();
            } else if (seekPosition < dataProvider.plcGetMinSeekPosition()) {
                seekPosition = dataProvider.plcGetMinSeekPosition();

                dataProvider.plcSeekStop(false);
                seeking = false;

                dataProvider.plcSeekUpdated();
            } else {
                handler.postDelayed(seekRunnable, 500);
                dataProvider.plcSeekUpdated();
            }
        }
    };

    /**
     * Returns 0 when idle, otherwise 1, 2, 4 or 8.
     */
    public int getMultiplier() {
        return isSeeking() ? speedMultiplier : 0;
    }

    /**
     * Fast-forward and right give +1, rewind and left give -1, and any other key gives 0.
     */
    private int keyToDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 1;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -1;

            default:
                return 0;
        }
    }

    public boolean isSeeking() {
        return seeking;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public int getSeekDirection() {
        return seekDirection;
    }
}
