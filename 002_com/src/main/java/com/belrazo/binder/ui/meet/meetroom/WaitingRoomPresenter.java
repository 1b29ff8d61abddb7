/*
 * Declares the presenter operations for the meeting waiting room, bound to WaitingRoomView and
 * BinderObject; implementations supply all behavior and any required call order.
 */
package com.belrazo.binder.ui.meet.meetroom;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface WaitingRoomPresenter extends MvpPresenter<WaitingRoomView, BinderObject> {
    void checkJoin(String sessionCode);
    void createRoomUser(String meetKey, BinderObject binderObject, String name);
    void autoJoinMeet(String meetKey);
    /**
     * Takes a BinderObject where most sibling calls take a meet key.
     */
    void subscribeRoomUsers(BinderObject binderObject);
    void checkHostExist(String meetKey);
    void joinMeet(String name, String meetKey);
    void joinAudio();
    void leaveMeetRoom();
}
