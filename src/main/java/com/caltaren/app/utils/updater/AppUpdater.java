/*
 * Checks a server for newer system and app builds, offers them in dialogs and downloads and
 * installs the one the user accepts. checkVersion stores the silent flag and starts
 * VersionCheckTask, which reads the two update URLs from the client settings, fetches both update
 * descriptions into mUpdateInfo, then on the UI thread offers the system update or, failing that,
 * compares app versions. Accepting starts SystemUpdateTask, which checks the image's MD5 and hands
 * it to recovery, or AppDownloadTask, which opens the APK in the package installer. The static
 * isUpdating and sIsRunningNonSilent flags are shared by all instances; the no-update, decline and
 * failure paths clear them and call the listener.
 */
package com.caltaren.app.utils.updater;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.activity.player.BasePlayerActivity;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.utils.MD5Checksum;
import com.caltaren.brtvbox.R;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds the result of its last check in mUpdateInfo and the silent flag of its last checkVersion
 * call, so its dialogs and tasks act on whichever check ran last.
 */
public class AppUpdater {

    private final String TAG = AppUpdater.class.getSimpleName();

    /**
     * Filled from the "update.system.url" and "update.app.url" settings keys; if the server omits
     * a key, the value from an earlier check on this instance, or null, is used.
     */
    private String systemUrl;
    private String appUrl;

    /**
     * When true, the no-update and error dialogs are skipped, and update dialogs appear only if
     * the user's notify setting allows them.
     */
    private boolean silent;
    private Context context;
    protected UpdateInfo mUpdateInfo;
    private AlertDialog dialog;

    /**
     * Static, so shared by every instance; checkVersionSilent refuses to start a second check
     * while it is true.
     */
    private static boolean isUpdating;
    /**
     * True only while a check started by the no-argument checkVersion is in progress.
     */
    public static boolean sIsRunningNonSilent; // don't ever change it manually
    /**
     * Set only by checkVersion(listener) and kept for later checks on this instance; it is told
     * when a check ends without an install.
     */
    private ISilentUpdateStatusListener listener;

    private SystemUpdateTask systemUpdateTask;
    /**
     * Set by interruptBackgroundDownload; protected, so subclasses can read it.
     */
    protected boolean mIsBackgroundDownloadingInterrupted;

    /**
     * The context is used to inflate layouts, build and show dialogs and start the installer
     * activity.
     */
    public AppUpdater(Context context, Handler handler) {
        this.context = context;
    }

    /**
     * handle stuff that has to be done always to determine if a new App version is available
     * this is run after {@link #showSystemUpdateIfAvailable(boolean)}
     */
    private void handleAppVersionCheck() {
        // Versions are split on dots and compared part by part, so installed "1.2.9" against
        // offered "1.3" is an update because 3 > 2 at the second part.
        if (mUpdateInfo != null
                && mUpdateInfo.appInfo != null
                && isNewerVersion(UpdaterUtils.getAppVersion(context).split("\\."),
                        mUpdateInfo.appInfo.version.split("\\."))) {
            onNewAppVersion();
        } else {
            // don't show dialog unless it was requested by user
            if (!silent) {
                // Only a user-requested check reports that nothing new was found.
                AlertDialog dialog = (new AlertDialog.Builder(context))
                        .setTitle(R.string.updater_dialog_title)
                        .setMessage(R.string.no_new_version)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                dialog.show();
                DialogList.addDialog(dialog);
            }
            // Clearing the flags lets the next checkVersionSilent start a new check.
            isUpdating = false;
            sIsRunningNonSilent = false;
            if (listener != null) {
                listener.updaterFinished();
            }
        }
    }

