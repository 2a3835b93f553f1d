/*
 * Home screen holding a ViewPager of app lists kept in step with a two-button RadioGroup: choosing
 * a tab moves the pager, and swiping the pager checks the matching tab. The more button opens a
 * popup menu built once and then reused. The static helpers reloadPagerFragments and
 * dismissSortMenu take the activity as an argument, so other classes in the package can refresh
 * the pages or close that popup. On creation it may also show a blinking tip for the floating
 * window and open the all-files access settings.
 */
package com.app.detail.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.menu.PopupMenuItem;
import com.app.detail.floatview.FloatPermissionUtil;
import com.app.detail.floatview.FloatViewManager;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.SettingsPrefs;
import com.app.detail.util.ShareUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private RadioGroup tabGroup;
    private PopupWindow sortPopup;
    private View moreButton;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch checks the page count first, so a tab whose page the adapter does not
        // provide leaves the pager where it is.
        if (checkedId == R.id.radio_user_app && this.pagerAdapter.getCount() > 0) {
            viewPager.setCurrentItem(0, true);
        } else if (checkedId == R.id.radio_system_app && this.pagerAdapter.getCount() > 1) {
            viewPager.setCurrentItem(1, true);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);  //修改status bar颜色
        viewPager = findViewById(R.id.main_view_pager);
        tabGroup = findViewById(R.id.tab_radio_group);
        tabGroup.setOnCheckedChangeListener(this);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        findViewById(R.id.img_search_advance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(SearchAdvanceActivity.class, null);
            }
        });
        moreButton = findViewById(R.id.img_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(MainActivity.this);
            }
        });

        ImageView tipImageView = findViewById(R.id.img_ad);
        // The tip icon shows only when the floating view is disabled in settings and the overlay
        // permission check fails; otherwise it keeps the visibility set by the layout.
        if(!SettingsPrefs.isFloatViewEnabled() && !FloatPermissionUtil.hasPermission(this, 100)) {
            tipImageView.setVisibility(View.VISIBLE);
            tipImageView.setBackgroundResource(R.drawable.bg_float_view);
            tipImageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_apk_green));
            //动画
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(tipImageView, "alpha",1f, 0.1f, 1f);
            alphaAnim.setRepeatCount(0);
            alphaAnim.setDuration(1000);
            alphaAnim.start();
            //点击
            tipImageView.setOnClickListener(new FloatWindowToggleListener(this));
        }

        // On API 30 and up without all-files access, the settings screen for that access opens on
        // every creation of this activity until the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 检查 MANAGE_EXTERNAL_STORAGE 权限
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The floating view is hidden whenever MainActivity is destroyed, including on a
        // configuration change that recreates the activity.
        FloatViewManager.getInstance().hide();
    }

    /**
     * The popup is inflated and filled only on the first call and kept in sortPopup; later calls
     * show the same instance below the more button, so the menu labels are read once per activity
     * instance.
     */
    static void showSortMenu(MainActivity activity) {
        if(activity.sortPopup == null) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.main_pop_content, null);
            PopupMenuItem lastUpdate = new SortUpdateAction(activity, activity.getString(R.string.pop_sort_last_update));  //"更新日期"
            PopupMenuItem packageName = new SortUpdateRefreshAction(activity, activity.getString(R.string.pop_sort_pkg)); //"包名"
            PopupMenuItem itemRefresh = new RefreshListAction(activity, activity.getString(R.string.pop_refresh)); //"刷新"
            PopupMenuItem settingsItem = new OpenSettingsAction(activity, activity.getString(R.string.pop_setting), true);//"设置"
            PopupMenuItem aboutItem = new OpenAboutAction(activity, activity.getString(R.string.pop_about), false); //"关于"
            linearLayout.addView(lastUpdate.createView());
            linearLayout.addView(packageName.createView());
            linearLayout.addView(itemRefresh.createView());
            linearLayout.addView(settingsItem.createView());
            linearLayout.addView(aboutItem.createView());
            // The popup is 100dp wide, converted to pixels, and its height wraps the five rows;
            // the last constructor argument makes it focusable.
            int width = ApkPathHelper.dpToPx(activity, 100);
            activity.sortPopup = new PopupWindow(linearLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A transparent background together with outside-touchable lets a tap outside the
            // popup dismiss it.
            activity.sortPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.sortPopup.setOutsideTouchable(true);
            activity.sortPopup.setTouchable(true);
        }
        activity.sortPopup.showAsDropDown(activity.moreButton);
    }

    /**
     * Does nothing while pagerAdapter is still null, as it is before onCreate assigns it.
     */
    static void reloadPagerFragments(MainActivity activity) {
        MainPagerAdapter adapter = activity.pagerAdapter;
        if(adapter != null) {
            adapter.refreshFragments();
        }
    }

    static void dismissSortMenu(MainActivity mainActivity) {
        PopupWindow popupWindow = mainActivity.sortPopup;
        // Dismisses only a popup that exists and is showing, so it can be called before the menu
        // was ever opened.
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 maps to the user tab and every other position to the system tab. Checking a
        // tab calls onCheckedChanged, which then asks for the page that is already shown.
        if (position == 0) {
            tabGroup.check(R.id.radio_user_app);
        } else {
            tabGroup.check(R.id.radio_system_app);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
