package com.app.detail.fragment;

import com.app.detail.bean.AppData;

import java.util.List;

/**
 * Page 1 of the main screen: the system apps, listed like the user apps.
 */
public class SystemAppFragment extends UserAppFragment {

    @Override
    public void showUserApps(List<AppData> datas) {
    }

    @Override
    public void showSystemApps(List<AppData> datas) {
        adapter.replaceItems(datas);
    }
}
