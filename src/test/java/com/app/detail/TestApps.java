package com.app.detail;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Installs packages in Robolectric's package manager, and waits for the app's background work.
 */
public final class TestApps {

    private TestApps() {
    }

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
     * Mounts the primary external storage, which Robolectric leaves out and
     * Environment.isExternalStorageManager reads. The app has all-files access unless the test
     * sets the app op otherwise.
     */
    public static void mountStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * The app names that a list of rows shows, after laying it out tall enough for all of them.
     */
    public static List<String> shownNames(RecyclerView recycler) {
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
     * Runs the main looper until the condition holds, while the app's worker threads go on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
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
