/*
 * Defines what the meeting-info screen can ask of its presenter, which is bound to MeetInfoView
 * with UserBinderVO data. It covers updating and starting a scheduled meeting, deleting or
 * cancelling it, checking for unsaved edits, and playing or sharing its recording. Update calls
 * take the full invitee list, the removed invitees, and the binder members.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public interface MeetInfoPresenter extends MvpPresenter<MeetInfoView, UserBinderVO> {
    void updateMeetInfo(MeetInfo meetArgs, List<ContactInfo<?>> allInvitees, boolean bTmp, List<ContactInfo<?>> removedInvitees, List<BinderMember> members );
    void deleteMeet();
    void clickCancelMeet();
    void playRecord();
    void shareRecordUrl();
    void updateAndStartScheduledMeet(MeetInfo meetArgs, List<ContactInfo<?>> allInvitees, List<ContactInfo<?>> removedInvitees, List<BinderMember> members);
    boolean isMeetInfoChanged(MeetInfo meetArgs);
    void startScheduledMeet();
}
