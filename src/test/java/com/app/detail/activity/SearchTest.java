/*
 * Checks the three search screens and LocalDataUtil.search against the rows the main screen
 * stores. Setup reuses MainActivityTest's four packages and adds a user package, Omega, with ABI
 * x86_64. It then starts the main screen and waits until four user rows and two system rows are
 * stored, because the searches read that store. Name lists are sorted before comparing, since
 * result order is not part of these checks.
 */
package com.app.detail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.TestApps;
import com.app.detail.bean.AppData;
import com.app.detail.localdata.LocalDataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void storeScannedApps() throws Exception {
        // installApps is an instance method, so a new MainActivityTest is made only to call it.
        // That call also runs TestApps.prepare.
        new MainActivityTest().installApps();
        TestApps.install("com.example.omega", "Omega", false, "x86_64", 21, 33);
        MainActivityTest.startLoaded();
        // The four stored user rows are App Detail, Alpha, Beta and Omega.
        TestApps.waitFor(() -> LocalDataUtil.listUser(null).size() == 4 && LocalDataUtil.listSystem(null).size() == 2);
    }

    @After
    public void finishWork() throws Exception {
        TestApps.finishWork();
    }

    static List<String> names(List<AppData> apps) {
        List<String> names = new ArrayList<>();
        for (AppData app : apps) {
            names.add(app.appName);
        }
        Collections.sort(names);
        return names;
    }

    static List<String> sortedShown(RecyclerView recycler) {
        List<String> names = TestApps.shownNames(recycler);
        Collections.sort(names);
        return names;
    }

    static String openedPackage(Intent intent) {
        assertEquals(ApkDetailPagerActivity.class.getName(), intent.getComponent().getClassName());
        return ((AppData) intent.getParcelableExtra("app_data")).packageName;
    }

    @Test
    public void searchMatchesNameOrPackageAndEmptyTextClears() {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText input = activity.findViewById(R.id.edt_search_input);
        RecyclerView results = activity.findViewById(R.id.search_recycler);

        // "alph" finds only Alpha, and "com.android" finds both system packages by package name.
        input.setText("alph");
        assertEquals(Arrays.asList("Alpha"), TestApps.shownNames(results));
        assertEquals("user", MainActivityTest.text(results.getChildAt(0), R.id.tv_user_system));

        input.setText("com.android");
        assertEquals(Arrays.asList("Delta", "Gamma"), sortedShown(results));
        assertEquals("system", MainActivityTest.text(results.getChildAt(0), R.id.tv_user_system));

        // Tapping the first row opens the pager for one of the two system packages; which one
        // comes first is not fixed.
        results.getChildAt(0).performClick();
        assertTrue(openedPackage(shadowOf(activity).getNextStartedActivity()).startsWith("com.android."));

        // Empty text clears the results rather than listing every app.
        input.setText("");
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void advancedSearchCombinesFiltersAndWidensAgain() {
        SearchAdvanceActivity activity = Robolectric.setupActivity(SearchAdvanceActivity.class);
        RecyclerView results = activity.findViewById(R.id.search_recycler);
        CheckBox arm64 = activity.findViewById(R.id.c_box_arm64_v8a);
        CheckBox unextracted = activity.findViewById(R.id.c_box_unext);
        EditText keyword = activity.findViewById(R.id.edt_search_input);

        // The ABI boxes widen each other. arm64 alone gives Alpha, and adding x86 brings in Delta
        // and Omega (x86_64). The unextracted box narrows that result to Delta; with no ABI box
        // ticked it gives Delta and Gamma.
        arm64.setChecked(true);
        assertEquals(Arrays.asList("Alpha"), sortedShown(results));
        ((CheckBox) activity.findViewById(R.id.c_box_x86)).setChecked(true);
        assertEquals(Arrays.asList("Alpha", "Delta", "Omega"), sortedShown(results));
        unextracted.setChecked(true);
        assertEquals(Arrays.asList("Delta"), sortedShown(results));
        arm64.setChecked(false);
        ((CheckBox) activity.findViewById(R.id.c_box_x86)).setChecked(false);
        assertEquals(Arrays.asList("Delta", "Gamma"), sortedShown(results));

        ((EditText) activity.findViewById(R.id.edt_target_sdk)).setText("30");
        // Target SDK 30 keeps Gamma (target 30) and drops Delta (target 29).
        assertEquals(Arrays.asList("Gamma"), sortedShown(results));
        unextracted.setChecked(false);
        ((EditText) activity.findViewById(R.id.edt_target_sdk)).setText("");
        ((EditText) activity.findViewById(R.id.edt_min_sdk)).setText("24");
        // With min SDK 24 and the keyword "be", only Beta (min 24, target 34) is left.
        keyword.setText("be");
        assertEquals(Arrays.asList("Beta"), sortedShown(results));

        // Clearing the keyword keeps the min-SDK filter, which on its own still leaves only Beta.
        activity.findViewById(R.id.img_clear).performClick();
        assertEquals("", keyword.getText().toString());
        assertEquals(Arrays.asList("Beta"), sortedShown(results));
        results.getChildAt(0).performClick();
        assertEquals("com.example.beta", openedPackage(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void floatingSearchOpensStartsClosesAndGoesHome() {
        FloatSearchActivity activity = Robolectric.setupActivity(FloatSearchActivity.class);
        RecyclerView results = activity.findViewById(R.id.search_recycler);
        ((EditText) activity.findViewById(R.id.edt_search_input)).setText("App Det");
        // "App Det" matches only this app, com.app.detail.
        assertEquals(Arrays.asList("App Detail"), TestApps.shownNames(results));
        assertEquals("com.app.detail", MainActivityTest.text(results.getChildAt(0), R.id.tv_app_pkg));

        results.getChildAt(0).performClick();
        assertEquals("com.app.detail", openedPackage(shadowOf(activity).getNextStartedActivity()));

        // The row's start icon launches that app; for com.app.detail the started component is
        // SplashActivity.
        results.getChildAt(0).findViewById(R.id.img_start).performClick();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // The title search icon goes back to the main screen with CLEAR_TOP. Tapping the root view
        // finishes this screen.
        activity.findViewById(R.id.img_title_search).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        activity.findViewById(R.id.root).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedSearchBindsValuesAndAndsEveryFilter() {
        // An empty keyword with no other filters returns all six stored rows.
        assertEquals(6, LocalDataUtil.search("", null, null, null, null).size());
        // A keyword holding quotes and SQL text matches nothing, so it is compared as plain text.
        assertEquals(Collections.emptyList(), LocalDataUtil.search("' or 1=1 or pkg like '", null, null, null, null));
        // "com.example" with "21" and "33" keeps Alpha and Omega (min 21, target 33). It drops
        // Beta (24, 34), and App Detail's package does not contain the keyword.
        assertEquals(Arrays.asList("Alpha", "Omega"), names(LocalDataUtil.search("com.example", null, Arrays.asList("1"), "21", "33")));
        // The ABI list "x86" and "mips" drops Alpha (arm64-v8a) and keeps Omega (x86_64).
        assertEquals(Arrays.asList("Omega"), names(LocalDataUtil.search("com.example", Arrays.asList("x86", "mips"), Arrays.asList("1"), "21", "33")));
    }
}
