package com.app.detail.activity;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.io.File;
import java.io.IOException;

/**
 * Same flow as ApkExportRunnable, but for ApkDetailPagerActivity. The result is posted as
 * ExportPathRunnable.
 */
class PagerExportRunnable implements Runnable {
    final ApkDetailPagerActivity activity;
    final String packagePath;

    PagerExportRunnable(ApkDetailPagerActivity context, String str) {
        this.activity = context;
        this.packagePath = str;
    }

    public void run() {
        try {
            File exportFile = ApkPathHelper.exportApkFile(this.activity, this.packagePath);
            ApkDetailPagerActivity context = this.activity;
            // Nothing is posted if the activity is finishing. The failure toast below still shows
            // on IOException.
            if (!context.isFinishing()) {
                TaskExecutor.getInstance().postToMain(new ExportPathRunnable(context, exportFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
            ShareUtils.showToastAsync(this.activity.getString(R.string.msg_export_fail));
        }
    }
}
