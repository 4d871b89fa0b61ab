/*
 * Keeps the app's persistent settings in a private SharedPreferences file and caches
 * server-supplied objects in fields. Client settings, media time zones, the image template and VOD
 * genres are stored both in a field and as a string in preferences. Their getters fill the field
 * lazily, parsing the string with Gson on first use. Several getters assert that a value was saved
 * earlier, so saveMediaZoneInfo must run before getMediaZoneInfo or getWatchZone. The same holds
 * for saveClientSettings and saveImageTemplate. Plain values use the KEY_ constants with the
 * generic get and save helpers, whose defaults differ by type.
 */
package com.caltaren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.brtvbox.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;

import junit.framework.Assert;

public class Settings {
    public static final String KEY_STREAM_QUALITY = "stream_quality";
    public static final String KEY_TV_GENRE_FILTER_ID = "tv_genre_filter_id";
    public static final int INVALID_NUMBER = -1;
    public static final String KEY_LAST_ASPECT_INDEX = "last_aspect_index";
    public static final String KEY_LAST_SORT_INDEX = "last_sort_index";
    public static final String KEY_LAST_LOGIN = "last_login";
    public static final String KEY_TIME_ZONE_NAME = "time_zone_name";
    public static final String KEY_LAST_TV_CHANNELS_CACHE = "last_tv_channels_cache";
    public static final String KEY_GUIDE_UPDATE_DIFF = "GUIDE_UPDATE_DIFF";
    public static final String KEY_SHIFT_TIMEZONE_NAME = "shift_time_zone_name";
    public static final String KEY_MAX_RECORDING_COUNT = "max_recording_count";
    public static final String KEY_LAST_RADIO_CHANNELS_CACHE = "last_radio_channels_cache";
    public static final String KEY_LAST_TTK_CHANNELS_CACHE = "last_ttk_channels_cache";
    public static final String KEY_LAST_TV_GENRES_CACHE = "last_tv_genres_cache";
    public static final String KEY_APP_CONFIGURATED = "app_configurated";
    public static final String KEY_NEED_REMEMBER = "remember";
    public static final String KEY_ATTEMPT_LOGIN = "attempt_login";
    public static final String KEY_LAST_CHANNEL_NUMBER = "last_channel_number";
    public static final String KEY_LAST_WHATS_NEW_VERSION = "LAST_WHATS_NEW_VERSION";
    public static final String KEY_LAST_LOCALE = "last_locale";
    public static final String KEY_LAST_GUIDE_DATA_CLEAR = "last_guide_data_clear";
    public static final String KEY_WAKEUP_TIME = "wakeup_time";

    protected static final String NOTIFY_NEW_VERSION = "NOTIFY_NEW_VERSION.fl";

    public static final int SHOW_APPS_ALL = 0;
    public static final int SHOW_APPS_KEYBOARD = 1;
    public static final int SHOW_APPS_FAV = 2;
    public static final int SHOW_APPS_INSTALLED = 3;

    private static int screenDensity;
    private MediaService.MediaTimeZone currentTimeZone = null;
    private final SharedPreferences preferences;
    private Context context;
    private ClientService.ClientAppSettings clientAppSettings;
    private ClientService.ClientSettings clientSettings;
    private MediaService.MediaTimeZone[] mediaZones;
    private String imageTemplate;
    private ContentService.ContentGenres vodGenres;

    /**
     * Package-private, so instances are created from within com.caltaren.app. Reads the display
     * density once into the static screenDensity, which each new instance overwrites.
     */
    Settings(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("user_info_v10", Context.MODE_PRIVATE);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;
    }

    public void saveClientAppSettings(ClientService.ClientAppSettings clientAppSettings) {
        // These asserts guarantee the session id path exists, which getSsid later dereferences
        // without checks.
        Assert.assertNotNull(clientAppSettings);
        Assert.assertNotNull(clientAppSettings.appSettings);
        Assert.assertNotNull(clientAppSettings.clientCredentials);
        Assert.assertNotNull(clientAppSettings.clientCredentials.sessionID);

        this.clientAppSettings = clientAppSettings;
        // The object's toString form is stored; getClientAppSettings parses it back with Gson.
        preferences.edit().putString("app_settings", clientAppSettings.toString()).apply();
    }

    public ClientService.ClientAppSettings getClientAppSettings() {
        // Parses only on first use; afterwards the field is returned until clearSharedPreferences
        // resets it.
        if (clientAppSettings == null && preferences.contains("app_settings")) {
            clientAppSettings = new Gson()
                    .fromJson(preferences.getString("app_settings", null),
                            ClientService.ClientAppSettings.class);
        }
        return clientAppSettings;
    }

    public String getSsid() {
        if (clientAppSettings == null) {
            getClientAppSettings();
        }
        // Returns null when nothing was ever saved.
        return clientAppSettings == null ? null : clientAppSettings.clientCredentials.sessionID;
    }

