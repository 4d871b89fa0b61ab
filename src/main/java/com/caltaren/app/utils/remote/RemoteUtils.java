/*
 * Loads one remote key layout from the JSON files under assets/keylayouts into a static
 * RemoteController and answers whether a key code means a given action. init picks the layout in
 * this order: the saved name, then the default from InStaticMemorySettings if that file exists,
 * then iptvhub, then the first file. selectControllerAtPosition and getSelectedLayoutIndex use
 * indices into listLayoutFileNames, whose order listLayoutNames follows. init must run before any
 * query, since the controller is null until then.
 */
package com.caltaren.app.utils.remote;

import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.caltaren.app.TVApp;
import com.caltaren.app.utils.InStaticMemorySettings;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RemoteUtils {
    private static RemoteController controller;

    private RemoteUtils() {
    }

    /**
     * The saved name is not checked against the file list. A name whose asset is gone fails to
     * open and falls to the catch, as does an empty folder at get(0); both leave a layout built
     * from "{}", with every key at -1.
     */
    public static void init() {
        try {
            List<String> layoutFileNames = listLayoutFileNames();
            String currentControllerName = TVApp.getSettings().getKeyLayoutName();
            if (currentControllerName == null) {
                if (InStaticMemorySettings.defaultKeyLayout != null && layoutFileNames.contains(InStaticMemorySettings.defaultKeyLayout)) {
                    currentControllerName = InStaticMemorySettings.defaultKeyLayout;
                } else if (layoutFileNames.contains("iptvhub")) {
                    currentControllerName = "iptvhub";
                } else {
                    currentControllerName = layoutFileNames.get(0);
                }
            }
            String config = readAssetText("keylayouts/" + currentControllerName);
            controller = new Gson().fromJson(config, RemoteController.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            controller = new Gson().fromJson("{}", RemoteController.class);
        }
    }

    /**
     * Reads the asset as UTF-8 line by line, adding a newline after each line, so the text always
     * ends with one.
     */
    private static String readAssetText(String assetsPath) throws IOException {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = TVApp.getInstance().getAssets().open(assetsPath);
        BufferedReader input = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
        String line;
        while ((line = input.readLine()) != null) {
            returnString.append(line).append('\n');
        }
        input.close();

        return returnString.toString();
    }

    /**
     * position indexes listLayoutFileNames; an out-of-range value throws inside the try, so
     * nothing is saved or reloaded.
     */
    public static void selectControllerAtPosition(int position) {
        try {
            List<String> layoutFileNames = listLayoutFileNames();
            String fileName = layoutFileNames.get(position);
            // Saved before init, which reads the name back from settings.
            TVApp.getSettings().setKeyLayoutName(fileName);
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the index of the saved layout, or of iptvhub when none is saved, and 0 when that
     * name is absent. Example: files [a, iptvhub, b] with nothing saved give 1.
     */
    public static int getSelectedLayoutIndex() {
        List<String> layoutFileNames = listLayoutFileNames();
        String currentControllerName = TVApp.getSettings().getKeyLayoutName();
        int index;

        if (currentControllerName != null) {
            index = layoutFileNames.indexOf(currentControllerName);
        } else {
            index = layoutFileNames.indexOf("iptvhub");
        }
        if (index < 0) {
            index = 0;
        }

        return index;
    }

    /**
     * Names come in the order AssetManager.list gives them, and the list is empty on an
     * IOException. Arrays.asList makes a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<String> listLayoutFileNames() {
        List<String> result;
        try {
            AssetManager am = TVApp.getInstance().getAssets();
            String[] availableControllers = am.list("keylayouts");
            result = Arrays.asList(availableControllers);
        } catch (IOException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Uses each layout's controllerName, or its file name when that is absent. The first file that
     * fails to read or parse stops the loop, so the list then stops short of the file list.
     */
    public static List<String> listLayoutNames() {
        List<String> result = new ArrayList<>();

        try {
            List<String> layoutFileNames = listLayoutFileNames();
            for (String fileName : layoutFileNames) {
                String config = readAssetText("keylayouts/" + fileName);
                RemoteController newController = new Gson().fromJson(config, RemoteController.class);
                String name = newController.controllerName != null ? newController.controllerName : fileName;
                result.add(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * These color getters return -1 when the layout leaves that color unmapped.
     */
    public static int getRedKeyMapping() {
        return controller.keyRedButton;
    }

    public static int getYellowKeyMapping() {
        return controller.keyYellowButton;
    }

    public static int getGreenKeyMapping() {
        return controller.keyGreenButton;
    }

    public static int getBlueKeyMapping() {
        return controller.keyBlueButton;
    }

    public static boolean isRefresh(int keyCode) {
        return controller.keyRefresh == keyCode;
    }

    public static boolean isTvGuide(int keyCode) {
        return controller.keyTvGuide == keyCode;
    }

    public static boolean isSettings(int keyCode) {
        return controller.keySettings == keyCode;
    }

    public static boolean isBlueButton(int keyCode) {
        // Also accepts the platform INFO key.
        return controller.keyBlueButton == keyCode || keyCode == KeyEvent.KEYCODE_INFO;
    }

    public static boolean isYellowButton(int keyCode) {
        return controller.keyYellowButton == keyCode;
    }

    public static boolean isFavButton(int keyCode) {
        return controller.keyFavorite == keyCode;
    }

    public static boolean isGreenButton(int keyCode) {
        return controller.keyGreenButton == keyCode;
    }

    public static boolean isRedButton(int keyCode) {
        return controller.keyRedButton == keyCode;
    }

    public static boolean isPip(int keyCode) {
        return controller.keyPip == keyCode;
    }

    public static boolean isAspect(int keyCode) {
        return controller.keyWide == keyCode;
    }

    /**
     * Stop, left and right use fixed platform codes and ignore the layout.
     */
    public static boolean isStop(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    public static boolean isUpPressed(int keyCode) {
        // Up counts the layout's channel-down key, and isDownPressed below counts the channel-up
        // key, besides the D-pad.
        return controller.keyChannelDown == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode;
    }

    public static boolean isDownPressed(int keyCode) {
        return controller.keyChannelUp == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode;
    }

    public static boolean isLeftPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    public static boolean isRightPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    public static boolean isChannelUpPressed(int keyCode) {
        // Channel up and down also accept the matching D-pad keys, while isChPlusPressed and
        // isChMinusPressed check only the layout.
        return controller.keyChannelUp == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode;
    }

    public static boolean isChannelDownPressed(int keyCode) {
        return controller.keyChannelDown == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode;
    }

    public static boolean isPlayPauseButton(int keyCode) {
        // The layout's OK key also counts as play/pause.
        return controller.keyOk == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode;
    }

    public static boolean isChPlusPressed(int keyCode) {
        return controller.keyChannelUp == keyCode;
    }

    public static boolean isChMinusPressed(int keyCode) {
        return controller.keyChannelDown == keyCode;
    }

    public static boolean isVodPressed(int keyCode) {
        return controller.keyVod == keyCode;
    }

    public static boolean isAppsPressed(int keyCode) {
        return controller.keyApps == keyCode;
    }

    public static boolean isMusicPressed(int keyCode) {
        return controller.keyMusic == keyCode;
    }

    public static boolean isSearchPressed(int keyCode) {
        return controller.keySearch == keyCode;
    }

}
