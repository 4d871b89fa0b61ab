/*
 * Positions video output by writing a rectangle "x1 y1 x2 y2" to the sysfs video axis file through
 * a root shell command. SetPosition converts a VideoRect's origin and size into corner
 * coordinates. setVideoScreenMode maps a mode constant to a fixed rectangle on a 1280x720 frame.
 * applyAxis first sets screen mode "1" through PlayModeUtil and skips the write when the file
 * already holds the same text.
 */
package com.tellato.Video;

import android.util.Log;

import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.utils.PlayModeUtil;

import java.io.BufferedReader;
import java.io.FileReader;

public class VideoHandler {
    public static final int FULLSTRETCH = 1;
    public static final int NORMAL = 0;
    public static final int NORMAL_NOSCALEUP = 4;
    public static final int RATIO16_9 = 3;
    public static final int RATIO4_3 = 2;
    private static String TAG = "VideoHandler";
    private static String axisPath = "/sys/class/video/axis";

    public void SetPosition(VideoRect videoRect) {

        int sh_x = videoRect.getX();
        int sh_y = videoRect.getY();
        int sh_w = videoRect.getWidth();
        int sh_h = videoRect.getHeight();
        int sh_x2 = sh_x + sh_w;
        // For example, x=100, y=50, w=640, h=360 gives "100 50 740 410".
        int sh_y2 = sh_y + sh_h;

        applyAxis(String.valueOf(sh_x) + ' ' + String.valueOf(sh_y) + ' ' + String.valueOf(sh_x2) + ' ' + String.valueOf(sh_y2));
    }

    public void setVideoScreenMode(int wide_mode) {
        // Only RATIO4_3 differs. Its 160 to 1120 span is 960 wide, and 960x720 is 4:3, centred
        // with 160 pixels on each side of 1280. Every other mode, including unknown values, uses
        // the full 1280x720 frame.
        switch (wide_mode) {
            case NORMAL:
                applyAxis("0 0 1280 720");
                break;
            case FULLSTRETCH:
                applyAxis("0 0 1280 720");
                break;
            case RATIO4_3:
                applyAxis("160 0 1120 720");
                break;
            case RATIO16_9:
                applyAxis("0 0 1280 720");
                break;
            case NORMAL_NOSCALEUP:
                applyAxis("0 0 1280 720");
                break;
            default:
                applyAxis("0 0 1280 720");
                break;
        }
    }

    private void applyAxis(String axis) {
        try{
            // Runs on every call, even when the axis turns out to be unchanged.
            new PlayModeUtil().setScreenMode("1");

            // Reads only the first line for the comparison. If opening or reading fails, the error
            // is printed and the write still happens.
            BufferedReader mReader = new BufferedReader(new FileReader(axisPath), 32);
            String currentAxis = mReader.readLine();
            // An exact text match returns early, so no root command is run.
            if (axis.equals(currentAxis)) {
                Log.d(TAG, "equals");
                mReader.close();
                return;
            }
            mReader.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        writeToSysfs(axisPath, axis);
    }

    private void writeToSysfs(String path, String s) {
        // The shell redirect replaces the file's content with the quoted value.
        BasePlayerActivity.runRootCommand("echo \"" + s +"\" > " + path);
    }
}
