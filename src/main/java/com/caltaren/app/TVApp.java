/*
 * Sets up state shared by the whole app when the application is created: the settings object,
 * remote-key handling and two OkHttp clients, all then read through static fields and accessors.
 * The general client swaps the User-Agent of every network request for its own and logs how long
 * each call takes; the image client is cloned from it after that interceptor is added and then
 * gets shorter timeouts. getSettings and both client fields hold null until onCreate has run.
 */
package com.caltaren.app;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.caltaren.app.utils.remote.RemoteUtils;
import com.caltaren.app.utils.updater.UpdaterUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TVApp extends AppCache {

    public static String deviceId;
    private static String userAgent;

    public static final boolean HAS_ETHERNET = true;

    public static final int CALENDAR_DAYS_SPAN = 14;

    /**
     * Client for general requests: 20 s to connect, 45 s each to write and read.
     */
    public static OkHttpClient sHttpClient;
    /**
     * Clone of sHttpClient with its own timeouts of 10 s to connect and write and 30 s to read.
     */
    public static OkHttpClient sImageHttpClient;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static boolean sNotifyNewVersion = true;

    public static final float ALPHA_INACTIVE_ITEM = 0.5f;
    public static final float ALPHA_SHADOW = 0.5f;

    public static final float DECELERATION_TENSION = 1.5f;

    public static final long CHANNEL_DIAL_DELAY_MS = 2300;
    public static final long LOAD_DELAY = 900;

    public static final int ANIMATION_DURATION_FAST = 50; // ms
    public static final int ANIMATION_DURATION_SHORT = 200; // ms
    public static final int ANIMATION_DURATION_STANDARD = 400; // ms

    private static Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);
        RemoteUtils.init();

        sHttpClient = new OkHttpClient();
        sHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        sHttpClient.setWriteTimeout(45, TimeUnit.SECONDS);
        sHttpClient.setReadTimeout(45, TimeUnit.SECONDS);
        // A network interceptor runs once for each network call the client makes, so every request
        // that leaves the device gets the header below.
        sHttpClient.networkInterceptors().add(new Interceptor() {
            // Built on first use and then reused by this interceptor for every later request.
            String userAgentHeader;

            @Override
            public Response intercept(Chain chain) throws IOException {
                // SDK level, package name, app version and build ID joined by semicolons; at SDK
                // level 28 this starts with "Android28;".
                if (userAgentHeader == null)
                    userAgentHeader = "Android"+android.os.Build.VERSION.SDK_INT+";"+getPackageName()+";"+getAppVersion()+";"+android.os.Build.ID;

                // Removing before adding leaves exactly one User-Agent value instead of a second
                // one next to any already present.
                Request newRequest = chain.request().newBuilder()
                        .removeHeader("User-Agent").addHeader("User-Agent", userAgentHeader).build();

                // Uptime is not moved by changes to the wall clock, so t2 - t1 is the real time
                // until chain.proceed returns.
                long t1 = SystemClock.uptimeMillis();
                Log.v("CHAIN", "chain.proceed");
                Response response = chain.proceed(newRequest);

                Log.v("CHAIN", "chain.proceed ok");
                long t2 = SystemClock.uptimeMillis();
                Log.v("CHAIN", String.valueOf(t2-t1));
                return response;
            }
        });

        sImageHttpClient = sHttpClient.clone();
        sImageHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        sImageHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        sImageHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Null until onCreate has built the settings.
     */
    public static Settings getSettings() {
        return settings;
    }

    /**
     * A width of 0 omits the width parameter. The template takes id, imgType and variant in that
     * order, and the appended "&width=%d" takes the fourth argument, so width 300 adds
     * "&width=300".
     */
    public static String getImageUri(int imgType, int id, int variant, int width) {
        return width == 0 ? String.format(getSettings().getImageTemplate(), id, imgType, variant) : String.format(getSettings().getImageTemplate() + "&width=%d", id, imgType, variant, width);
    }

    /**
     * Cached after the first call. Its form is app version and build ID only, which differs from
     * the header the interceptor sends.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            userAgent = UpdaterUtils.getAppVersion(sInstance) + ";" + Build.ID;
        }
        return userAgent;
    }

    /**
     * Falls back to "0.0.0" when the package lookup throws NameNotFoundException.
     */
    public static String getAppVersion() {
        String name = "0.0.0";
        try {
            name = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }
}
