package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * A null first item sorts first; two nulls are equal. A null second item is handled by compareTo
 * and sorts last.
 */
class BoardItemComparator implements Comparator {
    public int compareItems(BoardItem item1, BoardItem item2) {
        if (item1 == null) {
            return item2 == null ? 0 : -1;
        } else {
            return item1.compareTo(item2);
        }
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareItems((BoardItem) object1, (BoardItem) object2);
    }
}
