/*
 * Declares the callbacks a meet-join screen must implement: filling and extending the attendee
 * list, moving to a meet, call or waiting room, reporting join success or failure and errors as a
 * numeric code with a message, showing a room URL, and showing start or audio-call progress.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface MeetJoinView extends MvpView {

    void setAttendeeItems(List<ContactInfo<?>> infoItems);

    void notifyAttendeeItemsAdded(List<ContactInfo<?>> infoItems);

    void navigateToMeet();

    void showAlert();

    void onClose();

    void navigateToCall(UserObject peer);

    void onMeetJoinSuccess();

    void onMeetJoinFailed(int code, String err);

    void enterWaitingRoom(BinderObject binderObject, String meetKey);

    void showError(int code, String err);

    void showMeetRoomUrl(String roomUrl);

    void showStartMeetProgress();

    void showAudioCallProgress();
}
