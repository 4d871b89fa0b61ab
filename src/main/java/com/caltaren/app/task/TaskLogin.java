package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.app.api.json.ResolveService;
import com.caltaren.brtvbox.R;

import java.net.NetworkInterface;

/**
 * Задача входа пользователя
 */

public class TaskLogin extends BaseTask {

    public interface ILoginTask {
        void onLoggedIn();
        void onLoginError(int errorType, String resultCode, String resultMessage);
        void onCanceled();
        void onWrongCredentialsProvided();
    }

    /**
     * The service cannot be used although the internet can. LoginActivity shows error_brt_title
     * for this type, error_internet for RESULT_NO_INTERNET and the login error for RESULT_ERROR.
     */
    private static final int RESULT_SERVICE_ERROR = 4;

    private ILoginTask listener;
    private Context context;
    private String login;
    private String password;
    private boolean wrongCredentials;
    private String resultCode;
    private String resultMessage;

    /**
     * Null login and password sign in again with the credentials stored by the last sign-in.
     */
    public TaskLogin(Context context, String login, String password) {
        this.context = context;
        this.login = login;
        this.password = password;
    }

    public void setListener(ILoginTask listener) {
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        if (login == null && password == null) {
            ClientService.ClientAppSettings storedSettings = TVApp.getSettings().getClientAppSettings();
            // Nothing was ever stored (first start, or after a logout), so there is nothing to sign
            // in again with. The task ends in onCancelled instead of asking the server.
            if (storedSettings == null) {
                cancel(false);
                return;
            }
            login = storedSettings.clientCredentials.UserLogin;
            password = storedSettings.clientCredentials.UserPassword;
        }

        // Read once per process. ClientLogout sends the same value later.
        if (TVApp.deviceId == null) {
            TVApp.deviceId = readMacAddress();
        }

        // The resolver may move the service to another end point. When it cannot be asked, the
        // sign-in goes on against the current end point only if that one answers; otherwise the
        // check tells a dead service from a dead connection.
        ResolveService.Init init = ResolveService.Init.create();
        if (!init.sendRequest()) {
            int state = init.checkInternetConnection();
            if (state == ResolveService.Init.STATE_INTERNET_ERROR) {
                mRequestStatus = RESULT_NO_INTERNET;
                return;
            }
            if (state == ResolveService.Init.STATE_SERVER_ERROR) {
                mRequestStatus = RESULT_SERVICE_ERROR;
                return;
            }
        }

        ClientService.Login loginRequest = ClientService.Login.create(
                login,
                password,
                TVApp.deviceId,
                context.getPackageName(),
                init.deviceInfo
        );

        // sendRequest is true only when the answer holds a session id. A request exception is
        // reported as no internet; an answer without a session is a refused sign-in.
        if (!loginRequest.sendRequest()) {
            if (loginRequest.requestException != null) {
                mRequestStatus = RESULT_NO_INTERNET;
            } else {
                mRequestStatus = RESULT_ERROR;
                readLoginError(loginRequest.response);
            }
            return;
        }

        // The answer carries the session, the site and the parental PIN (UserSystemPassword). The
        // login and password are put back from what was sent: LoginActivity refills its form from
        // them and null credentials sign in with them again.
        ClientService.ClientAppSettings appSettings = loginRequest.response;
        appSettings.clientCredentials.UserLogin = login;
        appSettings.clientCredentials.UserPassword = password;
        TVApp.getSettings().saveClientAppSettings(appSettings);

        String ssid = TVApp.getSettings().getSsid();

        // Each of the following is read after sign-in and asserted on when missing, so the first
        // one that fails ends the task as an error.
        ClientService.GetSettings settingsRequest = ClientService.GetSettings.create(ssid);
        if (!settingsRequest.sendRequest()) {
            setFailure(settingsRequest);
            return;
        }
        TVApp.getSettings().saveClientSettings(settingsRequest.response);

        MediaService.GetMediaZoneInfo zonesRequest = new MediaService.GetMediaZoneInfo();
        zonesRequest.sessionID = ssid;
        if (!zonesRequest.sendRequest()) {
            setFailure(zonesRequest);
            return;
        }
        TVApp.getSettings().saveMediaZoneInfo(zonesRequest.response);

        MediaService.MediaImageUrlTemplate templateRequest = new MediaService.MediaImageUrlTemplate();
        templateRequest.sessionID = ssid;
        templateRequest.siteID = appSettings.appSettings.siteID;
        if (!templateRequest.sendRequest()) {
            setFailure(templateRequest);
            return;
        }
        TVApp.getSettings().saveImageTemplate(templateRequest.response);
    }

    /**
     * A request exception is reported as no internet, any other failure as a service error.
     */
    private void setFailure(BaseRequestObject<?> request) {
        mRequestStatus = request.requestException != null
                ? RESULT_NO_INTERNET
                : RESULT_SERVICE_ERROR;
    }

    /**
     * A refused sign-in explains itself with the entry keyed login_cred_error_key in the answer's
     * credential settings. The value login_cred_error_value means wrong credentials; any other
     * value is passed on as the error code, with the entry's description as the message. Without
     * such an entry both stay null and LoginActivity shows its general login error.
     */
    private void readLoginError(ClientService.ClientAppSettings response) {
        if (response != null && response.clientCredentials != null && response.clientCredentials.settings != null) {
            String errorKey = context.getString(R.string.login_cred_error_key);
            for (JsonService.KeyValue item : response.clientCredentials.settings) {
                if (errorKey.equals(item.key)) {
                    if (context.getString(R.string.login_cred_error_value).equals(item.value)) {
                        wrongCredentials = true;
                    } else {
                        resultCode = item.value;
                        resultMessage = item.description;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The box is wired (TVApp.HAS_ETHERNET), so its id is the eth0 hardware address in the kernel's
     * form, for example "00:1a:2b:3c:4d:5e". Null when the interface or its address is missing.
     */
    private static String readMacAddress() {
        String macAddress = null;
        try {
            byte[] address = NetworkInterface.getByName("eth0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte part : address) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", part));
            }
            macAddress = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (mRequestStatus == RESULT_OK) {
                listener.onLoggedIn();
            } else if (wrongCredentials) {
                listener.onWrongCredentialsProvided();
            } else {
                listener.onLoginError(mRequestStatus, resultCode, resultMessage);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }
}
