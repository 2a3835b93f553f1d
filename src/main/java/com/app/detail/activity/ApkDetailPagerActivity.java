/*
 * Shows an app's details as four swipeable pages: info, native, permission and component
 * fragments, each given the package name under "key_pkg". The radio group and the ViewPager keep
 * each other in step, because checking a tab moves the pager and selecting a page checks the
 * matching tab. The bottom buttons all act on pkgName: they export through PagerExportRunnable on
 * TaskExecutor, open the system app settings, start the app, or open the share dialog. launch puts
 * the AppData under "app_data", which is the key onCreate reads back.
 */
package com.app.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.AppData;
import com.app.detail.fragment.ComponentFragment;
import com.app.detail.fragment.DetailInfoFragment;
import com.app.detail.fragment.DetailNativeFragment;
import com.app.detail.fragment.PermissionFragment;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class ApkDetailPagerActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, android.view.View.OnClickListener {

    private ViewPager pager;
    private RadioGroup tabGroup;

    private TextView appNameText;

    View backupPathView;

    private FragmentTabAdapter pagerAdapter;

    private String pkgName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_detail_viewpager);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setupBackButton();
        // appData can be null here, and it is handed to PackageCopyListener before the null check
        // below.
        final AppData appData = getIntent().getParcelableExtra("app_data");


        ImageView moreImage = findViewById(R.id.img_more);

        pager = findViewById(R.id.detail_viewpager);
        backupPathView = findViewById(R.id.st_detail_backup_path);
        if (moreImage != null) {
            moreImage.setImageResource(R.mipmap.icon_gp);
            moreImage.setVisibility(View.VISIBLE);
            moreImage.setOnClickListener(new PackageCopyListener(this, appData));
        }
        appNameText = findViewById(R.id.tv_app_name);


        // All four buttons are routed to onClick even without app data; in that case pkgName stays
        // null and onClick returns at once.
        findViewById(R.id.btn_export).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        setTitle(getString(R.string.title_detail));
        tabGroup = findViewById(R.id.tab_radio_group);
        tabGroup.setOnCheckedChangeListener(this);

        // Without app data no adapter is set, so pagerAdapter stays null, tabs select no page, and
        // the pager stays empty.
        if (appData == null || TextUtils.isEmpty(appData.packageName)) {
            ShareUtils.showToast("empty!!!");
        } else {
            appNameText.setText(appData.appName);
            pkgName = appData.packageName;

            // The order in which fragments are added fixes the index mapping used by
            // onCheckedChanged and onPageSelected: 0 is info, 1 native, 2 permission, 3 component.
            List<Fragment> fragmentList = new ArrayList<>();

            Fragment infoFragment = new DetailInfoFragment();
            Bundle infoArgs = new Bundle();
            infoArgs.putString("key_pkg", pkgName);
            infoFragment.setArguments(infoArgs);
            fragmentList.add(infoFragment);

            Fragment nativeFragment = new DetailNativeFragment();
            Bundle nativeArgs = new Bundle();
            nativeArgs.putString("key_pkg", pkgName);
            nativeFragment.setArguments(nativeArgs);
            fragmentList.add(nativeFragment);

            Fragment permissionFragment = new PermissionFragment();
            Bundle permissionArgs = new Bundle();
            permissionArgs.putString("key_pkg", pkgName);
            permissionFragment.setArguments(permissionArgs);
            fragmentList.add(permissionFragment);

            Fragment componentFragment = new ComponentFragment();
            Bundle componentArgs = new Bundle();
            componentArgs.putString("key_pkg", pkgName);
            componentFragment.setArguments(componentArgs);
            fragmentList.add(componentFragment);

            pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
            pagerAdapter.setFragments(fragmentList);
            // The adapter gets its list before it is attached, because the pager asks getCount as
            // soon as setAdapter runs.
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(this);
        }
    }

    /**
     * The count checks keep the requested page index within the adapter's range. Without app data
     * there is no adapter, and a tab selects no page.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (pagerAdapter == null) return;
        if (checkedId == R.id.radio_detail_info && pagerAdapter.getCount() > 0) {
            pager.setCurrentItem(0, true);
        } else if (checkedId == R.id.radio_detail_native && pagerAdapter.getCount() > 1) {
            pager.setCurrentItem(1, true);
        } else if (checkedId == R.id.radio_detail_permission && pagerAdapter.getCount() > 2) {
            pager.setCurrentItem(2, true);
        } else if (checkedId == R.id.radio_detail_component && pagerAdapter.getCount() > 3) {
            pager.setCurrentItem(3, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every position above 2 checks the component tab; with four pages that is only position
        // 3. Checking a tab fires onCheckedChanged, which then asks the pager for the page it
        // already shows.
        if (position == 0) {
            tabGroup.check(R.id.radio_detail_info);
        } else if (position == 1) {
            tabGroup.check(R.id.radio_detail_native);
        } else if (position == 2) {
            tabGroup.check(R.id.radio_detail_permission);
        } else {
            tabGroup.check(R.id.radio_detail_component);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(pkgName)) return;
        switch (v.getId()) {
            case R.id.btn_export:
                ShareUtils.showToast(getString(R.string.msg_export));
                TaskExecutor.getInstance().execute(new PagerExportRunnable(ApkDetailPagerActivity.this, pkgName));
                break;
            case R.id.btn_setting:
                // Opens the system app-details screen for pkgName. Any exception from
                // startActivity is caught and ignored, so the user simply stays on this screen.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Uri.fromParts builds a "package:" URI carrying pkgName, which is the form the
                // app-details settings action reads.
                Uri uri = Uri.fromParts("package", pkgName, null);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
                break;
            case R.id.btn_start:
                // startApp gets only the package name; this activity itself does not check whether
                // the app can be launched.
                ApkPathHelper.startApp(pkgName);
                break;
            case R.id.btn_send:
                ShareUtils.showShareDialog(ApkDetailPagerActivity.this, pkgName, null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same rule as the single-page detail screen: request code 1000 with no denied result
        // restarts the export, here with PagerExportRunnable.
        if (requestCode == 1000) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted && !TextUtils.isEmpty(pkgName)) {
                ShareUtils.showToast(getString(R.string.msg_export));
                TaskExecutor.getInstance().execute(new PagerExportRunnable(ApkDetailPagerActivity.this, pkgName));
            }
        }
    }

    /**
     * Serves fragments from a list held in memory. setFragments must be called before the adapter
     * is attached, because getCount and getItem read that list.
     */
    private static class FragmentTabAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public FragmentTabAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(List<Fragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * With a null appData the intent carries no extra, so the opened screen shows the "empty!!!"
     * toast and builds no pages.
     */
    public static void launch(Context context, AppData appData) {
        Intent intent = new Intent(context, ApkDetailPagerActivity.class);
        if (appData != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("app_data", appData);
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

}
