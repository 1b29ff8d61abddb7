/*
 * Holds the draft of a meet being scheduled: title, description, start and end, the meet it
 * applies to, and whether to save it to the calendar. The draft also carries an
 * InviteContactsModel of invitees. scheduleMeet builds a fresh MeetEditorImpl with a one-off
 * listener. On success it invites the contacts, frees the editor, clears the draft, posts
 * FolderEvent 7, optionally adds a calendar entry and shows a toast. On failure it frees the
 * editor, clears the draft and posts FolderEvent 8.
 */
package com.belrazo.binder.board;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.FolderEvent;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ScheduleMeetModel extends Observable{
	private static volatile ScheduleMeetModel instance;
	private BoardItem3 meet;
	private BoardItem3 previousMeet;
	private String title;
	private String description;
	private Date startTime;
	private Date endTime;
	private boolean autoInvite;
	InviteContactsModel contactModel;
	private boolean initialized;
	
	/**
	 * Type 0 is sent by setMeet, with the new meet as payload.
	 */
	public static class ScheduleEvent{
		private int type;
		private Object payload;
		public ScheduleEvent(int type, Object payload){
			 this.type = type;
			 this.payload = payload;
		}
	}
	private ScheduleMeetModel(){
		// init runs here, so the contact model exists before getInstance returns the instance.
		init();
	}
	public static ScheduleMeetModel getInstance() {
		if(instance == null){
			synchronized(ScheduleMeetModel.class) {
				if(instance == null) {
					instance = new ScheduleMeetModel();
				}
			}
		}
		return instance;
	}
	
	public InviteContactsModel getContactModel() {
		return contactModel;
	}
	
	public  void init(){
		if(initialized) return;
		initialized = true;
		contactModel = InviteContactsModel.create();
		contactModel.resetLists();
	}
	
	public void reset(){
		// Only the selected contacts are cleared. Pending contacts and autoInvite keep their
		// values, and observers are not told that meet became null.
		if(contactModel != null)
			contactModel.clearSelected();
		startTime = null;
		endTime = null;
		meet = null;
		previousMeet = null;
		description = null;
		title = null;
	}
	
	public void addContacts(List<ContactItem<?>> contacts){
		if(contactModel != null)
			contactModel.addAllContacts(contacts);
	}
	
	public void replaceContacts(List<ContactItem<?>> contacts){
		if(contactModel != null) {
			// Clearing first makes the new list replace the selection instead of extending it.
			contactModel.clearSelected();
			contactModel.addAllContacts(contacts);
		}
	}
	
	public void scheduleMeet() {
		// A new editor is made for each call, and each callback below cleans it up when it fires.
		final MeetEditor model = new MeetEditorImpl(ApplicationDelegate.getClient());
		model.setListener(new ChatListenerAdapter(){
			@Override
			public void onMeetScheduled(BoardItem3 meet) {
				//add members to meet
				if(contactModel != null){
					List<ContactItem<?>> contacts = contactModel.getContacts();
					if(contacts != null) {
						List<String> emails = new ArrayList<String>();
						List<String> phoneNumbers = new ArrayList<String>();
						List<BinderGroup> groups = new ArrayList<BinderGroup>();
						for (ContactItem<?> info : contacts) {
							if(info == null)
								continue;
							
							// Teams and registered users both go into the groups list, the latter
							// as their board contact; everyone else falls back to email, then
							// phone.
							if(info.isGroupItem()) {
								groups.add((BinderGroup)info.getData());
								continue;
							}
							if(info.isRegisteredUser()){
								groups.add(((UserProfile)info.getData()).getBoardContact());
								continue;
							}
							String email = info.getLabel();
							String phone = info.getSecondarySortKey();
							if(!TextUtils.isEmpty(email)){
								emails.add(email);
							} else if(!TextUtils.isEmpty(phone)){
								phoneNumbers.add(phone);
							}
						}
						model.updateMeetMembers(meet, null, emails, phoneNumbers, groups);
					}
					
					// Editor cleanup and reset run only when a contact model exists.
					model.cleanup();
					// Inside this callback, meet is the parameter, which shadows the field, so
					// reset clearing the field does not affect the calendar entry below.
					reset();
				}
				 handler.post(new Runnable(){

					@Override
					public void run() {
						FolderEvent event = new FolderEvent(7);
						EventBus.getInstance().post(event);
					}
					 
				 });
				 
				 if(isAutoInvite() &&  meet != null) {
					 // Calendar times come from the scheduled meet's session, not from startTime
					 // and endTime, which reset may already have cleared.
					 long start = meet.getSessionStartTime();
					 long end = meet.getSessionEndTime();
					 String deepLink = String.format("belrazo://?action=meetlist&boardid=%s", meet.getBoardKey());
					 CalendarUtils.saveEvent(ApplicationDelegate.getContext(), start, end, 
							 meet.getBoardName(), meet.getDescription(), deepLink);
				 }
				 
				 AppUtils.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
			}
			@Override
			public void onMeetScheduleFailed(BoardItem3 meet, final int rc, final String reason) {
				model.cleanup();
				reset();
				handler.post(new Runnable(){
					@Override
					public void run() {
						FolderEvent event = new FolderEvent(8);
						event.setFlags(rc);
						event.setTag(reason);
						EventBus.getInstance().post(event);
					}
				});
			}
		});
		// With either time missing, the call returns without scheduling and neither FolderEvent is
		// posted.
		if(startTime != null && endTime != null)
		   model.scheduleMeet(title, startTime.getTime(), endTime.getTime(), meet, description);
	}

	/**
	 * Initialized when the instance is built, so posted events run on the Looper of the thread
	 * that first called getInstance.
	 */
	Handler handler = new Handler();
	public void setTitle(String title) {
		this.title = title;
		
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
		
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
		
	}

	public BoardItem3 getMeet() {
		return meet;
	}

	
	public void setMeet(BoardItem3 meet) {
		// Compares references, so setting the same object again sends no ScheduleEvent.
		if(this.meet != meet){
			this.meet = meet;
			super.setChanged();
			super.notifyObservers(new ScheduleEvent(0, meet));
		}
	}
	
	public BoardItem3 getPreviousMeet() {
		return previousMeet;
	}

	public void setPreviousMeet(BoardItem3 previousMeet) {
		this.previousMeet = previousMeet;
	}
	

	public void setDescription(String description) {
		this.description = description;
		
	}
	
	public boolean isAutoInvite() {
		return autoInvite;
	}
	
	public void setAutoInvite(boolean autoInvite) {
		this.autoInvite = autoInvite;
	}
	
	public void addChangeListener(Observer listener) {
		// Observers attach to the contact model, so they receive its ContactEvents, not the
		// ScheduleEvents that setMeet sends from this model.
		if(contactModel != null) {
			contactModel.addObserver(listener);
		}
	}
	
	public void removeChangeListener(Observer listener) {
		if(contactModel != null) {
			contactModel.deleteObserver(listener);
		}
	}

}
