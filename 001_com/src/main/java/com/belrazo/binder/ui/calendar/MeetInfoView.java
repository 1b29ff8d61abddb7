package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

/**
 * View of the meet info screen: what its presenter asks of it.
 */
public interface MeetInfoView extends MvpView {

    void navigateToMeet(String sessionKey);

    void onClose();

    void onCopyBoardResourceFailed(int code, String errorMsg);

    void onCopyBoardResourceSuccess();

    void onPublicViewUrlFailed();

    void onPublicViewUrlSuccess(String url);

    void playRecord();

    void showAttendeeList(List<BinderMember> attendees);

    void showDeleteMeetAlertDialog();

    void showMeetInProgressToast();

    void showProgressWithMsg();

    void updateEvent(MeetInfo mMeetInfo, boolean syncEvent);

    void addToCalendar(UserBinder binder);
}
