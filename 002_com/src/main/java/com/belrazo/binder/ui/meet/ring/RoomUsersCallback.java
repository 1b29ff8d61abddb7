/*
 * Continues the personal-room join after the room's users are fetched, holding the presenter,
 * binder object and meet id for the next step.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

import java.util.List;

class RoomUsersCallback implements Interactor.Callback<List<SessionRoster>> {
    final BinderObject object;
    final MeetRingPresenterImpl presenter;
    final String meetId;

    RoomUsersCallback(MeetRingPresenterImpl presenter, BinderObject object, String meetId) {
        this.presenter = presenter;
        this.object = object;
        this.meetId = meetId;
    }

    @Override
    public void onCompleted(List<SessionRoster> result) {
        // Any existing room user means joining directly. A null or empty list first creates a room
        // user through the interactor that subscribeRoomUsers stored, and CreateRoomUserCallback
        // then opens the waiting room.
        if ((result != null) && (result.size() > 0)) {
            presenter.joinMeet();
        } else {
            presenter.binderInteractor.createRoomUser(null, new CreateRoomUserCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetRingPresenterImpl.TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode,
                message);
    }
}
