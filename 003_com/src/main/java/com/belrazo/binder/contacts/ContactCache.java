/*
 * Holds a process-wide singleton cache of address-book entries. loadCursor rebuilds the contact
 * list from a cursor whose column 0 is a phone number and column 1 a name, wrapping each row in a
 * ContactItem of kind 1 with a section group. Every read or change of the two lists goes through
 * one private lock, while the loaded flag and lastResult are set without it. Selection state lives
 * on each item; getSelectedCount counts it and clearSelection removes it.
 */
package com.belrazo.binder.contacts;

import android.database.Cursor;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactCache {
    /**
     * Monitor for every access to contacts and recentContacts within this class.
     */
    private Object lock = new Object();
    private List<ContactItem<String>> contacts;
    private List<ContactItem<String>> recentContacts;
    private BinderListModel lastResult;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    private boolean loaded;

    /**
     * Returns the live list, not a copy; loadCursor later clears and refills this same object.
     */
    public List<ContactItem<String>> getContacts() {
        synchronized (lock) {
            return contacts;
        }
    }

    /**
     * Counts entries flagged selected and skips null entries; a null list counts as 0.
     */
    public int getSelectedCount() {
        int count = 0;
        synchronized (lock) {
            if (contacts == null)
                return 0;
            for (ContactItem item : contacts) {
                if (item != null && item.isSelected())
                    count++;
            }
            return count;
        }
    }

    private ContactCache() {
        contacts = new ArrayList<ContactItem<String>>();
        recentContacts = new ArrayList<ContactItem<String>>();
    }

    private static volatile ContactCache instance = null;

    /**
     * Double-checked locking. The volatile field lets the unlocked first check see a fully built
     * instance. The second check, inside the class lock, stops two threads from each creating one.
     */
    public static ContactCache getInstance() {
        if (instance == null) {
            synchronized (ContactCache.class) {
                if (instance == null) {
                    instance = new ContactCache();
                }
            }
        }
        return instance;
    }

    public void loadCursor(Cursor cursor) {
        // Without a content resolver the cursor is left unread and both lists keep their old
        // contents.
        if (ApplicationDelegate.getContentResolver() == null)
            return;
        Cursor phones = cursor;
        try {
            synchronized (lock) {
                if (contacts != null)
                    contacts.clear();
                if (recentContacts != null)
                    recentContacts.clear();
                // Any exception in this loop is caught below and logged, so the list keeps only
                // the rows added before it; for example, a null number fails at substring.
                while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(0);
                    String name = phones.getString(1);
                    ContactItem<String> item = new ContactItem<String>();
                    item.setKind(1);
                    item.setData(phoneNumber);
                    item.setCustomName(name);
                    // group by the first letter, or by the pinyin initial of a leading Chinese character
                    String key = phoneNumber.substring(0, 1).toUpperCase();
                    // key is a single character: a number "+1 555" gives "+", which matches
                    // neither pattern, so that item lands in group "#".
                    if (key.matches("[A-Z]")) {
                        item.setGroup(key.toUpperCase());
                    } else if(key.matches("[\u4e00-\u9fa5]+")){
                        item.setGroup(ContactItem.getPinyinInitial(key));
                    } else {
                        item.setGroup("#");
                    }
                    contacts.add(item);
                }

            }

        } catch (Throwable e) {
            Logger.error("MXAddressBook", "resolveCursor()", e);
        }
    }

    public void clearSelection() {
        synchronized (lock) {
            if (contacts != null) {
                for (ContactItem<String> c : contacts) {
                    c.setSelected(false);
                }
            }
            if (recentContacts != null) {
                for (ContactItem<String> c : recentContacts) {
                    c.setSelected(false);
                }
            }
        }
    }

    /**
     * Only the flag and lastResult are reset; cached items and their selection remain until the
     * next loadCursor or clearSelection.
     */
    public void reset() {
        loaded = false;
        lastResult = null;
    }
}
