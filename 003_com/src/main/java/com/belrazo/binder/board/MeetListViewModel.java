/*
 * Connects a MeetEditor to the app-wide EventBus. The instance registers itself as the editor's
 * listener. Meet add, update, remove, schedule and schedule-failure callbacks are re-posted
 * through a Handler and published as FolderEvents with codes 0, 1, 2, 7 and 8, and the remaining
 * callbacks do nothing. Meet lookup and deletion use the same editor and return null or do nothing
 * when it is absent.
 */
package com.belrazo.binder.board;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.event.FolderEvent;
import com.belrazo.binder.util.Logger;

import java.util.List;

/**
 * Singleton that relays meet changes from its MeetEditor to EventBus as FolderEvents. listModel
 * exists only between initialize() and cleanup(), so getMeets() returns null outside that window.
 */
public class MeetListViewModel implements ChatListener {
	private static MeetListViewModel instance = null;
	private MeetEditor listModel;
	private boolean initialized;
	/**
	 * Created with the instance, so it is bound to the Looper of the thread that first calls
	 * getInstance. That thread must have a Looper, and all posted events run on it.
	 */
	private Handler handler = new Handler();
	
	private MeetListViewModel(){
		
	}
	
	public static MeetListViewModel getInstance() {
		if(instance == null){
			synchronized(MeetListViewModel.class) {
				if(instance == null) {
					instance = new MeetListViewModel();
					
				}
			}
		}
		return instance;
	}
	
	public MeetEditor getListModel(){
		return listModel;
	}
	
	public void initialize()
	{
		// A second initialize before cleanup keeps the existing editor; after cleanup a new one is
		// built.
		if(initialized) {
			Logger.info("UIMeetListViewModel", "initialize(), already been initialized");
			return;
		}
		Logger.info("UIMeetListViewModel", "initialize()");
		
		initialized = true;
		listModel = new MeetEditorImpl(ApplicationDelegate.getClient());
		listModel.setListener(this);
	}
	
	public void cleanup() {
		Logger.info("UIMeetListViewModel", "cleanup()");
		if(listModel != null){
			// The editor is cleaned up before the reference is dropped.
			listModel.cleanup();
			listModel = null;
		}
		initialized = false;
	}
	
	public List<BoardItem3> getMeets(){
		return listModel != null ? listModel.getBoards() : null;
	}


	@Override
	public void onMemberAdded(final BoardItem3 a) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FolderEvent event = new FolderEvent(0);
				// The changed board travels as the payload; handlers of code 0 read it from there.
				event.setPayload(a);
				EventBus.getInstance().post(event);
			}
			
		});
		
	}

	@Override
	public void onMemberUpdated(final BoardItem3 a) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FolderEvent event = new FolderEvent(1);
				event.setPayload(a);
				EventBus.getInstance().post(event);
			}
			
		});
		
	}

	@Override
	public void onMemberRemoved(final BoardItem3 a) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FolderEvent event = new FolderEvent(2);
				event.setPayload(a);
				EventBus.getInstance().post(event);
			}
			
		});
		
	}

	@Override
	public void onMeetUpdateFailed(int rc, String reason) {
		
	}

	@Override
	public void onMeetUpdated() {
		
	}

	@Override
	public void onMembersUpdated() {
		
	}

	@Override
	public void onMembersUpdateFailed(int rc, String reason) {
		
	}

	@Override
	public void onMeetScheduled(BoardItem3 info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Code 7 carries no payload, unlike the add, update and remove events.
				FolderEvent event = new FolderEvent(7);
				EventBus.getInstance().post(event);
			}
		});
	}

	@Override
	public void onMeetScheduleFailed(BoardItem3 info, final int rc, final String reason) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				FolderEvent event = new FolderEvent(8);
				// For code 8, the result code travels in flags and the reason text in tag.
				event.setFlags(rc);
				event.setTag(reason);
				EventBus.getInstance().post(event);
			}
		});
	}
	
	public void deleteMeet(BoardItem3 item){
		// Checks only that initialize has run; the deletion itself goes to the client's binder
		// store.
		if(listModel != null)
			ApplicationDelegate.getClient().getBinderStore().deleteItem(item);
	}
	
	/**
	 * Compares the board key, not the name. TextUtils.equals treats two nulls as equal, so a null
	 * id matches a meet whose key is null.
	 */
	public BoardItem3 findMeetByName(String id){
		List<BoardItem3> meets = getMeets();
		if(meets == null)
			return null;
		for(BoardItem3 meet: meets){
			if(meet == null)
				continue;
			if(TextUtils.equals(meet.getBoardKey(), id))
				return meet;
		}
		return null;
	}

}
