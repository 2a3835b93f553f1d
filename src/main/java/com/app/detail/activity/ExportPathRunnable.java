/*
 * Reports a finished export on the activity's UI: with a file it fills the activity's backup path
 * banner, wires its close button and shows it, and in either case it shows the export-finished
 * toast.
 */
package com.app.detail.activity;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.app.detail.R;
import com.app.detail.util.ShareUtils;

import java.io.File;

class ExportPathRunnable implements Runnable {

    final ApkDetailPagerActivity activity;

    final File file;

    ExportPathRunnable(ApkDetailPagerActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null) {
            TextView pathView = activity.backupPathView.findViewById(R.id.tv_path);
            String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The external storage root is shortened to /sdcard; with a root of
            // /storage/emulated/0, /storage/emulated/0/a.apk shows as /sdcard/a.apk.
            pathView.setText(file.getAbsolutePath().replace(sdcardRoot, "/sdcard"));

            // The close button only hides the banner; the next export with a file shows it again.
            activity.backupPathView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.backupPathView.setVisibility(View.GONE);
                }
            });
            activity.backupPathView.setVisibility(View.VISIBLE);
        }
        // Shown even when file is null, in which case the banner is left as it was.
        ShareUtils.showToast(activity.getString(R.string.msg_export_finish));
    }
}
