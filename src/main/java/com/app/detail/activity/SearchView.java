/*
 * Callback SearchPresenter uses to return search and filter results, with loading state from
 * LoadingView.
 */
package com.app.detail.activity;

import com.app.detail.base.LoadingView;
import com.app.detail.bean.AppData;

import java.util.List;

public interface SearchView extends LoadingView {

    public void showResults(List<AppData> datas);

}
