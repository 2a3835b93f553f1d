/*
 * An empty marker whose reference AppListPresenter checks for null between loading steps.
 */
package com.app.detail.activity;

public class AppListLock {

    public AppListLock() {
    }
}
