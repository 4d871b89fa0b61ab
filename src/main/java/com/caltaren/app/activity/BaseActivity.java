/*
 * Base screen that turns dedicated remote keys into screen switches, forces display density by
 * screen height, and runs a bookmark sync loop while the screen is in the foreground. Most key
 * actions start the target screen without a transition and finish this one. The refresh and aspect
 * keys call hooks that do nothing here, and the settings key opens system settings without
 * finishing. The sync loop starts in onResume and is removed in onPause.
 */
package com.caltaren.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.remote.RemoteUtils;

@SuppressLint("Registered")
public class BaseActivity extends Activity {

    /**
     * The adjustment below runs only once for each activity instance.
     */
    private boolean resourcesAdjusted = false;

    private Handler handler = new Handler();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ViewGroup decorView = getWindow().getDecorView() instanceof ViewGroup ? (ViewGroup) getWindow().getDecorView() : null;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback in onPause, paired with starting it in onResume, keeps the
        // sync loop to the foreground.
        stopBookmarkSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBookmarkSync();
    }

    /**
     * Heights from 641 to 1000 px get 160 dpi and density 1.0; heights from 1001 to 1299 get 240
     * dpi and 1.5. A 1280×720 screen and a 1920×1080 screen (1920/1.5 × 1080/1.5) both lay out as
     * 1280×720 dp. Other heights keep their metrics, but updateConfiguration is still called.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (!resourcesAdjusted) {
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            if (displayMetrics.heightPixels > 640 && displayMetrics.heightPixels <= 1000) {
                // Configuration.densityDpi exists only from API 17, so older devices get only the
                // metrics changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    configuration.densityDpi = 160;
                displayMetrics.density = 1.0f;
                displayMetrics.densityDpi = 160;
                displayMetrics.scaledDensity = 1.0f;
                displayMetrics.xdpi = 160;
                displayMetrics.ydpi = 160;
            } else if (displayMetrics.heightPixels > 1000 && displayMetrics.heightPixels < 1300) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    configuration.densityDpi = 240;
                displayMetrics.density = 1.5f;
                displayMetrics.densityDpi = 240;
                displayMetrics.scaledDensity = 1.5f;
                displayMetrics.xdpi = 240;
                displayMetrics.ydpi = 240;
            }
            resources.updateConfiguration(configuration, displayMetrics);
            resourcesAdjusted = true;
        }
        return resources;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events act, and the first matching key wins. The event is still passed to
        // super, so the focused views see it as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            int keyCode = event.getKeyCode();

            if (RemoteUtils.isTvGuide(keyCode))
                openTV();
            else if (RemoteUtils.isVodPressed(keyCode))
                openVOD();
            else if (RemoteUtils.isFavButton(keyCode))
                openFav();
            else if (RemoteUtils.isAppsPressed(keyCode))
                openApps();
            else if (RemoteUtils.isSearchPressed(keyCode))
                openSearch();
            else if (RemoteUtils.isSettings(keyCode))
                openSettings();
            else if (RemoteUtils.isMusicPressed(keyCode))
                openTeleteka();
            else if (RemoteUtils.isRefresh(keyCode))
                refreshPressed();
            else if (RemoteUtils.isAspect(keyCode))
                aspectPressed();

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * No-op hook for subclasses that handle the aspect key.
     */
    protected void aspectPressed() {
        // Empty
    }

    /**
     * No-op hook for subclasses that handle the refresh key.
     */
    protected void refreshPressed() {
        // Empty
    }

    protected void openTeleteka() {
        launchActivityAndFinish(TtkActivity.class);
    }

    /**
     * Opens system settings on top of this screen without finishing it.
     */
    protected void openSettings() {
        Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
           startActivity(intentSettings);
    }

    protected void openApps() {
        launchActivityAndFinish(AppsActivity.class);
    }

    protected void openFav() {
        launchActivityAndFinish(FavActivity.class);
    }

    protected void openVOD() {
        launchActivityAndFinish(VodActivity.class);
    }

    protected void openSearch() {
        launchActivityAndFinish(SearchActivity.class);
    }

    protected void openTV() {
        launchActivityAndFinish(TvGuideActivity.class);
    }

    /**
     * The target screen replaces this one instead of stacking on it, with the transition animation
     * turned off.
     */
    private void launchActivityAndFinish(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * True when this app's package owns the activity that resolves as the default home screen.
     */
    public boolean isLauncher() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcherResolveInfo = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Package name of the default launcher on this device
        String defaultLauncherPackageName = launcherResolveInfo.activityInfo.packageName;
        return this.getPackageName().equals(defaultLauncherPackageName);
    }

    // private

    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if(BookmarkUtils.needSync()) {
                BookmarkUtils.sendBookmarksAsync(BaseActivity.this);
            }
            // Reschedules itself every 60 s whether or not a sync was sent; only stopBookmarkSync
            // breaks the chain.
            handler.postDelayed(syncRunnable, 60000);
        }
    };

    private void startBookmarkSync() {
        // Player, configurator and login screens never start the loop. On other screens the first
        // check runs right away during onResume.
        if (!(this instanceof BasePlayerActivity) && !(this instanceof ConfiguratorActivity) && !(this instanceof LoginActivity))
            syncRunnable.run();
    }

    private void stopBookmarkSync() {
        handler.removeCallbacks(syncRunnable);
    }

}
