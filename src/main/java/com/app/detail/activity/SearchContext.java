/*
 * Empty type; SearchPresenter requires a non-null instance before searching or filtering.
 */
package com.app.detail.activity;

public class SearchContext {

    public SearchContext() {
    }
}
