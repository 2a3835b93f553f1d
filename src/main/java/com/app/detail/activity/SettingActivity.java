/*
 * Settings screen with one switch for the floating view. onResume syncs the switch to the stored
 * preference and then attaches the handler. That handler shows or hides the view and saves the new
 * state, or asks for the overlay permission when it is missing.
 */
package com.app.detail.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.floatview.FloatPermissionUtil;
import com.app.detail.floatview.FloatViewManager;
import com.app.detail.util.SettingsPrefs;
import com.app.detail.util.ShareUtils;

public class SettingActivity extends BaseActivity {

    private Switch floatViewSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setTitleRes(R.string.title_setting);
        setupBackButton();
        floatViewSwitch = findViewById(R.id.switch_float_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is removed before setChecked, so restoring the saved state does not run the
        // handler and show, hide or save anything.
        floatViewSwitch.setOnCheckedChangeListener(null);
        floatViewSwitch.setChecked(SettingsPrefs.isFloatViewEnabled());
        floatViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the overlay permission, ask for it instead of toggling
                if (!FloatPermissionUtil.hasPermission(SettingActivity.this, 100)) {
                    FloatPermissionUtil.requestPermission(SettingActivity.this);
                    // Returning here leaves the switch moved but the preference unchanged; the
                    // next onResume sets the switch back from SettingsPrefs.
                    return;
                }
                if (isChecked) {
                    FloatViewManager.getInstance().show();
                } else {
                    FloatViewManager.getInstance().hide();
                }
                SettingsPrefs.setFloatViewEnabled(isChecked);
            }
        });
    }
}
