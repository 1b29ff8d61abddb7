/*
 * Decides, for createRoomUser, whether a room user must be created. A non-empty roster list sends
 * the view straight into the meet, while a null or empty list makes the presenter's interactor
 * create one, chained to CreateRoomUserCallback. It carries the meet id, display name and binder
 * so that the next step can use them.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

import java.util.List;

class SubscribeRoomUsersCallback implements Interactor.Callback<List<SessionRoster>> {
    final WaitingRoomPresenterImpl presenter;
    final String meetId;
    final String userName;
    final BinderObject binder;

    SubscribeRoomUsersCallback(WaitingRoomPresenterImpl presenter, String meetId, String userName, BinderObject binder) {
        this.presenter = presenter;
        this.meetId = meetId;
        this.userName = userName;
        this.binder = binder;
    }

    @Override
    public void onCompleted(List<SessionRoster> sessionRosters) {
        // Example: a list holding one roster calls joinMeet(meetId), and an empty list or null
        // calls createRoomUser(userName, ...).
        if (sessionRosters != null && sessionRosters.size() > 0) {
            if (presenter.view != null) {
                presenter.view.joinMeet(meetId);
            }
        } else {
            presenter.interactor.createRoomUser(userName, new CreateRoomUserCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(WaitingRoomPresenterImpl.TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
        // Hides the progress shown by createRoomUser, and no room user is created.
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }
}
