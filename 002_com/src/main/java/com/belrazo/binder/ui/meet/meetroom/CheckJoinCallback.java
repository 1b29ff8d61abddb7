/*
 * Handles the result of the presenter's checkIsMeetRoom request. Success moves on to subscribing
 * the meet room through SubscribeMeetRoomCallback, and failure falls back to asking the view to
 * join the meet by id.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

class CheckJoinCallback implements Interactor.Callback<BinderObject> {
    /**
     * Read back by SubscribeMeetRoomCallback, which holds no id or presenter of its own.
     */
    final String meetRoomId;
    final WaitingRoomPresenterImpl presenter;

    CheckJoinCallback(WaitingRoomPresenterImpl presenter, String meetRoomId) {
        this.presenter = presenter;
        this.meetRoomId = meetRoomId;
    }

    @Override
    public void onCompleted(BinderObject binder) {
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetRoomId, new SubscribeMeetRoomCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        // Any check error is handled the same way, whatever its code.
        if (presenter.view != null) {
            presenter.view.joinMeet(meetRoomId);
        }
    }
}
