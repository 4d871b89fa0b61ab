package com.caltaren.app.utils;

import com.caltaren.app.activity.player.BasePlayerActivity;

/**
 * Sets how the box scales video into the video axis.
 */
public class PlayModeUtil {
    private static String screenModePath = "/sys/class/video/screen_mode";

    /**
     * Modes as the video driver numbers them: "0" normal, "1" full stretch, "2" 4:3, "3" 16:9.
     * The value is written by a root shell echo redirect, so a failed write goes unnoticed.
     */
    public void setScreenMode(String mode) {
        BasePlayerActivity.runRootCommand("echo \"" + mode + "\" > " + screenModePath);
    }
}
