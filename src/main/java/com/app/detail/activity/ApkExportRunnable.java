/*
 * Runs ApkPathHelper.exportApkFile for one package and, if the activity is still alive, posts an
 * ExportResultRunnable carrying the exported File to the main thread through TaskExecutor. An
 * IOException is printed and reported with the export-failure toast.
 */
package com.app.detail.activity;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.io.File;
import java.io.IOException;

class ApkExportRunnable implements Runnable {
    final ApkDetailActivity activity;
    final String packageName;

    ApkExportRunnable(ApkDetailActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public void run() {
        try {
            File exportFile = ApkPathHelper.exportApkFile(this.activity, this.packageName);
            // A finishing activity gets no result, so views of a closing screen are not updated.
            if (!activity.isFinishing()) {
                TaskExecutor.getInstance().postToMain(new ExportResultRunnable(activity, exportFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
            ShareUtils.showToastAsync(this.activity.getString(R.string.msg_export_fail));
        }
    }
}
