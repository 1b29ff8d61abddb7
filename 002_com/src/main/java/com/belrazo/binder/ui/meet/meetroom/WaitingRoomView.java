/*
 * Lists the calls that the waiting-room presenter and its callbacks make on the screen to report
 * join progress, results and errors.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpView;

public interface WaitingRoomView extends MvpView {

    void leaveMeetingRoom();

    void showNotAvailable();

    void joinMeet(String sessionKey);

    /**
     * Called once a join has completed, unlike joinMeet, which asks for a join.
     */
    void joinMeetSuccess();

    void joinMeetRoom(String meetId, BinderObject binder);

    void enterWaitingRoom(BinderObject binder, String meetId);

    void autoJoinMeet();

    void showJoinError();

    void showJoinErrorLimit();

    void showJoinError(int errCode, String errMsg);
}
