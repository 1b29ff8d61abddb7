/*
 * Raw Comparator that casts both arguments to PageEntry and defers to PageEntry.compareTo once
 * nulls are handled. Any other argument type fails the cast.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class PageComparator implements Comparator {

    /**
     * A null item sorts before any non-null item.
     */
    public int comparePages(PageEntry item1, PageEntry item2) {
        if (item1 == null) {
            return item2 == null ? 0 : -1;
        }
        if (item2 == null) {
            return 1;
        }
        return item1.compareTo(item2);
    }

    @Override
    public int compare(Object item1, Object item2) {
        return comparePages((PageEntry) item1, (PageEntry) item2);
    }
}
