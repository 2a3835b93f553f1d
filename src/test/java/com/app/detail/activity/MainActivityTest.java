/*
 * Tests the main screen, which shows user apps on page 0 and system apps on page 1, filled from
 * the package manager and stored through LocalDataUtil. It also covers the screen's menu, tabs and
 * launches. Every test starts from four installed packages, two user and two system, with
 * differing ABIs and SDK levels; "App Detail" (com.app.detail) also lands on the user page. Rows
 * arrive after start, so tests use startLoaded or wait on TestApps.shownNames or on the stored row
 * counts. Sort choices are checked through SettingsPrefs.
 */
package com.app.detail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.TestApps;
import com.app.detail.bean.AppData;
import com.app.detail.localdata.LocalDataUtil;
import com.app.detail.util.SettingsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void installApps() throws Exception {
        TestApps.prepare();
        // As the assertions read them, the arguments are package, label, system flag, primary ABI
        // (null for none), then min and target SDK.
        TestApps.install("com.example.alpha", "Alpha", false, "arm64-v8a", 21, 33);
        TestApps.install("com.example.beta", "Beta", false, null, 24, 34);
        TestApps.install("com.android.gamma", "Gamma", true, "armeabi-v7a", 21, 30);
        TestApps.install("com.android.zdelta", "Delta", true, "x86", 23, 29);
    }

    @After
    public void finishWork() throws Exception {
        TestApps.finishWork();
    }

    static RecyclerView page(MainActivity activity, int index) {
        // Pages are picked by their position in the fragment manager: 0 for user apps and 1 for
        // system apps.
        return activity.getSupportFragmentManager().getFragments().get(index).getView().findViewById(R.id.app_recycler);
    }

    /** Starts the main screen and waits for both pages to show rows. */
    static MainActivity startLoaded() throws Exception {
        // Returns once both pages show at least one row. It does not wait for the rows to be
        // stored.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestApps.waitFor(() -> page(activity, 0).getAdapter().getItemCount() > 0
                && page(activity, 1).getAdapter().getItemCount() > 0);
        return activity;
    }

    static View row(RecyclerView recycler, String name) {
        // A name that is not shown gives index -1, and getChildAt then returns null. The lookup
        // relies on shownNames listing names in child order.
        List<String> names = TestApps.shownNames(recycler);
        return recycler.getChildAt(names.indexOf(name));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the overflow popup and clicks the item whose label equals title. An item is either a
     * TextView or a group whose first child is the label. The click must also dismiss the popup.
     */
    static void clickMenuItem(MainActivity activity, String title) {
        activity.findViewById(R.id.img_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            TextView label = item instanceof TextView ? (TextView) item : (TextView) ((ViewGroup) item).getChildAt(0);
            if (label.getText().toString().equals(title)) {
                label.performClick();
                assertFalse(popup.isShowing());
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void firstStartScansPackageManagerSplitsPagesAndStoresRows() throws Exception {
        MainActivity activity = startLoaded();
        RecyclerView user = page(activity, 0);
        // The second page to load may already read what the first stored.
        assertEquals(new HashSet<>(Arrays.asList("App Detail", "Alpha", "Beta")), new HashSet<>(TestApps.shownNames(user)));
        // The names are compared as sets because row order is not checked here.
        assertEquals(new HashSet<>(Arrays.asList("Gamma", "Delta")), new HashSet<>(TestApps.shownNames(page(activity, 1))));

        View alpha = row(user, "Alpha");
        assertEquals("com.example.alpha", text(alpha, R.id.tv_app_pkg));
        // Alpha is arm64 with extracted libraries. Beta, installed with no ABI, shows "no ABI",
        // and system app Gamma shows unextracted libraries.
        assertEquals("arm64-v8a", text(alpha, R.id.tv_app_abi));
        assertEquals("extracted libs", text(alpha, R.id.tv_extractnative));
        assertEquals("no ABI", text(row(user, "Beta"), R.id.tv_app_abi));
        assertEquals("unextracted libs", text(row(page(activity, 1), "Gamma"), R.id.tv_extractnative));

        // Storing finishes after the rows are shown, so the store is waited for: two system rows,
        // then three user rows (App Detail, Alpha and Beta).
        TestApps.waitFor(() -> LocalDataUtil.listSystem(null).size() == 2);
        assertEquals(3, LocalDataUtil.listUser(null).size());
    }

    @Test
    public void laterStartShowsStoredRowsAndDropsUninstalledUserApps() throws Exception {
        startLoaded();
        // The first start's rows must be stored before the package set changes.
        TestApps.waitFor(() -> LocalDataUtil.listSystem(null).size() == 2);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.beta");
        TestApps.install("com.example.omega", "Omega", false, "x86", 21, 33);

        MainActivity activity = startLoaded();
        // Stored rows in the default order, names descending; the new app waits for the next load.
        assertEquals(Arrays.asList("App Detail", "Alpha"), TestApps.shownNames(page(activity, 0)));
        assertEquals(Arrays.asList("Gamma", "Delta"), TestApps.shownNames(page(activity, 1)));
        // deleteByPkg returns 0, which shows that Beta's stored row was already removed during the
        // second start.
        assertEquals(0, LocalDataUtil.deleteByPkg("com.example.beta"));
    }

    @Test
    public void menuSortsReloadsAndCloses() throws Exception {
        final MainActivity activity = startLoaded();
        TestApps.waitFor(() -> LocalDataUtil.listSystem(null).size() == 2);

        // "Package name" stores sort order 2 and orders rows by package descending. Delta
        // (com.android.zdelta) therefore comes before Gamma, and the user page runs Beta, Alpha,
        // App Detail.
        clickMenuItem(activity, "Package name");
        assertEquals(2, SettingsPrefs.getSortOrder());
        TestApps.waitFor(() -> TestApps.shownNames(page(activity, 1)).equals(Arrays.asList("Delta", "Gamma")));
        TestApps.waitFor(() -> TestApps.shownNames(page(activity, 0)).equals(Arrays.asList("Beta", "Alpha", "App Detail")));

        // "Last update" stores sort order 1. The expected first system row comes from the store
        // queried with the same "lastupdate desc " ordering.
        clickMenuItem(activity, "Last update");
        assertEquals(1, SettingsPrefs.getSortOrder());
        List<AppData> system = LocalDataUtil.listSystem("lastupdate desc ");
        String newest = system.get(0).appName;
        TestApps.waitFor(() -> TestApps.shownNames(page(activity, 1)).get(0).equals(newest));

        // Refresh reloads the pages without touching the sort order.
        clickMenuItem(activity, "Refresh");
        assertEquals(1, SettingsPrefs.getSortOrder());
    }

    @Test
    public void refreshAfterRecreationReloadsTheShownPages() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApps.waitFor(() -> LocalDataUtil.listSystem(null).size() == 2);
        // The rows are stored before the screen is recreated, and pending work is finished before
        // Beta is removed. Refresh on the recreated screen must then rebuild page 0 without Beta.
        final MainActivity activity = controller.recreate().get();
        TestApps.waitFor(() -> TestApps.shownNames(page(activity, 0)).contains("Beta"));
        TestApps.finishWork();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.beta");

        clickMenuItem(activity, "Refresh");
        TestApps.waitFor(() -> TestApps.shownNames(page(activity, 0)).equals(Arrays.asList("App Detail", "Alpha")));
    }

    @Test
    public void closingBeforeTheListsLoadStopsTheirWorkQuietly() throws Exception {
        // The screen is torn down right after setup, while its lists may still be loading; the
        // test needs TestApps.workerSurvives to report true.
        assertTrue(TestApps.workerSurvives(() -> Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy()));
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        MainActivity activity = startLoaded();
        clickMenuItem(activity, "Settings");
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickMenuItem(activity, "About");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapOpensDetailPagerWithItsApp() throws Exception {
        MainActivity activity = startLoaded();
        // A system row passes its AppData with isSystemApp set to 1.
        row(page(activity, 1), "Gamma").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApkDetailPagerActivity.class.getName(), intent.getComponent().getClassName());
        AppData data = intent.getParcelableExtra("app_data");
        assertEquals("com.android.gamma", data.packageName);
        assertEquals(1, data.isSystemApp);
    }

    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        MainActivity activity = startLoaded();
        ViewPager pager = activity.findViewById(R.id.main_view_pager);
        RadioGroup tabs = activity.findViewById(R.id.tab_radio_group);
        // The tabs and the pager drive each other in both directions.
        tabs.check(R.id.radio_system_app);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(R.id.radio_user_app, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void opensAllFilesAccessSettingsOnlyWithoutAccess() {
        // Without denyAllFilesAccess the screen starts nothing. After it, the screen opens the
        // all-files-access settings page.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestApps.denyAllFilesAccess();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
