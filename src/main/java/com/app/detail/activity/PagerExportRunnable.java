/*
 * Runs the same export flow for ApkDetailPagerActivity. It calls ApkPathHelper.exportApkFile for
 * the package and, while the activity is not finishing, posts an ExportPathRunnable with the File
 * to the main thread through TaskExecutor. An IOException is printed and the export-failure toast
 * is shown through the async helper.
 */
package com.app.detail.activity;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.io.File;
import java.io.IOException;

class PagerExportRunnable implements Runnable {
    final ApkDetailPagerActivity activity;
    final String packageName;

    PagerExportRunnable(ApkDetailPagerActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public void run() {
        try {
            File exportFile = ApkPathHelper.exportApkFile(this.activity, this.packageName);
            if (!activity.isFinishing()) {
                TaskExecutor.getInstance().postToMain(new ExportPathRunnable(activity, exportFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
            ShareUtils.showToastAsync(this.activity.getString(R.string.msg_export_fail));
        }
    }
}
