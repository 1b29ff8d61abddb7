/*
 * Lazily created singleton that owns an InviteContactsModel and turns its contacts into
 * invitations. Each getInstance call makes sure the contact model exists. loadInvitees sorts the
 * contacts into emails, phone numbers and groups, then hands them to the board set with
 * setListener.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class InviteToBinderViewModel {
	private static InviteToBinderViewModel instance = null;

	private boolean initialized;
	private BoardBase listener;
	private InviteContactsModel contactModel;

	private InviteToBinderViewModel() {

	}

	public static InviteToBinderViewModel getInstance() {
		if (instance == null) {
			synchronized (InviteToBinderViewModel.class) {
				if (instance == null) {
					instance = new InviteToBinderViewModel();
				}
			}
		}
		// Runs on every call, not just the first, so callers never see the instance without its
		// contact model.
		instance.ensureInitialized();
		return instance;
	}
	
	public void setListener(BoardBase listener) {
		this.listener = listener;
	}

	private void ensureInitialized() {
		if(!initialized) {
			Logger.info("UIInviteToBinderModel", "Not initialized");
			init();
		}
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

	public void loadInvitees(){
		// getContacts also merges the pending contacts into the selected list.
		List<ContactItem<?>> contacts = contactModel.getContacts();
		if(contacts == null)
			return;
		List<String> emails = new ArrayList<String>();
		List<String> phoneNumbers = new ArrayList<String>();
		List<BinderGroup> groups = new ArrayList<BinderGroup>();
		for (ContactItem<?> info : contacts) {
			if(info == null)
				continue;
			if (info.getData() instanceof BinderGroup) {
				groups.add((BinderGroup) info.getData());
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
		
		if(emails.isEmpty() && phoneNumbers.isEmpty() && groups.isEmpty()) {
			return;
		}
		
		// Without a board listener nothing is sent, although the pending contacts were already
		// merged above.
		if(listener != null){
			if(listener.isMember() &&
					listener.getPageCount2() == 1 &&
					listener.getMemberCount() == 10001){
			}
			listener.searchPagesFull(emails, null, phoneNumbers, null, false, BinderTypes.BoardAccess.BOARD_READ_WRITE);
			// The board's invite takes people only; the chosen teams go through the store's team invite.
			BinderStore manager = CategoryManager.getInstance().getManager();
			// Teams are skipped when no store manager is available, while the people have already
			// been sent.
			if(!groups.isEmpty() && manager != null)
				manager.inviteMembersAndTeams(listener.getSession(), BinderTypes.BoardAccess.BOARD_READ_WRITE, new ArrayList<String>(), null, groups, false, null);
		}
	}


	
}
