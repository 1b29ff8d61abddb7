/*
 * Form for scheduling a meeting: topic, start and end times, agenda, attendees and an
 * add-to-calendar switch, with Cancel and Schedule in the action bar. The shared ScheduleMeetModel
 * singleton holds the defaults and the final values. onCreate registers on the model and seeds the
 * times, onViewCreated builds the rows and fills them from the model, and submit copies the form
 * back before scheduling. Attendees live in an InvitedMembersAdapter, mirrored by child views of a
 * FlowLayout, and the contact model of type 7 is kept in step on removal. With schedule_type 1 the
 * model schedules at once; otherwise message 172 is posted for MeetListFragment to handle.
 */
package com.belrazo.binder.meet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListHelper;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.FlowLayout;
import com.belrazo.binder.widget.uitableview.b.CellClickListener;
import com.belrazo.binder.widget.uitableview.c.CellItem;
import com.belrazo.binder.widget.uitableview.view.CheckRow;
import com.belrazo.binder.widget.uitableview.view.DateTimeRow;
import com.belrazo.binder.widget.uitableview.view.SubtitleRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ScheduleMeetFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider, CellClickListener, Observer {
    protected FlowLayout attendeesGroup;
    protected LinearLayout bottomLayout;
    protected CheckRow calendarRow;
    protected EditText agendaInput = null;
    protected SubtitleRow topicRow = null;
    protected DateTimeRow startRow = null;
    protected DateTimeRow endRow = null;
    protected InvitedMembersAdapter adapter = null;
    protected LinearLayout topLayout = null;
    private LinearLayout dateLayout = null;
    /**
     * Read from the schedule_type argument. Value 1 preloads invitees and schedules directly on
     * submit; any other value posts message 172 instead.
     */
    private int scheduleType = 0;
    /**
     * Added as the model's change listener in onCreate and removed in onDestroy. Only event type
     * 102 triggers refreshAttendees, and data must be a ContactEvent for the cast to succeed.
     */
    private Observer adapterObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            InviteContactsModel.ContactEvent event = (InviteContactsModel.ContactEvent) data;
            if (event.type == 102) {
                ScheduleMeetFragment.this.refreshAttendees();
            }
        }
    };
    /**
     * Shared by every attendee child view, so each tap reaches onAttendeeClick, which reads the
     * ViewHolder from the view's tag.
     */
    private View.OnClickListener attendeeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScheduleMeetFragment.this.onAttendeeClick(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.scheduleType = getArguments().getInt("schedule_type");
        }
        // init runs on every onCreate, including after a restore, before either listener is
        // attached.
        ScheduleMeetModel.getInstance().init();
        ScheduleMeetModel.getInstance().addChangeListener(this.adapterObserver);
        ScheduleMeetModel.getInstance().addObserver(this);
        this.adapter = new InvitedMembersAdapter(ApplicationDelegate.getContext());
        InviteContactsModel model = ScheduleMeetModel.getInstance().getContactModel();
        if (model != null) {
            // With type 1 the adapter starts from the contact model's current contacts, with the
            // placeholder moved to the end. Otherwise a fresh creation clears the model's
            // selection and a restore keeps it.
            if (this.scheduleType == 1) {
                List<ContactItem<?>> invitees = model.getContacts();
                if (invitees != null && !invitees.isEmpty()) {
                    this.adapter.addAll(invitees);
                    this.adapter.sortPlaceholderLast();
                }
            } else if (savedInstanceState == null) {
                model.clearSelected();
            }
        }
        setDefaultTimes();
    }

    private String getInputTopic() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("input_topic", null);
    }

    // Starts at the next half or full hour and lasts one hour.
    private void setDefaultTimes() {
        Calendar calendar = Calendar.getInstance();
        // Fields 12 and 11 are MINUTE and HOUR_OF_DAY; seconds are left unchanged. Example: at
        // 10:17, 13 minutes are added, giving 10:30 to 11:30. At 10:45, 15 are added, giving 11:00
        // to 12:00. At exactly 10:30 the else branch adds 30, giving 11:00.
        int minutes = calendar.get(12);
        if (minutes < 30) {
            calendar.add(12, 30 - minutes);
        } else {
            calendar.add(12, 60 - minutes);
        }
        ScheduleMeetModel.getInstance().setStartTime(calendar.getTime());
        calendar.add(11, 1);
        ScheduleMeetModel.getInstance().setEndTime(calendar.getTime());
        // A previous meet is set on the model after the default times, so its setMeet call comes
        // last; onDestroy sets the meet back to null.
        BoardItem3 previousMeet = ScheduleMeetModel.getInstance().getPreviousMeet();
        if (previousMeet != null) {
            ScheduleMeetModel.getInstance().setMeet(previousMeet);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_schedule_meet, container, false);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.topLayout = (LinearLayout) view.findViewById(R.id.top);
        this.dateLayout = (LinearLayout) view.findViewById(R.id.top2);
        this.bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
        this.attendeesGroup = (FlowLayout) view.findViewById(R.id.attendees_group);
        this.attendeesGroup.setVisibility(View.VISIBLE);
        this.agendaInput = (EditText) view.findViewById(R.id.tv_agenda);
        // Attendee views come from the adapter filled in onCreate. The row builders must run after
        // the lookups above, because every row goes into topLayout, dateLayout or bottomLayout.
        addAttendeeViews();
        addRows();
        addCalendarRow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate and clears the meet set in setDefaultTimes, so
        // the singleton drops its references to this fragment.
        ScheduleMeetModel.getInstance().deleteObserver(this);
        ScheduleMeetModel.getInstance().removeChangeListener(this.adapterObserver);
        ScheduleMeetModel.getInstance().setMeet((BoardItem3) null);
    }

    /**
     * Required by Observer; model notifications are received and ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onCellSelect(View v, CellItem item) {
    }

    protected void addAttendeeViews() {
        if (this.adapter != null) {
            int count = this.adapter.getCount();
            for (int i = 0; i < count; i++) {
                addAttendeeView(i);
            }
        }
    }

    /**
     * Out-of-range positions are ignored. The child is inserted at its adapter index, so the
     * FlowLayout order matches the adapter's.
     */
    protected void addAttendeeView(int position) {
        if (this.adapter != null) {
            int count = this.adapter.getCount();
            if (position >= 0 && position < count) {
                View childView = this.adapter.getView(position, null, this.attendeesGroup);
                childView.setOnClickListener(this.attendeeClickListener);
                this.attendeesGroup.addView(childView, position);
            }
        }
    }

    protected void addTopicRow(int res) {
        CellItem topicItem = new CellItem(0, 0, 0, 2, res);
        this.topicRow = new SubtitleRow(getActivity(), topicItem);
        this.topicRow.setTitle(R.string.Meet_Topic);
        this.topLayout.addView(this.topicRow);
    }

    /**
     * Keeps a one-hour gap in one direction at a time. Changing the start date or time moves the
     * end to start plus one hour, and changing the end date moves the start to end minus one hour.
     * Changing only the end time moves nothing. Example: setting the start to 14:00 gives an end
     * of 15:00. Only the start-date change also calls the onDateChanged hook.
     */
    protected void addStartEndRows() {
        CellItem startItem = new CellItem(0, 2, 0, 3, 2);
        this.startRow = new DateTimeRow(getActivity(), startItem);
        this.startRow.setOnDateSetListener(new DateTimeRow.DateSetListener() {
            @Override
            public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(ScheduleMeetFragment.this.startRow.getDate());
                calendar.add(11, 1);
                ScheduleMeetFragment.this.setEndTime(calendar.getTimeInMillis());
                ScheduleMeetFragment.this.onDateChanged();
            }
        });
        this.startRow.setOnTimeSetListener(new DateTimeRow.TimeSetListener() {
            @Override
            public void onTimeChanged(int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(ScheduleMeetFragment.this.startRow.getDate());
                calendar.add(11, 1);
                ScheduleMeetFragment.this.setEndTime(calendar.getTimeInMillis());
            }
        });
        this.startRow.setTitle(R.string.Starts);
        this.dateLayout.addView(this.startRow);
        CellItem endItem = new CellItem(0, 2, 1, 3, 2);
        this.endRow = new DateTimeRow(getActivity(), endItem);
        this.endRow.setOnDateSetListener(new DateTimeRow.DateSetListener() {
            @Override
            public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(ScheduleMeetFragment.this.endRow.getDate());
                calendar.add(11, -1);
                ScheduleMeetFragment.this.setStartTime(calendar.getTimeInMillis());
            }
        });
        this.endRow.setOnTimeSetListener(new DateTimeRow.TimeSetListener() {
            @Override
            public void onTimeChanged(int hourOfDay, int minute) {
            }
        });
        this.endRow.setTitle(ApplicationDelegate.getString(R.string.Ends));
        this.dateLayout.addView(this.endRow);
    }

    /**
     * Empty here; it is called only after a start-date change, once the end time has followed.
     */
    protected void onDateChanged() {
    }

    /**
     * setupFields must follow row creation, since setTopic and the time setters do nothing while
     * their rows are null.
     */
    protected void addRows() {
        addTopicRow(1);
        addStartEndRows();
        setupFields();
    }

    protected void addCalendarRow() {
        CellItem rowItem = new CellItem(0, 1, 0, 2, 1);
        this.calendarRow = new CheckRow(getActivity(), rowItem);
        // The switch starts on; submit passes its state to setAutoInvite.
        this.calendarRow.setStateOn(true);
        this.calendarRow.setTitle(R.string.Add_to_calendar);
        this.bottomLayout.addView(this.calendarRow);
        this.bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The topic comes from the input_topic argument, or from getDefaultTitle when that is null or
     * empty. The model's start and end, seeded in setDefaultTimes, overwrite the rows' times when
     * present.
     */
    protected void setupFields() {
        String inputTopic = getInputTopic();
        if (TextUtils.isEmpty(inputTopic)) {
            inputTopic = getDefaultTitle();
        }
        setTopic(inputTopic);
        Date startTime = ScheduleMeetModel.getInstance().getStartTime();
        if (startTime != null) {
            setStartTime(startTime.getTime());
        }
        Date endTime = ScheduleMeetModel.getInstance().getEndTime();
        if (endTime != null) {
            setEndTime(endTime.getTime());
        }
    }

    /**
     * Uses the previous meet's board name unless there is no previous meet, the name is empty, or
     * the meet is a template. In those cases it uses the _Meet string formatted with the user id.
     */
    private String getDefaultTitle() {
        String title = null;
        BoardItem3 meet = ScheduleMeetModel.getInstance().getPreviousMeet();
        if (meet != null) {
            title = meet.getBoardName();
        }
        if (TextUtils.isEmpty(title) || (meet != null && meet.isTemplate())) {
            title = ApplicationDelegate.getFormattedString(R.string._Meet, UserProfileModel.getInstance().getUserId());
        }
        return title;
    }

    protected void setTopic(String topic) {
        if (this.topicRow != null) {
            this.topicRow.setSubtitle(topic);
        }
    }

    protected void setStartTime(long timestamp) {
        if (this.startRow != null) {
            this.startRow.setTimeInMillis(timestamp);
        }
    }

    protected void setEndTime(long timestamp) {
        if (this.endRow != null) {
            this.endRow.setTimeInMillis(timestamp);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean narrow) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Meet);
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_orange));
                actionBar.showRightButtonAsNormal(R.string.Schedule);
            }
        };
    }

    /**
     * The tag is the adapter's ViewHolder: the invite placeholder opens the contact picker, and
     * any other attendee gets the Remove menu.
     */
    protected void onAttendeeClick(View view) {
        if (this.attendeesGroup != null) {
            InvitedMembersAdapter.ViewHolder holder = (InvitedMembersAdapter.ViewHolder) view.getTag();
            if (holder == null) {
                return;
            }
            if (holder.item == InvitedMembersAdapter.INVITE_PLACEHOLDER) {
                inviteAttendees();
            } else {
                showAttendeeMenu(view);
            }
        }
    }

    /**
     * Protected so subclasses can add entries; id 0 is the only one removeAttendee acts on.
     */
    protected void buildAttendeeMenu(Menu menu, ContactItem<?> item) {
        menu.add(0, 0, 0, R.string.Remove);
    }

    protected void showAttendeeMenu(final View anchor) {
        if (anchor != null) {
            InvitedMembersAdapter.ViewHolder holder = (InvitedMembersAdapter.ViewHolder) anchor.getTag();
            if (holder == null) {
                return;
            }
            final ContactItem item = holder.item;
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            buildAttendeeMenu(popup.getMenu(), item);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ScheduleMeetFragment.this.removeAttendee(menuItem, anchor, item);
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Removal updates three things in step: the adapter, the selection in contact model type 7
     * (the type inviteAttendees opens), and the tapped FlowLayout child. Other menu ids and a null
     * item change nothing.
     */
    protected void removeAttendee(MenuItem menuItem, View anchor, ContactItem<?> item) {
        if (menuItem.getItemId() == 0) {
            if (item == null) {
                return;
            }
            if (this.adapter != null) {
                this.adapter.remove(item);
            }
            InviteContactsModel model = ContactListHelper.getDataForType(7);
            if (model != null) {
                model.removeSelected(item);
            }
            this.attendeesGroup.removeView(anchor);
        }
    }

    /**
     * New picks show up here only when the model's change listener reports event 102 and
     * refreshAttendees reads them from the same type-7 model.
     */
    protected void inviteAttendees() {
        Bundle args = new Bundle();
        args.putInt("invite_type", 7);
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, args);
    }

    /**
     * The left button resets the shared model before closing; the right one runs submit.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            ScheduleMeetModel.getInstance().reset();
            cancel();
        } else if (R.id.btn_right_text == id) {
            submit();
        }
    }

    /**
     * Returns with nothing saved and the form open if the start is already past, or if
     * checkInviteLimit returns true for the member count. Otherwise every field is copied into the
     * model before either scheduling path, so scheduleMeet sees the final values whether it runs
     * here or in MeetListFragment on message 172. The screen then closes without waiting for a
     * result.
     */
    private void submit() {
        Date now = new Date();
        Date start = this.startRow.getDate();
        if (start.before(now)) {
            return;
        }
        List<ContactItem<?>> list = this.adapter.getMembers();
        if (UserProfileModel.getInstance().checkInviteLimit(list.size())) {
            return;
        }
        String topic = this.topicRow.getSubtitle();
        String agenda = this.agendaInput.getText().toString();
        ScheduleMeetModel.getInstance().setTitle(topic);
        ScheduleMeetModel.getInstance().setDescription(agenda);
        ScheduleMeetModel.getInstance().setStartTime(start);
        ScheduleMeetModel.getInstance().setEndTime(this.endRow.getDate());
        ScheduleMeetModel.getInstance().setAutoInvite(this.calendarRow.isChecked());
        if (this.adapter != null) {
            ScheduleMeetModel.getInstance().replaceContacts(this.adapter.getMembers());
        }
        if (this.scheduleType == 1) {
            ScheduleMeetModel.getInstance().scheduleMeet();
        } else {
            Message msg = new Message(172);
            EventBus.getInstance().post(msg);
        }
        closeScreen();
    }

    protected void cancel() {
        closeScreen();
    }

    protected void closeScreen() {
        AndroidUtils.hideKeyboard(getActivity(), this.topicRow);
        AppUtils.finishActivity(getActivity());
    }

    /**
     * Collects the type-7 model's contacts that the adapter does not already hold; with no model
     * or no adapter, the list is empty.
     */
    protected List<ContactItem<?>> getAvailableContacts() {
        List<ContactItem<?>> list = new ArrayList<>();
        InviteContactsModel model = ContactListHelper.getDataForType(7);
        if (model == null) {
            return list;
        }
        for (ContactItem<?> iContact : model.getContacts()) {
            if (this.adapter != null && !this.adapter.containsItem(iContact)) {
                list.add(iContact);
            }
        }
        return list;
    }

    /**
     * Example: the model holds A, B and C, and the adapter holds A and the placeholder. B and C
     * are added, the placeholder is moved last, and every FlowLayout child is rebuilt. With
     * nothing new, the views are left as they are.
     */
    protected void refreshAttendees() {
        List<ContactItem<?>> invitees = getAvailableContacts();
        if (invitees != null && !invitees.isEmpty()) {
            this.adapter.addAll(invitees);
            this.adapter.sortPlaceholderLast();
            this.attendeesGroup.removeAllViews();
            addAttendeeViews();
        }
    }
}
