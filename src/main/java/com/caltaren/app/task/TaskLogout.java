package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ClientService;

/**
 * Задача выхода пользователя
 */

public class TaskLogout extends BaseTask {

    public interface ITaskLogout {
        void onLoggedOut();
    }

    private ITaskLogout listener;
    private boolean clearSettings;

    /**
     * With clearSettings true the stored session and settings are cleared after the server is told,
     * so the next sign-in starts from an empty form. The context is not used.
     */
    public TaskLogout(Context context, boolean clearSettings) {
        this.clearSettings = clearSettings;
    }

    public void setListener(ITaskLogout listener) {
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        ClientService.ClientLogout logout = ClientService.ClientLogout.create(TVApp.getSettings().getSsid());

        // A failed request is only recorded. The user is logged out locally either way.
        if (!logout.sendRequest()) {
            mRequestStatus = logout.requestException != null
                    ? RESULT_NO_INTERNET
                    : RESULT_ERROR;
        }

        // The whole preferences file goes, app_configurated included, which is why
        // SettingsActivity.onLoggedOut saves that flag again.
        if (clearSettings) {
            TVApp.getSettings().clearSharedPreferences();
        }
    }

    @Override
    protected void onPostExecute() {
        // Called whatever the request gave, so the waiting dialog is always dismissed.
        if (listener != null) {
            listener.onLoggedOut();
        }
    }
}
