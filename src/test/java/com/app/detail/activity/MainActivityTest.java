package com.app.detail.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> shownNames(MainActivity activity, int page) {
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(page);
        RecyclerView recycler = fragment.getView().findViewById(R.id.app_recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsUserAndSystemApps() throws Exception {
        TestApps.mountStorage();
        TestApps.install("com.example.alpha", "Alpha", false, "arm64-v8a", 21, 33);
        TestApps.install("com.example.beta", "Beta", false, "x86_64", 24, 34);
        TestApps.install("com.android.gamma", "Gamma", true, "armeabi-v7a", 21, 30);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestApps.waitFor(() -> !shownNames(activity, 1).isEmpty());
        System.out.println(shownNames(activity, 0));
        System.out.println(shownNames(activity, 1));
    }
}
