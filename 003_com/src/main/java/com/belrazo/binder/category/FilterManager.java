package com.belrazo.binder.category;

import com.belrazo.binder.board.ContactItem;

/**
 * Holds the category a picker opens with; the filter rows highlight the one with the same contact id.
 */
public class FilterManager {
    private static FilterManager instance = null;

    private ContactItem category;

    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    public void setCategory(ContactItem category) {
        this.category = category;
    }

    public boolean isSelected(ContactItem item) {
        return category != null && item != null && item.getContactId() == category.getContactId();
    }
}
