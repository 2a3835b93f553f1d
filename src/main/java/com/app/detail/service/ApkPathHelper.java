/*
 * Static helpers around installed packages: pixel conversion and size text, file listing, reading
 * the native library entries of an APK, reading a hidden ABI field, opening a store page or an
 * app, exporting an APK and saving icons. openMarket and startApp start activities from the
 * application context and so add FLAG_ACTIVITY_NEW_TASK. exportApkFile and saveBitmap share
 * makeParentDirs, which creates the target's folders before writing.
 */
package com.app.detail.service;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.detail.MainApplication;
import com.app.detail.util.FieldAccessor;
import com.app.detail.util.ReflectException;
import com.app.detail.util.ShareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files, sizes and intents around an installed package: its native libraries, its APK export, its
 * store page and its start.
 */
public class ApkPathHelper {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 3 dp at density 1.5 is 4.5,
     * plus 0.5 is 5.0, so 5 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 512 gives "512B", 1536 gives "1.50KB".
     */
    public static String formatFileSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 while a larger unit remains, stopping at GB: 3 × 1024⁴ bytes ends at
        // unit 3 with value 3072 and shows as 3072.00GB.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes keep the exact long without decimals; a negative size also lands here, as it
        // never reaches 1024.
        if (unit == 0) {
            return size + "B";
        }
        return String.format(Locale.US, "%.2f%s", value, SIZE_UNITS[unit]);
    }

    /**
     * Adds the path of every file below dir, sub-folders included, to paths (a new list when
     * null). A null suffix takes every file, otherwise only the names ending with it.
     */
    public static List<String> listFilePaths(File dir, List<String> paths, String suffix) {
        if (paths == null) {
            paths = new ArrayList<>();
        }
        // listFiles gives null for a path that is not a readable folder, which ends this branch of
        // the walk with what was gathered so far.
        File[] files = dir.listFiles();
        if (files == null) {
            return paths;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listFilePaths(file, paths, suffix);
            } else if (suffix == null || file.getName().endsWith(suffix)) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * The entries under lib/ inside the APK, such as "lib/arm64-v8a/libfoo.so". An unreadable APK
     * gives an empty list.
     */
    public static List<String> listApkLibs(String apkPath) {
        List<String> libs = new ArrayList<>();
        // Any IOException, on opening or on closing, is printed and gives the entries gathered so
        // far, an empty list when the open failed.
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped, so only files under lib/ count; an APK without
                // native code gives an empty list.
                if (!entry.isDirectory() && entry.getName().startsWith("lib/")) {
                    libs.add(entry.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return libs;
    }

    /**
     * ApplicationInfo's hidden primaryCpuAbi, or null where it can't be read.
     */
    public static String getPrimaryAbi(ApplicationInfo info) {
        try {
            // The field is not in the public API, so it is read by name through FieldAccessor; any
            // ReflectException gives null.
            return FieldAccessor.wrap(info).getFieldValue("primaryCpuAbi");
        } catch (ReflectException e) {
            return null;
        }
    }

    public static void openMarket(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MainApplication.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ShareUtils.showToast("error");
        }
    }

    /**
     * Starts the app's launcher activity; an app without one gets a toast.
     */
    public static void startApp(String pkgName) {
        Context context = MainApplication.getInstance();
        // Null when the package has no launcher activity or isn't installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            ShareUtils.showToast("no launcher !!!");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Copies the package's APK to backupapps/<package>.apk on external storage and returns that
     * file. Without storage access it asks for it with request code 1000, whose grant runs the
     * export again, and fails.
     */
    public static File exportApkFile(final Activity activity, String pkgName) throws IOException {
        // From API 30 all-files access alone is enough; otherwise WRITE_EXTERNAL_STORAGE must be
        // granted.
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
        if (!allFiles && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is posted to the UI thread so this method can run on a worker; the
            // caller gets the IOException at once, without waiting for the user's answer.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                }
            });
            throw new IOException("no storage access");
        }
        String sourceDir;
        try {
            sourceDir = activity.getPackageManager().getApplicationInfo(pkgName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        // The export always lands at the same path, so exporting a package again overwrites the
        // earlier copy.
        File exportFile = new File(Environment.getExternalStorageDirectory(), "backupapps/" + pkgName + ".apk");
        makeParentDirs(exportFile);
        try (FileChannel in = new FileInputStream(sourceDir).getChannel();
             FileChannel out = new FileOutputStream(exportFile).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
        return exportFile;
    }

    /**
     * Null when the drawable has no size to draw at.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is; other drawables are drawn at their
        // intrinsic size onto a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        makeParentDirs(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void makeParentDirs(File file) throws IOException {
        File dir = file.getParentFile();
        // Passes when the folder already exists or mkdirs creates it; otherwise it fails here with
        // the folder's name rather than later at the write.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
    }
}
