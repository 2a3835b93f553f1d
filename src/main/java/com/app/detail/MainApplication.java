package com.app.detail;

import android.app.Application;

/**
 * The application object, kept so that helpers without a context of their own can reach it.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