    public String getWatchZone() {
        String id = null;
        // Date.getTimezoneOffset is minutes west of UTC, so negating it gives minutes east. For
        // example, UTC+3 gives -180, negated to 180, which is then compared with each zone's
        // utcOffset.
        int offset = -(new Date().getTimezoneOffset());
        // The cached zone is reused while the device offset is unchanged. A change, such as a
        // daylight-saving switch, triggers a new search.
        if (currentTimeZone != null && currentTimeZone.utcOffset == offset) {
            id = currentTimeZone.id;
        } else {
            MediaService.MediaTimeZone zones[] = getMediaZoneInfo();
            if (zones != null) {
                for (MediaService.MediaTimeZone tz : zones) {
                    if (tz.utcOffset == offset) {
                        id = tz.id;
                        currentTimeZone = tz;
                        break;
                    }
                }
            }
        }
        // Null when no saved zone has the current offset.
        return id;
    }

    public MediaService.MediaTimeZone[] getMediaZoneInfo() {
        if (mediaZones == null) {
            // Fails when saveMediaZoneInfo has never run, or after clearSharedPreferences if the
            // field was not yet filled.
            Assert.assertTrue(preferences.contains("media_zones"));
            mediaZones = new Gson().fromJson(preferences.getString("media_zones", null),
                    MediaService.MediaTimeZone[].class);
        }
        return mediaZones;
    }

    public void saveMediaZoneInfo(MediaService.MediaTimeZone tz[]) {
        this.mediaZones = tz;
        preferences.edit().putString("media_zones", JsonApiObject.getGson().toJson(tz)).apply();
    }

    public ClientService.ClientSettings getClientSettings() {
        if (clientSettings == null) {
            // Asserts both that the key exists and that it parses, so a stored value that Gson
            // cannot map also fails here.
            Assert.assertTrue(preferences.contains("client_settings"));
            clientSettings = new Gson()
                    .fromJson(preferences.getString("client_settings", null),
                            ClientService.ClientSettings.class);
            Assert.assertNotNull(clientSettings);
        }
        return clientSettings;
    }

    public void saveClientSettings(ClientService.ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
        preferences.edit().putString("client_settings", clientSettings.toString()).apply();
    }

    public void setShiftTimeZoneName(String name) {
        preferences.edit().putString(Settings.KEY_SHIFT_TIMEZONE_NAME, name).apply();
    }

    public String getShiftTimeZoneName() {
        // Falls back to a string resource when nothing was saved.
        return preferences.getString(Settings.KEY_SHIFT_TIMEZONE_NAME, context.getString(R.string.timezone_user));
    }

    public void saveImageTemplate(String imageTemplate) {
        Assert.assertNotNull(imageTemplate);
        // An empty template is rejected as well as null.
        Assert.assertTrue(imageTemplate.length() > 0);
        this.imageTemplate = imageTemplate;
        preferences.edit().putString("image_template", imageTemplate).apply();
    }

    public String getImageTemplate() {
        if (imageTemplate == null) {
            Assert.assertTrue(preferences.contains("image_template"));
            imageTemplate = preferences.getString("image_template", null);
        }
        return imageTemplate;
    }

    public void setInactivityDelay(long millis) {
        // Clamped to at least two minutes, so 30000 is stored as 120000. The default when unset is
        // four hours.
        if (millis < 2 * 60 * 1000) {
            millis = 2 * 60 * 1000;
        }
        preferences.edit().putLong("inactivity_delay", millis).apply();
    }

    public long getInactivityDelay() {
        return preferences.getLong("inactivity_delay", 4 * 60 * 60 * 1000);
    }

    public void setPopupOpacity(int opacity) {
        // The opacity becomes the alpha of a black colour, and the full ARGB int is stored.
        int color = Color.argb(opacity, 0, 0, 0);
        preferences.edit().putInt("popup_color", color).apply();
    }

    public int getPopupColor() {
        final int color = 0xB2000000;
        return preferences.getInt("popup_color", color);
    }

    public void setMessagesUpdatePeriod(long timeMillis) {
        // Clamped to at least one minute; the default when unset is one hour.
        long update = timeMillis < 60L * 1000 ? 60 * 1000l : timeMillis;
        preferences.edit().putLong("message_update_period", update).apply();
    }

    public long getMessagesUpdatePeriod() {
        return preferences.getLong("message_update_period", 60 * 60 * 1000l);
    }

    public int getWakeupTime() {
        return preferences.getInt(KEY_WAKEUP_TIME, 15);
    }

    public long getGuideUpdateDiffTime() {
        // Defaults to one day in milliseconds.
        return preferences.getLong(KEY_GUIDE_UPDATE_DIFF, 86400000L);
    }

    public boolean firstLaunch() {
        // Reads true until setLaunched has stored false.
        return preferences.getBoolean("first_launch1", true);
    }

    public void setLaunched() {
        preferences.edit().putBoolean("first_launch1", false).apply();
    }

    public boolean isConfigurated() {
        return preferences.getBoolean(KEY_APP_CONFIGURATED, false);
    }

