/*
 * Final step of checkJoin: once the meet room subscription returns a binder, the view opens it as
 * a meet room, with the presenter and id read from the CheckJoinCallback that created this
 * callback.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class SubscribeMeetRoomCallback implements Interactor.Callback<BinderObject> {
    final CheckJoinCallback checkJoinCallback;

    SubscribeMeetRoomCallback(CheckJoinCallback checkJoinCallback) {
        this.checkJoinCallback = checkJoinCallback;
    }

    @Override
    public void onCompleted(BinderObject binder) {
        if (binder != null && checkJoinCallback.presenter.view != null) {
            // A null binder, a non-personal-room binder or a detached view leads to no view call;
            // errors are only logged.
            if (binder.isPersonalRoom()) {
                checkJoinCallback.presenter.view.joinMeetRoom(checkJoinCallback.meetRoomId, binder);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(WaitingRoomPresenterImpl.TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
    }
}
