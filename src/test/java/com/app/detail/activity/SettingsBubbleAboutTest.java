/*
 * Robolectric tests for the settings switch, the floating bubble, the main screen tip and the
 * about screen. Each test starts from a bubble manager whose layout was cleared, then reads
 * results from three places: intents recorded on the activity or application shadow, the
 * SettingsPrefs flag, and the bubble windows counted by overlays(). Overlay permission is not
 * granted at the start of a test, and the steps that expect a bubble come after
 * ShadowSettings.setCanDrawOverlays(true).
 */
package com.app.detail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.app.detail.R;
import com.app.detail.TestApps;
import com.app.detail.floatview.FloatViewLayout;
import com.app.detail.floatview.FloatViewManager;
import com.app.detail.util.SettingsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsBubbleAboutTest {

    @Before
    public void freshBubble() throws Exception {
        TestApps.prepare();
        // The manager is one per process; each test starts as a new process would.
        Field layout = FloatViewManager.class.getDeclaredField("layout");
        // Without setAccessible, set throws IllegalAccessException when the field is not
        // accessible from this class.
        layout.setAccessible(true);
        layout.set(FloatViewManager.getInstance(), null);
    }

    @After
    public void finishWork() throws Exception {
        TestApps.finishWork();
    }

    /** The bubbles among the windows on screen. */
    static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> bubbles = new ArrayList<>();
        // The shadow window manager lists every view added as a window, so only FloatViewLayout
        // instances are kept and the counts in the tests mean bubbles alone.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof FloatViewLayout) {
                bubbles.add(view);
            }
        }
        return bubbles;
    }

    static Intent nextStartedByApp() {
        // Activities started from the application context are recorded on the application shadow,
        // not on any activity shadow, so bubble and store launches are read here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and metaState is 0; the view sees a plain
        // single-pointer event at the given coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void settingSwitchAsksForOverlayPermissionOrTogglesTheBubble() {
        // setup() drives the activity through create, start and resume, so the switch state below
        // is what a user first sees.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("Settings", ((TextView) controller.get().findViewById(R.id.tv_title)).getText().toString());
        Switch bubbleSwitch = controller.get().findViewById(R.id.switch_float_view);
        assertFalse(bubbleSwitch.isChecked());

        // Without overlay permission, checking the switch must open the system permission screen
        // for this package and leave the setting off.
        bubbleSwitch.setChecked(true);
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals(Uri.parse("package:com.app.detail"), ask.getData());
        assertFalse(SettingsPrefs.isFloatViewEnabled());
        // A pause and resume, as on return from the permission screen, is expected to put the
        // switch back to off because the setting stayed false.
        controller.pause().resume();
        assertFalse(bubbleSwitch.isChecked());

        // Once permission is granted, checking the switch turns the setting on and adds exactly
        // one bubble window.
        ShadowSettings.setCanDrawOverlays(true);
        bubbleSwitch.setChecked(true);
        assertTrue(SettingsPrefs.isFloatViewEnabled());
        assertEquals(1, overlays().size());
        controller.pause().resume();
        assertTrue(bubbleSwitch.isChecked());
        bubbleSwitch.setChecked(false);
        assertFalse(SettingsPrefs.isFloatViewEnabled());
        assertEquals(0, overlays().size());
    }

    @Test
    public void bubbleShowsOnceDragsGrowsAndOpensFloatingSearch() {
        // Without permission show() adds no window.
        FloatViewManager.getInstance().show();
        assertEquals(0, overlays().size());

        ShadowSettings.setCanDrawOverlays(true);
        // Calling show() twice still yields one window, so repeated calls don't stack bubbles.
        FloatViewManager.getInstance().show();
        FloatViewManager.getInstance().show();
        assertEquals(1, overlays().size());
        FloatViewLayout bubble = (FloatViewLayout) overlays().get(0);
        assertTrue(bubble.findViewById(R.id.center_img) != null);

        View content = bubble.findViewById(R.id.ani_content_lay);
        // A press scales the content to 0.7 at once, and after one second of main-looper time it
        // is back at 1.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(0.7f, content.getScaleX(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, content.getScaleX(), 0.001f);
        // Releasing without moving scales back to 0.7 after a second and starts the floating
        // search screen from the application context.
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.7f, content.getScaleX(), 0.001f);
        Intent search = nextStartedByApp();
        assertEquals(FloatSearchActivity.class.getName(), search.getComponent().getClassName());

        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // Down at (10,10) then move to (110,60) is a shift of 100 and 50, and the window's x and y
        // are expected to equal exactly that shift.
        touch(bubble, MotionEvent.ACTION_MOVE, 110, 60);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(50, params.y);
        touch(bubble, MotionEvent.ACTION_UP, 110, 60);
        // A release that ends a drag starts nothing.
        assertNull(nextStartedByApp());

        FloatViewManager.getInstance().hide();
        assertEquals(0, overlays().size());
    }

    @Test
    public void mainScreenTipAsksForPermissionThenTurnsTheBubbleOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View tip = controller.get().findViewById(R.id.img_ad);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Without permission a tap on the tip only asks for overlay permission.
        tip.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // With permission the tap hides the tip, turns the setting on and shows one bubble.
        ShadowSettings.setCanDrawOverlays(true);
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(SettingsPrefs.isFloatViewEnabled());
        assertEquals(1, overlays().size());

        // Destroying the main screen removes the bubble window, while a new MainActivity still
        // keeps the tip hidden.
        controller.pause().stop().destroy();
        assertEquals(0, overlays().size());
        assertEquals(View.GONE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.img_ad).getVisibility());
    }

    @Test
    public void aboutShowsVersionMailsFeedbackAndOpensStorePage() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.1.1_35", ((TextView) activity.findViewById(R.id.tv_version_name)).getText().toString());
        // The feedback entry sends a mailto intent with a fixed subject line.
        activity.findViewById(R.id.tv_tell_me).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("App Detail feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.tv_rate).performClick();
        // The rate entry's store link is read from the application shadow, not the activity's.
        assertEquals(Uri.parse("market://details?id=com.app.detail"), nextStartedByApp().getData());
    }
}
