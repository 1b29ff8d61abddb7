/*
 * Ends the create-room-user step that SubscribeRoomUsersCallback starts when no roster existed
 * yet. It reads the presenter, the meet id and the binder back through that callback, so it keeps
 * no state of its own.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class CreateRoomUserCallback implements Interactor.Callback<Void> {
    final SubscribeRoomUsersCallback subscribeRoomUsersCallback;

    CreateRoomUserCallback(SubscribeRoomUsersCallback subscribeRoomUsersCallback) {
        this.subscribeRoomUsersCallback = subscribeRoomUsersCallback;
    }

    @Override
    public void onCompleted(Void v) {
        // Both outcomes hide the progress indicator that createRoomUser showed, but only success
        // enters the waiting room with the binder and meet id.
        if (subscribeRoomUsersCallback.presenter.view != null) {
            subscribeRoomUsersCallback.presenter.view.enterWaitingRoom(subscribeRoomUsersCallback.binder, subscribeRoomUsersCallback.meetId);
            subscribeRoomUsersCallback.presenter.view.hideProgress();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // The view stays on its current screen, and no retry is made.
        Log.e(WaitingRoomPresenterImpl.TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
        if (subscribeRoomUsersCallback.presenter.view != null) {
            subscribeRoomUsersCallback.presenter.view.hideProgress();
        }
    }
}
