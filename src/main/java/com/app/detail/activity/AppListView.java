/*
 * Callbacks AppListPresenter uses to show the two app lists, with loading state inherited from
 * LoadingView.
 */
package com.app.detail.activity;

import com.app.detail.base.LoadingView;
import com.app.detail.bean.AppData;

import java.util.List;

public interface AppListView extends LoadingView {

    public void showUserApps(List<AppData> datas);

    public void showSystemApps(List<AppData> datas);

}
