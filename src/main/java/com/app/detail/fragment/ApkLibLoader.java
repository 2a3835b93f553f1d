/*
 * Builds the title and adapter for the list of native libraries found inside the APK, and runs on
 * the main thread once the background listing has finished.
 */
package com.app.detail.fragment;

import com.app.detail.R;

import java.util.List;

class ApkLibLoader implements Runnable {
    final DetailNativeFragment owner;
    final List libs;

    ApkLibLoader(DetailNativeFragment owner, List libs) {
        this.owner = owner;
        this.libs = libs;
    }

    @Override
    public void run() {
        owner.apkLibTitle.setText(owner.getString(R.string.label_apk_lib_title, String.valueOf(libs.size())));
        // NativeLibAdapter is an inner class of DetailNativeFragment, so it has to be created
        // through its owner instance.
        DetailNativeFragment.NativeLibAdapter adapter = owner.new NativeLibAdapter(libs);
        owner.apkLibList.setAdapter(adapter);
    }
}
