/*
 * Caches app records in the apps table and reads them back as AppData. saveAll inserts or updates
 * rows by package name inside one transaction. listUser and listSystem read rows by the system
 * column, and the user list also deletes rows for packages that are no longer installed. search
 * builds a WHERE clause of LIKE tests with bound arguments. Each call opens the database through a
 * new AppDbHelper.
 */
package com.app.detail.localdata;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.app.detail.MainApplication;
import com.app.detail.bean.AppData;

import java.util.ArrayList;
import java.util.List;

public class LocalDataUtil {

    /**
     * ANDs an OR group of LIKE placeholders on one column onto the existing clause. For example,
     * where "W", key "abi" and argCount 2 give "W and (abi like ? or abi like ?)". An argCount
     * below 1 still produces one placeholder.
     */
    private static String buildLikeClause(String where, String key, int argCount) {
        String args = key + " like ?";
        for (int index = 1; index < argCount; index++) {
            args = args + " or " + key + " like ?";
        }
        return where + " and (" + args + ")";
    }

    /**
     * Copies base unchanged, then wraps each added value in % so it matches as a substring. For
     * example, {"%a%","%a%"} plus ["arm"] gives {"%a%","%a%","%arm%"}. The order matches the
     * placeholders that buildLikeClause appends.
     */
    private static String[] mergeArgs(String[] base, List<String> addition) {
        String[] merger = new String[base.length + addition.size()];
        int index = 0;
        for (int i = 0; i < merger.length; i++) {
            if (i < base.length) {
                merger[i] = base[i];
            } else {
                merger[i] = "%" + addition.get(index) + "%";
                index++;
            }
        }
        return merger;
    }

    public static int deleteByPkg(String pkg) {
        return new AppDbHelper(MainApplication.getInstance()).getReadableDatabase().delete("apps", "pkg = ?", new String[]{pkg});
    }

    @SuppressLint("Recycle")
    public static void saveAll(List<AppData> apps) {
        // A null or empty list returns before the database is opened.
        if (apps == null || apps.size() == 0) return;

        SQLiteDatabase db = new AppDbHelper(MainApplication.getInstance()).getWritableDatabase();
        db.beginTransaction();
        for (AppData appData : apps) {
            // Records missing a package or app name are skipped and never written.
            if (appData.packageName == null || appData.appName == null) {
                continue;
            }
            ContentValues item = new ContentValues();
            item.put("pkg", appData.packageName);
            item.put("appname", appData.appName);
            item.put("abi", appData.primaryAbi);
            item.put("firstinstall", appData.firstInstallTime);
            item.put("lastupdate", appData.lastUpdateTime);
            item.put("system", appData.isSystemApp);
            item.put("extractnative", appData.extractNative);
            item.put("minsdk", appData.minSdkVersion);
            item.put("targetsdk", appData.targetSdkVersion);
            Cursor cursor = null;
            try {
                cursor = db.query("apps", null, "pkg = ?", new String[]{appData.packageName}, null, null, null);
                // When no row has this package, the record is inserted. Otherwise the first
                // matching row is updated through its id, read from column 0, since the query
                // selects all columns and id is declared first.
                if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                    db.insert("apps", null, item);
                    continue;
                }
                db.update("apps", item, "id = ?", new String[]{String.valueOf(cursor.getInt(0))});
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static List<AppData> queryBySystem(String system, String order) {
        SQLiteDatabase db = new AppDbHelper(MainApplication.getInstance()).getReadableDatabase();
        Cursor cursor = db.query("apps", null, "system = ?", new String[]{system}, null, null, order);
        List<AppData> apps = new ArrayList<>();
        Log.d("LocalDataUtil", " queryAppList open:" + db.isOpen() + " ready:" + db.isReadOnly());
        while (cursor != null && cursor.moveToNext()) {
            AppData appData = AppData.fromCursor(cursor);
            // System rows are returned without checking; only user rows are checked against the
            // package manager.
            if ("1".equals(system)) {
                apps.add(appData);
                continue;
            }

            // entries of packages that are no longer installed are removed
            boolean installed = true;
            try {
                MainApplication.getInstance().getPackageManager().getPackageInfo(appData.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (installed) {
                apps.add(appData);
            } else {
                deleteByPkg(appData.packageName);
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return apps;
    }

    public static List<AppData> search(String search, List<String> abis, List<String> extractNative, String minSdkVersion, String targetSdkVersion) {
        SQLiteDatabase db = new AppDbHelper(MainApplication.getInstance()).getReadableDatabase();

        // The search term is matched as a substring of the app name or the package name; an empty
        // term gives "%%", which matches every non-null value.
        String where = "(appname like ? or pkg like ?)";
        String[] args = {"%" + search + "%", "%" + search + "%"};


        if (abis != null && !abis.isEmpty()) {
            where = buildLikeClause(where, "abi", abis.size());
            args = mergeArgs(args, abis);
        }

        if (extractNative != null && !extractNative.isEmpty()) {
            where = buildLikeClause(where, "extractnative", extractNative.size());
            args = mergeArgs(args, extractNative);
        }

        // minsdk and targetsdk also use LIKE with a wrapped value, so a filter of "2" matches "21"
        // and "28" too.
        if (!TextUtils.isEmpty(minSdkVersion)) {
            List<String> minSdk = new ArrayList<>();
            minSdk.add(minSdkVersion);
            where = buildLikeClause(where, "minsdk", minSdk.size());
            args = mergeArgs(args, minSdk);

        }
        if (!TextUtils.isEmpty(targetSdkVersion)){
            List<String> targetSdk = new ArrayList<>();
            targetSdk.add(targetSdkVersion);
            where = buildLikeClause(where, "targetsdk", targetSdk.size());
            args = mergeArgs(args, targetSdk);
        }

        Cursor cursor = db.query("apps", null, where, args, null, null, null);
        List<AppData> apps = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            apps.add(AppData.fromCursor(cursor));
        }
        if (cursor != null) cursor.close();
        db.close();
        return apps;
    }

    public static List<AppData> listUser(String order) {
        // Rows are chosen by the text "0", which matches the integer 0 stored in the system
        // column.
        return queryBySystem("0", order);
    }

    public static List<AppData> listSystem(String order) {
        return queryBySystem("1", order);
    }
}
