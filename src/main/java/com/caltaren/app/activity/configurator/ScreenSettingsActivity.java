/*
 * Lets the user shrink or widen the visible picture area for the box's current video output mode
 * with the remote. onCreate reads the output mode from a system property, takes per-mode limits
 * from setBoundsForMode and the stored origin and size from loadPositionForMode, then starts from
 * a 90% centred area. Each arrow press moves one edge of position by moveStep within those limits
 * and pushes the new edges through applyPosition, either to the position manager or as a
 * broadcast. Enter flips whether arrows move edges inward or outward, Menu restores the stored
 * area, and Back broadcasts a save with even width and height and closes.
 */
package com.caltaren.app.activity.configurator;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;
import com.velverex.ScreenPositionManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 可视位置校正
 *
 */
public class ScreenSettingsActivity extends BaseActivity {

    public static final String EXTRA_RESET = "reset";

    private final String logTag = "POSITION";

    /**
     * Pixels one arrow press moves an edge; the clamps after each move stop the last press exactly
     * at a limit.
     */
    private static int moveStep = 2;

    private ImageView dpadImage;

    /**
     * False moves the pressed edge inward toward the centre, true moves it outward toward the
     * screen edge; Enter toggles it together with the pad image.
     */
    private boolean padActive = false;

    /**
     * Per-mode limits set in setBoundsForMode. left and top are the furthest an edge may move
     * inward; width and height are the full output size.
     */
    private ScreenBounds bounds = new ScreenBounds();

    /**
     * Added to left and top in the save and subtracted from every limit in onKeyDown; onCreate
     * sets all of it to zero, so the limits are the raw bounds.
     */
    private ScreenPosition offset = new ScreenPosition();

    /**
     * Current picture area in output pixels. Right and bottom are inclusive, so right equals left
     * plus width minus one.
     */
    private ScreenPosition position = new ScreenPosition();

    private ScreenPositionManager positionManager;

    /**
     * Fraction of each side that an edge may move inward; setBoundsForMode turns it into pixel
     * margins.
     */
    private static double scaleFactor = 0.08;

    private static String videoDisablePath = "/sys/class/video/disable_video";

    private static String displayWrRegPath = "/sys/class/display/wr_reg";

    private static String fb0FreeScaleAxisPath   = "/sys/class/graphics/fb0/free_scale_axis";

    private static String fb0FreeScalePath  = "/sys/class/graphics/fb0/free_scale";

    private static String fb1FreeScalePath = "/sys/class/graphics/fb1/free_scale";

    private static String videoAxisPath = "/sys/class/video/axis";

    private static String displayAxisPath = "/sys/class/display/axis";

    private static String ppscalerPath   = "/sys/class/ppmgr/ppscaler";

    private static String fb0BlankPath   = "/sys/class/graphics/fb0/blank";

    /**
     * Broadcast action and extra names; the strings must match exactly what the receiver of these
     * broadcasts expects.
     */
    private final String ACTION_POSITION_CHANGE = "android.intent.action.OUTPUTPOSITION_CHANGE";

    private final String ACTION_POSITION_CANCEL = "android.intent.action.OUTPUTPOSITION_CANCEL";

    private final String ACTION_POSITION_SAVE = "android.intent.action.OUTPUTPOSITION_SAVE";

    private final String ACTION_POSITION_DEFAULT_SAVE = "android.intent.action.OUTPUTPOSITION_DEFAULT_SAVE";

    private final String EXTRA_X = "output_position_x";

    private final String EXTRA_Y = "output_position_y";

    private final String EXTRA_W = "output_position_w";

    private final String EXTRA_H = "output_position_h";

    private final String EXTRA_MODE = "output_position_mode";

    private String outputMode = "";

    /**
     * Mode names from resources, indexed 0 to 6; setBoundsForMode and loadPositionForMode compare
     * outputMode against them in the same order.
     */
    private String[] positionEntries;

    // 原始屏幕可视区域的起始位置
    private String originX = "";

    private String originY = "";

    // 原始屏幕可视区域的宽高
    private String outputWidth = "";

    private String outputHeight = "";