    /**
     * Builds the app offer dialog without showing it; the caller stores it in the dialog field,
     * which the button handlers below dismiss.
     */
    @SuppressLint("InflateParams")
    private AlertDialog createAppUpdateDialog() {

        final View mainView = View.inflate(context, R.layout.dialog_updater, null);
        mainView.setMinimumWidth(700);

        // Each change line ends with a newline; a null or empty list leaves the text empty.
        String changeList = "";
        if (mUpdateInfo.appInfo.changes != null && mUpdateInfo.appInfo.changes.size() > 0) {
            for (String string : mUpdateInfo.appInfo.changes) {
                changeList += string + "\n";
            }
        }
        TextView tv = mainView.findViewById(R.id.dialog_version_text);
        tv.setText(context.getString(R.string.updater_accept_update_message, changeList));
        CheckBox notShowAgainCheckBox = mainView.findViewById(R.id.dialog_not_notify_text);
        // The checkbox shows the opposite of the notify setting: checked means "do not notify",
        // and each toggle writes the setting at once.
        boolean checkboxActive = TVApp.getSettings().isNotifyNewVersion();
        notShowAgainCheckBox.setChecked(!checkboxActive);
        notShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    TVApp.getSettings().setNotNotify();
                else
                    TVApp.getSettings().setNotify();
            }
        });
        // In a user-requested check with notifications on, the box is hidden; in silent mode, or
        // with notifications off, it stays visible so the user can change the setting.
        if (!silent && checkboxActive)
            notShowAgainCheckBox.setVisibility(View.GONE);

        // Accepting starts the APK download; the static flags stay set while it runs.
        mainView.findViewById(R.id.updateOkButtom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // run async task
                new AppDownloadTask().execute();
                // This refers to the dialog field, not the local declared below, and
                // onNewAppVersion assigns that field before the dialog can be clicked.
                dialog.dismiss();
            }
        });
        mainView.findViewById(R.id.updateCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining ends the check the same way as finding no update.
                isUpdating = false;
                sIsRunningNonSilent = false;
                if (listener != null)
                    listener.updaterFinished();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = (new AlertDialog.Builder(context))
                .setTitle(context.getString(R.string.updater_app_update_title, mUpdateInfo.appInfo.version, mUpdateInfo.appInfo.releaseDate))
                .setView(mainView)
                .create();
        DialogList.addDialog(dialog);

        return dialog;
    }

    /**
     * called when a new version of the APP is available
     */
    public void onNewAppVersion() {
        // Silent checks show the offer only while the notify setting is on; otherwise the check
        // ends here.
        if (!silent || TVApp.getSettings().isNotifyNewVersion()) {
            dialog = createAppUpdateDialog();
            dialog.show();
        } else {
            isUpdating = false;
            sIsRunningNonSilent = false;
            if (listener != null) {
                listener.updaterFinished();
            }
        }
    }

    /**
     * Reached after SystemUpdateTask has a verified image; passes it straight on to be installed.
     */
    public void onSystemDownloaded(File file) {
        applyUpgrade(file);
    }

    /**
     * enables silent System reboot for the given update file
     */
    public void applyUpgrade(File file) {
        // RecoverySystem.installPackage writes the recovery command itself and reboots; an
        // IOException from it leads to the root-shell fallback below.
        try {
            RecoverySystem.installPackage(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            String path;
            try {
                // The canonical path resolves symbolic links; if that fails, the absolute path is
                // used.
                path = file.getCanonicalPath();
            } catch (IOException e1) {
                e1.printStackTrace();
                path = file.getAbsolutePath();
            }
            // installPackage failed, write the recovery command with root instead
            File recoveryDir = new File("/cache/recovery");
            File recoveryFile = new File(recoveryDir, "command");
            File uncryptFile = new File(recoveryDir, "uncrypt_file");
            // uncrypt_file receives the package path on a single line.
            BasePlayerActivity.runRootCommand("echo " + shellQuote(path + '\n') + " > " + uncryptFile.getAbsolutePath());
            // For a package at /cache/update.zip with locale en_US, the command file gets
            // "--update_package=/cache/update.zip" and "--locale=en_US", one per line.
            BasePlayerActivity.runRootCommand("echo " + shellQuote("--update_package=" + path + '\n' + "--locale=" + Locale.getDefault().toString() + "\n") + " > " + recoveryFile.getAbsolutePath());
            // Both files are then given to the system user and their modes changed before the
            // reboot.
            BasePlayerActivity.runRootCommand("chown system:system " + recoveryFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chown system:system " + uncryptFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chmod 777 " + recoveryFile.getAbsolutePath());
            BasePlayerActivity.runRootCommand("chmod 777 " + uncryptFile.getAbsolutePath());
            // Rebooting into recovery makes it carry out the command file written above.
            BasePlayerActivity.runRootCommand("reboot recovery");
        }
    }

    /**
     * wraps the given text in single quotes so the shell takes it literally
     */
    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Compares versions passed in format X.Y.Z: is 'newVersion' newer than 'currentVersion' ?
     *
     * @param currentVersion currently installed version
     * @param newVersion     new version candidate
     */
    private boolean isNewerVersion(String[] currentVersion, String[] newVersion) {

        int currentDigit;
        int newDigit;

        // Only as many parts as the shorter version has are compared, and the first part that
        // differs decides.
        for (int i = 0; i < currentVersion.length && i < newVersion.length; i++) {
            try {
                currentDigit = Integer.parseInt(currentVersion[i]);
                newDigit = Integer.parseInt(newVersion[i]);
                if (newDigit > currentDigit) return true;
                if (newDigit < currentDigit) return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // When all shared parts are equal the longer version wins, so "1.2.1" is newer than "1.2",
        // while "1.2" against "1.2" is not.
        if (newVersion.length > currentVersion.length)
            return true;

        return false;
    }

    /**
     * @return true, if system update is available
     */
    private boolean showSystemUpdateIfAvailable(boolean silent) {
        // Any non-null sysInfo counts as an available update; no version is compared here.
        if (mUpdateInfo != null
                && mUpdateInfo.sysInfo != null) {
            onNewSystemVersion();
            return true;
        }
        return false;
    }

    public void onNewSystemVersion() {
        // A silent check shows the system offer only if notifications are on and the update itself
        // sets popup.
        if (!silent || (TVApp.getSettings().isNotifyNewVersion() && mUpdateInfo.sysInfo.popup)) {
            createSystemUpdateDialog(false);
        } else {
            isUpdating = false;
            sIsRunningNonSilent = false;
            if (listener != null) {
                listener.updaterFinished();
            }
        }
    }

    /**
     * @param timer shows whether System update dialog relies on a timer or shown straightforward by a manual call
     */
    protected void createSystemUpdateDialog(final boolean timer) {

        // Shares the app dialog's layout, so the same checkbox and button IDs are used.
        final View mainView =  View.inflate(context, R.layout.dialog_updater, null);
        mainView.setMinimumWidth(700);
        // The title shows the version string as DualcoreSystemVersion formats it for users.
        String version =
                DualcoreSystemVersion.parse(
                        mUpdateInfo.sysInfo.version).getUserVisibleVersionString();

        final AlertDialog dialog = (new AlertDialog.Builder(context))
                .setTitle(context.getString(R.string.system_update_title, version, mUpdateInfo.sysInfo.releaseDate))
                .setView(mainView)
                .create();
        DialogList.addDialog(dialog);

        String changeList = "";
        if (mUpdateInfo.sysInfo.changes != null && mUpdateInfo.sysInfo.changes.size() > 0) {
            for (String string : mUpdateInfo.sysInfo.changes) {
                changeList += string + "\n";
            }
        }
        ((TextView) mainView.findViewById(R.id.dialog_version_text)).setText(context.getString(R.string.system_update_message, changeList));
        CheckBox notShowAgainCheckBox = mainView.findViewById(R.id.dialog_not_notify_text);
        boolean checkboxActive = TVApp.getSettings().isNotifyNewVersion();
        notShowAgainCheckBox.setChecked(!checkboxActive);
        notShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    TVApp.getSettings().setNotNotify();
                else
                    TVApp.getSettings().setNotify();
            }
        });
        // Same checkbox rule as in the app dialog: hidden only for a user-requested check while
        // notifications are on.
        if (!silent && checkboxActive)
            notShowAgainCheckBox.setVisibility(View.GONE);

        // The handler is bound to the calling thread's looper, so this method has to run on a
        // thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        final Button okButton = mainView.findViewById(R.id.updateOkButtom);
        final Runnable runnable = new Runnable() {

            // The first run, one second after showing, labels the button 60; the run that shows 0
            // comes at about 61 seconds and then ends the countdown.
            int secondsLeft = 60;

            @Override
            public void run() {
                // The runnable reposts itself before anything else, so removeCallbacks below is
                // what stops the repeating.
                handler.postDelayed(this, 1000L);
                okButton.setText(context.getString(R.string.ok) + "(" + secondsLeft + ")");
                if (secondsLeft == 0) {
                    dialog.dismiss();
                    handler.removeCallbacks(this);
                    onSystemUpdateTimerDone();
                }
                secondsLeft--;
            }
        };
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    // In timer mode, OK does what the countdown's end does; in manual mode it
                    // starts the download with a visible progress dialog.
                    if (timer) {
                        onSystemUpdateTimerDone();
                        handler.removeCallbacks(runnable);
                    } else {
                        updateSystem(true);
                    }
                } catch (Exception e) {
                }
            }
        });
        mainView.findViewById(R.id.updateCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the countdown so it cannot fire onSystemUpdateTimerDone after the user
                // declined.
                handler.removeCallbacks(runnable);
                dialog.dismiss();
                isUpdating = false;
                sIsRunningNonSilent = false;
                if (listener != null) {
                    listener.updaterFinished();
                }
            }
        });

        dialog.show();
        // Only timer mode starts the countdown; a manual dialog waits for a button.
        if (timer) {
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Empty here; subclasses override it to act when a timed dialog is accepted or runs out.
     */
    protected void onSystemUpdateTimerDone() {
        // additional actions if update was allowed by user
    }

    /**
     * User-requested check: dialogs are shown for every outcome, and a listener set by an earlier
     * silent check is kept.
     */
    public void checkVersion() {
        silent = false;
        isUpdating = true;
        sIsRunningNonSilent = true;
        VersionCheckTask check = new VersionCheckTask();
        check.execute(new Object[]{null});
    }

    /**
     * Silent check: results go to the listener, and dialogs appear only for offers the notify
     * setting allows.
     */
    public void checkVersion(ISilentUpdateStatusListener listener) {
        this.listener = listener;
        silent = true;
        isUpdating = true;
        sIsRunningNonSilent = false;
        VersionCheckTask check = new VersionCheckTask();
        check.execute(new Object[]{null});
    }

    public void checkVersionSilent(ISilentUpdateStatusListener listener) {
        // Because isUpdating is static, a check running in any instance makes this call report
        // finished at once without starting another.
        if (isUpdating) {
            if (listener != null) {
                listener.updaterFinished();
            }
        } else {
            checkVersion(listener);
        }
    }

    /**
     * @param showDialog defines whether download progress dialog shall be shown
     */
    protected void updateSystem(boolean showDialog) {
        // Each call replaces systemUpdateTask, so isSystemDownloading and
        // interruptBackgroundDownload see only the latest download.
        systemUpdateTask = new SystemUpdateTask(showDialog);
        systemUpdateTask.execute((Object[]) null);
    }

    /**
     * @return whether system update file is being downloaded
     */
    public boolean isSystemDownloading() {
        return systemUpdateTask != null && systemUpdateTask.isDownloading();
    }

    /**
     * will interrupt download task
     */
    public void interruptBackgroundDownload() {
        // cancel(true) makes the download loop stop between reads, and AsyncTask then calls
        // onCancelled, which reports a failure, in place of onPostExecute.
        mIsBackgroundDownloadingInterrupted = true;
        if (isSystemDownloading())
            systemUpdateTask.cancel(true);
    }

    /**
     * Downloads the offered APK into the cache directory on a worker thread and opens it in the
     * package installer, showing a wait dialog and then a progress dialog.
     */
    private class AppDownloadTask extends AsyncTask<Object, Float, Object> {

        private AlertDialog checkingSpaceDialog;
        private AlertDialog downloadDialog;
        private TextView percentText;
        private ProgressBar progressBar;

        /**
         * Both dialogs are built here on the UI thread and cannot be cancelled; the wait dialog
         * shows first and the progress dialog replaces it at the first progress update.
         */
        public void onPreExecute() {
            View mainView = View.inflate(context, R.layout.updater_finding_free_space, null);
            mainView.setMinimumWidth(700);
            checkingSpaceDialog = (new AlertDialog.Builder(context))
                    .setTitle(R.string.updater_dialog_title)
                    .setView(mainView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(checkingSpaceDialog);
            checkingSpaceDialog.show();

            mainView = View.inflate(context, R.layout.updater_download_progress, null);
            mainView.setMinimumWidth(700);
            percentText = mainView.findViewById(R.id.progressPercents);
            progressBar = mainView.findViewById(R.id.progressBar);
            downloadDialog = (new AlertDialog.Builder(context))
                    .setTitle(R.string.updater_dialog_title)
                    .setView(mainView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(downloadDialog);
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] arg0) {
            return downloadApkFile(arg0);
        }

        @Override
        public void onProgressUpdate(Float... values) {
            updateProgress(values);
        }

        /**
         * downloadApkFile catches every exception, so the result is always a pair with either the
         * file or the error set.
         */
        public void onPostExecute(Object result) {
            onApkDownloaded((Pair<File, Exception>) result);
        }

        /**
         * @return tuple containing downloaded file and exception if error occurred
         */
        @SuppressLint("WorldReadableFiles")
        public Pair<File, Exception> downloadApkFile(Object... params) {
            Pair<File, Exception> result;
            try {

                // The file is reused if it exists and overwritten by the stream below; it is made
                // readable by all users because the installer opens it through a file Uri.
                File file = new File(context.getCacheDir(), "app.apk");
                file.createNewFile();
                file.setReadable(true, false);
                file.setExecutable(true, false);
                file.setWritable(true, true);
                FileOutputStream fos = null;
                InputStream is = null;

                try {
                    Request request = new Request.Builder().url(mUpdateInfo.appInfo.url).get().build();
                    Response response = TVApp.sHttpClient.newCall(request).execute();
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);

                    byte[] buf = new byte[4096];
                    int len;
                    float p = 0;
                    float total = response.body().contentLength();
                    int progress = 0;

                    while ((len = is.read(buf)) != -1) {
                        p += len;
                        // Publishes at most once per 40960 bytes: the first 4096-byte read passes
                        // 0 and publishes, and the next publish needs more than 40960 bytes in
                        // total.
                        if (p > 40960 * progress) {
                            progress++;
                            // Percent of the length the server reported, e.g. 409600 of 819200
                            // bytes gives 50.
                            float percent = (p / total) * 100;
                            publishProgress(percent);
                        }
                        fos.write(buf, 0, len);
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                    }
                }

                // short pause before the installer is started
                SystemClock.sleep(1500);
                result = new Pair<File, Exception>(file, null);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to create, fetch or write the file gives a pair with no file and the
                // exception.
                result = new Pair<File, Exception>(null, e);
            }
            return result;
        }

        public void updateProgress(Float... params) {
            Log.d(TAG, params[0].toString());
            // The first progress value swaps the wait dialog for the progress dialog; later values
            // only update the text and bar.
            if (checkingSpaceDialog.isShowing()) {
                checkingSpaceDialog.dismiss();
                downloadDialog.show();
            }
            // The value is cut to an int and padded to two digits, so 7.8 shows as "07%".
            percentText.setText(String.format("%02d%%", params[0].intValue()));
            progressBar.setProgress(params[0].intValue());
        }

        protected void onApkDownloaded(Pair<File, Exception> result) {
            // Both dialogs are dismissed because a download can end before any progress was
            // published.
            checkingSpaceDialog.dismiss();
            downloadDialog.dismiss();
            if (result.second != null) {
                String errMsg = "";
                // Extra text is added only when the exception message equals the no-storage
                // string.
                if (result.second.getMessage() != null && result.second.getMessage().equals(context.getString(R.string.no_external_storage_found))) {
                    errMsg = context.getString(R.string.no_external_storage_found);
                }
                AlertDialog dialog = (new AlertDialog.Builder(context))
                        .setTitle(R.string.updater_dialog_title)
                        .setMessage(context.getString(R.string.error_while_downloading_version) + errMsg)
                        .create();
                dialog.show();
                DialogList.addDialog(dialog);

                isUpdating = false;
                sIsRunningNonSilent = false;
                if (listener != null) {
                    listener.updaterFinished();
                }
            } else {
                // On success the APK is opened with the package-archive MIME type, which starts
                // the installer; the static flags are left set.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(result.first), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Downloads and verifies the system image on a worker thread and then installs it; downloading
     * stays true from onPreExecute until showDownloadResult.
     */
    private class SystemUpdateTask extends AsyncTask<Object, Float, Pair<File, Exception>> {
        private boolean downloading;
        private boolean showDialog;
        private AlertDialog progressDialog;
        private TextView percentText;
        private ProgressBar progressBar;

        public boolean isDownloading() {
            return downloading;
        }

        public SystemUpdateTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        public void onPreExecute() {
            downloading = true;
            View mainView = View.inflate(context, R.layout.updater_download_progress, null);
            mainView.setMinimumWidth(700);
            percentText = mainView.findViewById(R.id.progressPercents);
            progressBar = mainView.findViewById(R.id.progressBar);
            progressDialog = (new AlertDialog.Builder(context))
                    .setTitle(R.string.updater_dialog_title)
                    .setView(mainView)
                    .setCancelable(false)
                    .create();
            DialogList.addDialog(progressDialog);
            // The progress dialog is always built, but shown only when showDialog is true;
            // progress still updates its views either way.
            if (showDialog)
                progressDialog.show();
            super.onPreExecute();
        }

        @Override
        public Pair<File, Exception> doInBackground(Object[] arg0) {
            return downloadSystemFile(arg0);
        }

        @Override
        public void onProgressUpdate(Float... values) {
            updateProgress(values);
        }

        public void onPostExecute(Pair<File, Exception> result) {
            showDownloadResult(result);
        }

        /**
         * Cancellation is reported through the same path as a failed download.
         */
        @Override
        protected void onCancelled() {
            showDownloadResult(new Pair<File, Exception>(null, new IOException("task has been cancelled")));
        }

        /**
         * @return tuple containing downloaded file and exception if error occurred
         */
        public Pair<File, Exception> downloadSystemFile(Object... params) {
            // Before downloading, an event asks the guide loader to stop and backup.sh is run to
            // completion; a failure of the script is only logged.
            EventBus.getDefault().post(new TvGuideActivity.EBStopGuideLoader());
            try {
                Runtime.getRuntime().exec("backup.sh").waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                File file = new File(mUpdateInfo.sysInfo.getPath());
                InputStream is = null;
                FileOutputStream fos = null;

                // An existing file whose MD5 exactly matches the expected value skips the
                // download; an error while checking leads to a fresh download.
                boolean downloaded = false;
                try {
                    if (file.exists()) {
                        String md5 = MD5Checksum.getMD5Checksum(mUpdateInfo.sysInfo.getPath());
                        downloaded = mUpdateInfo.sysInfo.md5.equals(md5);
                        Log.d(TAG, md5);
                    }
                } catch (Exception e) {
                    // a file that can't be verified is downloaded again
                }

                // Creates the target directory so the output stream can open the file.
                file.getParentFile().mkdirs();
                if (!downloaded) {
                    try {
                        Request request = new Request.Builder().url(mUpdateInfo.sysInfo.url).get().build();
                        Response response = TVApp.sHttpClient.newCall(request).execute();
                        is = response.body().byteStream();
                        fos = new FileOutputStream(file);

                        byte[] buf = new byte[16384];
                        int len;
                        float p = 0;
                        float total = response.body().contentLength();
                        int progress = 0;
                        // Cancellation is checked between reads; a cancelled download then fails
                        // below, by checksum mismatch or by the explicit cancellation check.
                        while (!isCancelled() && (len = is.read(buf)) != -1) {
                            // publish progress every 50 chunks
                            p += len;
                            // Publishes on the first read and on every 50th after it, which with
                            // full 16384-byte reads is about every 800 KiB.
                            if (progress%50==0) {
                                float percent = (p / total) * 100;
                                publishProgress(percent);
                            }
                            progress++;
                            fos.write(buf, 0, len);
                        }

                        file.setReadable(true, false);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Only a fresh download is verified, and only when the update info gives an MD5;
                // the comparison ignores letter case.
                if (!downloaded && mUpdateInfo.sysInfo.md5 != null) {
                    String md5 = MD5Checksum.getMD5Checksum(mUpdateInfo.sysInfo.getPath());
                    Log.d(TAG, md5);
                    if (!mUpdateInfo.sysInfo.md5.equalsIgnoreCase(md5)) {
                        throw new IOException("checksum error");
                    }
                }

                if (isCancelled()) {
                    throw new IOException("task has been cancelled");
                }

                return new Pair<File, Exception>(file, null);
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<File, Exception>(null, e);
            }
        }

        /**
         * Unlike the app task there is no wait dialog to swap, so only the text and bar change.
         */
        public void updateProgress(Float... params) {
            Log.d(TAG, params[0].toString());
            percentText.setText(String.format("%02d%%", params[0].intValue()));
            progressBar.setProgress(params[0].intValue());
        }

        /**
         * Clears downloading first, so isSystemDownloading is false once a result, success or
         * failure, is handled.
         */
        protected void showDownloadResult(Pair<File, Exception> result) {
            downloading = false;
            if (showDialog) {
                progressDialog.dismiss();
            }

            if (result.second != null) {
                String errMsg = "";
                if (result.second.getMessage() != null && result.second.getMessage().equals(context.getString(R.string.no_external_storage_found))) {
                    errMsg = context.getString(R.string.no_external_storage_found);
                }

                try {
                    // The error dialog is shown only when progress was shown, so a background
                    // download fails without a dialog and only the listener hears of it.
                    if (showDialog) {
                        AlertDialog dialog = (new AlertDialog.Builder(context))
                                .setTitle(R.string.updater_dialog_title)
                                .setMessage(context.getString(R.string.error_while_downloading_version) + errMsg)
                                .create();
                        dialog.show();
                        DialogList.addDialog(dialog);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                isUpdating = false;
                sIsRunningNonSilent = false;
                if (listener != null) {
                    listener.updaterFinished();
                }
            } else {
                // A verified image goes to onSystemDownloaded and so to applyUpgrade; the flags
                // are left set on this path.
                onSystemDownloaded(result.first);
            }
        }
    }

    /**
     * Loads the update descriptions on a worker thread and then chooses, on the UI thread, which
     * offer to show.
     */
    private class VersionCheckTask extends AsyncTask<Object, Float, Object> {

        public Object doInBackground(Object[] params) {
            return fetchUpdateInfo(params);
        }

        /**
         * The result is null on success or the exception that stopped the fetch.
         */
        public void onPostExecute(Object result) {
            handleCheckResult((Exception) result);
        }

        public Exception fetchUpdateInfo(Object... params) {
            Exception result = null;
            try {

                // The settings request is built with the value from getSsid, and its response is
                // read as soon as sendRequest returns.
                ClientService.GetSettings getClientSettings = ClientService.GetSettings.create(TVApp.getSettings().getSsid());
                getClientSettings.sendRequest();

                // Keys are matched ignoring case; other settings are skipped.
                for (JsonService.KeyValue item : ((ClientService.ClientSettings)getClientSettings.response).settings)
                    if (item.key.equalsIgnoreCase("update.system.url"))
                        systemUrl = item.value;
                    else if(item.key.equalsIgnoreCase("update.app.url"))
                        appUrl = item.value;

                // Fetch update info from above obtained urls
                mUpdateInfo = new UpdateInfo();
                // mUpdateInfo is replaced at the start of each fetch, and both descriptions are
                // parsed with the app's lang string.
                byte[] jsonSysData =  UpdaterUtils.downLoadUrlData(systemUrl);
                mUpdateInfo.sysInfo = UpdateInfo.parseSystem(jsonSysData, context.getString(R.string.lang));
                byte[] jsonAppData =  UpdaterUtils.downLoadUrlData(appUrl);
                mUpdateInfo.appInfo = UpdateInfo.parseApp(jsonAppData, context.getString(R.string.lang));

            } catch (Exception e) {
                e.printStackTrace();
                result = e;
            }
            return result;
        }

        protected void handleCheckResult(Exception result) {

            // Any fetch failure ends the check; the error dialog appears only for user-requested
            // checks.
            if (result != null) {

               try {
                   // don't show dialog in silent mode
                   if (!silent) {
                       AlertDialog dialog = (new AlertDialog.Builder(context))
                               .setTitle(R.string.updater_dialog_title)
                               .setMessage(context.getString(R.string.error_while_checking_version))
                               .create();
                       dialog.show();
                       DialogList.addDialog(dialog);
                   }
                   isUpdating = false;
                   sIsRunningNonSilent = false;
                   if (listener != null) {
                       listener.updaterFinished();
                   }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // a system update takes precedence over an app update
                    boolean systemUpdateAvailable = showSystemUpdateIfAvailable(silent);
                    if (systemUpdateAvailable) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Reached only when no system update was offered.
                    handleAppVersionCheck();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
