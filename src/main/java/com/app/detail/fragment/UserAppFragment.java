/*
 * Shows a list of apps in a RecyclerView and is the view side of an AppListPresenter.
 * onViewCreated builds the list with an empty adapter, creates the presenter and asks it to load;
 * the presenter answers through showLoading, hideLoading, showUserApps and showSystemApps. This
 * page keeps only the user list and ignores the system one, and a subclass can swap which one it
 * keeps. The presenter lives from onViewCreated until onDestroyView, which detaches it and clears
 * the field.
 */
package com.app.detail.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.activity.ApkDetailPagerActivity;
import com.app.detail.activity.AppListLock;
import com.app.detail.activity.AppListPresenter;
import com.app.detail.activity.AppListView;
import com.app.detail.bean.AppData;

import java.util.List;

/**
 * Page 0 of the main screen: the user apps. A row tap opens the app's details.
 */
public class UserAppFragment extends Fragment implements AppListView, AppListAdapter.OnItemClickListener {

    protected AppListAdapter adapter;
    private AppListPresenter presenter;
    private View loadingView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.progress_loading);
        RecyclerView recyclerView = view.findViewById(R.id.app_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_recycle_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Starts with no items until showUserApps replaces them; this fragment is registered as
        // the listener for row taps.
        adapter = new AppListAdapter(null);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // The presenter is created after the adapter is set, so a list it hands back finds an
        // adapter to fill.
        presenter = new AppListPresenter(this, new AppListLock());
        loadApps();
    }

    /**
     * Does nothing before the page's view exists; its creation loads the list then.
     */
    public void loadApps() {
        if (presenter != null) {
            presenter.loadApps();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached first, then dropped; loadApps does nothing from here until the view is created
        // again.
        presenter.detach();
        presenter = null;
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showUserApps(List<AppData> datas) {
        adapter.replaceItems(datas);
    }

    @Override
    public void showSystemApps(List<AppData> datas) {
    }

    @Override
    public void onItemClick(int pos, AppData data) {
        ApkDetailPagerActivity.launch(getActivity(), data);
    }
}
