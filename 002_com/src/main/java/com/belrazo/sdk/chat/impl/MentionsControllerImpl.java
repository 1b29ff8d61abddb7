/*
 * Builds the mentions fragment for the current user and keeps two listeners, one for opening a
 * feed and one for message history beyond permission. The controller registers itself with
 * ActionListenerManager under "MentionsController" when constructed and removes itself in cleanup.
 * The public getters let code that looks it up through the manager read the listeners. The
 * fragment gets the current user as a Parcels-wrapped UserObjectVO in its arguments.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.os.Parcelable;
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
    private static final String tag = "MentionsControllerImpl";

    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MentionsControllerImpl() {
        // Registers under a fixed key so other code can fetch this controller from the manager;
        // cleanup removes the same key.
        ActionListenerManager.getInstance().putObject(null, "MentionsController", this);
    }

    @Override
    public Fragment createMentionsFragment() {
        Log.i(tag, "Create Mentions Fragment...");
        MentionsFragment fragment = new MentionsFragment();

        // A profile interactor is made on each call to read the current user; a null user would
        // throw at getId.
        final UserObject userObj = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();

        Bundle arguments = new Bundle();
        // Only the item id and object id are copied into the value object; no other user field
        // goes to the fragment.
        final UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setItemId(userObj.getId());
        userObjectVO.setObjectId(userObj.getObjectId());
        // UserObjectVO is not Parcelable itself, so Parcels.wrap supplies the Parcelable form a
        // Bundle needs.
        final Parcelable parcelable = Parcels.wrap(userObjectVO);
        // The fragment must read its argument under this same "entity" key.
        arguments.putParcelable("entity", parcelable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> listener) {
        this.openFeedActionListener = listener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        this.messageHistoryBeyondPermissionEventListener = listener;
    }

    @Override
    public void cleanup() {
        // Both listeners are cleared before the registration is removed, so a lookup that still
        // finds this controller gets null listeners.
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MentionsController");
    }

    /**
     * Returns whatever was last set, or null after cleanup or if nothing was set.
     */
    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }
}
