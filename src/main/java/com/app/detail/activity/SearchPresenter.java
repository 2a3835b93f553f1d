/*
 * Runs app searches for a SearchView and passes the results straight to it. search matches a key
 * as a substring of the app name or package in the local apps table; filter hands its criteria to
 * LocalDataUtil.search. Both run on the calling thread and throw if the SearchContext is null.
 */
package com.app.detail.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.app.detail.MainApplication;
import com.app.detail.base.BaseModel;
import com.app.detail.bean.AppData;
import com.app.detail.localdata.AppDbHelper;
import com.app.detail.localdata.LocalDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchPresenter extends BaseModel {

    private SearchView view;
    private SearchContext searchContext;

    public SearchPresenter(SearchView view, SearchContext searchContext) {
        this.view = view;
        this.searchContext = searchContext;
    }

    public void search(String key) {
        // A null or empty key returns an empty list without opening the database.
        if (TextUtils.isEmpty(key)) {
            view.showResults(new ArrayList<AppData>());
            return;
        }

        Objects.requireNonNull(searchContext);
        AppDbHelper sqlHelper = new AppDbHelper(MainApplication.getInstance());
        SQLiteDatabase db = sqlHelper.getReadableDatabase();

        // The key is passed as a bound argument wrapped in % on both sides, so "map" matches a
        // package such as com.example.maps; % or _ typed in the key still act as wildcards.
        Cursor cursor = db.query("apps", null, "appname like ? or pkg like ?", new String[]{"%" + key + "%", "%" + key + "%"}, null, null, null);
        List<AppData> apps = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            apps.add(AppData.fromCursor(cursor));
        }
        // The cursor is closed only after every row has been read into apps.
        if (cursor != null) {
            cursor.close();
        }
        // A new helper is opened and closed on every search.
        sqlHelper.close();
        view.showResults(apps);
    }

    /**
     * Hands the filter values to LocalDataUtil and runs its query on the caller's thread.
     */
    public void filter(String key, List<String> abis, List<String> extractNative, String minSdk, String targetSdk) {

        Objects.requireNonNull(searchContext);
        List<AppData> apps = LocalDataUtil.search(key, abis, extractNative, minSdk, targetSdk);

        view.showResults(apps);
    }
}
