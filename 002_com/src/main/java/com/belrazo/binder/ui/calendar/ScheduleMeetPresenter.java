package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

/**
 * Presenter of the schedule meet screen: what ScheduleMeetFragment asks of it.
 */
public interface ScheduleMeetPresenter extends MvpPresenter<ScheduleMeetView, Long> {

    void schedule(MeetInfo meetInfo, List<ContactInfo<?>> invitees, UserBinder binder);
}
