/*
 * Keeps each favourite binder's passcode in memory, keyed by binder id, with a last-use timestamp
 * and a verified flag. The entry list is static, so every PasscodeCache for the same binder id
 * sees the same passcode. A passcode read more than five minutes after its last putPasscode, touch
 * or updateVerified counts as absent. Non-favourite binders store nothing.
 */
package com.belrazo.binder.agent;

import com.belrazo.binder.board.AbstractFileManager;
import com.belrazo.binder.board.GroupItem;
import com.belrazo.binder.board.XeAgentViewModel;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PasscodeCache {
	private static List<PasscodeEntry> entries = null;

	private GroupItem binder;

	/**
	 * The agent is read from the view model once, when the cache is built, not on each call.
	 */
	private AbstractFileManager binderRecord = XeAgentViewModel.getInstance().getAgent();

	public PasscodeCache(GroupItem binder){
		this.binder = binder;
	}

	/**
	 * Returns true when no usable passcode exists, after clearing the binder's item path and its
	 * entry. With a passcode, it registers the path with that passcode, refreshes the timestamp
	 * and returns false. Non-favourite binders return false.
	 */
	public boolean isCached() {
		if(!binder.isFavorite()) {
			return false;
		}

		String passcode = getPasscode();
		if (binder != null) {
			if (StringUtils.isEmpty(passcode)) {
				binderRecord.removeItemPath(binder);
				putPasscode(null);
				return true;
			} else {
				binderRecord.putItemPath(binder, passcode);
				touch();
				return false;
			}
		} else {
			binderRecord.removeItemPath(binder);
			putPasscode(null);
			return true;
		}
	}

	public String getPasscode() {
		if (entries == null || binder == null) {
			return null;
		}

		if (!binder.isFavorite()) {
			return null;
		}

		PasscodeEntry passcodeEntry = findEntry();
		if (passcodeEntry == null) {
			return null;
		}

		long timestamp = passcodeEntry.getTimestamp();
		long now = System.currentTimeMillis();
		long pastMillsencond = now - timestamp;
		Logger.debug(pastMillsencond + " millsencond past since last operation");
		// The limit is 5*60*1000 = 300000 ms: an entry stamped at 0 and read at 301000 yields
		// null, and the stale entry stays in the list.
		if (pastMillsencond > 5*60*1000) {
			return null;
		}

		return passcodeEntry.getPasscode();
	}

	/**
	 * Requires entries to be non-null; returns the first entry whose key equals the binder id, or
	 * null.
	 */
	public PasscodeEntry findEntry() {
		PasscodeEntry entry = null;
		String key = binder.getId();
		for (PasscodeEntry passcodeEntry : entries) {
			if (passcodeEntry.getKey().equals(key)) {
				entry = passcodeEntry;
				break;
			}
		}
		return entry;
	}

	public void putPasscode(String passcode) {
		if (binder == null || !binder.isFavorite()) {
			return;
		}
		if (entries == null) {
			entries = new ArrayList<PasscodeEntry>();
		}

		String key = binder.getId();
		PasscodeEntry entry = findEntry();
		// An empty passcode deletes the entry. A new entry starts unverified, while overwriting an
		// existing one keeps its verified flag.
		if (StringUtils.isEmpty(passcode)) {
			if (entry != null) {
				entries.remove(entry);
			}
		} else {
			if (entry == null) {
				entry = new PasscodeEntry();
				entries.add(entry);
			}
			entry.setKey(key);
			entry.setPasscode(passcode);
			entry.setTimestamp(System.currentTimeMillis());
		}
	}

	public void touch() {
		if (entries == null || binder == null) {
			return;
		}

		if (!binder.isFavorite()) {
			return;
		}

		PasscodeEntry passcodeEntry = findEntry();
		if (passcodeEntry == null) {
			return;
		}

		passcodeEntry.setTimestamp(System.currentTimeMillis());
	}

	public void updateVerified(boolean verified) {
		if (entries == null || binder == null) {
			return;
		}
		if (!binder.isFavorite()) {
			return;
		}
		PasscodeEntry passcodeEntry = findEntry();
		if (passcodeEntry == null) {
			return;
		}
		// The entry is replaced rather than changed in place, which also refreshes its timestamp
		// and moves it to the end of the list.
		PasscodeEntry newEntry = new PasscodeEntry();
		newEntry.setKey(passcodeEntry.getKey());
		newEntry.setTimestamp(System.currentTimeMillis());
		newEntry.setPasscode(passcodeEntry.getPasscode());
		newEntry.setVerified(verified);
		entries.remove(passcodeEntry);
		entries.add(newEntry);
	}

	public boolean isVerified() {
		if (binder == null) {
			return false;
		}
		// A non-favourite binder always counts as verified, even before the list exists.
		if (!binder.isFavorite()) {
			return true;
		}
		PasscodeEntry passcodeEntry = entries == null ? null : findEntry();
		if (passcodeEntry == null) {
			return false;
		}
		return passcodeEntry.isVerified();
	}

}
