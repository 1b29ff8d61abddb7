/*
 * Orders BoardItem3 objects through compareByWeight; a null left item sorts first, and a
 * non-BoardItem3 argument throws ClassCastException.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class ItemNameComparator implements Comparator {

    public int compareByWeight(BoardItem3 e1, BoardItem3 e2) {
        if (e1 == null)
            return -1;
        return e1.compareByWeight(e2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByWeight((BoardItem3) lhs, (BoardItem3) rhs);
    }
}
