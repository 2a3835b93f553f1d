package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;
import com.app.detail.util.SettingsPrefs;

class SortUpdateRefreshAction extends PopupMenuItem {

    final MainActivity activity;

    SortUpdateRefreshAction(MainActivity activity, String title) {
        super(title);
        this.activity = activity;
    }

    /**
     * Stores sort order 2, the package-name order. Then it reloads both pages and closes the menu.
     */
    @Override
    public void onItemClick() {
        SettingsPrefs.setSortOrder(2);

        MainActivity.reloadPagerFragments(activity);
        MainActivity.dismissSortMenu(activity);
    }
}
