/*
 * Creates the global search fragment and keeps this controller registered in ActionListenerManager
 * under the key GlobalSearchController from construction until cleanup.
 */
package com.belrazo.sdk.chat.impl;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

public class GlobalSearchControllerImpl extends BaseSearchControllerImpl implements GlobalSearchController {
    private final static String LOG_TAG = GlobalSearchControllerImpl.class.getSimpleName();

    public GlobalSearchControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "GlobalSearchController", this);
    }

    @Override
    public Fragment createSearchFragment() {
        Log.i(LOG_TAG, "createGlobalSearchFragment() called");
        GlobalSearchFragment fragment = GlobalSearchFragment.createInstance();
        Log.i(LOG_TAG, "createGlobalSearchFragment() returned: " + fragment);
        return fragment;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Base cleanup runs first, then the registration made in the constructor is removed under
        // the same key.
        ActionListenerManager.getInstance().removeObject(null, "GlobalSearchController");
    }
}
