package com.belrazo.binder.ui.calendar;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.CalendarListItem;
import com.belrazo.binder.ui.vo.MeetListChildItem;

import java.util.Date;
import java.util.List;

/**
 * Contract the calendar presenter uses to drive the day calendar and the meet list. Positions are
 * adapter positions within those lists.
 */
public interface CalendarFragmentView extends MvpView {
    void notifyItemsAdded(List<UserBinder> items);

    void notifyItemsUpdated(List<UserBinder> items);

    void notifyItemsDeleted(List<UserBinder> items);

    /**
     * position is the calendar item to show once the new data has been laid out.
     */
    void setListItems(List<CalendarListItem> data, int position);

    void showScheduleError(int errCode);

    /**
     * position is the meet-list item to scroll to, with zero offset, after layout.
     */
    void setMeetListData(List<MeetListChildItem> datas, int position);

    void refreshMeetList();

    Date getCurrentDate();

    void navigateToMeet(String id);

    void navigateToAudioCall(UserBinder userBinder);

    void onDeclineMeetSuccess(InviteesVO invitees);

    void scrollToMeetPosition(int currentDayScrolledPosition);

    void smoothScrollToCalendarPosition(int targetScrolledPosition);

    void scrollToCalendarPosition(int targetScrolledPosition);

    void setTitle(String time);

    void navigateToFlow(BinderFlow flow, Bundle args);

    void navigateToCall(BinderMember peer);

    void showCallFailedAlert();

    void showAudioCallProgress();

    void showStartMeetProgress();
}
