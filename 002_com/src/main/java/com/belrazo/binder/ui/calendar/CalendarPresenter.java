package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.Date;

public interface CalendarPresenter extends MvpPresenter<CalendarFragmentView, Void> {
    void startAdhocMeet();

    void startScheduledMeet(UserBinder meet);

    void joinMeet(UserBinder meet);

    void joinAudioCall(UserBinder meet);

    void acceptMeet(UserBinder meet);

    void declineMeet(UserBinder meet, InviteesVO invitees);

    void startTimer();

    void stopTimer();

    /**
     * Callers pass the flag telling whether the user drove that list.
     */
    void setCalendarListPosition(int childPosition, boolean calendarTouched);

    void setMeetListPosition(int targetScrolledPosition, boolean meetListTouched);

    void switchToToday();

    Date getCurrentDate();
}
