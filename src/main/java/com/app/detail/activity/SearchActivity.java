/*
 * Plain app search: every text change in the input is passed whole to SearchPresenter.search. The
 * matches that come back through showResults are handed to replaceItems of an AppListAdapter whose
 * rows show the system tag. Picking a result opens ApkDetailPagerActivity for that app.
 */
package com.app.detail.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.AppData;
import com.app.detail.fragment.AppListAdapter;
import com.app.detail.util.ShareUtils;

import java.util.List;

public class SearchActivity extends BaseActivity implements SearchView, AppListAdapter.OnItemClickListener {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private SearchPresenter presenter;
    private AppListAdapter resultAdapter;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full current text is searched on each change, so clearing the box runs a search
            // with an empty string.
            presenter.search(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void showResults(List<AppData> apps) {
        this.resultAdapter.replaceItems(apps);
    }

    @Override
    public void onItemClick(int position, AppData app) {
        ApkDetailPagerActivity.launch(this, app);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setupBackButton();

        searchInput = findViewById(R.id.edt_search_input);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.requestFocus();

        recyclerView = findViewById(R.id.search_recycler);
        resultAdapter = new AppListAdapter(null);
        // showSystemTag is set before the adapter is attached, so the first rows drawn already use
        // it.
        resultAdapter.showSystemTag = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_recycle_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(resultAdapter);
        // Clicks on result rows come back to onItemClick in this activity.
        resultAdapter.setClickListener(this);

        // The presenter is created last, and the text watcher registered above depends on it, so
        // no text change may reach the watcher before this line runs.
        presenter = new SearchPresenter(this, new SearchContext());
    }
}
