/*
 * Popup menu entry that opens SettingActivity through MainActivity.navigateTo, passing null as the
 * second argument, and then closes the activity's sort menu.
 */
package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;

    class OpenSettingsAction extends PopupMenuItem {

        final MainActivity activity;

        OpenSettingsAction(MainActivity activity, String title, boolean separated) {
            super(title, separated);
            this.activity = activity;
        }

        @Override
        public void onItemClick() {
            activity.navigateTo(SettingActivity.class, null);
            MainActivity.dismissSortMenu(activity);
        }
    }
