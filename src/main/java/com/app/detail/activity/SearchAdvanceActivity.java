/*
 * Advanced app search that keeps five filter values and re-runs SearchPresenter.filter with all of
 * them whenever any one changes: the keyword box, the ABI checkboxes, an unextracted checkbox, and
 * the min and target SDK boxes. Text watchers store their field and call applyFilters. Checkbox
 * changes land in onCheckedChanged, which edits the ABI or unextracted list before filtering.
 * Results come back through showResults into an AppListAdapter, and picking one opens
 * ApkDetailPagerActivity.
 */
package com.app.detail.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.R;
import com.app.detail.base.BaseActivity;
import com.app.detail.bean.AppData;
import com.app.detail.fragment.AppListAdapter;
import com.app.detail.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchAdvanceActivity extends BaseActivity implements SearchView, AppListAdapter.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private SearchPresenter presenter;
    private AppListAdapter resultAdapter;
    /**
     * ABI names of the checked boxes, in the order they were checked and without duplicates.
     */
    private List<String> selectedAbis = new ArrayList<String>();
    /**
     * Either empty or holding the single string "0" while the unextracted checkbox is checked.
     */
    private List<String> unextractedFilter = new ArrayList<String>();
    /**
     * Raw text of the keyword and SDK boxes, passed to the presenter unparsed; these stay empty
     * strings until the user types.
     */
    private String keyword = "";
    private String minSdk = "";
    private String targetSdk = "";

    private TextWatcher keywordWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyword = s.toString();
            applyFilters(SearchAdvanceActivity.this);
        }
    };

    /**
     * Static and taking the activity as an argument, so the anonymous watchers can trigger a
     * filter pass with the current field values.
     */
    static void applyFilters(SearchAdvanceActivity activity) {
        activity.presenter.filter(activity.keyword, activity.selectedAbis, activity.unextractedFilter, activity.minSdk, activity.targetSdk);
    }

    @Override
    public void showResults(List<AppData> apps) {
        this.resultAdapter.replaceItems(apps);
    }

    @Override
    public void onItemClick(int position, AppData app) {
        ApkDetailPagerActivity.launch(this, app);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the checkbox id to its ABI string. Any id outside the seven ABI boxes, including
        // the unextracted box, leaves text null and skips the ABI list.
        String text = null;

        switch (buttonView.getId()) {
            case R.id.c_box_x86_64:  //x86_64
                text = getResources().getString(R.string.abi_x86_64);
                break;
            case R.id.c_box_arm64_v8a: //arm64_v8a
                text = getResources().getString(R.string.abi_arm64_v8a);
                break;
            case R.id.c_box_x86:  //x86
                text = getResources().getString(R.string.abi_x86);
                break;
            case R.id.c_box_armeabi_v7a:   //armeabi_v7a
                text = getResources().getString(R.string.abi_armeabi_v7a);
                break;
            case R.id.c_box_mips64:   //mips64
                text = getResources().getString(R.string.abi_mips64);
                break;
            case R.id.c_box_mips:  //mips
                text = getResources().getString(R.string.abi_mips);
                break;
            case R.id.c_box_armeabi:  //armeabi
                text = getResources().getString(R.string.abi_armeabi);
                break;
            default:
                break;
        }
        if (text != null) {
            if (isChecked) {
                // Duplicates are refused, so the list acts as a set, and unchecking removes the
                // one entry. For example, checking x86 and then arm64_v8a gives both entries in
                // that order, and unchecking x86 leaves only the arm64_v8a entry.
                if (!this.selectedAbis.contains(text)) {
                    this.selectedAbis.add(text);
                }
            } else {
                this.selectedAbis.remove(text);
            }
        }

        // The unextracted box is handled apart from the ABIs and toggles the "0" entry in its own
        // list.
        if(buttonView.getId() ==  R.id.c_box_unext) {
            if(isChecked) {
                if(!this.unextractedFilter.contains("0")) {
                    this.unextractedFilter.add("0");
                }
            } else {
                this.unextractedFilter.remove("0");
            }
        }

        // Refilters after every checkbox change, including ids that matched neither branch.
        presenter.filter(keyword, selectedAbis, unextractedFilter, minSdk, targetSdk);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_advance);
        ShareUtils.setupStatusBar(this, R.drawable.shape_status_bar);
        setupBackButton();

        searchInput = findViewById(R.id.edt_search_input);
        searchInput.addTextChangedListener(keywordWatcher);
        searchInput.requestFocus();
        findViewById(R.id.img_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the keyword watcher, so the filter re-runs with an
                // empty keyword.
                searchInput.setText("");
            }
        });

        recyclerView = findViewById(R.id.search_recycler);
        resultAdapter = new AppListAdapter(null);
        resultAdapter.showSystemTag = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_recycle_line));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.setClickListener(this);

        presenter = new SearchPresenter(this, new SearchContext());
        ImageView titleImageView = findViewById(R.id.img_title_search);
        titleImageView.setImageResource(R.mipmap.icon_search_advance);

        ViewGroup checkLine1 = findViewById(R.id.check_line1);
        ViewGroup checkLine2 = findViewById(R.id.check_line2);
        ViewGroup checkLine3 = findViewById(R.id.check_line3);

        // Every child of the first two rows is cast to CheckBox, so these rows may hold only
        // checkboxes; any other view type throws ClassCastException.
        for(int i = 0; i< checkLine1.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) checkLine1.getChildAt(i);
            if(checkBox != null) {
                checkBox.setOnCheckedChangeListener(this);
            }
        }
        for(int i = 0; i< checkLine2.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) checkLine2.getChildAt(i);
            if(checkBox != null) {
                checkBox.setOnCheckedChangeListener(this);
            }
        }

        // Below API 24 the min SDK label and box are hidden, though the box still gets its watcher
        // in the loop below.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            findViewById(R.id.tv_min_sdk).setVisibility(View.GONE);
            findViewById(R.id.edt_min_sdk).setVisibility(View.GONE);
        }

        // The third row mixes views, so children are matched by type and the two SDK boxes by id;
        // any other view is ignored.
        for(int i = 0; i< checkLine3.getChildCount(); i++) {
            View child = checkLine3.getChildAt(i);
            if(child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                checkBox.setOnCheckedChangeListener(this);
            } else if(child instanceof EditText) {
                EditText editText = (EditText) child;
                if(editText.getId() == R.id.edt_target_sdk) {
                    editText.addTextChangedListener(targetSdkWatcher);
                } else if(editText.getId() == R.id.edt_min_sdk) {
                    editText.addTextChangedListener(minSdkWatcher);
                }
            }
        }

    }

    /**
     * Field initializers run at construction, so this watcher and the one below already exist when
     * onCreate attaches them, even though they are declared later in the class.
     */
    private TextWatcher minSdkWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            minSdk = s.toString();
            applyFilters(SearchAdvanceActivity.this);
        }
    };

    private TextWatcher targetSdkWatcher= new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            targetSdk = s.toString();
            applyFilters(SearchAdvanceActivity.this);
        }
    };

    /**
     * No-op TextWatcher base that lets the watchers above override only onTextChanged.
     */
    public static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
