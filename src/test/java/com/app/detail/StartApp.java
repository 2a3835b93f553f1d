/*
 * Starts the app under Robolectric the way the launcher would and prints what each list page
 * shows. It installs three apps, builds the activity named by the launch intent, lets the main
 * looper run one second, then builds the activity that the first one started. The lists fill from
 * the app's worker threads, so it polls until page 0 has rows before printing both pages.
 */
package com.app.detail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command, left out of the test run: starts the app from its launcher
 * activity, as Android does, on a phone with a few apps installed, and prints what the main
 * screen lists on its two pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // prepare must come first, so the two pages load one after the other on a single worker.
        TestApps.prepare();
        TestApps.install("com.example.notes", "Notes", false, "arm64-v8a", 24, 34);
        TestApps.install("com.example.camera", "Camera Plus", false, null, 21, 33);
        TestApps.install("com.android.settings", "Settings", true, "x86_64", 29, 35);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        System.out.println("started " + splash.getClass().getSimpleName());
        // Advancing the looper clock by one second runs the messages posted with delays within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final FragmentActivity main = (FragmentActivity) start(shadowOf(splash).getNextStartedActivity());
        System.out.println("then " + main.getClass().getSimpleName());
        final RecyclerView[] pages = new RecyclerView[2];
        TestApps.waitFor(() -> {
            for (int i = 0; i < 2; i++) {
                pages[i] = main.getSupportFragmentManager().getFragments().get(i).getView().findViewById(R.id.app_recycler);
            }
            return pages[0].getAdapter().getItemCount() > 0;
        });
        System.out.println("user apps: " + TestApps.shownNames(pages[0]));
        System.out.println("system apps: " + TestApps.shownNames(pages[1]));
    }

    /**
     * Robolectric builds an activity from its class, so the class is loaded by the intent
     * component's name; setup takes it through creation to a resumed, visible state.
     */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
