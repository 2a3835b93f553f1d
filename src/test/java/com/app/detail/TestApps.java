/*
 * Test support around Robolectric's shadow package manager and the app's worker pool. install and
 * installRich put packages into the shadow package manager that the app's own code then queries;
 * prepare mounts external storage and limits the pool to one thread; waitFor, finishWork and
 * workerSurvives coordinate the main looper with that worker. prepare belongs before the app
 * starts, since the pool size decides the order in which work runs. executor reaches the pool
 * through TaskExecutor's private field executor.
 */
package com.app.detail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.util.TaskExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Installs packages in Robolectric's package manager, and waits for the app's background work.
 */
public final class TestApps {

    private TestApps() {
    }

    /**
     * Values are made up but stable per input: the times add the label's or package's hashCode to
     * fixed bases, and versionName ends with the label's length, so "Notes" gives 1.0.5. A system
     * app gets FLAG_SYSTEM only and any other app FLAG_EXTRACT_NATIVE_LIBS only. sourceDir names a
     * file that is not created.
     */
    public static PackageInfo install(String pkg, String label, boolean system, String abi, int minSdk, int targetSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 7;
        info.versionName = "1.0." + label.length();
        info.firstInstallTime = 1_600_000_000_000L + label.hashCode();
        info.lastUpdateTime = 1_700_000_000_000L + pkg.hashCode();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS;
        ai.primaryCpuAbi = abi;
        ai.minSdkVersion = minSdk;
        ai.targetSdkVersion = targetSdk;
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * An app with all that the detail screens show: signature, APK and split with libraries
     * inside, extracted libraries, permissions of each kind, components in three processes, a
     * launcher activity and an installer.
     */
    public static PackageInfo installRich() throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = RICH;
        info.versionCode = 42;
        info.versionName = "4.2";
        info.firstInstallTime = 1_600_000_000_000L;
        info.lastUpdateTime = 1_700_000_000_000L;
        info.signatures = new Signature[]{new Signature("rich-signature".getBytes())};
        // The files live in a fresh temporary folder, so sourceDir and nativeLibraryDir point to
        // real files that zip reading and directory listing can open.
        File dir = RuntimeEnvironment.getTempDirectory().create("app-rich").toFile();
        // Each entry holds 100 zero bytes; the split repeats librich.so and adds libextra.so, and
        // the extracted copy below is 2048 bytes.
        zip(new File(dir, "base.apk"), "classes.dex", "lib/arm64-v8a/librich.so");
        zip(new File(dir, "split_config.arm64_v8a.apk"), "lib/arm64-v8a/librich.so", "lib/arm64-v8a/libextra.so");
        File libs = new File(dir, "lib/arm64");
        libs.mkdirs();
        Files.write(new File(libs, "librich.so").toPath(), new byte[2048]);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = RICH;
        ai.nonLocalizedLabel = "Rich App";
        ai.flags = ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS;
        ai.primaryCpuAbi = "arm64-v8a";
        ai.minSdkVersion = 26;
        ai.targetSdkVersion = 34;
        ai.uid = 10123;
        ai.sourceDir = new File(dir, "base.apk").getAbsolutePath();
        ai.nativeLibraryDir = libs.getAbsolutePath();
        info.applicationInfo = ai;
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS, RICH + ".permission.SYNC", "com.example.undefined.permission.X"};
        int granted = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // Flags pair with requestedPermissions by index: CAMERA, INTERNET and the SYNC permission
        // are granted, READ_CONTACTS and the undefined one are not.
        info.requestedPermissionsFlags = new int[]{granted, granted, 0, granted, 0};
        // .Settings and .Files share the :remote process, .Sync runs in :sync, and the rest in the
        // package's default process: three processes in all.
        info.activities = new ActivityInfo[]{component(new ActivityInfo(), ai, ".Settings", ":remote")};
        info.receivers = new ActivityInfo[]{component(new ActivityInfo(), ai, ".Boot", "")};
        info.providers = new ProviderInfo[]{component(new ProviderInfo(), ai, ".Files", ":remote")};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), ai, ".Sync", ":sync"),
                component(new ServiceInfo(), ai, ".Player", "")};
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(RICH, RICH + ".Main");
        // The launcher activity is added to the installed package and given a MAIN plus LAUNCHER
        // filter, which is what getLaunchIntentForPackage looks for.
        component(shadowOf(pm).addActivityIfNotPresent(main), ai, ".Main", "");
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        // Only four of the five requested permissions are defined here; the undefined one has no
        // PermissionInfo.
        permission(pm, Manifest.permission.CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
        permission(pm, Manifest.permission.READ_CONTACTS, PermissionInfo.PROTECTION_DANGEROUS);
        permission(pm, Manifest.permission.INTERNET, PermissionInfo.PROTECTION_NORMAL);
        permission(pm, RICH + ".permission.SYNC", PermissionInfo.PROTECTION_SIGNATURE);
        // The installer package is installed as a system app before it is named as the installer
        // of RICH.
        install("com.android.vending", "Store", true, null, 21, 34);
        pm.setInstallerPackageName(RICH, "com.android.vending");
        return info;
    }

    public static final String RICH = "com.example.rich";

    /**
     * Appends the suffixes to the package name: ".Sync" and ":sync" give com.example.rich.Sync in
     * process com.example.rich:sync, and an empty process suffix gives the package's default
     * process.
     */
    private static <T extends ComponentInfo> T component(T component, ApplicationInfo ai, String name, String process) {
        component.packageName = ai.packageName;
        component.name = ai.packageName + name;
        component.processName = ai.packageName + process;
        component.applicationInfo = ai;
        return component;
    }

    private static void permission(PackageManager pm, String name, int level) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.protectionLevel = level;
        shadowOf(pm).addPermissionInfo(permission);
    }

    private static void zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(new byte[100]);
            }
        }
    }

    /**
     * Mounts the primary external storage, which Robolectric leaves out and
     * Environment.isExternalStorageManager reads (the app has all-files access unless a test
     * denies it), and has the app's worker pool run one task at a time, so that the two list
     * pages, which load at once, do so in a fixed order.
     */
    public static void prepare() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // The core size goes to 1 before the maximum does, since setMaximumPoolSize throws when
        // the new maximum is below the core size.
        executor().setCorePoolSize(1);
        executor().setMaximumPoolSize(1);
    }

    private static ThreadPoolExecutor executor() throws Exception {
        Field field = TaskExecutor.class.getDeclaredField("executor");
        field.setAccessible(true);
        return (ThreadPoolExecutor) field.get(TaskExecutor.getInstance());
    }

    public static void denyAllFilesAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for this op makes Environment.isExternalStorageManager false for the app,
        // which sends exportApkFile to its permission check.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /**
     * The app names that a list of rows shows, after laying it out tall enough for all of them.
     */
    public static List<String> shownNames(RecyclerView recycler) {
        // Exact specs of 1000 by 5000 pixels let the list lay out its rows; only attached children
        // are read, so rows beyond 5000 px would not be counted.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits for the app's worker threads to finish what the test started, so that none of it runs
     * on into the next test.
     */
    public static void finishWork() throws Exception {
        final ThreadPoolExecutor executor = executor();
        // Idle means no busy thread and an empty queue.
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /**
     * Runs the steps while the app's one worker thread is held, then lets the work they queued run,
     * and tells whether that thread lived through it: an uncaught exception ends it.
     */
    public static boolean workerSurvives(Runnable steps) throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicReference<Thread> worker = new AtomicReference<>();
        // With a one-thread pool this task occupies the only worker, so everything that steps
        // queues waits behind it until release.
        TaskExecutor.getInstance().execute(() -> {
            worker.set(Thread.currentThread());
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        steps.run();
        release.countDown();
        finishWork();
        // A worker that died from an uncaught exception is no longer alive after the join; a live
        // one stays parked waiting for tasks, so the join times out after 500 ms.
        worker.get().join(500);
        return worker.get().isAlive();
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads go on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds of wall time; each round first drains the main looper, so
        // results posted from workers are delivered before the check.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
