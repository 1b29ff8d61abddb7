/*
 * Builds the favorites fragment for the signed-in user and holds two listeners that host code
 * sets. The constructor registers the instance with ActionListenerManager under a null scope and
 * the name "MyFavoritesController". cleanup clears both listeners and removes that same entry, so
 * every instance should be cleaned up once it is no longer needed. The public getters return
 * whatever listener was last set, which is null before setting and after cleanup.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.search.FavoritesFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Implementation of Favorites feature provided in Chat SDK.
 */
public class MyFavoritesControllerImpl implements MyFavoritesController {

    private static final String TAG = "MyFavoritesControllerImpl";

    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MyFavoritesControllerImpl() {
        // Registering in the constructor makes the instance reachable through the manager as soon
        // as it is built. cleanup must use the same null scope and name to undo it.
        ActionListenerManager.getInstance().putObject(null, "MyFavoritesController", this);
    }

    @Override
    public Fragment createMyFavoritesFragment() {
        Log.i(TAG, "Create Mentions Fragment...");
        FavoritesFragment my = new FavoritesFragment();

        // The fragment arguments identify the current user only by item id and object id, both
        // copied from the profile interactor's current user.
        UserObject user = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();

        Bundle bundle = new Bundle();
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setItemId(user.getId());
        userObjectVO.setObjectId(user.getObjectId());
        // The UserObjectVO is stored Parcels-wrapped under the key "entity". Anything reading the
        // arguments must unwrap it with Parcels under that key.
        bundle.putParcelable("entity", Parcels.wrap(userObjectVO));

        my.setArguments(bundle);

        return my;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> feedActionListener) {
        this.openFeedActionListener = feedActionListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> eventListener) {
        this.messageHistoryBeyondPermissionEventListener = eventListener;
    }

    @Override
    public void cleanup() {
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MyFavoritesController");
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }
}
