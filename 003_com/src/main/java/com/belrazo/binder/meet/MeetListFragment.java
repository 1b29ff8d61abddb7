/*
 * Shows the user's meetings one day at a time, with controls to step between days, pick a day from
 * a calendar popup, and start, join or schedule a meeting. A DateSectionManager owns the meetings
 * and hands out one list adapter per day. The fragment fills it from MeetListViewModel 600 ms
 * after creation, then keeps it current from FolderEvent posts on the shared EventBus. Picking a
 * calendar day does not change the list directly: it posts message 173, and processEvent receives
 * that post, updates the labels and swaps the adapter. The refresh timer runs only between
 * onResume and onPause.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.MeetListViewModel;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.FolderEvent;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.livemeet.JoinMeetFragment;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.MemberActionHandler;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetListFragment extends BaseListFragment implements View.OnClickListener, DateSectionManager.DateChangeListener {
    private ImageButton nextButton;
    private ImageButton prevButton;
    private TextView dayText = null;
    private TextView weekText = null;
    private TextView monthText = null;
    /**
     * Created in onCreate before any view exists and kept for the fragment's life; it supplies
     * every per-day adapter and gets this fragment as both its date listener and its click
     * listener.
     */
    private DateSectionManager sectionManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation resets the shared view model; after a restore its existing state
        // is reused.
        if (savedInstanceState == null) {
            MeetListViewModel.getInstance().initialize();
        }
        this.sectionManager = new DateSectionManager();
        // Date changes from the manager drive updateDateLabels through onSelectedDateChanged, and
        // clicks it forwards land in onClick.
        this.sectionManager.setListener(this);
        this.sectionManager.setClickListener(this);
        // The HUD stays up until the delayed load below finishes; the Handler is built on the
        // thread running onCreate, so the load runs on that thread's looper 600 ms later.
        ProgressHud.showNoMessage(getActivity(), false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MeetListFragment.this.loadMeets();
                ProgressHud.dismiss2();
            }
        }, 600L);
        // Registration follows the section manager's creation, so bus handlers called from here on
        // find it non-null; onDestroy unregisters.
        EventBus.getInstance().register(this);
    }

    private void loadMeets() {
        // Inserts each meet with a null list view and false as the last argument, then sorts the
        // dates once after the whole batch; a null list from the model adds nothing.
        List<BoardItem3> ones = MeetListViewModel.getInstance().getMeets();
        if (ones != null) {
            for (BoardItem3 one : ones) {
                this.sectionManager.insertItem(null, one, false);
            }
            this.sectionManager.sortDates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Handles two message codes. 172 is posted by ScheduleMeetFragment.submit and shows a HUD,
     * then schedules from ScheduleMeetModel. 173 is posted by publishDateSelection and carries the
     * picked day in replyTo. Other codes, and a replyTo of another type, are ignored.
     */
    @Subscribe
    public void processEvent(Message message2) {
        switch (message2.getWhat()) {
            case 172:
                ProgressHud.showEmpty(getActivity());
                ScheduleMeetModel.getInstance().scheduleMeet();
                return;
            case 173:
                Object obj = message2.getReplyTo();
                if (obj instanceof CalendarFrameLayout.SelectedDate) {
                    CalendarFrameLayout.SelectedDate selected = (CalendarFrameLayout.SelectedDate) obj;
                    // Calendar.set replaces only year, month and day, so the Date passed on
                    // carries the current hour and minute; the month is zero-based, as
                    // CalendarView reports it.
                    Calendar instance = Calendar.getInstance();
                    instance.set(selected.year, selected.month, selected.day);
                    Date date = instance.getTime();
                    // The labels are refreshed directly with null as the old date, then the list
                    // shows the adapter the section manager returns for that day.
                    onSelectedDateChanged(null, date);
                    if (this.sectionManager != null) {
                        MeetListAdapter adapter = this.sectionManager.getAdapterForDate(date);
                        super.getListView().setAdapter(adapter);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * FolderEvent codes: 0 inserts, 1 removes and 2 updates the payload, which is cast to
     * BoardItem3; 7 and 8 only hide the HUD. Events that arrive while the section manager is null
     * are dropped.
     */
    @Subscribe
    public void onMeetListViewEvent(FolderEvent event) {
        if (this.sectionManager != null) {
            switch (event.getCode()) {
                case 0:
                    // The list view is handed over only while the fragment is visible; a hidden
                    // fragment inserts with null, as loadMeets does.
                    if (super.isVisible()) {
                        this.sectionManager.insertItem(getListView(), (BoardItem3) event.getPayload(), true);
                        return;
                    } else {
                        this.sectionManager.insertItem(null, (BoardItem3) event.getPayload(), true);
                        return;
                    }
                case 1:
                    this.sectionManager.removeItem((BoardItem3) event.getPayload());
                    return;
                case 2:
                    this.sectionManager.updateItem((BoardItem3) event.getPayload());
                    return;
                case 7:
                case 8:
                    ProgressHud.dismiss2();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, before the layout is inflated and before onViewCreated
        // attaches the first adapter.
        if (this.sectionManager != null) {
            this.sectionManager.selectDate((String) null);
        }
        this.rootView = inflater.inflate(R.layout.older_fragment_meet_list, container, false);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton slideButton = (ImageButton) view.findViewById(R.id.nav_slide_button);
        slideButton.setOnClickListener(this);
        // In two-pane layouts the left pane is sized to the sliding-pane width from AppUtils.
        if (AndroidUtils.isTwoPane(getActivity())) {
            LinearLayout leftPane = (LinearLayout) view.findViewById(R.id.meet_list_left_pane);
            leftPane.getLayoutParams().width = AppUtils.getSlidingPaneWidth(getActivity());
        }
        this.prevButton = (ImageButton) view.findViewById(R.id.btn_prev);
        this.prevButton.setOnClickListener(this);
        this.nextButton = (ImageButton) view.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(this);
        this.monthText = (TextView) view.findViewById(R.id.month);
        this.weekText = (TextView) view.findViewById(R.id.week);
        this.dayText = (TextView) view.findViewById(R.id.tv_day);
        this.dayText.setOnClickListener(this);
        // The list starts on the adapter from getTodayAdapter; the prev and next buttons and the
        // calendar swap it later.
        super.getListView().setAdapter(this.sectionManager.getTodayAdapter());
        super.getListView().setEmptyView(view.findViewById(16908292));
        Button startButton = (Button) view.findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
        // Visibility 0 is VISIBLE and 8 is GONE, so the Start button shows only while the feature
        // flag is on.
        startButton.setVisibility(FeatureFlags.getInstance().isShowMeetNow() ? 0 : 8);
        View div1 = view.findViewById(R.id.divider1);
        // The divider is optional in the layout; when present it follows the button's visibility,
        // so no divider shows next to a hidden button.
        if (div1 != null) {
            div1.setVisibility(startButton.getVisibility());
        }
        ((Button) view.findViewById(R.id.btn_join)).setOnClickListener(this);
        Button scheduleButton = (Button) view.findViewById(R.id.btn_schedule);
        scheduleButton.setOnClickListener(this);
        scheduleButton.setVisibility(FeatureFlags.getInstance().isShowScheduleMeet() ? 0 : 8);
        View div2 = view.findViewById(R.id.divider2);
        if (div2 != null) {
            div2.setVisibility(scheduleButton.getVisibility());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer runs only while the fragment is resumed; onPause stops it.
        if (this.sectionManager != null) {
            this.sectionManager.startRefreshTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.sectionManager != null) {
            this.sectionManager.stopRefreshTimer();
        }
    }

    /**
     * Calendar fields 2 and 5 are MONTH and DAY_OF_MONTH. Tablets fill three labels: the month
     * name, the day number and, through flag 2 (FORMAT_SHOW_WEEKDAY), the weekday. All three are
     * tinted with the blue color when the date is today, and set to -1 otherwise. Phones use only
     * dayText, with flags 24 (FORMAT_SHOW_DATE plus FORMAT_NO_YEAR), so the year is left out. A
     * null date leaves every label unchanged.
     */
    private void updateDateLabels(Date date) {
        if (date == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        Context context = ApplicationDelegate.getContext();
        if (AndroidUtils.isTablet(context)) {
            this.monthText.setText(DateUtils.getMonthString(now.get(2), 10));
            this.dayText.setText(String.valueOf(now.get(5)));
            if (DateUtils.isToday(now.getTimeInMillis())) {
                int color = ApplicationDelegate.getColor2(R.color.belrazo_blue);
                this.monthText.setTextColor(color);
                this.dayText.setTextColor(color);
                this.weekText.setTextColor(color);
            } else {
                this.monthText.setTextColor(-1);
                this.dayText.setTextColor(-1);
                this.weekText.setTextColor(-1);
            }
            this.weekText.setText(DateUtils.formatDateTime(context, now.getTimeInMillis(), 2));
        } else {
            this.dayText.setText(DateUtils.formatDateTime(context, now.getTimeInMillis(), 24));
        }
    }

    /**
     * Header buttons are matched by id. btn_action and btn_reject come from list rows: the first
     * carries an ActionTag as its tag, the second the BoardItem3 itself. nav_slide_button only
     * posts message 168 on the bus.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.nav_slide_button == id) {
            Message message = new Message(168);
            EventBus.getInstance().post(message);
        } else if (R.id.btn_start == id) {
            openInviteScreen();
        } else if (R.id.btn_join == id) {
            openMeetListScreen();
        } else if (R.id.btn_schedule == id) {
            openScheduleScreen();
        } else if (R.id.btn_prev == id) {
            showPreviousDays();
        } else if (R.id.btn_next == id) {
            showNextDays();
        } else if (R.id.tv_day == id) {
            showCalendarPopup(v);
        } else if (R.id.btn_action == id) {
            handleAction((MeetListAdapter.ActionTag) v.getTag());
        } else if (R.id.btn_reject == id) {
            BoardItem3 boardItem = (BoardItem3) v.getTag();
            BinderStore binderStore = CategoryManager.getInstance().getManager();
            // When CategoryManager has no store, the decline is skipped without notice.
            if (binderStore != null) {
                binderStore.declineInvitation(boardItem);
            }
        }
    }

    private void handleAction(MeetListAdapter.ActionTag actionTag) {
        if (actionTag == null) {
            return;
        }
        // 0 starts, 1 joins, 2 accepts, 3 plays the recording, 4 returns to the full-screen
        // meeting. The start and join failure callbacks are empty, so a failure leaves the user on
        // this list with no message.
        switch (actionTag.action) {
            case 0:
                MeetManager.getInstance().startScheduledCall2(actionTag.meet, new MeetManager.MeetStartListener() {
                    @Override
                    public void onMeetStarted(String token, BoardBase board) {
                        LiveMeetActivity.startLiveMeet2(MeetListFragment.this.getActivity());
                    }

                    @Override
                    public void onMeetStartFailed(int errCode, String message) {
                    }
                });
                return;
            case 1:
                MeetManager.getInstance().joinScheduledCall2(actionTag.meet, new MeetManager.MeetJoinListener() {
                    @Override
                    public void onMeetJoined(String token, BoardBase boardBase) {
                        LiveMeetActivity.joinLiveMeet2(MeetListFragment.this.getActivity());
                    }

                    @Override
                    public void onMeetJoinFailed() {
                    }
                });
                return;
            case 2:
                CategoryManager.getInstance().acceptInvitation(actionTag.meet);
                return;
            case 3:
                if (actionTag != null) {
                    BoardItem3 meet = actionTag.meet;
                    if (meet != null) {
                        // Playback needs both a meeting resource and a playback URI; if either is
                        // missing, the tap does nothing.
                        BoardResource meeting = meet.getMeeting();
                        if (meeting == null) {
                            return;
                        }
                        URI playbackUri = meeting.getPlaybackUri();
                        if (playbackUri != null) {
                            AppUtils.playVideo(ApplicationDelegate.getContext(), playbackUri.toString());
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Case 4 does nothing when MeetManager returns no instance.
                MeetManager mgr = MeetManager.getInstance();
                if (mgr != null) {
                    mgr.switchToFullScreenView2();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Opens a CalendarView preset to the day being shown. On tablets it is a focusable 480 by 480
     * drop-down under the tapped label; on phones it is a full-width, wrap-height popup at the
     * bottom of rootView (gravity 80). The compared date is captured once when the popup opens.
     * The popup closes only when onCalendarDateSelected reports a different day, so picking the
     * same day leaves it open.
     */
    private void showCalendarPopup(final View source) {
        final Date selectedDate = this.sectionManager.getSelectedDate();
        CalendarFrameLayout layout = new CalendarFrameLayout(getActivity());
        layout.getCalendar().setDate(selectedDate.getTime());
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            final PopupWindow popup = new PopupWindow(layout, 480, 480, true);
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.showAsDropDown(source, 0, 0);
            popup.update();
            layout.getCalendar().setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    if (MeetListFragment.this.onCalendarDateSelected(year, month, dayOfMonth, selectedDate)) {
                        popup.dismiss();
                    }
                }
            });
            return;
        }
        final PopupWindow popup2 = new PopupWindow(layout, -1, -2, true);
        popup2.setBackgroundDrawable(new ColorDrawable(0));
        popup2.setAnimationStyle(R.style.DialogAnimation);
        popup2.update();
        popup2.showAtLocation(this.rootView, 80, 0, 0);
        layout.getCalendar().setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                if (MeetListFragment.this.onCalendarDateSelected(year, month, dayOfMonth, selectedDate)) {
                    popup2.dismiss();
                }
            }
        });
    }

    // Returns true when a different day than the current one was picked.
    private boolean onCalendarDateSelected(int year, int month, int dayOfMonth, Date selectedDate) {
        if (selectedDate == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; both Calendar and CalendarView count
        // months from zero, so the values compare directly. Example: if day 5 of month index 3 is
        // shown, picking day 6 of month 3 publishes and returns true, while picking day 5 again
        // returns false.
        int oldYear = cal.get(1);
        int oldMonth = cal.get(2);
        int oldDay = cal.get(5);
        if (oldYear != year || oldMonth != month || oldDay != dayOfMonth) {
            publishDateSelection(year, month, dayOfMonth);
            return true;
        }
        return false;
    }

    /**
     * The selection is not applied here: it travels as message 173 with a SelectedDate in replyTo,
     * and processEvent, subscribed on the same bus, applies it.
     */
    private void publishDateSelection(int year, int month, int dayOfMonth) {
        Message message = new Message(173);
        CalendarFrameLayout.SelectedDate selectedDate = new CalendarFrameLayout.SelectedDate();
        selectedDate.year = year;
        selectedDate.month = month;
        selectedDate.day = dayOfMonth;
        message.setReplyTo(selectedDate);
        EventBus.getInstance().post(message);
    }

    /**
     * A null adapter from the section manager leaves the current list in place.
     */
    private void showPreviousDays() {
        if (this.sectionManager != null) {
            MeetListAdapter adapter = this.sectionManager.getPreviousAdapter();
            if (adapter != null) {
                getListView().setAdapter(adapter);
            }
        }
    }

    /**
     * Same as showPreviousDays, stepping forward with getNextAdapter.
     */
    private void showNextDays() {
        if (this.sectionManager != null) {
            MeetListAdapter adapter = this.sectionManager.getNextAdapter();
            if (adapter != null) {
                getListView().setAdapter(adapter);
            }
        }
    }

    /**
     * Schedule and join open their fragments inside MXStackActivity with no arguments.
     * ScheduleMeetFragment therefore keeps scheduleType 0 and posts message 172 back to this
     * fragment on submit.
     */
    private void openScheduleScreen() {
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, ScheduleMeetFragment.class.getName(), null);
    }

    private void openMeetListScreen() {
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, JoinMeetFragment.class.getName(), null);
    }

    private void openInviteScreen() {
        MemberActionHandler.startMeet(getActivity());
    }

    /**
     * Called by the section manager as its DateChangeListener and directly from processEvent; only
     * the new date is used.
     */
    @Override
    public void onSelectedDateChanged(Date oldDate, Date newDate) {
        updateDateLabels(newDate);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The meet is handed over through the static MeetInfoFragment.setMeet before the stack
        // activity starts, since the start call passes no arguments.
        BoardItem3 meet = (BoardItem3) listView.getItemAtPosition(position);
        if (meet != null) {
            MeetInfoFragment.setMeet(meet);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetInfoFragment.class.getName(), null);
        }
    }
}
