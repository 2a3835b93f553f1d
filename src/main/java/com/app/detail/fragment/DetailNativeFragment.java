/*
 * Shows where one package's files live on disk. It lists the APK files in its install directory
 * with their sizes, the files in its installed native library directory, and the native libraries
 * packed inside its APK. `onViewCreated` reads "key_pkg", looks up the PackageInfo and calls
 * `loadApkInfo`. That method fills the first two sections at once. It then lists the APK's
 * libraries on a TaskExecutor background thread and posts an `ApkLibLoader` to the main thread.
 * That loader writes into the package-private `apkLibTitle` and `apkLibList` fields.
 * `NativeLibAdapter` renders both library lists.
 */
package com.app.detail.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailNativeFragment extends Fragment {

    private String pkgName;

    private TextView apkLocationTitle;
    private LinearLayout apkLocationLayout;

    private TextView libFolderTitle;
    private ListView nativeLibList;

    /**
     * Package-private rather than private, because ApkLibLoader sets the title and adapter from
     * outside this class.
     */
    TextView apkLibTitle;
    ListView apkLibList;


    /**
     * Must run on the main thread, because it inflates rows and sets adapters directly. Only the
     * scan of the libraries inside the APK is moved off that thread.
     */
    private void loadApkInfo(PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        String apkPath = applicationInfo.sourceDir;
        // Takes the folder that contains the base APK. For example, "/data/app/com.x-1/base.apk"
        // gives "/data/app/com.x-1".
        String apkDir = apkPath.substring(0, apkPath.lastIndexOf("/"));
        String nativeLibDir = applicationInfo.nativeLibraryDir;
        File fileDir = new File(apkDir);

        ArrayList<File> fileArrayList = new ArrayList<>();
        if (fileDir.exists() && fileDir.listFiles() != null) {
            ShareUtils.infoLog("loadNative", "" + fileDir.exists() + " count:" + fileDir.listFiles().length + "  " + apkDir);
            for (File file : fileDir.listFiles()) {
                String fileName = file.getName();
                // Only regular files ending in ".apk" are counted and shown. If several split
                // names match, the last one in the listing order becomes the APK that is scanned
                // for libraries.
                if (!file.isDirectory() && fileName.endsWith(".apk")) {
                    // The ABI split APK holds the native libraries, so scan that one instead of the base APK
                    if (fileName.startsWith("split_config")) {
                        if (fileName.contains("arm") || fileName.contains("x86")) {
                            apkPath = file.getAbsolutePath();
                        }
                    }
                    fileArrayList.add(file);
                }
            }
        } else {
            ShareUtils.infoLog("loadNative", "" + fileDir.exists() + " or null " + apkDir);
        }

        // The count is the number of APK files found; it is 0 when the folder is missing or cannot
        // be listed.
        apkLocationTitle.setText(getString(R.string.label_apk_location_title, String.valueOf(fileArrayList.size())));
        for (File file : fileArrayList) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.activity_apk_detail_apk_location_item, null);
            TextView apkPathV = itemView.findViewById(R.id.tv_apk_path);
            TextView apkSizeV = itemView.findViewById(R.id.tv_apk_size);

            apkPathV.setText(file.getAbsolutePath());
            apkSizeV.setText(ApkPathHelper.formatFileSize(file.length()));
            // Rows are appended without clearing the layout, which relies on each call getting a
            // freshly inflated view.
            apkLocationLayout.addView(itemView);
        }


        // Lists the files under the installed native library directory. This is done
        // synchronously, so the title count and the list appear together with the APK section.
        List<String> installNativeList = ApkPathHelper.listFilePaths(new File(nativeLibDir), null, null);
        libFolderTitle.setText(getString(R.string.label_install_lib_title, String.valueOf(installNativeList.size())));
        NativeLibAdapter adapter = new NativeLibAdapter(installNativeList);
        nativeLibList.setAdapter(adapter);

        // Placeholder text, replaced by ApkLibLoader once the background scan has finished.
        apkLibTitle.setText("apk lib file loading....");
        // apkPath may be reassigned in the loop above, so it is not effectively final. The
        // anonymous Runnable can only capture a final copy.
        final String finalApkPath = apkPath;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> libList = ApkPathHelper.listApkLibs(finalApkPath);
                // Checked after the slow scan, so a result that arrives after the screen has
                // closed or the fragment has detached is dropped instead of touching views.
                if (getActivity() == null || getActivity().isFinishing() || getContext() == null) {
                    return;
                }
                TaskExecutor.getInstance().postToMain(new ApkLibLoader(DetailNativeFragment.this, libList));
            }
        });

        // Only logs whether the native library folder exists and how many entries it has; it does
        // not affect what is shown.
        File nativeLibDirFile = new File(nativeLibDir);
        if (nativeLibDirFile.exists() && nativeLibDirFile.listFiles() != null) {
            ShareUtils.infoLog("loadNative", "" + nativeLibDirFile.exists() + " count:" + nativeLibDirFile.listFiles().length + "  " + nativeLibDir);
        } else {
            ShareUtils.infoLog("loadNative", "" + nativeLibDirFile.exists() + " or null " + nativeLibDir);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_native, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apkLocationTitle = view.findViewById(R.id.tv_apk_location_title);
        apkLocationLayout = view.findViewById(R.id.layout_apk_location);

        libFolderTitle = view.findViewById(R.id.tv_install_lib_folder);
        nativeLibList = view.findViewById(R.id.list_native_lib);

        apkLibTitle = view.findViewById(R.id.tv_apk_file_native_lib_title);
        apkLibList = view.findViewById(R.id.list_apk_file_native_lib);


        if (getArguments() != null) {
            pkgName = getArguments().getString("key_pkg");
        }

        // With no package name, or once the fragment is detached, every section keeps the text
        // from its layout.
        if (TextUtils.isEmpty(pkgName) || getContext() == null) {
            return;
        }

        PackageManager pm = getContext().getPackageManager();
        try {
            // Flags 0 are enough, because applicationInfo, which supplies the paths used here, is
            // always filled in.
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            loadApkInfo(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Serves both the installed-folder list and the in-APK list; each entry is a path string.
     */
    class NativeLibAdapter extends BaseAdapter {
        private List<String> libPaths;

        public NativeLibAdapter(List<String> libPaths) {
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
            // Every row reports id 0. ListView uses this only when stable ids are requested, and
            // this adapter does not request them.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one; every field is set again below, so no
            // stale value remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(DetailNativeFragment.this.getContext()).inflate(R.layout.activity_apk_detail_apk_location_item, null);
            }
            TextView pathV = convertView.findViewById(R.id.tv_apk_path);
            TextView sizeV = convertView.findViewById(R.id.tv_apk_size);

            String path = libPaths.get(position);
            // Shortens the shown path to the part from "/lib/" onward. For example,
            // "/data/app/x/lib/arm64/libfoo.so" becomes "/lib/arm64/libfoo.so". Paths without
            // "/lib/" are shown in full.
            int index = path.indexOf("/lib/");
            if (index != -1) {
                path = path.substring(index);
            }
            pathV.setText(path);

            // The size is read from the full, unshortened path. A path that is not an existing
            // file on disk shows "0B".
            File file = new File(libPaths.get(position));
            if (file.exists()) {
                sizeV.setText(ApkPathHelper.formatFileSize(file.length()));
            } else {
                sizeV.setText("0B");
            }
            return convertView;
        }
    }
}
