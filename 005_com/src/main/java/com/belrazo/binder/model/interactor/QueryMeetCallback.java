/*
 * Chooses how to join after the meet's UserBinder has been queried. A non-owner, a null result or
 * a failed query all join at once with the stored request. An owner first loads the binder in a
 * new BinderInteractorImpl, so that BinderLoadCallback can add the auto-recording flag to the same
 * request before joining. The three fields are shared with BinderLoadCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

class QueryMeetCallback implements Interactor.Callback<UserBinder> {
    final com.belrazo.binder.model.interactor.Interactor.Callback callback;
    final LiveSessionInteractorImpl impl;
    final JsonRequest request;

    QueryMeetCallback(LiveSessionInteractorImpl impl, JsonRequest request, Interactor.Callback callback) {
        this.impl = impl;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(LiveSessionInteractorImpl.logTag, "queryMeet-onCompleted");
        // A null binder is handled like a non-owner, so the join never waits on a missing result.
        if ( userBinder == null || !userBinder.isOwner()) {
            this.impl.joinMeet(this.request, this.callback);
            return;
        }

        Log.i(LiveSessionInteractorImpl.logTag, "queryMeet-onCompleted: i'm original host");
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        // init runs before load, and the binder interactor is passed to BinderLoadCallback so it
        // can be cleaned up after the join.
        binderInteractor.init(null);
        binderInteractor.load(userBinder, new BinderLoadCallback(this, binderInteractor));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        this.impl.joinMeet(this.request, this.callback);
    }

}