    /**
     * Chosen once in onCreate; decides whether applyPosition calls the manager directly or sends a
     * broadcast.
     */
    private boolean hasPositionManager = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, since the framework throws if a
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_screen_settings);

        ((TextView) findViewById(R.id.tv_screen_settings_explanation)).setText(Html.fromHtml(getString(R.string.adjust_screen_explanation), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id = 0;

                Drawable drawable = null;

                // Any image tag whose source contains "1" gets the remote back-button drawable;
                // any other source gets null.
                if (source.contains("1")) {
                    id = R.drawable.remote_button_back;
                }

                if (id != 0) {
                    drawable = getResources().getDrawable(id);
                }

                if (drawable != null) {
                    // A drawable with no bounds is drawn at zero size inside the text, so it is
                    // given its intrinsic size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }

                return drawable;
            }
        }, null));

        dpadImage = findViewById(R.id.iv_dpad);

        positionManager = new ScreenPositionManager(this);
        // isWork is asked only once; initPostion runs only when it reports true.
        hasPositionManager = positionManager.isWork();
        if (hasPositionManager)
            positionManager.initPostion();

        outputMode = SystemProperties.get("ubootenv.var.outputmode");
        positionEntries = getResources().getStringArray(R.array.position_entries);
        // Bounds must be set before any key press, since every limit in onKeyDown reads them. A
        // mode matching none of the seven entries leaves them all zero.
        setBoundsForMode();
        // Fills the four strings parsed below. If the mode matches no entry they stay empty.
        loadPositionForMode(outputMode);

        offset.left = 0;
        offset.top = 0;
        offset.right  = 0;
        offset.bottom = 0;
        offset.width =0;
        offset.height=0;

        try {
            position.width = Integer.valueOf(outputWidth);
            position.height = Integer.valueOf(outputHeight);
            position.left = Integer.valueOf(originX);
            position.top = Integer.valueOf(originY);
        } catch (NumberFormatException e) {
            // A mode matching no entry, or a stored value that is no number, leaves no area to
            // adjust: the screen closes.
            finish();
            return;
        }
        // Inclusive edges: a 1280 by 720 area at 0,0 gives right 1279 and bottom 719.
        position.right = position.width + position.left - 1;
        position.bottom = position.height + position.top - 1;

        // Every session starts from 90% of the stored area, applied at once.
        setDefault(0.9f);
        // Writes 1 to both framebuffer free_scale nodes; writeFile skips a node that does not
        // exist.
        writeFile(fb0FreeScalePath,"1");
        writeFile(fb1FreeScalePath,"1");

        // With the reset extra, the 90% area has already been applied and the screen closes
        // without a save broadcast.
        if (getIntent().hasExtra(EXTRA_RESET)) {
            finish();
        }

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    /**
     * Rebuilds position from the stored strings, scales width and height by n and centres the
     * result in the stored area. For 1280 by 720 at 0,0 and n 0.9: size 1152 by 648, left 0 +
     * 128/2 = 64, top 0 + 72/2 = 36, right 64 + 1152 - 1 = 1215, bottom 36 + 648 - 1 = 683. With n
     * 1.0 the stored area comes back unchanged.
     */
    public void setDefault(float n){
        position.width = Integer.valueOf(outputWidth);
        position.height = Integer.valueOf(outputHeight);
        position.left = Integer.valueOf(originX);
        position.top = Integer.valueOf(originY);

        int destW = (int)(n*position.width);
        int destH=  (int)(n*position.height);

        position.left += (position.width-destW)/2;
        position.top += (position.height-destH)/2;
        position.height = destH;
        position.width = destW;

        position.right = position.width + position.left - 1;
        position.bottom = position.height + position.top - 1;

        applyPosition(position.left,position.top,position.right,position.bottom,0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (position.left + offset.left < 0) {
            }
            if (position.top + offset.top < 0) {
            }

            // Width and height are rebuilt from the inclusive edges and rounded down to even: left
            // 64 and right 1216 give 1153, which is saved as 1152.
            position.width = position.right - position.left + 1;
            position.height = position.bottom - position.top + 1;

            if (position.width % 2 == 1) {
                position.width--;
            }

            if (position.height % 2 == 1) {
                position.height--;
            }

            // The box's settings keep the adjusted area for this output mode.
            Intent saveIntent = new Intent(ACTION_POSITION_SAVE);
            // Unlike the change broadcast, which carries right and bottom under the W and H keys,
            // the save carries x, y and the even size.
            saveIntent.putExtra(EXTRA_X, position.left + offset.left);
            saveIntent.putExtra(EXTRA_Y, position.top + offset.top);
            saveIntent.putExtra(EXTRA_W, position.width);
            saveIntent.putExtra(EXTRA_H, position.height);
            sendBroadcast(saveIntent);

            // finish is called here because returning true below skips the default back handling.
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (padActive) {
                // Outward: top moves up, but no further than 0.
                if (position.top > -offset.top) {
                    position.top -= moveStep;

                    if (position.top < -offset.top) {
                        position.top = -offset.top;
                    }

                    applyPosition(position.left,position.top,position.right,position.bottom,0);
                }
            } else {
                // Inward: top moves down, but no further than bounds.top. In 720p that limit is
                // (int)(720 * 0.08) = 57, so from 56 one press gives 58 and the clamp sets 57.
                if (position.top < bounds.top - offset.top) {
                    position.top += moveStep;

                    if (position.top > bounds.top - offset.top) {
                        position.top = bounds.top - offset.top;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (padActive) {
                // Outward: bottom may reach the full height, 720 in 720p.
                if (position.bottom < bounds.height - offset.top) {
                    position.bottom += moveStep;

                    if (position.bottom > bounds.height - offset.top) {
                        position.bottom = bounds.height - offset.top;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            } else {
                // Inward: the limit is the full height less the top margin, 720 - 57 = 663 in
                // 720p.
                if (position.bottom > bounds.height - offset.top - bounds.top) {
                    position.bottom -= moveStep;

                    if (position.bottom < bounds.height - offset.top - bounds.top) {
                        position.bottom = bounds.height - offset.top - bounds.top;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (padActive) {
                // Outward: left moves toward 0 and stops there.
                if (position.left > -offset.left) {
                    position.left -= moveStep;

                    if (position.left < -offset.left) {
                        position.left = -offset.left;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            } else {
                // Inward: left stops at bounds.left, (int)(1280 * 0.08) = 102 in 720p.
                if (position.left < bounds.left - offset.left) {
                    position.left += moveStep;

                    if (position.left > bounds.left - offset.left) {
                        position.left = bounds.left - offset.left;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (padActive) {
                // Outward: right may reach the full width, 1280 in 720p.
                if (position.right < bounds.width - offset.left) {
                    position.right += moveStep;

                    if (position.right > bounds.width - offset.left) {
                        position.right = bounds.width - offset.left;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            } else {
                // Inward: the limit is the full width less the left margin, 1280 - 102 = 1178 in
                // 720p.
                if (position.right > bounds.width - offset.left - bounds.left) {
                    position.right -= moveStep;

                    if (position.right < bounds.width - offset.left - bounds.left) {
                        position.right = bounds.width - offset.left - bounds.left;
                    }

                    applyPosition(position.left, position.top, position.right, position.bottom, 0);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
            // The pad image shows which direction the arrows now move the edges.
            if (padActive) {
                dpadImage.setImageResource(R.drawable.display_pad_in);
                padActive = false;
            } else {
                dpadImage.setImageResource(R.drawable.display_pad_out);
                padActive = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Re-applies the stored area unscaled, dropping all edge moves made so far.
            setDefault(1.0f);
        }

        // Every key is consumed, including ones not handled above, so none reach the default
        // handling.
        return true;
    }

    /**
     * Mode is 0 in every call here. With the manager the edges go straight to it; otherwise a
     * change broadcast carries them, with right and bottom under the W and H keys.
     */
    private void applyPosition(int left, int top, int right, int bottom, int mode) {
        if (hasPositionManager) {
            positionManager.setPosition(left, top, right, bottom, mode);
        } else {
            Intent outIntent = new Intent(ACTION_POSITION_CHANGE);
            outIntent.putExtra(EXTRA_X, left);
            outIntent.putExtra(EXTRA_Y, top);
            outIntent.putExtra(EXTRA_W, right);
            outIntent.putExtra(EXTRA_H, bottom);
            outIntent.putExtra(EXTRA_MODE, mode);
            sendBroadcast(outIntent);
        }
    }

    /**
     * Writes content only when the path exists. FileWriter replaces the file's contents, the
     * writer is closed even if the write fails, and an IOException is logged, not thrown.
     */
    public void writeFile(String filePath,String content){
        File file = new File(filePath);
        if(file.exists()){
            try {
                BufferedWriter bufw = new BufferedWriter(new FileWriter(file), 32);
                try {
                    Log.d(logTag, "set"+filePath+": " + content);
                    bufw.write(content);
                } finally {
                    bufw.close();
                }
            } catch (IOException e) {
                Log.e(logTag, "IOException when write " + file);
            }
        }
    }

    /**
     * Each mode gets its full size plus inward margins of 8% of each side. For 1920 by 1080: left
     * (int)153.6 = 153, top (int)86.4 = 86, right (int)2073.6 = 2073, bottom (int)1166.4 = 1166.
     * Entries 0 and 1 share 720 by 480, 2 and 3 share 720 by 576, 4 is 1280 by 720, and 5 and 6
     * are 1920 by 1080.
     */
    private void setBoundsForMode() {
        // set bounds
        if (outputMode.equals(positionEntries[0]) || outputMode.equals(positionEntries[1])) {
            bounds.left  = (int)(720 * scaleFactor);
            bounds.right = (int)(720 * (1 + scaleFactor));
            bounds.width = 720;
            bounds.top   = (int)(480 * scaleFactor);
            bounds.bottom = (int)(480 * (1 + scaleFactor));
            bounds.height = 480;
        } else if (outputMode.equals(positionEntries[2]) || outputMode.equals(positionEntries[3])) {
            bounds.left  = (int)(720 * scaleFactor);
            bounds.right = (int)(720 * (1 + scaleFactor));
            bounds.width = 720;
            bounds.top   = (int)(576 * scaleFactor);
            bounds.bottom = (int)(576 * (1 + scaleFactor));
            bounds.height = 576;
        } else if(outputMode.equals(positionEntries[4])) {
            bounds.left  = (int)(1280 * scaleFactor);
            bounds.right = (int)(1280 * (1 + scaleFactor));
            bounds.width = 1280;
            bounds.top   = (int)(720 * scaleFactor);
            bounds.bottom = (int)(720 * (1 + scaleFactor));
            bounds.height = 720;
        } else if (outputMode.equals(positionEntries[5]) || outputMode.equals(positionEntries[6])) {
            bounds.left  = (int)(1920 * scaleFactor);
            bounds.right = (int)(1920 * (1 + scaleFactor));
            bounds.width = 1920;
            bounds.top   = (int)(1080 * scaleFactor);
            bounds.bottom = (int)(1080 * (1 + scaleFactor));
            bounds.height = 1080;
        }
    }

    /**
     * Reads the four stored values for the matching mode from system properties named after that
     * mode. An empty property falls back to origin 0 and the mode's full size, so an unset 720p
     * entry gives "0", "0", "1280", "720". A mode matching no entry leaves all four empty.
     */
    private void loadPositionForMode(String mode) {
        if (mode.equals(positionEntries[0])) {
            originX = SystemProperties.get("ubootenv.var.480ioutputx");
            originY = SystemProperties.get("ubootenv.var.480ioutputy");
            outputWidth = SystemProperties.get("ubootenv.var.480ioutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.480ioutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(720);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(480);
            }
        } else if (mode.equals(positionEntries[1])) {
            originX = SystemProperties.get("ubootenv.var.480poutputx");
            originY = SystemProperties.get("ubootenv.var.480poutputy");
            outputWidth = SystemProperties.get("ubootenv.var.480poutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.480poutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(720);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(480);
            }
        } else if (mode.equals(positionEntries[2])) {
            originX = SystemProperties.get("ubootenv.var.576ioutputx");
            originY = SystemProperties.get("ubootenv.var.576ioutputy");
            outputWidth = SystemProperties.get("ubootenv.var.576ioutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.576ioutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(720);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(576);
            }
        } else if (mode.equals(positionEntries[3])) {
            originX = SystemProperties.get("ubootenv.var.576poutputx");
            originY = SystemProperties.get("ubootenv.var.576poutputy");
            outputWidth = SystemProperties.get("ubootenv.var.576poutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.576poutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(720);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(576);
            }
        } else if (mode.equals(positionEntries[4])) {
            originX = SystemProperties.get("ubootenv.var.720poutputx");
            originY = SystemProperties.get("ubootenv.var.720poutputy");
            outputWidth = SystemProperties.get("ubootenv.var.720poutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.720poutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(1280);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(720);
            }
        } else if (mode.equals(positionEntries[5])) {
            originX = SystemProperties.get("ubootenv.var.1080ioutputx");
            originY = SystemProperties.get("ubootenv.var.1080ioutputy");
            outputWidth = SystemProperties.get("ubootenv.var.1080ioutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.1080ioutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(1920);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(1080);
            }
        } else if (mode.equals(positionEntries[6])) {
            originX = SystemProperties.get("ubootenv.var.1080poutputx");
            originY = SystemProperties.get("ubootenv.var.1080poutputy");
            outputWidth = SystemProperties.get("ubootenv.var.1080poutputwidth");
            outputHeight = SystemProperties.get("ubootenv.var.1080poutputheight");
            if (originX.equals("")) {
                originX = "0";
            }
            if (originY.equals("")) {
                originY = "0";
            }
            if (outputWidth.equals("")) {
                outputWidth = String.valueOf(1920);
            }
            if (outputHeight.equals("")) {
                outputHeight = String.valueOf(1080);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Margins and full size for one output mode, filled only by setBoundsForMode.
     */
    private class ScreenBounds {

        private int left;
        private int top;
        private int right;
        private int bottom;

        private int width;
        private int height;
    }

    /**
     * Edge and size holder used both for the live area and for offset.
     */
    private class ScreenPosition {

        private int left;
        private int top;
        private int right;
        private int bottom;

        private int width;
        private int height;
    }

}
