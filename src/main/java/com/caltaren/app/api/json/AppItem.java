/*
 * Describes an app parsed from JSON and handles launching it. verifyAppsStatus asks the package
 * manager whether the package is present and compares versions. launchApp then uses those flags to
 * start the app, open its store page, or do nothing.
 */
package com.caltaren.app.api.json;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.caltaren.app.sqlite.DatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AppItem extends JsonService.ProtoItem {
    public String name;
    public String description;
    public String icon;
    public int[] category;
    public int app_id;
    public String package_name;
    public String version;

    public boolean needUpdate;
    public boolean installed;

    /**
     * Transient, so Gson neither writes nor reads it.
     */
    public transient Drawable preloadedIcon;

    public String path;

    public int launchCount;

    public boolean isFavorite;

    public boolean forbidden;

    public boolean onBox;

    public boolean hidden;

    public boolean requiresKeyboard;

    public int getId() {
        return app_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription(String language) {
        return description;
    }

    public void launchApp(final Context ctx) {
        verifyAppsStatus(ctx);
        // An installed app whose needUpdate flag is set is neither started nor sent to the store.
        if (installed) {
            if(!needUpdate) {
                try {
                    // Launch data is recorded before the start attempt, so it is counted even if
                    // starting fails.
                    DatabaseHelper.getInstance().updateLaunchData(this);

                    Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(this.package_name);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.getApplicationContext().startActivity(intent);
                } catch (Throwable t) {
                    // getLaunchIntentForPackage yields null for a package with no launcher
                    // activity, so setFlags then throws and control falls through to the store
                    // page.
                    installApp(ctx);
                }
            }
        } else {
            installApp(ctx);
        }
    }

    private void installApp(Context context) {
        // Only paths containing the Play Store host are opened; any other path makes this a no-op.
        if(isGplayApp()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
        }
    }

    private boolean isGplayApp() {
        return this.path.contains("play.google.com");
    }

    public static List<AppItem> parseList(String value) {
        // A TypeToken supplies the generic List type; the plain Gson used here has no Date
        // adapter.
        return new Gson().fromJson(value, new TypeToken<List<AppItem>>() {
        }.getType());
    }

    public String getIconUrl() {
        return icon;
    }

    public int[] getCategory() {
        return this.category;
    }

    public void verifyAppsStatus(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        PackageInfo packInfo;
        try {
            // Throws for a package that is not installed, which leaves installed false and
            // needUpdate at its previous value.
            packInfo = pm.getPackageInfo(this.package_name, 0);

            // на случай если не версия, а код никогда не ставится обновление
            if (this.version == null || this.version.length() == 0 || isGplayApp()) {
                this.needUpdate = false;
            } else if (packInfo.versionName != null) {
                // The stored version may be a version name or a version code; e.g. version "42"
                // against versionName "1.3" and versionCode 42 matches the code, so needUpdate is
                // false.
                this.needUpdate = !(this.version.equals(packInfo.versionName)
                        || this.version.equals(String.valueOf(packInfo.versionCode)));
            } else {
                this.needUpdate = !this.version.equals(String.valueOf(packInfo.versionCode));
            }

            installed = true;
        } catch (Throwable t) {
            installed = false;
        }
    }
}
