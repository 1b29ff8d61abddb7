/*
 * Orders BoardItem3 objects through compareByName; a null left item sorts first, and a
 * non-BoardItem3 argument throws ClassCastException.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class ItemOrderComparator implements Comparator {

    public int compareByName(BoardItem3 e1, BoardItem3 e2) {
        if (e1 == null)
            return -1;
        return e1.compareByName(e2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((BoardItem3) lhs, (BoardItem3) rhs);
    }
}
