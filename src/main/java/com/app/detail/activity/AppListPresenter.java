/*
 * Loads the installed-app lists for an AppListView in two stages on a TaskExecutor worker. It
 * first reads the cached user and system lists from LocalDataUtil in the stored sort order and, if
 * either has rows, posts them to the main thread. It then scans the package manager and saves
 * every scanned package through LocalDataUtil.saveAll. Only when the cache was empty does it split
 * the scan into user and system lists and post those. detach clears view and lock; the worker
 * stops at its next lock check, and AppListDeliverRunnable drops lists once the view is gone.
 */
package com.app.detail.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.app.detail.MainApplication;
import com.app.detail.base.BaseModel;
import com.app.detail.bean.AppData;
import com.app.detail.localdata.LocalDataUtil;
import com.app.detail.util.SettingsPrefs;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class AppListPresenter extends BaseModel {

    AppListView view;
    /**
     * Volatile so the worker thread sees detach setting it to null without other synchronisation.
     */
    private volatile AppListLock lock;

    public AppListPresenter(AppListView view, AppListLock lock) {
        this.view = view;
        this.lock = lock;
    }

    public void loadApps() {
        // Runs on the caller's thread before work is queued and uses view directly, so loadApps
        // expects an attached presenter.
        view.showLoading();

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Each lock check lets a detach during a slow step end the run before the next
                // step starts.
                if (lock == null) return;
                // The stored sort order picks the ORDER BY clause for both lists: 1 sorts by last
                // update, 2 by package name, and any other value sorts by name.
                switch (SettingsPrefs.getSortOrder()) {
                    case 1:
                        userApps = LocalDataUtil.listUser("lastupdate desc ");
                        break;
                    case 2:
                        userApps = LocalDataUtil.listUser("pkg desc ");
                        break;
                    default:
                        userApps = LocalDataUtil.listUser("appname desc ");
                        break;
                }
                if (lock == null) return;
                // The sort order is read again here, so a change between the two queries can give
                // the lists different orders.
                switch (SettingsPrefs.getSortOrder()) {
                    case 1:
                        systemApps = LocalDataUtil.listSystem("lastupdate desc ");
                        break;
                    case 2:
                        systemApps = LocalDataUtil.listSystem("pkg desc ");
                        break;
                    default:
                        systemApps = LocalDataUtil.listSystem("appname desc ");
                        break;
                }
                if (lock == null) return;

                // Show cached data right away, then refresh from the package manager
                boolean hasData = (userApps.size() != 0 || systemApps.size() != 0);
                if (hasData) {
                    TaskExecutor.getInstance().postToMain(new AppListDeliverRunnable(AppListPresenter.this, userApps, systemApps));
                }

                if (lock == null) return;
                PackageManager pm = MainApplication.getInstance().getPackageManager();
                // Every installed package is scanned, both user and system, and split later by
                // isSystemApp.
                List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.MATCH_DEFAULT_ONLY);

                List<AppData> scanned = new ArrayList<>();
                for (PackageInfo pi : packages) {
                    AppData data = AppData.fromPackageInfo(pm, pi);
                    scanned.add(data);
                }
                if (lock == null) return;
                // The scan is saved even when cached lists were already shown, so the next load
                // reads the refreshed cache.
                LocalDataUtil.saveAll(scanned);

                // When cached rows were shown, the scan is not posted; the screen keeps the cached
                // lists until the next load.
                if (!hasData) {
                    userApps.clear();
                    systemApps.clear();

                    for (AppData d : scanned) {
                        // An isSystemApp of 0 marks a user app; any other value puts the app in
                        // systemApps.
                        if (d.isSystemApp == 0)
                            userApps.add(d);
                        else
                            systemApps.add(d);
                    }

                    TaskExecutor.getInstance().postToMain(new AppListDeliverRunnable(AppListPresenter.this, userApps, systemApps));
                }
            }

            // Fields of the worker Runnable that carry the two lists between the steps of one run.
            List userApps, systemApps;
        });
    }

    /**
     * Call when the view goes away; it stops further deliveries and ends the worker at its next
     * lock check.
     */
    public void detach() {
        view = null;
        lock = null;
    }
}
