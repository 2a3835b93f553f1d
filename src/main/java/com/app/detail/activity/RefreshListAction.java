/*
 * Popup menu entry that calls MainActivity.reloadPagerFragments without changing the stored sort
 * order, then closes the sort menu.
 */
package com.app.detail.activity;

import com.app.detail.bean.menu.PopupMenuItem;

    class RefreshListAction extends PopupMenuItem {

        final MainActivity activity;

        RefreshListAction(MainActivity activity, String title) {
            super(title);
            this.activity = activity;
        }

        @Override
        public void onItemClick() {
            MainActivity.reloadPagerFragments(activity);
            MainActivity.dismissSortMenu(activity);
        }
    }
