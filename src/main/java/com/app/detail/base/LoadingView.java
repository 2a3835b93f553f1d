package com.app.detail.base;

/**
 * A screen that can show that work is under way. Screens without an indicator keep the defaults.
 */
public interface LoadingView {

    default void showLoading() {
    }

    default void hideLoading() {
    }
}
