package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.BoardEntryList;

/**
 * The ContactItem links a BoardEntryList to an item of a contact list.
 */
public class ContactItem {
    // Arbitrary data attached to this item.
    private Object payload;

    // This holds the underlying entity information.
    private BoardEntryList contactEntity;

    // This flag is used to mark whether the contact is Selected.
    private boolean selected;

    // This flag keeps track of the "marked" status of this item in the view.
    private boolean marked;

    // Custom label for the contact
    private String label;

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setContactEntity(BoardEntryList entity) {
        this.contactEntity = entity;
    }

    // Mark this item as "Selected".
    public void markSelected() {
        selected = true;
    }

    /**
     * The contact id is the entity's start time, or 0 when no entity is set.
     */
    public long getContactId() {
        if (contactEntity != null)
            return contactEntity.getStartTime();
        else
            return 0;
    }

    /**
     * True only when an entity is set and its start time is 0. With no entity this returns false,
     * even though getContactId returns 0.
     */
    public boolean hasNoId() {
        if (contactEntity != null) {
            return contactEntity.getStartTime() == 0;
        }
        return false;
    }

    public String getCategory() {
        String category = null;
        if (contactEntity != null) {
            category = contactEntity.getTitle();
        }
        return category;
    }

    // Return whether this item is currently selected.
    public boolean isSelected() {
        return selected;
    }

    // Mark this item as "Marked" in the view.
    public void markMarked() {
        marked = true;
    }

    // Return whether this item is currently marked.
    public boolean isMarked() {
        return marked;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A null own category returns 0 against another null category and -1 otherwise, so other may
     * be null. "Undefined category" sorts ahead of every other name.
     */
    public int compareCategory(ContactItem other) {
        if (getCategory() == null) {
            return (other != null && other.getCategory() == null) ? 0 : -1;
        }

        if (other == null || other.getCategory() == null) {
            return 1;
        }

        // The undefined category always sorts first.
        if ("Undefined category".equals(getCategory())) {
            return "Undefined category".equals(other.getCategory()) ? 0 : -1;
        }

        if ("Undefined category".equals(other.getCategory())) {
            return 1;
        }

        // Case is ignored: "apple" against "Banana" gives a negative result.
        return getCategory().compareToIgnoreCase(other.getCategory());
    }
}
