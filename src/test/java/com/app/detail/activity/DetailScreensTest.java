/*
 * Drives the app's two detail screens through Robolectric against one package that TestApps
 * installs before each test. Most tests build an intent that carries an AppData for that package
 * under "app_data", start the pager screen, switch to one page through its tab and read the views
 * it shows. Wherever a page fills itself later, the test waits with TestApps.waitFor. What leaves
 * the screen (started activities, toasts, clipboard text, exported files) is checked through
 * Robolectric shadows. The export check sits in one shared helper, so the pager and the
 * single-page screen are held to the same steps and results.
 */
package com.app.detail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.TestApps;
import com.app.detail.bean.AppData;
import com.app.detail.fragment.ComponentFragment;
import com.app.detail.fragment.PermissionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
/**
 * The detail pager (ApkDetailPagerActivity) and the single-page detail screen (ApkDetailActivity).
 */
public class DetailScreensTest {

    /**
     * Runs before every test: TestApps.prepare comes first, then the rich package is installed, so
     * every test below can look it up by TestApps.RICH.
     */
    @Before
    public void install() throws Exception {
        TestApps.prepare();
        TestApps.installRich();
    }

    /**
     * JUnit runs this after every test, whether it passed or failed, so TestApps.finishWork always
     * ends the test.
     */
    @After
    public void finishWork() throws Exception {
        TestApps.finishWork();
    }

