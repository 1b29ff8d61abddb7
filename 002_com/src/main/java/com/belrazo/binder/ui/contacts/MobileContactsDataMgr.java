/*
 * A single process-wide cache of local phone contacts, each wrapped as ContactInfo and keyed by
 * contact ID, with a flag that records whether loading has finished. getInstance builds the
 * instance lazily with double-checked locking on a volatile field. Reads and writes of the map
 * lock on the map itself.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 这里维护手机联系人数据
 */

public class MobileContactsDataMgr {

    private static volatile MobileContactsDataMgr instance = null;

    /**
     * Insertion order is kept, so getAllContacts lists contacts in the order they were first put.
     */
    private Map<String, ContactInfo<LocalContact>> contacts = new LinkedHashMap<>();

    private boolean loaded;

    public static MobileContactsDataMgr getInstance() {
        if (instance == null) {
            synchronized (MobileContactsDataMgr.class) {
                if (instance == null) {
                    instance = new MobileContactsDataMgr();
                }
            }
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public List<ContactInfo<LocalContact>> getAllContacts() {
        synchronized (contacts) {
            // Returns a copy, so callers can iterate it while other threads change the map.
            return new ArrayList<>(contacts.values());
        }
    }

    public void put(String contactId, LocalContact contact) {
        // A null or empty ID is dropped.
        if (StringUtils.isEmpty(contactId)) {
            return;
        }

        synchronized (contacts) {
            // The first entry for an ID wins; to replace one, remove it first.
            if (!contacts.containsKey(contactId)) {
                contacts.put(contactId, ContactInfo.wrap(contact));
            }
        }
    }

    public void remove(String contactId) {
        synchronized (contacts) {
            contacts.remove(contactId);
        }
    }

    public void clear() {
        synchronized (contacts) {
            contacts.clear();
        }
        // After clear, isLoaded reports false until setLoaded(true) is called again.
        loaded = false;
    }
}
