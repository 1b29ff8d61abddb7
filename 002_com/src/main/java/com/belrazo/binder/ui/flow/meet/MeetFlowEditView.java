/*
 * Screen callbacks that the meet edit presenter calls to show the loaded meet and its attendees,
 * report progress, and close the screen.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface MeetFlowEditView extends MvpView {
    void updateUI(UserBinder data, boolean isAutoRecordingEnabled);
    void notifyAttendeeItemsAdded(List<ContactInfo<?>> inviteeList);
    void onClose();
    void addToCalendar(UserBinder meet);
    /**
     * The presenter always passes true for isSchedule.
     */
    void updateEvent(MeetInfo meetInfo, boolean isSchedule);
    void showAttendeeList(List<BinderMember> members);
}
