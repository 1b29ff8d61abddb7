/*
 * Builds the mentions fragment for the current user and holds two listeners that callers set for
 * it. The constructor registers this controller in ActionListenerManager under MentionsController.
 * cleanup clears both listeners and removes that registration, so both getters return null
 * afterwards.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.search.MentionsFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MentionsControllerImpl implements MentionsController {
    private final static String LOG_TAG = MentionsControllerImpl.class.getSimpleName();

    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MentionsControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "MentionsController", this);
    }

    @Override
    public Fragment createMentionsFragment() {
        Log.i(LOG_TAG, "Create Mentions Fragment...");

        MentionsFragment fragment = new MentionsFragment();
        // A current user must exist; its id and object id are copied into a UserObjectVO, which is
        // wrapped with Parcels and stored under the key entity in the fragment's arguments.
        UserObject userObject = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Bundle args = new Bundle();
        UserObjectVO uservo = new UserObjectVO();
        uservo.setItemId(userObject.getId());
        uservo.setObjectId(userObject.getObjectId());
        args.putParcelable("entity", Parcels.wrap(uservo));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener) {
        this.openFeedActionListener = openFeedActionListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionEventListener) {
        this.messageHistoryBeyondPermissionEventListener = messageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void cleanup() {
        // Clearing through the setters leaves both getters returning null after cleanup.
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        // Removes the entry added by the constructor, using the same null first argument and key.
        ActionListenerManager.getInstance().removeObject(null, "MentionsController");
    }

    /**
     * Public getter outside the interface; returns the listener last set, or null if none was set
     * or after cleanup.
     */
    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }
}
