/*
 * Search screen that filters apps as the user types: each edit of the input box goes to
 * SearchPresenter.search, and the presenter hands matches back through showResults to an
 * AppListAdapter2 list. Tapping a result opens ApkDetailPagerActivity for that app, tapping the
 * root view closes the screen, and the title logo returns to MainActivity. The soft keyboard is
 * hidden whenever the activity pauses.
 */
package com.app.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.AppData;
import com.app.detail.fragment.AppListAdapter;
import com.app.detail.fragment.AppListAdapter2;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.ShareUtils;

import java.util.List;

public class FloatSearchActivity extends BaseActivity implements SearchView, AppListAdapter.OnItemClickListener, AppListAdapter2.AppClickListener {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private SearchPresenter presenter;
    private AppListAdapter2 resultAdapter;

    /**
     * Sends the whole current text, not just the changed span, to the presenter on every change,
     * so typing "ab" runs one search for "a" and another for "ab".
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.search(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void showResults(List<AppData> apps) {
        // Called by the presenter with the matching apps, which are handed straight to the
        // adapter.
        this.resultAdapter.setApps(apps);
    }

    @Override
    public void onItemClick(int position, AppData app) {
        ApkDetailPagerActivity.launch(this, app);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.float_activity_search);
        // Uses a transparent drawable for the status bar instead of the status-bar shape the other
        // screens pass.
        ShareUtils.setupStatusBar(this, R.drawable.shape_transparent);

        searchInput = findViewById(R.id.edt_search_input);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.requestFocus();

        recyclerView = findViewById(R.id.search_recycler);
        // The adapter is created with null and filled later through showResults.
        resultAdapter = new AppListAdapter2(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_recycle_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.setListener(this);

        // The text watcher calls presenter, so presenter has to be set before the input can
        // deliver text changes; it is assigned here, still inside onCreate.
        presenter = new SearchPresenter(this, new SearchContext());

        // A tap on the root view that no child consumes closes the screen.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Drawable drawable = getResources().getDrawable(R.mipmap.icon_search);
        ImageView backImageView = findViewById(R.id.img_back);
        if(backImageView != null) {
            backImageView.setImageDrawable(drawable);

            // All four padding sides take the left padding value, so the search icon gets even
            // padding whatever the layout set for top, right and bottom.
            backImageView.setPadding(backImageView.getPaddingLeft(), backImageView.getPaddingLeft(),
                    backImageView.getPaddingLeft(), backImageView.getPaddingLeft());
        }

        ImageView logoImageView = findViewById(R.id.img_title_search);
        if(logoImageView != null) {
            logoImageView.setImageResource(R.mipmap.icon_home);
            // The logo is resized to a 30dp square, converted to pixels for the layout params.
            int pxSize = ApkPathHelper.dpToPx(this, 30);
            ViewGroup.LayoutParams layoutParams = logoImageView.getLayoutParams();
            layoutParams.width = pxSize;
            layoutParams.height = pxSize;
            logoImageView.setLayoutParams(layoutParams);
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FloatSearchActivity.this, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it, including this one, are finished rather than left on the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only a focused view supplies the window token needed to hide the keyboard, so nothing is
        // done when no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
