/*
 * Shows and edits one meet held in a static field that setMeet must fill before the view is
 * created. loadMeet reads title, notes, times and linked meet from that BoardItem and attaches a
 * listener to a BinderFileSource. The listener re-reads state or the member list whenever the
 * source reports a change, and refreshViews pushes the values into the inherited schedule form.
 * Done runs saveChanges, which writes changed fields through a MeetEditor and keeps a device
 * calendar event in step, keyed by a location string built from the board id. Deletion, member
 * removal and copy results come back as BoardEvent codes handled in processEvent.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderListenerAdapter;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.BoardRegistry;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.MeetEditor;
import com.belrazo.binder.board.PageTypes.BoardRole;
import com.belrazo.binder.board.ScheduleSession;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.h.ActionBarConfig;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.member.MemberListFragment;
import com.belrazo.binder.member.MemberProfileFragment;
import com.belrazo.binder.share.ShareMenu;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.CalendarUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ConfirmDialog;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.view.SwitchCell;
import com.belrazo.binder.widget.uitableview.view.TextTableCell;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetInfoFragment extends ScheduleActivity {

	private final static String TAG = "MeetInfo";

	/**
	 * Static, so it is shared by every instance and survives recreation of the fragment; onPause
	 * clears it only when the activity is finishing.
	 */
	private static BoardItem meet;

	private String title;

	private String notes;

	private BoardItem linkedMeet;

	private BoardMember pendingMember;

	/**
	 * Stays null when no meet was set; most refresh and save paths return early in that case, and
	 * onDestroy closes it and nulls it again.
	 */
	protected BinderFileSource controller;

	private TextTableCell linkRow;

	private TextTableCell cancelRow;

	private long startTime;

	private long endTime;

	private ViewStub recordStub;

	private View recordView;

	/**
	 * Set when recordView has been registered for the context menu, so that onDestroy unregisters
	 * only a view that was registered.
	 */
	private boolean recordRowAdded;

	private String shareLink;

	/**
	 * Must be called before the fragment's view is created, because loadMeet reads the field once
	 * in onViewCreated.
	 */
	public static void setMeet(BoardItem meet) {
		MeetInfoFragment.meet = meet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBusHolder.getBus().a(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The stub is looked up before refreshViews runs, because refreshRecordRow calls methods
		// on it on every pass.
		recordStub = (ViewStub) view.findViewById((R.id.stub_record));
		loadMeet();
		refreshViews();
	}

	@Override
	protected void addActionRows() {
		// The calendar switch and the cancel row are built only for a scheduled meet, which is
		// also the only state in which createActionBar offers Done.
		if (BoardTitleFormatter.isScheduled(meet)) {
			IndexPath indexPath = new IndexPath(0, 1, 0, 2, 2);
			calendarRow = new SwitchCell(getActivity(), indexPath);
			calendarRow.setStateOn(true);
			calendarRow.setTitle(R.string.Add_to_calendar);
			actionContainer.addView(calendarRow);

			// This IndexPath must stay in step with onCellClick, which sends section 1, row 1 to
			// confirmDelete.
			indexPath = new IndexPath(0, 1, 1, 2, 2);
			cancelRow = new TextTableCell(getActivity(), indexPath);
			cancelRow.setOnCellClickListener(this);
			cancelRow.setTitle(R.string.Cancel_Meet);
			cancelRow.setTitleTextColor(Color.RED);
			cancelRow.setSubtitle(0);
			actionContainer.addView(cancelRow);

			// Once the session has started the cancel row is shown grey and takes no clicks.
			if(meet.isSessionStarted()) {
				cancelRow.setEnabled(false);
				cancelRow.setClickable(false);
				cancelRow.setTitleTextColor(Color.GRAY);
			}
		}
		actionContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void addLinkRow() {
		int columns = 2;
		super.setColumns(columns);

		// With two columns this gives section 0, row 1, which onCellClick handles by sharing the
		// board URL.
		IndexPath indexPath = new IndexPath(0, 0, (columns - 1), 2, columns);
		linkRow = new TextTableCell(getActivity(), indexPath);
		linkRow.getTitleView().setTextIsSelectable(true);
		linkRow.getTitleView().setSelectAllOnFocus(true);
		String url = "";
		if (meet != null) {
			url = meet.getBoardUrl();
		}
		linkRow.setTitle(url);
		linkRow.setSubtitle(R.string.Meet_Link);
		linkRow.setOnCellClickListener(this);
		linkContainer.addView(linkRow);
		super.finishLayout();
	}

	private void loadMeet() {
		if (meet == null) {
			return;
		}

		controller = AppContext.getBinderManager().getFileSource();
		// Every callback in this listener runs against the fields of this fragment: state changes
		// re-read the meet and redraw the whole form, while member changes rebuild only the
		// attendee list.
		controller.attach(new BinderListenerAdapter() {

			@Override
			public void onToggled(boolean online) {
				refreshMeetState();
				refreshViews();
			}

			@Override
			public void onCleared() {
				refreshMeetState();
				refreshViews();
			}

			@Override
			public void onMemberAdded(BoardMember member)  {
				refreshParticipants();
			}

			@Override
			public void onMemberChanged(BoardMember member) {
				refreshParticipants();
			}

			@Override
			public void onMemberDeleted(BoardMember member)  {
				refreshParticipants();
			}

			@Override
			public void onHint(String link) {
				ProgressDialogs.dismiss();
				shareLink = link;
				String title = AppContext.getString(R.string.Meet_Record);
				String maessage = AppContext.getString(R.string.I_would_like_to_share_a_Meet_Record_with_you, shareLink);
				UiUtils.showShareDialog(AppContext.getContext(), title, maessage);
			}

			@Override
			public void onAborted(int code, String error) {
				ProgressDialogs.dismiss();
				UiUtils.showToast(AppContext.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
			}

			@Override
			public void onEmpty() {
				ProgressDialogs.dismiss();
				UiUtils.showToast(AppContext.getContext(), R.string.Copy_successfully);
			}

			@Override
			public void onWarning(int code, String reason) {
				if(code == 110) { // 110: page limit of the binder reached
					UiUtils.showToast(AppContext.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
				} else {
					UiUtils.showToast(AppContext.getContext(), R.string.Failed_to_forward);
				}
			}

		}, meet, false);

		// The notes field is seeded from getSessionOwnerName here, but refreshMeetState and
		// saveChanges use controller.getLabel for the same field.
		title = meet.getBoardName();
		notes = meet.getSessionOwnerName();
		linkedMeet = controller.getUser();
		// saveChanges reads the linked meet back from ScheduleSession and calls addUser only when
		// it is no longer the same object as controller.getUser().
		ScheduleSession schedule = ScheduleSession.getInstance();
		// share the linked meet with the schedule session
		schedule.setMeet(linkedMeet);

		// A zero start falls back to getSessionDuration and a zero end to getSessionParticipants;
		// MeetListAdapter uses the same fallbacks.
		startTime = meet.getSessionStartTime();
		if (0 == startTime) {
			startTime = meet.getSessionDuration();
		}

		endTime = meet.getSessionEndTime();
		if (0 == endTime) {
			endTime = meet.getSessionParticipants();
		}

	}

	private void refreshMeetState() {
		if (controller == null) {
			return;
		}

		// Re-reads title, notes, linked meet and times from the controller, using the same zero
		// fallbacks on the static meet as loadMeet.
		title = controller.getPath();
		notes = controller.getLabel();
		linkedMeet = controller.getUser();
		startTime = controller.getCreatedTime();
		if (0 == startTime) {
			startTime = meet.getSessionDuration();
		}
		endTime = controller.getModifiedTime();
		if (0 == endTime) {
			endTime = meet.getSessionParticipants();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Rebuilds the attendee list from the controller's members; it does nothing until meet,
	 * controller and attendeeAdapter all exist.
	 */
	private void refreshParticipants() {
		if (meet == null || controller == null) {
			return;
		}

		if (attendeeAdapter == null) {
			return;
		}

		// Both the adapter and the container are emptied first, so members are never shown twice
		// after repeated callbacks.
		attendeeAdapter.clear();

		if (attendeeContainer != null) {
			attendeeContainer.removeAllViews();
		}

		List<BoardMember> members = controller.listMembers();
		if (members != null) {
			// Each member is wrapped in a ContactHelper, which is the item type the adapter holds.
			List<ContactHelper> staffs = new ArrayList<>();
			for (BoardMember m : members) {
				ContactHelper contact = new ContactHelper(m);
				staffs.add(contact);
			}
			attendeeAdapter.addAll(staffs);
		}

		// Begins with isSessionNotEnded and is forced to false when the start picker's date is
		// after now.
		boolean editable = meet.isSessionNotEnded();
		Date date = startPicker.getDate();
		Date today = new Date();
		if (date.after(today)) {
			editable = false;
		}
		// Edit mode is enabled only for the owner, before the session starts, and when editable
		// above is false; for example, an owner whose unstarted meet starts tomorrow gets editable
		// false, so edit mode is on.
		if (meet.isOwner() && !meet.isSessionStarted() && !editable) {
			attendeeAdapter.enableMode(ScheduleAttendeeAdapter.MODE_EDIT);
		} else {
			attendeeAdapter.disableMode(ScheduleAttendeeAdapter.MODE_EDIT);
		}

		attendeeAdapter.notifyChanged();

		// The attendee container is hidden whenever the adapter ends up with no rows.
		int count = attendeeAdapter.getCount();
		if (attendeeContainer != null) {
			attendeeContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
		super.updateLayout();
	}

	/**
	 * Turns the picked contacts into de-duplicated email and phone lists and hands both lists to
	 * controller.sortNames with the read role.
	 */
	@Override
	protected void inviteContacts() {
		List<ContactHelper> contacts = super.getContacts();
		if(null == contacts || contacts.isEmpty()) {
			return;
		}
		List<String> emails = new ArrayList<String>();
		List<String> phones = new ArrayList<String>();
		for (ContactHelper entry: contacts) {
			if (null == entry) {
				continue;
			}

			String email = entry.getEmail();
			String phone = entry.getPhone();

			// Email takes priority over phone: a contact with both adds only its email, and its
			// phone is used only when the email is empty. Two contacts sharing an email add it
			// once.
			if (!TextUtils.isEmpty(email)) {
				if (!emails.contains(email)) {
					emails.add(email);
				}
			} else if (!TextUtils.isEmpty(phone)) {
				if (!phones.contains(phone)) {
					phones.add(phone);
				}
			}
		}
		if (controller != null) {
			controller.sortNames(emails, phones, BoardRole.BOARD_READ, null, false);
		}
	}

	private void refreshViews() {

		super.setTitle(title);

		// Title, times and notes can be changed only while the meet is scheduled.
		boolean editable = BoardTitleFormatter.isScheduled(meet);

		if (titleCell != null && meet != null) {
			titleCell.setEnabled(editable);
		}

		super.setStartTime(startTime);
		startPicker.setEnabled(editable);

		super.setEndTime(endTime);
		endPicker.setEnabled(editable);

		// Saved notes are shown as text; otherwise the hint reads Agenda for an owner before the
		// session starts and Notes in every other case.
		if (!TextUtils.isEmpty(notes)) {
			notesField.setText(notes);
		} else {
			if (meet != null && meet.isOwner() && !meet.isSessionStarted()) {
				notesField.setHint(R.string.Agenda);
			} else {
				notesField.setHint(R.string.Notes);
			}
		}
		notesField.setEnabled(editable);

		refreshParticipants();

		// The switch can be used only when the start time lies in the future, and it shows as on
		// when the calendar already holds an event with this meet's location.
		if(null != calendarRow) {
			Date date = new Date(startTime);
			Date today = new Date();
			calendarRow.setEnabled(date.compareTo(today) > 0);
			if (null != meet) {
				// This location string must match the one built in saveChanges, because it is the
				// key used to find and delete the calendar event.
				String location = String.format("belrazo://?action=meetlist&boardid=%s", meet.getBoardId());
				long id = CalendarUtils.findEventId(AppContext.getContext(), location);
				calendarRow.setStateOn(id != -1);
			}
		}

		refreshRecordRow();
	}

	/**
	 * Shows a record row only when the meet has a category item; otherwise the stub is set to
	 * GONE.
	 */
	private void refreshRecordRow() {
		Attachment item = null;
		if (meet != null) {
			item = meet.getCategoryItem();
		}
		if (item == null) {
			recordStub.setVisibility(View.GONE);
			return;
		}
		// A ViewStub can be inflated only once, so the view is built and registered for the
		// context menu on the first call, and later calls reuse it.
		if (recordView == null) {
			recordStub.setLayoutResource(R.layout.table_cell_text_horizontal);
			recordView = recordStub.inflate();
			recordView.setBackgroundResource(R.drawable.input_single);
			super.registerForContextMenu(recordView);
			recordRowAdded = true;
			recordView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (recordView != null) {
						recordView.showContextMenu();
					}
				}
			});
			final TextView title = (TextView) recordView.findViewById(R.id.title);
			title.setText(R.string.Record);
		}

		// The subtitle is refreshed on every call, so a changed resource name shows up without
		// inflating the view again.
		final TextView subTitle = (TextView) recordView.findViewById(R.id.subtitle);
		subTitle.setTextColor(AppContext.getColor(R.color.belrazo_blue));
		subTitle.setText(item.getResourceName());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the controller and then nulling it makes the null checks in the refresh and save
		// paths skip any work after this point.
		if (controller != null) {
			controller.close();
			controller = null;
		}

		EventBusHolder.getBus().b(this);

		if(recordRowAdded) {
			super.unregisterForContextMenu(recordView);
			recordRowAdded = false;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids 0, 1 and 2 set here are the ones onContextItemSelected switches on.
		if (v == recordView) {
			menu.add(0, 0, 0, R.string.Play);
			menu.add(0, 1, 0, R.string.Share);
			menu.add(0, 2, 0, R.string.Copy_to);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				playRecord();
				break;
			case 1:
				// Share checks the controller's pending count with ErrorDialogs.handleShareError
				// and returns false when that call returns false; without a controller it goes
				// straight to the superclass.
				if(null != controller) {
					int count = controller.getPendingCount();
					if (!ErrorDialogs.handleShareError(getActivity(), count)) {
						return false;
					}
				}
				break;
			case 2:
				// Copy opens BinderPickerFragment in a stack activity.
				UiUtils.startStackActivity(getActivity(), MXStackActivity.class, BinderPickerFragment.class.getName(), null);
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void refresh() {
		refreshParticipants();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The static meet is cleared only when the activity is finishing, so a plain pause keeps
		// it for when the screen comes back.
		if (getActivity().isFinishing()) {
			meet = null;
		}
	}

	/**
	 * Codes 175 and 204 match the codes passed to the confirm dialogs in confirmDelete and
	 * onMemberMenuItem.
	 */
	@com.d.a.k
	public void processEvent(BoardEvent event) {
		switch (event.getCode()) {
			case 175:
				// 175 follows the delete confirmation: the meet is removed from BoardRegistry and
				// the screen closes.
				BoardRegistry.getInstance().deleteMeet(meet);
				super.finish();
				break;
			case 204:
				// 204 follows the removal confirmation and passes the stored pendingMember to
				// controller.addMember.
				if(null != controller && null != pendingMember) {
					controller.addMember(pendingMember);
				}
				break;
			case 210:
				// 210 shows a Copying progress dialog while the fragment is attached;
				// ProgressDialogs.dismiss is called from the listener callbacks attached in
				// loadMeet.
				if(!super.isDetached()) {
					ProgressDialogs.show(getActivity(), AppContext.getString(R.string.Copying));
				}
				BoardItem item = (BoardItem)event.getExtra();
				if (null != controller && null != meet) {
					if(null != item) {
						controller.addEntryTo(meet.getCategoryItem(), item);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public ActionBarConfig createActionBar(boolean clearState) {
		// A scheduled meet gets Cancel and Done (tag 1), one starting soon gets Cancel and Join
		// (tag 0), and any other meet gets only Close (tag 2). onClick dispatches on those tags.
		return new ActionBarConfig() {
			@Override
			public void configureActionBar(ActionBarView actionBar) {
				actionBar.setTitle(R.string.Meet_Info);
				if (BoardTitleFormatter.isScheduled(meet)) {
					actionBar.addRightText(R.string.Cancel);
					actionBar.addRightText(R.string.Done, 1);

				} else if(BoardTitleFormatter.isStartingSoon(meet)){
					actionBar.addRightText(R.string.Cancel);
					actionBar.addRightText(R.string.Join, 0);
				} else {
					actionBar.clearRightTexts();
					actionBar.addRightText(R.string.Close, 2);
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Integer tags from the action bar choose save, close or join; any other view, or a tag
		// that is not an Integer, goes to the superclass.
		if (v.getId() == R.id.btn_right_text) {
			Object tag = v.getTag();
			if (tag instanceof Integer) {
				int id = (Integer) tag;
				if ( 1 == id) {
					saveChanges();
				} else if (2 == id){
					super.finish();
				} else if (0 == id) {
					joinMeet();
				}
			} else {
				super.onClick(v);
			}
		} else {
			super.onClick(v);
		}
	}

	private void joinMeet() {
		LiveMeetManager.init();
		// When the join succeeds the live meet activity opens; a failed join does nothing here.
		LiveMeetManager.join(meet, new LiveMeetManager.MeetJoinListener() {

			@Override
			public void onMeetJoined(String id, BinderFileSource source) {
				LiveMeetActivity.joinLiveMeet2(getActivity());
			}

			@Override
			public void onMeetJoinFailed() {

			}
		});

	}

	/**
	 * Writes only the fields that differ from the meet and then closes the screen. It returns
	 * without closing if meet, controller or the editor is missing.
	 */
	private void saveChanges() {
		if (meet == null || controller == null) {
			return;
		}

		MeetEditor editor = BoardRegistry.getInstance().getEditor();
		if (null == editor) {
			return;
		}

		boolean dirty = false;
		// calendarRow exists here because Done is offered only under the same isScheduled test
		// under which addActionRows creates it.
		boolean addToCalendar = calendarRow.isOn();

		// title
		String newTitle = titleCell.getSubtitle();
		String oldTitle = meet.getBoardName();
		if (!TextUtils.equals(newTitle, oldTitle)) {
			editor.setTitle(meet, newTitle);
			dirty = true;
		}

		// The picker dates are compared with the meet's stored start and end, and both are written
		// together if either one differs.
		Date currentStartTime = startPicker.getDate();
		Date meetStartTime = new Date(meet.getSessionStartTime());
		Date currentEndTime = endPicker.getDate();
		Date meetEndTime = new Date(meet.getSessionEndTime());
		// start and end time
		if (!org.a.b.b.b.a_2.b(currentStartTime, meetStartTime) ||
				!org.a.b.b.b.a_2.b(currentEndTime, meetEndTime)) {
			editor.setTimes(meet, currentStartTime.getTime(), currentEndTime.getTime());
			dirty = true;
		}

		ScheduleSession schedule = ScheduleSession.getInstance();
		// related meet
		final BoardItem linkedMeet = schedule.getMeet();
		// The check is on object identity, so a different object that stands for the same meet
		// still triggers addUser.
		if (linkedMeet != controller.getUser()) {
			controller.addUser(linkedMeet);
		}

		// notes
		String newNotes = notesField.getText().toString();
		// A notes change is saved but does not set dirty, so on its own it does not rewrite the
		// calendar event.
		if (!TextUtils.equals(controller.getLabel(), newNotes)) {
			editor.setNotes(meet, newNotes);
		}

		String location = String.format("belrazo://?action=meetlist&boardid=%s", meet.getBoardId());
		// Switch off deletes any event at this location. Switch on updates the event only when the
		// title or times changed; for example, if only the notes changed, dirty stays false and
		// the calendar is left as it was.
		if (!addToCalendar) {
				CalendarUtils.deleteEventByLocation(AppContext.getContext(), location);
		} else if (addToCalendar && dirty) {
			CalendarUtils.saveEvent(AppContext.getContext(), currentStartTime.getTime(), currentEndTime.getTime(), newTitle, newNotes, location);
		}

		super.finish();
	}

	private void playRecord() {
		if (meet == null) {
			Logger.warn(TAG, "binder object is null, cannot play this record.");
			return;
		}
		Attachment item = meet.getCategoryItem();

		// The record is played by opening its stream URI as a URL; a null URI is only logged.
		URI streamUri = item.getStreamUri();
		if (streamUri == null) {
			Logger.warn(TAG, "url is null, cannot play this record.");
			return;
		}

		Context context = AppContext.getContext();
		UiUtils.openUrl(context, streamUri.toString());
	}

	@Override
	public void onCellClick(View v, IndexPath indexPath) {
		boolean processed = false;
		// Section 0, row 1 shares the board URL; section 1, row 1 asks to delete the meet. Only
		// the delete path counts as processed; every other cell, including the share cell, also
		// goes to the superclass.
		switch (indexPath.getSection()) {
			case 0:
				switch (indexPath.getRow()) {
					case 1:
						if(null != meet) {
							String url = meet.getBoardUrl();
							if (!TextUtils.isEmpty(url)) {
								ShareMenu.shareText(url);
							}
						}
						break;
				}
				break;
			case 1:
				switch (indexPath.getRow()) {
					case 1:
						processed = true;
						confirmDelete();
						break;
				}
				break;
		}

		if (!processed) {
			super.onCellClick(v, indexPath);
		}
	}

	@Override
	protected void populateMenu(Menu menu) {
		// Ids 1 for Profile and 0 for Remove are the ones onMemberMenuItem switches on.
		menu.add(0, 1, 0, R.string.Profile);
		menu.add(0, 0, 0, R.string.Remove);
	}

	@Override
	protected void onRowClick(View v) {
		// A pending member always opens its profile. Other rows go to the superclass while the
		// meet is scheduled, and open the member otherwise.
		ScheduleAttendeeAdapter.ViewHolder holder = (ScheduleAttendeeAdapter.ViewHolder) v.getTag();
		if (null == holder) {
			return;
		}
		final ContactHelper item = holder.contact;
		final Object target = item.getTarget();
		if(target instanceof BoardMember) {
			BoardMember member = (BoardMember)target;
			if(member.isPending()) {
				openMember(item);
				return;
			}
		}

		boolean confirmed = BoardTitleFormatter.isScheduled(meet);
		if (confirmed) {
			super.onRowClick(v);
		} else {
			openMember(item);
		}
	}

    @Override
	protected void onMemberMenuItem(MenuItem item, View v, final ContactHelper<?> entry) {
		// Remove keeps the member in pendingMember and shows a confirm dialog with code 204, which
		// processEvent handles; Profile opens the member.
		switch (item.getItemId()) {
			case 0:
				if (null == entry) {
					return;
				}
				Object target = entry.getTarget();
				if (target instanceof BoardMember) {
					pendingMember = (BoardMember) target;
					String name = ContactHelper.getName(pendingMember);
					String message = AppContext.getString(R.string.Do_you_want_to_remove_from_Meet, name);
					ConfirmDialog.show(getFragmentManager(), null, 204, null, message, R.string.Remove);
				}
				break;
			case 1:
				openMember(entry);
				break;
			default:
				break;
		}
	}

	private void openMember(ContactHelper<?> item) {
		if (null == item) {
			return;
		}
		Object target = item.getTarget();

		// A ContactItem is placed on BinderManager2 and opens the member list; a BoardMember opens
		// a read-only profile. Other targets are ignored.
		if (target instanceof ContactItem) {
			BinderManager2.getInstance().setContact(item);
			UiUtils.startStackActivity(getActivity(), MXStackActivity.class, MemberListFragment.class.getName(), null);
		} else if (target instanceof BoardMember) {
			BinderManager2.getInstance().setMember((BoardMember) target);
			Bundle args = new Bundle();
			args.putInt("invite_type", 7);
			args.putBoolean("editable", false);
			UiUtils.startStackActivity(getActivity(), MXStackActivity.class, MemberProfileFragment.class.getName(), args, true);
		}
	}

	private void confirmDelete() {
		if (meet == null) {
			return;
		}
		// When the session has started and isSessionNotEnded is false, a Meet In Progress toast is
		// shown instead of the dialog.
		if (meet.isSessionStarted() && !meet.isSessionNotEnded()) {
			UiUtils.showToast(super.getActivity(), this.getString(R.string.Meet_In_Progress));
			return;
		}
		final String message = AppContext.getString(R.string.Do_you_want_to_delete_this_scheduled_meeting_);
		// Confirming sends event code 175, which processEvent turns into the delete.
		super.showConfirmDialog(0, message, R.string.Delete, 175, null);
	}

}