    public boolean isExternalPlayer() {
        return preferences.getBoolean("is_external_player", false);
    }

    public void setExternalPlayer(boolean isExternalPlayer) {
        // Uses commit, which writes synchronously, unlike the apply calls elsewhere.
        preferences.edit().putBoolean("is_external_player", isExternalPlayer).commit();
    }

    public boolean isNeedShowTour() {
        return preferences.getBoolean("tour", true);
    }

    public void setNeedShowTour(boolean tour) {
        preferences.edit().putBoolean("tour", tour).apply();
    }

    @Nullable
    public String getKeyLayoutName() {
        return preferences.getString("key layout", null);
    }

    public void setKeyLayoutName(String keyLayoutName) {
        preferences.edit().putString("key layout", keyLayoutName).apply();
    }

    public long getAutoLoginInterval() {
        // A fixed one-minute interval, not read from preferences.
        return 60000L;
    }

    /**
     * VOD genres live in a separate preferences file, so clearSharedPreferences does not remove
     * them.
     */
    public void saveVodGenres(ContentService.ContentGenres vodGenres) {
        this.vodGenres = vodGenres;

        VodGenresStore gs = new VodGenresStore();
        gs.save(vodGenres);
    }

    public ContentService.ContentGenres getVodGenres() {
        // Gson returns null for a null string, so this stays null until genres have been saved.
        if (this.vodGenres == null) {
            VodGenresStore gs = new VodGenresStore();
            this.vodGenres = gs.load();
        }

        return this.vodGenres;
    }

    public String getLastPassword() {
        return preferences.getString("last_password", null);
    }

    public boolean needRemember() {
        return preferences.getBoolean(KEY_NEED_REMEMBER, true);
    }

    public String getString(String key) {
        // The generic getters have different defaults: "" for strings, INVALID_NUMBER (-1) for
        // ints, 0 for longs and true for booleans.
        return preferences.getString(key, "");
    }

    public void saveString(String sKey, String value) {
        preferences.edit().putString(sKey, value).apply();
    }

    public void saveInt(String sKey, int value) {
        preferences.edit().putInt(sKey, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, INVALID_NUMBER);
    }

    public int getLastSortIndex() {
        return preferences.getInt(KEY_LAST_SORT_INDEX, 0);
    }

    public int getLastAspectIndex() {
        return preferences.getInt(KEY_LAST_ASPECT_INDEX, 0);
    }

    public int getGenreFilterId() {
        return preferences.getInt(KEY_TV_GENRE_FILTER_ID, 0);
    }

    public void saveLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // An unsaved flag reads as set, because the default is true.
        return preferences.getBoolean(key, true);
    }

    public String getLocale() {
        return preferences.getString(KEY_LAST_LOCALE, context.getString(R.string.locale_app_en));
    }

    public void setNotNotify() {
        // Changes only the in-memory flag in TVApp; nothing is written to preferences.
        TVApp.sNotifyNewVersion = false;
    }

    public boolean isNotifyNewVersion() {
        return TVApp.sNotifyNewVersion;
    }

    public void setNotify() {
        // Deletes the marker file in the app files directory.
        File file = new File(context.getFilesDir(), NOTIFY_NEW_VERSION);
        file.delete();
    }

    public void setLastAspectRatio(int aspectRatio, boolean isVod) {
        // -1 is stored as 0, the same value the getter returns when unset.
        if (aspectRatio == -1)
            aspectRatio = 0;

        // VOD playback and live playback keep separate keys.
        preferences.edit().putInt(isVod ? "ASPECT3VOD" : "ASPECT3", aspectRatio).apply();
    }

    public int getLastAspectRatio(boolean isVod) {
        return preferences.getInt(isVod ? "ASPECT3VOD" : "ASPECT3", 0);
    }


    public void clearSharedPreferences() {
        // apply clears the file asynchronously. Only the two client settings fields are reset, so
        // mediaZones, imageTemplate, vodGenres and currentTimeZone keep their cached values.
        preferences.edit().clear().apply();

        this.clientAppSettings = null;
        this.clientSettings = null;
    }

    /**
     * Stores the genres under the single key "key" in the "VodGenresSetting" preferences file,
     * using the object's toString form. Loading parses it with JsonApiObject's Gson.
     */
    private class VodGenresStore {
        void save(ContentService.ContentGenres genres) {
            SharedPreferences sp = context.getSharedPreferences("VodGenresSetting", Context.MODE_PRIVATE);
            // commit writes synchronously before save returns.
            sp.edit().putString("key", genres.toString()).commit();
        }

        ContentService.ContentGenres load() {
            SharedPreferences sp = context.getSharedPreferences("VodGenresSetting", Context.MODE_PRIVATE);
            String json = sp.getString("key", null);
            ContentService.ContentGenres genres = JsonApiObject.getGson().fromJson(json, ContentService.ContentGenres.class);

            return genres;
        }
    }
}
