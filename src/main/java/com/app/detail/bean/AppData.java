/*
 * Holds one installed app's listed facts and moves them between three forms: a row of the apps
 * table read by fromCursor, a live PackageInfo read by fromPackageInfo, and a Parcel for passing
 * between components. writeToParcel and the Parcel constructor must write and read the fields in
 * the same order, since a Parcel carries no field names. loadIcon asks the package manager at call
 * time instead of storing the icon.
 */
package com.app.detail.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.app.detail.service.ApkPathHelper;

/**
 * One installed app as listed and stored in the apps table. primaryAbi is stored in column abi,
 * isSystemApp is 1 for a system app, extractNative is 1 when the native libraries are extracted
 * (column extractnative).
 */
public class AppData implements Parcelable {

    public String packageName;
    public String appName;
    public String primaryAbi;
    public long firstInstallTime;
    public long lastUpdateTime;
    public int isSystemApp;
    public int extractNative;
    public String minSdkVersion;
    public String targetSdkVersion;

    public AppData() {
    }

    protected AppData(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        primaryAbi = in.readString();
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        isSystemApp = in.readInt();
        extractNative = in.readInt();
        minSdkVersion = in.readString();
        targetSdkVersion = in.readString();
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing column, so the table must have all nine
     * columns.
     */
    public static AppData fromCursor(Cursor cursor) {
        AppData data = new AppData();
        data.packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
        data.appName = cursor.getString(cursor.getColumnIndexOrThrow("appname"));
        data.primaryAbi = cursor.getString(cursor.getColumnIndexOrThrow("abi"));
        data.firstInstallTime = cursor.getLong(cursor.getColumnIndexOrThrow("firstinstall"));
        data.lastUpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow("lastupdate"));
        data.isSystemApp = cursor.getInt(cursor.getColumnIndexOrThrow("system"));
        data.extractNative = cursor.getInt(cursor.getColumnIndexOrThrow("extractnative"));
        data.minSdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("minsdk"));
        data.targetSdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("targetsdk"));
        return data;
    }

    /**
     * Both SDK values are stored as strings; below API 24 minSdkVersion is the empty string.
     */
    public static AppData fromPackageInfo(PackageManager pm, PackageInfo pi) {
        ApplicationInfo ai = pi.applicationInfo;
        AppData data = new AppData();
        data.packageName = pi.packageName;
        data.appName = ai.loadLabel(pm).toString();
        // Null when the hidden field can't be read, as getPrimaryAbi returns then.
        data.primaryAbi = ApkPathHelper.getPrimaryAbi(ai);
        data.firstInstallTime = pi.firstInstallTime;
        data.lastUpdateTime = pi.lastUpdateTime;
        // Flags are tested bit by bit and stored as 0 or 1 to match the integer columns system and
        // extractnative; flags with FLAG_SYSTEM set give isSystemApp 1 whatever other bits are
        // set.
        data.isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
        data.extractNative = (ai.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0 ? 1 : 0;
        // ApplicationInfo.minSdkVersion exists from API 24 (N).
        data.minSdkVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? String.valueOf(ai.minSdkVersion) : "";
        data.targetSdkVersion = String.valueOf(ai.targetSdkVersion);
        return data;
    }

    /**
     * The installed app's icon, or the system's default icon once the app is gone.
     */
    public Drawable loadIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    /**
     * Field order here must match AppData(Parcel), packageName first and targetSdkVersion last; a
     * new field goes at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(primaryAbi);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(isSystemApp);
        dest.writeInt(extractNative);
        dest.writeString(minSdkVersion);
        dest.writeString(targetSdkVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel readers to rebuild AppData objects and arrays of them.
     */
    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };
}
