/*
 * Keeps the contacts chosen for an invitation in two lists, selected and pending, and reports
 * changes to Observers as ContactEvent objects. addContact, removeContact, notifyAllAdded and
 * notifyCleared notify observers, while the plain add and remove methods change the lists quietly.
 * resetLists must run before addContact or getContacts, since both use the selected list without a
 * null check. getContacts folds pending entries into the selected list.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class InviteContactsModel extends Observable {
	// type: 100 = contact added, 101 = contact removed, 102 = list cleared
	public static class ContactEvent{
		public int type;
	   public ContactItem<?> contact;
	   public ContactEvent(int type, ContactItem<?> c){
	   	this.type = type;
	   	this.contact = c;
	   }
	}
	private List<String> inviteNames = new ArrayList<String>();
	/**
	 * Both lists stay null until resetLists runs, and the guarded methods do nothing while they
	 * are null.
	 */
	private List<ContactItem<?>> selectedContacts;
	private List<ContactItem<?>> pendingContacts;
	
	private InviteContactsModel(){
		
	}
	
	public static InviteContactsModel create() {
		return new InviteContactsModel();
	}
	
	/*
	 * Methods for select and pending contacts
	 */
	public void resetLists(){
		// New lists replace the old ones, so a list returned earlier by getContacts is no longer
		// the one this model changes.
		selectedContacts = new ArrayList<ContactItem<?>>();
		pendingContacts = new ArrayList<ContactItem<?>>();
	}
	
	public void clearSelected(){
		if(selectedContacts != null)
			selectedContacts.clear();
	}
	
	public void clearPending(){
		if(pendingContacts != null)
			pendingContacts.clear();
	}
	
	public List<String> getInviteNames() {
		return inviteNames;
	}

	public void clearInviteNames() {
		this.inviteNames.clear();
	}

	/**
	 * A group item contributes the names of its members instead of its own label. Example: a
	 * selected group whose members are A, a null entry and one with an empty name, plus a contact
	 * labelled B, gives [A, B].
	 */
	public List<String> getSelectedNames(){
		if(selectedContacts == null) return new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for(ContactItem item : selectedContacts){
			if(item.isGroupItem()) {
				Object data = item.getData();
				if(data instanceof BinderGroup) {
					List<MemberItem> members = ((BinderGroup)data).getMembers();
					if(members != null) {
						for(MemberItem i : members) {
							if(i == null)
								continue;
							String memberName = i.getName();
							if(!TextUtils.isEmpty(memberName)) {
								names.add(memberName);
							}
						}
					}
				}
			} else {
				String name = item.getLabel();
				if(!TextUtils.isEmpty(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}
	
	/**
	 * Pending items not already present (compared with equals) are appended to the selected list.
	 * That list itself is returned, not a copy, and pending keeps its items. Example: selected [A]
	 * and pending [A, B] give [A, B].
	 */
	public List<ContactItem<?>> getContacts(){
		if(pendingContacts != null){
			for(ContactItem<?> item : pendingContacts){
				if(selectedContacts.indexOf(item) == -1)
					selectedContacts.add(item);
			}
		}
		return selectedContacts;
	}
	
	public void removeContact(ContactItem<?> info) {
		if(info == null)
			return;
		removeSelected(info);
		super.setChanged();
		// Observers get the removal event even when the contact was not in the list.
		super.notifyObservers(new ContactEvent(101, info));
	}

	public void addContact(ContactItem<?> info) {
		if(info == null)
			return;
		selectedContacts.add(info);
		super.setChanged();
		super.notifyObservers(new ContactEvent(100, info));
	}
	
	public void notifyAllAdded(){
		if(selectedContacts == null || selectedContacts.size()==0) return;
		for(ContactItem<?> item: selectedContacts){
			// setChanged is needed before each notification because notifyObservers resets the
			// changed flag, so every selected contact gets its own event.
			super.setChanged();
			super.notifyObservers(new ContactEvent(100, item));
		}
	}
	
	public void addPendingContact(ContactItem<?> info) {
		if(info == null)
			return;
		if(pendingContacts != null) {
			pendingContacts.add(info);
		}
	}
	
	public void addSelected(ContactItem<?> contact) {
		if(contact == null)
			return;
		if(selectedContacts != null) {
			selectedContacts.add(contact);
		}
	}
	
	public void addAllContacts(List<ContactItem<?>> contacts) {
		if(contacts == null || contacts.isEmpty())
			return;
		
		if(selectedContacts != null) {
			selectedContacts.addAll(contacts);
		}
	}
	
	
	/**
	 * Only the first matching entry is removed, so a contact added twice stays in the list once.
	 */
	public void removeSelected(ContactItem<?> contact) {
		if(contact == null)
			return;
		if(selectedContacts != null) {
			for(int i=0; i<selectedContacts.size(); i++) {
				if(selectedContacts.get(i).equals(contact)) {
					selectedContacts.remove(i);
					
					return;
				}
			}
		}
	}
	
	
	
	//for clear the view
	public void notifyCleared(){
		// Only informs observers; the lists keep their contents.
		super.setChanged();
		super.notifyObservers(new ContactEvent(102, null));
	}
	/**
	 * Matches by label, and only among contacts whose data is a ContactProfile that reports
	 * isInGroup.
	 */
	public ContactItem<?> findContact(String toID){
		if(selectedContacts == null||selectedContacts.isEmpty()) return null;
		for(ContactItem info : selectedContacts){
			Object data = info.getData();
			if(data instanceof ContactProfile){
				if(((ContactProfile)data).isInGroup()){
				   if(TextUtils.equals(info.getLabel(), toID))
					   return info;
				}
			}else continue;
		}
		return null;
	}

	public boolean isEmpty(){
		return selectedContacts==null||selectedContacts.isEmpty();
	}


}
