/*
 * Fills the activity's native library section: the title gets the library count through the
 * label_apk_lib_title format string, and apkNativeLibList gets a new LibAdapter over the given
 * list.
 */
package com.app.detail.activity;

import com.app.detail.R;

import java.util.List;

class LibraryListRunnable implements Runnable {
    final ApkDetailActivity activity;
    final List libraries;

    LibraryListRunnable(ApkDetailActivity activity, List libraries) {
        this.activity = activity;
        this.libraries = libraries;
    }

    public void run() {
        activity.apkNativeLibTitle.setText(activity.getString(R.string.label_apk_lib_title, String.valueOf(libraries.size())));
        ApkDetailActivity.LibAdapter adapter = activity.new LibAdapter(libraries);
        activity.apkNativeLibList.setAdapter(adapter);
    }
}
