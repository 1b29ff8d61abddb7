/*
 * Keeps one process-wide, insertion-ordered cache of local contacts keyed by id, each wrapped as a
 * ContactInfo, behind a lazily created singleton. Changes to the map and snapshots of it
 * synchronize on the map itself. The loaded flag is only set by callers, and clear resets it.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MobileContactsDataMgr {
    /**
     * LinkedHashMap keeps the order in which ids were first added, so getAllContacts returns
     * contacts in that order.
     */
    private Map<String, ContactInfo<LocalContact>> contacts = new LinkedHashMap<>();

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile MobileContactsDataMgr instance;

    private boolean loaded;

    public static MobileContactsDataMgr getInstance() {
        if (null == instance) {
            synchronized (MobileContactsDataMgr.class) {
                if (null == instance) {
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
            // Returns a copy, so callers can iterate it while other threads put or remove entries.
            return new ArrayList<>(contacts.values());
        }
    }

    public void put(String id, LocalContact contact) {
        synchronized (contacts) {
            // Null or empty ids are ignored, and an id already present keeps its first contact, so
            // a second put with the same id changes nothing.
            if (!StringUtils.isEmpty(id) && !contacts.containsKey(id)) {
                contacts.put(id, ContactInfo.wrap(contact));
            }
        }
    }

    public void remove(String id) {
        synchronized (contacts) {
            contacts.remove(id);
        }
    }

    public void clear() {
        synchronized (contacts) {
            contacts.clear();
        }
        loaded = false;
    }
}
