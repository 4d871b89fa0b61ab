/*
 * Collects the launchable apps installed on the device, leaving out this app's own package, and
 * can merge them with apps parsed from server data. doInBackground fills the task's own list, and
 * onPostExecute passes it to the listener given through setListener. prepareApps runs the same
 * scan synchronously into a list the caller supplies. Each scan writes the collected list to the
 * database through DatabaseHelper.saveApps.
 */
package com.caltaren.app.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Задача получения списка приложений
 */

public class TaskGetApps extends BaseTask {

    public interface ITaskGetApps extends OnTaskResult {
        void onAppsLoaded(List<AppItem> result);
    }

    private ITaskGetApps listener;
    private List<AppItem> apps = new ArrayList<>();
    private Context context;

    public TaskGetApps(Context context) {
        this.context = context;
    }

    public void setListener(ITaskGetApps listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onAppsLoaded(apps);
        }
    }

    @Override
    protected void doInBackground() {
        loadInstalledApps(apps);
    }

    /**
     * Installed apps are added first. Each parsed app is then checked against the device and
     * appended. The scan has already saved listApps with false; afterwards only the parsed list is
     * saved, with true.
     */
    public void prepareApps(String data, List<AppItem> listApps) {
        loadInstalledApps(listApps);

        List<AppItem> appItems = AppItem.parseList(data);

        AppItem app;
        for (int i = 0; i < appItems.size(); i++) {
            app = appItems.get(i);
            app.verifyAppsStatus(context);
            listApps.add(app);
        }

        DatabaseHelper.getInstance().saveApps(appItems, true);
    }

    /**
     * Evaluated once when the class is initialized, so TVApp.getInstance() must already be usable
     * at that point.
     */
    private static final String[] ownPackages = new String[] {
            TVApp.getInstance().getPackageName()
    };

    private void loadInstalledApps(List<AppItem> listApps) {
        final PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> packageList = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packageList) {
            try {
                // Only packages with a launch intent are listed. An exception for one package, for
                // example from getPackageInfo, is printed and skips just that package.
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    boolean isOwnPackage = false;

                    for (String ownPackage : ownPackages) {
                        if (ownPackage.equals(packageInfo.packageName)) {
                            isOwnPackage = true;
                            break;
                        }
                    }

                    if (!isOwnPackage) {
                        AppItem processedApp = new AppItem();

                        // Derived from String.hashCode of the package name, so the same package
                        // gets the same id on every scan.
                        processedApp.app_id = packageInfo.packageName.hashCode();
                        processedApp.onBox = true;
                        processedApp.package_name = packageInfo.packageName;
                        processedApp.name = packageInfo.loadLabel(pm).toString();
                        processedApp.path = "";
                        processedApp.icon = packageInfo.icon + "," + packageInfo.packageName;
                        processedApp.installed = true;
                        processedApp.requiresKeyboard = true;
                        processedApp.version = pm.getPackageInfo(packageInfo.packageName, 0).versionName;

                        addIfMatchesFilter(listApps, 0, processedApp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DatabaseHelper.getInstance().saveApps(listApps, false);
    }

    /**
     * Filter 0 adds every app, 1 only apps without requiresKeyboard, 2 only favorites and 3 only
     * installed apps; any other id adds nothing. The scan always passes 0.
     */
    private void addIfMatchesFilter(List<AppItem> listApps, int filterId, AppItem app) {
        if (filterId == 0) {
            listApps.add(app);
        }

        if (filterId == 2) {
            if (app.isFavorite) {
                listApps.add(app);
            }
        }

        if (filterId == 1) {
            if (!app.requiresKeyboard) {
                listApps.add(app);
            }
        }

        if (filterId == 3) {
            if (app.installed) {
                listApps.add(app);
            }
        }
    }
}
