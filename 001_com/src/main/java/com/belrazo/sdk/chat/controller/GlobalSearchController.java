package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

/**
 * This is the global search controller, it searches everything in every chat and can create the
 * search fragment on UI of caller APP.
 */
public interface GlobalSearchController extends BaseSearchController {

    /**
     * @return Type of the fragment is android.support.v4.app.Fragment.
     */
    Fragment createSearchFragment();
}
