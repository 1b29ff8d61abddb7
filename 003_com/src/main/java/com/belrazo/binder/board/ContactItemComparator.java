/*
 * Orders ContactItem objects by category through compareCategory; a null left item always sorts
 * first.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class ContactItemComparator implements Comparator {

    public int compareEntries(ContactItem e1, ContactItem e2) {
        if (e1 == null)
            return -1;
        return e1.compareCategory(e2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((ContactItem) lhs, (ContactItem) rhs);
    }
}
