package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;

    class OpenSettingsAction extends PopupMenuItem {

        final MainActivity activity;

        OpenSettingsAction(MainActivity activity, String title, boolean shiledDarc) {
            super(title, shiledDarc);
            this.activity = activity;
        }

        /**
         * Starts the settings screen with no extras, then closes the sort menu.
         */
        @Override
        public void onClick2() {
            activity.navigateTo(SettingActivity.class, null);
            MainActivity.dismissSortMenu(activity);
        }
    }
