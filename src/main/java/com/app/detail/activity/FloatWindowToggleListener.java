/*
 * Click handler that turns on the floating view: with permission it shows the float view, stores
 * the enabled setting and hides the clicked view, and without it asks for the permission.
 */
package com.app.detail.activity;

import android.view.View;

import com.app.detail.floatview.FloatPermissionUtil;
import com.app.detail.floatview.FloatViewManager;
import com.app.detail.util.SettingsPrefs;

class FloatWindowToggleListener implements View.OnClickListener {

    final MainActivity activity;

    FloatWindowToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (FloatPermissionUtil.hasPermission(activity, 100)) {
            FloatViewManager.getInstance().show();
            SettingsPrefs.setFloatViewEnabled(true);
            // Hiding the clicked view keeps it from being pressed again once the floating view is
            // on.
            v.setVisibility(View.GONE);
        } else {
            FloatPermissionUtil.requestPermission(activity);
        }
    }
}
