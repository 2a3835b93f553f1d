/*
 * Shows one installed package's details on a single screen. onCreate reads an AppData from the
 * "app_data" extra and fills the header fields from PackageManager. It then calls loadApkAndLibs,
 * which lists the APK files beside the installed APK and the files in its extracted "lib" folder.
 * The libraries inside the APK are listed on a TaskExecutor worker, and the result is posted back
 * to the main thread through LibraryListRunnable. Export runs ApkExportRunnable, either from the
 * export button or, once request code 1000 is granted, from onRequestPermissionsResult, which
 * relies on pkgName set in onCreate.
 */
package com.app.detail.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.AppData;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkDetailActivity extends BaseActivity {


    /**
     * Set from the intent in onCreate so the permission callback can restart an export; it stays
     * null when the intent carries no usable AppData.
     */
    private String pkgName;

    private ImageView appIconView;
    private TextView pkgText;
    private TextView versionNameText;
    private TextView installTimeText;
    private TextView lastUpdateText;
    private TextView primaryAbiText;
    private TextView targetApiText;
    private TextView gpUpdateTimeText;

    private TextView apkLocationTitle;
    private LinearLayout apkLocationLayout;
    private TextView installLibFolderText;
    private ListView nativeLibList;

    TextView apkNativeLibTitle;
    ListView apkNativeLibList;
    View backupPathView;


    /**
     * Finds the install folder by cutting sourceDir at its last slash, so
     * "/data/app/com.x-1/base.apk" gives "/data/app/com.x-1". It then reads that folder for APK
     * files and its "lib" subfolder for extracted libraries. It inflates views and adds them
     * directly, so it runs on the main thread after onCreate has bound the fields.
     */
    private void loadApkAndLibs(PackageInfo pi) {
        String apkSplitPath = pi.applicationInfo.sourceDir;
        String apkDir = apkSplitPath.substring(0, apkSplitPath.lastIndexOf("/"));

        String nativeLibPath = apkDir + "/lib";
        File apkDirFile = new File(apkDir);
        // File.listFiles returns null when the path is not a readable directory, so the loops
        // below only run when there is something to list.
        if (apkDirFile.exists() && apkDirFile.listFiles() != null) {
            ShareUtils.infoLog("loadNative", apkDirFile.exists() + " count:" + apkDirFile.listFiles().length + "  " + apkDir);
            ArrayList<File> apkFiles = new ArrayList<>();
            for (File file : apkDirFile.listFiles()) {
                String name = file.getName();
                // Only regular files ending in ".apk" are kept, so the lib subfolder and any other
                // entries are skipped.
                if (file.isDirectory() || !name.endsWith(".apk")) {
                    continue;
                }
                // the ABI split apk holds the native libraries
                if (name.startsWith("split_config") && (name.contains("arm") || name.contains("x86"))) {
                    // apkSplitPath starts as the installed APK and is replaced by each matching
                    // ABI split, for example "split_config.arm64_v8a.apk". If several splits
                    // match, the last one in listFiles order wins, and that order is not
                    // specified.
                    apkSplitPath = file.getAbsolutePath();
                }
                apkFiles.add(file);
            }
            // The title carries the number of APK files found, and each file gets one row showing
            // its absolute path and formatted size.
            apkLocationTitle.setText(getString(R.string.label_apk_location_title, String.valueOf(apkFiles.size())));
            for (File f : apkFiles) {
                View item = LayoutInflater.from(ApkDetailActivity.this).inflate(R.layout.activity_apk_detail_apk_location_item, null);
                TextView title = item.findViewById(R.id.tv_apk_path);
                TextView size = item.findViewById(R.id.tv_apk_size);
                title.setText(f.getAbsolutePath());
                size.setText(ApkPathHelper.formatFileSize(f.length()));
                apkLocationLayout.addView(item);
            }
        } else {
            ShareUtils.infoLog("loadNative", apkDirFile.exists() + " or null " + apkDir);
        }

        File nativeLibDir = new File(nativeLibPath);
        // The installed-lib list and the background scan of the APK both depend on the lib folder
        // existing. Without that folder, neither list is filled and the APK-lib title keeps its
        // layout text.
        if (nativeLibDir.exists() && nativeLibDir.listFiles() != null) {
            ShareUtils.infoLog("loadNative", nativeLibDir.exists() + " count:" + nativeLibDir.listFiles().length + "  " + nativeLibPath);
            List<String> libs = ApkPathHelper.listFilePaths(nativeLibDir, null, null);
            installLibFolderText.setText(getString(R.string.label_install_lib_title, String.valueOf(libs.size())));
            LibAdapter adapter = new LibAdapter(libs);
            nativeLibList.setAdapter(adapter);

            // Placeholder text that stays until LibraryListRunnable is posted with the scan
            // result.
            apkNativeLibTitle.setText("apk lib file loading....");
            // Copied into a final local because the anonymous Runnable cannot capture
            // apkSplitPath, which is reassigned in the loop above.
            final String apkPath = apkSplitPath;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> files = ApkPathHelper.listApkLibs(apkPath);
                    // If the activity is finishing when the scan returns, nothing is posted to the
                    // main thread.
                    if (isFinishing()) return;
                    TaskExecutor.getInstance().postToMain(new LibraryListRunnable(ApkDetailActivity.this, files));
                }
            });

        } else {
            ShareUtils.infoLog("loadNative", nativeLibDir.exists() + " or null " + nativeLibPath);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apk_detail);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setupBackButton();

        pkgText = findViewById(R.id.tv_app_pkg);
        versionNameText = findViewById(R.id.tv_version_name);
        installTimeText = findViewById(R.id.tv_app_install_time);
        lastUpdateText = findViewById(R.id.tv_app_last_update);
        primaryAbiText = findViewById(R.id.tv_app_primary_abi);
        targetApiText = findViewById(R.id.tv_app_target_api);
        gpUpdateTimeText = findViewById(R.id.tv_app_gp_update_time);
        appIconView = findViewById(R.id.img_app_icon);

        apkLocationTitle = findViewById(R.id.tv_apk_location_title);
        apkLocationLayout = findViewById(R.id.layout_apk_location);

        installLibFolderText = findViewById(R.id.tv_install_lib_folder);
        nativeLibList = findViewById(R.id.list_native_lib);
        apkNativeLibTitle = findViewById(R.id.tv_apk_file_native_lib_title);
        apkNativeLibList = findViewById(R.id.list_apk_file_native_lib);
        backupPathView = findViewById(R.id.st_detail_backup_path);
        // With no extra or an empty package name, setup stops after the views are bound: the
        // labels keep their layout text and neither the market button nor the export button gets a
        // listener.
        final AppData appData = getIntent().getParcelableExtra("app_data");
        if (appData == null || TextUtils.isEmpty(appData.packageName)) {
            ShareUtils.showToast("empty!!!");
            return;
        }
        pkgName = appData.packageName;
        setTitle(appData.appName);
        pkgText.setText(getString(R.string.label_pkg, appData.packageName));
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appData.packageName, PackageManager.MATCH_DEFAULT_ONLY);
            versionNameText.setText(getString(R.string.label_vname, pi.versionName));
            installTimeText.setText(getString(R.string.label_first_install, ShareUtils.formatDate(pi.firstInstallTime)));
            lastUpdateText.setText(getString(R.string.label_last_update, ShareUtils.formatDate(pi.lastUpdateTime)));
            String abi = ApkPathHelper.getPrimaryAbi(pi.applicationInfo);
            // An empty result from getPrimaryAbi is shown as the no_abi string, not as a blank
            // value.
            if (TextUtils.isEmpty(abi)){
                abi = getString(R.string.no_abi);
            }
            primaryAbiText.setText(getString(R.string.label_primary_abi, abi));
            // targetSdkVersion is an int; concatenating it with "" turns it into the string
            // argument the format needs.
            targetApiText.setText(getString(R.string.label_target_api, "" + pi.applicationInfo.targetSdkVersion));
            // The Play Store update time is a fixed "not support" text, not a looked-up value.
            gpUpdateTimeText.setText(getString(R.string.label_play_store_update, "not support"));

            appIconView.setImageDrawable(pi.applicationInfo.loadIcon(pm));

            loadApkAndLibs(pi);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ShareUtils.showToast("app not found !!!");
        }
        ImageView moreImage = findViewById(R.id.img_more);
        // The null check lets a layout without img_more skip the market button.
        if (moreImage != null) {
            moreImage.setBackgroundResource(R.mipmap.icon_gp);
            moreImage.setVisibility(View.VISIBLE);
            moreImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApkPathHelper.openMarket(appData.packageName);
                }
            });
        }
        findViewById(R.id.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.showToast(getString(R.string.msg_export));
                // The toast is shown first, then the export runs off the main thread on
                // TaskExecutor.
                TaskExecutor.getInstance().execute(new ApkExportRunnable(ApkDetailActivity.this, appData.packageName));
            }

        });
    }

    /**
     * Backs the installed-lib ListView with the path list from listFilePaths; getItemId returns 0
     * for every row, so ids do not tell rows apart.
     */
    class LibAdapter extends BaseAdapter {

        private List<String> libPaths;

        public LibAdapter(List<String> libPaths) {
            this.libPaths = libPaths;
        }

        @Override
        public int getCount() {
            return libPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return libPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and both text views are reset on every call, so a reused
            // row never keeps an old path or size.
            if (convertView == null) {
                convertView = LayoutInflater.from(ApkDetailActivity.this).inflate(R.layout.activity_apk_detail_apk_location_item, null);
            }
            TextView title = convertView.findViewById(R.id.tv_apk_path);
            TextView size = convertView.findViewById(R.id.tv_apk_size);
            String path = libPaths.get(position);
            // Shows the path from "/lib/" onward, so ".../com.x-1/lib/arm64/libfoo.so" is shown as
            // "/lib/arm64/libfoo.so"; a path without that segment is shown whole.
            int libPos = path.indexOf("/lib/");
            if (libPos != -1) {
                title.setText(path.substring(libPos));
            } else {
                title.setText(path);
            }
            File file = new File(path);
            // A file that no longer exists when its row is drawn shows "0B" instead of a size.
            if (file.exists()) {
                size.setText(ApkPathHelper.formatFileSize(file.length()));
            } else {
                size.setText("0B");
            }
            return convertView;
        }
    }

    public static final int NO_FLAGS = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1000 is handled, and the export restarts only if no result is denied;
        // with an empty results array the loop does not run and allGranted stays true.
        if (requestCode == 1000) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted && !TextUtils.isEmpty(pkgName)) {
                ShareUtils.showToast(getString(R.string.msg_export));
                TaskExecutor.getInstance().execute(new ApkExportRunnable(ApkDetailActivity.this, pkgName));
            }
        }
    }
}
