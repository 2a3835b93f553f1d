/*
 * Carries one pair of user and system app lists from AppListPresenter's background load to the
 * main thread, where it hands both to the presenter's view and hides the loading indicator.
 */
package com.app.detail.activity;

import java.util.List;

class AppListDeliverRunnable implements Runnable {

    final AppListPresenter presenter;

    final List userApps;
    final List systemApps;

    AppListDeliverRunnable(AppListPresenter presenter, List userApps, List systemApps) {
        this.presenter = presenter;
        this.userApps = userApps;
        this.systemApps = systemApps;
    }

    @Override
    public void run() {
        // The view is read when this runs, so lists posted before detach set it to null are
        // dropped.
        if (presenter.view != null) {
            presenter.view.showUserApps(userApps);
            presenter.view.showSystemApps(systemApps);
            presenter.view.hideLoading();
        }
    }
}
