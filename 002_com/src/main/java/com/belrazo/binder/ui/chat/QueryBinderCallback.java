/*
 * Second step of the chain started by SyncLocalBoardCallback. Once the binder named by the sync
 * result has been queried, posts a SwitchBinderEvent on the default EventBus with trigger
 * FEED_CREATED, the current presenter binder's object id, and the queried binder. On error it only
 * logs.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

class QueryBinderCallback implements Interactor.Callback<UserBinder> {
    /**
     * Held so that onCompleted can reach the presenter's binderObject through it.
     */
    final SyncLocalBoardCallback syncCallback;

    QueryBinderCallback(SyncLocalBoardCallback callback) {
        syncCallback = callback;
    }

    @Override
    public void onCompleted(UserBinder response) {
        Log.i(ChatPresenterImpl.TAG, "queryBinder: success");
        SwitchBinderEvent event = new SwitchBinderEvent(
                SwitchBinderEvent.Trigger.FEED_CREATED,
                syncCallback.presenter.binderObject.getObjectId(), response);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // No event is posted on failure, so the switch never happens.
        Log.e(ChatPresenterImpl.TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMsg);
    }
}
