package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.brtvbox.R;

import java.util.Locale;

/**
 * Задача передачи языка приложения на сервер
 */

public class TaskSetLocale extends BaseTask {

    /**
     * The value MenuActivity.checkLocale skips, so activities started while this task runs do not
     * start another one.
     */
    private static final String CHANGE_PENDING = "change_pending";

    private Context context;
    private String previousLocale;

    public TaskSetLocale(Context context) {
        this.context = context;
    }

    /**
     * Runs on the thread that calls execute, the UI thread in MenuActivity.onStart, so the pending
     * mark is stored before that onStart returns.
     */
    @Override
    protected void onPreExecute() {
        previousLocale = TVApp.getSettings().getLocale();
        TVApp.getSettings().saveString(Settings.KEY_LAST_LOCALE, CHANGE_PENDING);
    }

    @Override
    protected void doInBackground() {
        // The same language code MenuActivity.checkLocale compares with, for example "ru".
        String language = Locale.getDefault().getLanguage();

        // The server names its languages itself: Russian goes as locale_server_rus, anything else
        // as locale_server_eng.
        ClientService.SetSettings request = new ClientService.SetSettings();
        request.sessionID = TVApp.getSettings().getSsid();
        request.cs = new ClientService.ClientSettings();
        request.cs.language = language.equals(context.getString(R.string.locale_app_ru))
                ? context.getString(R.string.locale_server_rus)
                : context.getString(R.string.locale_server_eng);

        // Only an accepted change is recorded. Otherwise the previous value comes back, so the next
        // menu activity to start tries again.
        if (request.sendRequest() && request.response) {
            TVApp.getSettings().saveString(Settings.KEY_LAST_LOCALE, language);
        } else {
            mRequestStatus = request.requestException != null
                    ? RESULT_NO_INTERNET
                    : RESULT_ERROR;
            TVApp.getSettings().saveString(Settings.KEY_LAST_LOCALE, previousLocale);
        }
    }

    @Override
    protected void onPostExecute() {
        // Nobody listens: the outcome is only what was stored under KEY_LAST_LOCALE.
    }
}
