/*
 * Search controller that hands out the global search fragment and holds the listener for creating
 * a chat from search. At construction it registers itself with ActionListenerManager under the key
 * "GlobalSearchController", and cleanup removes it again. Code elsewhere can therefore find it
 * through the manager and read onCreateChatListener.
 */
package com.belrazo.sdk.chat.impl;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

public class GlobalSearchControllerImpl extends BaseSearchControllerImpl implements GlobalSearchController {
    private static final String tag = "GlobalSearchControllerImpl";

    private EventListener<String[]> onCreateChatListener;

    public GlobalSearchControllerImpl() {
        // Registration uses a fixed key, so a later instance registered under the same key is the
        // one the manager holds.
        ActionListenerManager.getInstance().putObject(null, "GlobalSearchController", this);
    }

    @Override
    public Fragment createSearchFragment() {
        Log.i(tag, "createGlobalSearchFragment() called");
        GlobalSearchFragment fragment = GlobalSearchFragment.createInstance();
        Log.i(tag, "createGlobalSearchFragment() returned: " + fragment);
        return fragment;
    }

    public EventListener<String[]> getOnCreateChatListener() {
        return onCreateChatListener;
    }

    public void setOnCreateChatListener(EventListener<String[]> onCreateChatListener) {
        this.onCreateChatListener = onCreateChatListener;
    }

    /**
     * The base cleanup runs first, then the listener is cleared and the registration removed, so
     * the manager no longer points at this controller.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        setOnCreateChatListener(null);
        ActionListenerManager.getInstance().removeObject(null, "GlobalSearchController");
    }
}
