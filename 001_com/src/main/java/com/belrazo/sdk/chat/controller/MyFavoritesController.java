package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * This is the favorites controller, it can create favorites fragment on UI of caller APP,
 * and provide it's view, callback and operations.
 */
public interface MyFavoritesController extends BaseController {
    /**
     * @return Type of the fragment is android.support.v4.app.Fragment.
     */
    Fragment createMyFavoritesFragment();

    /**
     * Set the listener for the action which wants to open feed.
     * @param openFeedActionListener The table controller will notify when open the feed.
     */
    void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener);

    /**
     * Set the event listener for the event getting message beyond permission.
     * @param onMessageHistoryBeyondPermissionEventListener The table controller will give the
     *                                                      feed time which is beyond permission.
     */
    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> onMessageHistoryBeyondPermissionEventListener);
}
