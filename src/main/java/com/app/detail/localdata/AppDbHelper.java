/*
 * Opens the SQLite file "local_app.db" and defines the apps table, which holds one row per package
 * with its name, ABI, install times, system flag, native-extraction flag and SDK levels.
 */
package com.app.detail.localdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {

    private final static String DB_NAME = "local_app.db";
    /**
     * Raising this number makes the next open call onUpgrade.
     */
    private final static int VERSION = 3;


    public AppDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table IF NOT EXISTS apps (id integer primary key autoincrement, pkg TEXT, appname TEXT, abi TEXT, firstinstall integer, " +
                " lastupdate integer, system integer,extractnative integer,minsdk TEXT,targetsdk TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops the table and creates it again, so all cached rows are lost
        // until saveAll writes them back.
        db.execSQL("DROP TABLE IF EXISTS apps");
        db.execSQL("create table IF NOT EXISTS apps (id integer primary key autoincrement, pkg TEXT, appname TEXT, abi TEXT, firstinstall integer, " +
                " lastupdate integer, system integer,extractnative integer,minsdk TEXT,targetsdk TEXT)");
    }
}
