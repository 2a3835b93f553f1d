/*
 * Shows the result of an APK export on the main thread. For a non-null file it writes the path
 * into the activity's backupPathView, wires the close icon to hide that panel and makes the panel
 * visible, then shows the export-finished toast in every case.
 */
package com.app.detail.activity;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.app.detail.R;
import com.app.detail.util.ShareUtils;

import java.io.File;

class ExportResultRunnable implements Runnable {
    final ApkDetailActivity activity;
    final File exportedFile;

    ExportResultRunnable(ApkDetailActivity activity, File file) {
        this.activity = activity;
        this.exportedFile = file;
    }

    public void run() {
        if (exportedFile != null) {
            TextView textView = activity.backupPathView.findViewById(R.id.tv_path);
            String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The external storage root is replaced by /sdcard for display; for example, with root
            // /storage/emulated/0 the path /storage/emulated/0/a.apk shows as /sdcard/a.apk.
            textView.setText(exportedFile.getAbsolutePath().replace(sdcardRoot, "/sdcard"));
            activity.backupPathView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ExportResultRunnable.this.activity.backupPathView.setVisibility(View.GONE);
                }
            });
            activity.backupPathView.setVisibility(View.VISIBLE);
        }

        ShareUtils.showToast(activity.getString(R.string.msg_export_finish));
    }
}
