/*
 * Finishes the personal-room join once a room user has been created. On success it opens the
 * waiting room, using the binder object and meet id held by the RoomUsersCallback, and only if the
 * presenter still has a view. On failure it only logs.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class CreateRoomUserCallback implements Interactor.Callback<Void> {
    final RoomUsersCallback roomUsersCallback;

    CreateRoomUserCallback(RoomUsersCallback callback) {
        this.roomUsersCallback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        if (roomUsersCallback.presenter.view != null) {
            roomUsersCallback.presenter.view.enterWaitingRoom(roomUsersCallback.object,
                    roomUsersCallback.meetId);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetRingPresenterImpl.TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
    }
}