    /**
     * Builds the launch intent that both screens read. The package's PackageInfo, fetched with
     * flags 0, is turned into an AppData by AppData.fromPackageInfo. getPackageInfo throws
     * NameNotFoundException for a package that is not installed, which is one reason the method
     * declares Exception.
     */
    static Intent intentFor(Class<? extends Activity> type, String pkg) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("app_data", AppData.fromPackageInfo(pm, pm.getPackageInfo(pkg, 0)));
        return intent;
    }

    static ApkDetailPagerActivity open() throws Exception {
        // setup() runs create, start and resume, so the screen's views exist by the time the
        // activity is returned.
        return Robolectric.buildActivity(ApkDetailPagerActivity.class, intentFor(ApkDetailPagerActivity.class, TestApps.RICH)).setup().get();
    }

    /** Selects the page through its tab and returns its view once shown. */
    static View page(ApkDetailPagerActivity activity, int tab, Class<? extends Fragment> type) {
        ((RadioGroup) activity.findViewById(R.id.tab_radio_group)).check(tab);
        // Idling the main looper runs whatever the tab change posted, so the chosen page's
        // fragment is attached and has a view before the fragments are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first fragment of the requested type wins. If none matches, the test fails with the
        // page type in the message.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each row is built fresh through the adapter's getView with no recycled view. Every item is
     * therefore read, including rows the ListView would not lay out on screen, and the texts come
     * back in adapter order.
     */
    static List<String> listTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    /** The digest of the signature's bytes as one zero-padded hex number. */
    static String hex(String algorithm, String format) throws Exception {
        // BigInteger(1, ...) reads the digest as a positive number, and that number drops leading
        // zero bytes. The format width puts them back: a 16-byte MD5 needs %032x, a 20-byte SHA-1
        // needs %040X and a 32-byte SHA-256 needs %064X. The hashed bytes are those of
        // "rich-signature" in the platform charset.
        return String.format(format, new BigInteger(1, MessageDigest.getInstance(algorithm).digest("rich-signature".getBytes())));
    }

    @Test
    public void withoutAppDataShowsEmptyToastAndNoPages() {
        // Starting with no extras shows the "empty!!!" toast and leaves the pager with no adapter.
        ApkDetailPagerActivity activity = Robolectric.setupActivity(ApkDetailPagerActivity.class);
        assertEquals("empty!!!", ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) activity.findViewById(R.id.detail_viewpager)).getAdapter());
        ((RadioGroup) activity.findViewById(R.id.tab_radio_group)).check(R.id.radio_detail_native);
        // Even with the native tab checked, the start button then launches nothing.
        activity.findViewById(R.id.btn_start).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void infoPageShowsThePackageAndCopiesDigests() throws Exception {
        ApkDetailPagerActivity activity = open();
        View info = page(activity, R.id.radio_detail_info, com.app.detail.fragment.DetailInfoFragment.class);
        assertEquals("Rich App", text(activity.getWindow().getDecorView(), R.id.tv_app_name));
        assertEquals("Package: com.example.rich", text(info, R.id.tv_app_pkg));
        assertEquals("Version code: 42", text(info, R.id.tv_version_code));
        assertEquals("Version name: 4.2", text(info, R.id.tv_version_name));
        // The pattern accepts the install date written as either 2020_09_13 or 2020_09_14.
        assertTrue(text(info, R.id.tv_app_install_time).matches("Installed: 2020_09_1[34]"));
        assertEquals("Primary ABI: arm64-v8a", text(info, R.id.tv_app_primary_abi));
        assertEquals("Target SDK: 34", text(info, R.id.tv_app_target_api));
        assertEquals("Min SDK: 26", text(info, R.id.tv_app_minsdk));
        assertEquals("UID: 10123", text(info, R.id.tv_app_uid));
        assertEquals("Installer: Store", text(info, R.id.tv_app_installer));
        assertEquals("Language: en", text(info, R.id.tv_device_language));

        // MD5 is shown in lower case with no separators, while SHA-1 and SHA-256 are upper case
        // with colons. The regex puts ":" after every two characters unless they end the string,
        // so "ABCDEF" becomes "AB:CD:EF".
        String md5 = text(info, R.id.tv_app_md5);
        assertEquals(hex("MD5", "%032x"), md5);
        assertEquals(hex("SHA-1", "%040X").replaceAll("(..)(?!$)", "$1:"), text(info, R.id.tv_app_sha1));
        assertEquals(hex("SHA-256", "%064X").replaceAll("(..)(?!$)", "$1:"), text(info, R.id.tv_app_sha256));
        // Tapping the MD5 row puts exactly the shown text on the clipboard and confirms with the
        // "Copied" toast.
        info.findViewById(R.id.lay_md5).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(md5, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.img_app_icon).performClick();
        // The icon tap's launch of the package's Main activity is recorded on the application's
        // shadow, not the activity's, so it is read from there.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TestApps.RICH + ".Main", started.getComponent().getClassName());
    }

    @Test
    public void nativePageListsApkFilesInstalledAndPackedLibraries() throws Exception {
        ApkDetailPagerActivity activity = open();
        final View page = page(activity, R.id.radio_detail_native, com.app.detail.fragment.DetailNativeFragment.class);
        // The APK files are plain child views of a LinearLayout rather than adapter rows, so they
        // are counted with getChildCount.
        assertEquals("APK files (2)", text(page, R.id.tv_apk_location_title));
        LinearLayout apks = page.findViewById(R.id.layout_apk_location);
        assertEquals(2, apks.getChildCount());
        // Any three-digit byte count is rewritten to "100B" before comparing. The first file
        // therefore only has to show its size as three digits then "B"; for example, "512B"
        // passes.
        assertEquals("100B", text(apks.getChildAt(0), R.id.tv_apk_size).replaceAll("\\d{3}B", "100B"));
        assertEquals("Installed libraries (1)", text(page, R.id.tv_install_lib_folder));
        assertEquals(Arrays.asList("/lib/arm64/librich.so"), listTexts(page.findViewById(R.id.list_native_lib), R.id.tv_apk_path));
        assertEquals(Arrays.asList("2.00KB"), listTexts(page.findViewById(R.id.list_native_lib), R.id.tv_apk_size));

        // The libraries inside the APK appear later than the rest of the page. The title only
        // starts with "Libraries in" once they are read, so the list is read after that.
        TestApps.waitFor(() -> text(page, R.id.tv_apk_file_native_lib_title).startsWith("Libraries in"));
        assertEquals("Libraries in the APK (2)", text(page, R.id.tv_apk_file_native_lib_title));
        assertEquals(Arrays.asList("lib/arm64-v8a/librich.so", "lib/arm64-v8a/libextra.so"),
                listTexts(page.findViewById(R.id.list_apk_file_native_lib), R.id.tv_apk_path));
    }

    @Test
    public void permissionPageGroupsDangerousNormalCustomWithGrants() throws Exception {
        ApkDetailPagerActivity activity = open();
        final View page = page(activity, R.id.radio_detail_permission, PermissionFragment.class);
        final ListView list = page.findViewById(R.id.list_permission);
        // The permission list fills later, so the test waits for any row first.
        TestApps.waitFor(() -> list.getAdapter().getCount() > 0);
        // Each group is a header row with its count, followed by its permissions: Dangerous with
        // two entries, Normal with one and Custom with one.
        assertEquals(Arrays.asList("Dangerous(2)", "CAMERA", "READ_CONTACTS", "Normal(1)", "INTERNET",
                "Custom(1)", "com.example.rich.permission.SYNC"), listTexts(list, R.id.tv_p_name));
        List<Boolean> granted = new ArrayList<>();
        // Indexes 1, 2, 4 and 6 are the four permission rows, skipping the headers at 0, 3 and 5.
        // CAMERA, INTERNET and the custom SYNC permission show as granted; READ_CONTACTS does not.
        for (int i : new int[]{1, 2, 4, 6}) {
            granted.add(((Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.sw_p_grant)).isChecked());
        }
        assertEquals(Arrays.asList(true, false, true, true), granted);
        // Header rows hide the grant switch entirely rather than showing it off.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.sw_p_grant).getVisibility());
    }

    @Test
    public void componentPageCountsKindsAndHidesUntickedOnes() throws Exception {
        ApkDetailPagerActivity activity = open();
        final View page = page(activity, R.id.radio_detail_component, ComponentFragment.class);
        final ListView list = page.findViewById(R.id.list_component);
        TestApps.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Activitys: 2", text(page, R.id.ck_component_activity));
        assertEquals("Services: 2", text(page, R.id.ck_component_service));
        assertEquals("Process: 3", text(page, R.id.ck_component_process));
        // There are fourteen rows in all: the eleven checked here plus three process rows after
        // the "Process (3)" header.
        List<String> rows = listTexts(list, R.id.tv_p_name);
        assertEquals(Arrays.asList("Activitys (2)", "com.example.rich.Settings", "com.example.rich.Main",
                "Receivers (1)", "com.example.rich.Boot", "Providers (1)", "com.example.rich.Files",
                "Services (2)", "com.example.rich.Sync", "com.example.rich.Player", "Process (3)"), rows.subList(0, 11));
        assertEquals(14, rows.size());

        ((CheckBox) page.findViewById(R.id.ck_component_activity)).setChecked(false);
        ((CheckBox) page.findViewById(R.id.ck_component_service)).setChecked(false);
        ((CheckBox) page.findViewById(R.id.ck_component_process)).setChecked(false);
        // Unticking the activity, service and process kinds removes their item rows but keeps each
        // kind's header. Headers keep their full count ("Services (2)" stays), except the process
        // header, so 14 rows drop to 7.
        TestApps.waitFor(() -> list.getAdapter().getCount() == 7);
        // Only the processes of the ticked kinds count: the service's ":sync" is gone.
        assertEquals(Arrays.asList("Activitys (2)", "Receivers (1)", "com.example.rich.Boot", "Providers (1)",
                "com.example.rich.Files", "Services (2)", "Process (2)"), listTexts(list, R.id.tv_p_name));
        // The activity checkbox label keeps its count after unticking, while the process count
        // follows the kinds still ticked and goes from 3 to 2.
        assertEquals("Activitys: 2", text(page, R.id.ck_component_activity));
        assertEquals("Process: 2", text(page, R.id.ck_component_process));
    }

    @Test
    public void closingBeforeThePagesLoadStopsTheirWorkQuietly() throws Exception {
        // Opens the component page, whose list loads later, then at once pauses, stops and
        // destroys the screen. The test passes only if TestApps.workerSurvives returns true for
        // that run. Checked exceptions are rethrown as AssertionError because the lambda cannot
        // throw them.
        assertTrue(TestApps.workerSurvives(() -> {
            try {
                ActivityController<ApkDetailPagerActivity> controller = Robolectric.buildActivity(ApkDetailPagerActivity.class,
                        intentFor(ApkDetailPagerActivity.class, TestApps.RICH)).setup();
                page(controller.get(), R.id.radio_detail_component, ComponentFragment.class);
                controller.pause().stop().destroy();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void exportAsksForStorageThenCopiesTheApkAndShowsItsPath() throws Exception {
        // Storage access is denied first, so the export has to go through the permission request.
        TestApps.denyAllFilesAccess();
        exportAsksForStorageThenCopies(open());
    }

    /** Export without storage access, then with it granted, on either detail screen. */
    static void exportAsksForStorageThenCopies(Activity activity) throws Exception {
        // The first export runs without storage access. It must end in the "Export failed" toast
        // and a permission request with code 1000.
        activity.findViewById(R.id.btn_export).performClick();
        TestApps.waitFor(() -> "Export failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The test grants WRITE_EXTERNAL_STORAGE on the shadow application and then delivers the
        // result by hand with the same code, 1000; Robolectric does not call
        // onRequestPermissionsResult itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        final View banner = activity.findViewById(R.id.st_detail_backup_path);
        // The copy finishes later, and the path banner becoming visible marks its end.
        TestApps.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("/sdcard/backupapps/com.example.rich.apk", text(banner, R.id.tv_path));
        assertEquals("Export finished", ShadowToast.getTextOfLatestToast());
        File exported = new File(Environment.getExternalStorageDirectory(), "backupapps/com.example.rich.apk");
        // The exported file must be as long as the installed APK at the package's sourceDir.
        assertEquals(new File(activity.getPackageManager().getApplicationInfo(TestApps.RICH, 0).sourceDir).length(), exported.length());

        // The banner's close button hides it with GONE, not INVISIBLE.
        banner.findViewById(R.id.img_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void settingsStartAndStoreButtonsOpenTheirPages() throws Exception {
        ApkDetailPagerActivity activity = open();
        // Settings opens the system app-details page for the package, which it names through a
        // "package:" URI.
        activity.findViewById(R.id.btn_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.example.rich"), settings.getData());

        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(TestApps.RICH + ".Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.img_more).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.rich"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void sendDialogSharesEachItemThroughTheChooser() throws Exception {
        ApkDetailPagerActivity activity = open();
        View info = page(activity, R.id.radio_detail_info, com.app.detail.fragment.DetailInfoFragment.class);
        // The item ids are listed in the order their shared intents are read below: 0 is the icon,
        // 1 the package, 2 the APK file, and 3 to 5 the three signature digests.
        int[] items = {R.id.tv_app_icon, R.id.tv_app_package, R.id.tv_app_file, R.id.tv_app_sig_md5, R.id.tv_app_sig_sha1, R.id.tv_app_sig_sha256};
        List<Intent> shared = new ArrayList<>();
        for (int item : items) {
            // Each pick closes the dialog, so the dialog is opened again for every item.
            activity.findViewById(R.id.btn_send).performClick();
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getWindow().getDecorView().findViewById(item).performClick();
            assertFalse(dialog.isShowing());
            // Each pick goes through a chooser, and the real share intent is the chooser's
            // EXTRA_INTENT.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shared.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        // The icon is written as a non-empty PNG under RichApp in the app's external "backupapps"
        // files folder and shared by a file-provider URI under its "icons" path.
        Uri icon = shared.get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.app.detail.fileProvider/icons/RichApp/icon.png", icon.toString());
        assertTrue(new File(activity.getExternalFilesDir("backupapps"), "RichApp/icon.png").length() > 0);
        assertEquals(TestApps.RICH, shared.get(1).getStringExtra(Intent.EXTRA_TEXT));
        Uri apk = shared.get(2).getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK is shared by a file-provider URI under the "apk" path ending in base.apk. The
        // middle of that path is not checked.
        assertTrue(apk.toString(), apk.toString().startsWith("content://com.app.detail.fileProvider/apk/") && apk.toString().endsWith("/base.apk"));
        // The three digests are shared as exactly the text the info page shows.
        assertEquals(text(info, R.id.tv_app_md5), shared.get(3).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(text(info, R.id.tv_app_sha1), shared.get(4).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(text(info, R.id.tv_app_sha256), shared.get(5).getStringExtra(Intent.EXTRA_TEXT));
    }

    static ApkDetailActivity openSinglePage() throws Exception {
        // This is the same intent the pager gets, but it starts the single-page screen.
        Intent intent = intentFor(ApkDetailActivity.class, TestApps.RICH);
        return Robolectric.buildActivity(ApkDetailActivity.class, intent).setup().get();
    }

    @Test
    public void singlePageShowsTheAppItsApkFilesAndLibrariesAndOpensItsStorePage() throws Exception {
        final ApkDetailActivity activity = openSinglePage();
        final View root = activity.getWindow().getDecorView();
        assertEquals("Rich App", text(root, R.id.tv_title));
        assertEquals("Package: com.example.rich", text(root, R.id.tv_app_pkg));
        assertEquals("Version name: 4.2", text(root, R.id.tv_version_name));
        assertEquals("Primary ABI: arm64-v8a", text(root, R.id.tv_app_primary_abi));
        assertEquals("Target SDK: 34", text(root, R.id.tv_app_target_api));
        // This screen adds a store-update line, which reads "not support" for this package.
        assertEquals("Store update: not support", text(root, R.id.tv_app_gp_update_time));
        assertEquals("APK files (2)", text(root, R.id.tv_apk_location_title));
        assertEquals(2, ((LinearLayout) root.findViewById(R.id.layout_apk_location)).getChildCount());
        assertEquals("Installed libraries (1)", text(root, R.id.tv_install_lib_folder));
        assertEquals(Arrays.asList("2.00KB"), listTexts(root.findViewById(R.id.list_native_lib), R.id.tv_apk_size));
        TestApps.waitFor(() -> text(root, R.id.tv_apk_file_native_lib_title).equals("Libraries in the APK (2)"));
        assertEquals(Arrays.asList("lib/arm64-v8a/librich.so", "lib/arm64-v8a/libextra.so"),
                listTexts(root.findViewById(R.id.list_apk_file_native_lib), R.id.tv_apk_path));

        // As on the pager, img_more opens the store page; img_back finishes the screen.
        root.findViewById(R.id.img_more).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.rich"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        root.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());

        // Two failing starts follow. No extra gives "empty!!!". An AppData that names a package
        // the package manager does not have gives "app not found !!!".
        Robolectric.setupActivity(ApkDetailActivity.class);
        assertEquals("empty!!!", ShadowToast.getTextOfLatestToast());
        AppData gone = new AppData();
        gone.packageName = "com.example.gone";
        Robolectric.buildActivity(ApkDetailActivity.class, new Intent().putExtra("app_data", gone)).setup();
        assertEquals("app not found !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singlePageExportAsksForStorageThenCopiesTheApkAndShowsItsPath() throws Exception {
        TestApps.denyAllFilesAccess();
        exportAsksForStorageThenCopies(openSinglePage());
    }
}
