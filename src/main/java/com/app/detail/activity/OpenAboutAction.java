/*
 * Popup menu entry that opens AboutActivity through MainActivity.navigateTo and then closes the
 * activity's sort menu.
 */
package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;

class OpenAboutAction extends PopupMenuItem {

    final MainActivity activity;

    OpenAboutAction(MainActivity activity, String title, boolean separated) {
        super(title, separated);
        this.activity = activity;
    }

    @Override
    public void onItemClick() {
        activity.navigateTo(AboutActivity.class, null);
        MainActivity.dismissSortMenu(activity);
    }
}
