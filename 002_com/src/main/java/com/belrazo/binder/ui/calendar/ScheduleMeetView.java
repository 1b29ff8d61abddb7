/*
 * Screen contract for ScheduleMeetPresenterImpl: it receives default times, attendee list changes,
 * schedule results and the calls to close the screen or add the meeting to the calendar.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface ScheduleMeetView extends MvpView {
    void onClose();

    void updateUI(MeetInfo meetInfo, String myName);

    void notifyAttendeeItemsAdded(List<ContactInfo<?>> list);

    void notifyAttendeeItemsDeleted(List<ContactInfo<?>> list);

    void addToCalendar(UserBinder binder);

    void onScheduleSuccess();

    void onScheduleFailed(int errorCode, String message);
}
