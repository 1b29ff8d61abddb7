package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * This is the mentions controller, it can create mentions fragment on UI of caller APP, and provide its view,
 * callback and operations.
 */
public interface MentionsController extends BaseController {

    /**
     * Create an mentions fragment to show all mention messages of the current user.
     * @return Type of the fragment is android.support.v4.app.Fragment.
     */
    Fragment createMentionsFragment();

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
