/*
 * Popup menu entry that stores sort order 1, which AppListPresenter maps to last-update order,
 * then reloads both pages and closes the sort menu.
 */
package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;
import com.app.detail.util.SettingsPrefs;

class SortUpdateAction extends PopupMenuItem {

    final MainActivity activity;

    SortUpdateAction(MainActivity activity, String title) {
        super(title);
        this.activity = activity;
    }

    @Override
    public void onItemClick() {
        SettingsPrefs.setSortOrder(1);
        MainActivity.reloadPagerFragments(activity);

        MainActivity.dismissSortMenu(activity);
    }
}
