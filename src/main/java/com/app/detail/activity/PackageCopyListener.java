package com.app.detail.activity;

import android.text.TextUtils;
import android.view.View;

import com.app.detail.bean.AppData;
import com.app.detail.service.ApkPathHelper;

/**
 * On click, passes the app's package name to ApkPathHelper.openMarket. The context argument is
 * not kept.
 */
class PackageCopyListener implements View.OnClickListener {
    final AppData appData;

    PackageCopyListener(ApkDetailPagerActivity context, AppData appData) {
        this.appData = appData;
    }

    public void onClick(View view) {
        // Nothing happens when the app is null or its package name is empty.
        if (appData != null && !TextUtils.isEmpty(appData.packageName)) {
            ApkPathHelper.openMarket(appData.packageName);
        }
    }
}
