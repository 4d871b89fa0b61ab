package com.velverex;

import android.content.Context;
import android.util.Log;

/**
 * Moves the visible screen area through the system write service, which may write the box's
 * sysfs files that the app itself may not. Where the service is missing, isWork is false and the
 * caller has to send its position broadcasts instead.
 */
public class ScreenPositionManager
{
    private static final String TAG = "ScreenPositionManager";

    /** Name under which the firmware registers android.app.SystemWriteManager. */
    private static final String SYSTEM_WRITE_SERVICE = "system_write";

    private static final String ppscalerPath = "/sys/class/ppmgr/ppscaler";

    private static final String ppscalerRectPath = "/sys/class/ppmgr/ppscaler_rect";

    private SystemWriteManagerProxy systemWriteManager;

    public ScreenPositionManager(Context context)
    {
        systemWriteManager = new SystemWriteManagerProxy(context.getSystemService(SYSTEM_WRITE_SERVICE));
    }

    /**
     * False when the firmware has no system write service, so none of the writes below can be
     * made.
     */
    public boolean isWork()
    {
        return systemWriteManager.isProxyInitialized();
    }

    /**
     * Turns on the post-processing scaler, which the rectangle written by setPosition is applied
     * through. Call only when isWork is true.
     */
    public void initPostion()
    {
        systemWriteManager.writeSysfs(ppscalerPath, "1");
    }

    /**
     * right and bottom are inclusive edges, not a width and height, as in the position broadcast.
     * For 1280x720 at 90% the line written is "64 36 1215 683 0". Call only when isWork is true.
     */
    public void setPosition(int left, int top, int right, int bottom, int mode)
    {
        String rect = left + " " + top + " " + right + " " + bottom + " " + mode;
        Log.d(TAG, "position: " + rect);
        systemWriteManager.writeSysfs(ppscalerRectPath, rect);
    }
}
