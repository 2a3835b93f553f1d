package com.app.detail.activity;

import static com.app.detail.activity.ApkDetailPagerActivityTest.listTexts;
import static com.app.detail.activity.ApkDetailPagerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.app.detail.R;
import com.app.detail.TestApps;
import com.app.detail.bean.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApkDetailActivityTest {

    @Before
    public void install() throws Exception {
        TestApps.prepare();
        TestApps.installRich();
    }

    @After
    public void finishWork() throws Exception {
        TestApps.finishWork();
    }

    static ApkDetailActivity open() throws Exception {
        Intent intent = ApkDetailPagerActivityTest.intentFor(ApkDetailActivity.class, TestApps.RICH);
        return Robolectric.buildActivity(ApkDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheAppItsApkFilesAndLibrariesAndOpensItsStorePage() throws Exception {
        final ApkDetailActivity activity = open();
        final View root = activity.getWindow().getDecorView();
        assertEquals("Rich App", text(root, R.id.tv_title));
        assertEquals("Package: com.example.rich", text(root, R.id.tv_app_pkg));
        assertEquals("Version name: 4.2", text(root, R.id.tv_version_name));
        assertEquals("Primary ABI: arm64-v8a", text(root, R.id.tv_app_primary_abi));
        assertEquals("Target SDK: 34", text(root, R.id.tv_app_target_api));
        assertEquals("Store update: not support", text(root, R.id.tv_app_gp_update_time));
        assertEquals("APK files (2)", text(root, R.id.tv_apk_location_title));
        assertEquals(2, ((LinearLayout) root.findViewById(R.id.layout_apk_location)).getChildCount());
        assertEquals("Installed libraries (1)", text(root, R.id.tv_install_lib_folder));
        assertEquals(Arrays.asList("2.00KB"), listTexts(root.findViewById(R.id.list_native_lib), R.id.tv_apk_size));
        TestApps.waitFor(() -> text(root, R.id.tv_apk_file_native_lib_title).equals("Libraries in the APK (2)"));
        assertEquals(Arrays.asList("lib/arm64-v8a/librich.so", "lib/arm64-v8a/libextra.so"),
                listTexts(root.findViewById(R.id.list_apk_file_native_lib), R.id.tv_apk_path));

        root.findViewById(R.id.img_more).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.rich"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        root.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());

        Robolectric.setupActivity(ApkDetailActivity.class);
        assertEquals("empty!!!", ShadowToast.getTextOfLatestToast());
        AppData gone = new AppData();
        gone.packageName = "com.example.gone";
        Robolectric.buildActivity(ApkDetailActivity.class, new Intent().putExtra("app_data", gone)).setup();
        assertEquals("app not found !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAsksForStorageThenCopiesTheApkAndShowsItsPath() throws Exception {
        TestApps.denyAllFilesAccess();
        ApkDetailPagerActivityTest.exportAsksForStorageThenCopies(open());
    }
}
