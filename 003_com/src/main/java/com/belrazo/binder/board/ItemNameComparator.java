package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Orders BoardItem3 values through compareByWeight; a null first item sorts first.
 */
class ItemNameComparator implements Comparator {

    public int compareByName(BoardItem3 e1, BoardItem3 e2) {
        if (e1 == null)
            return -1;
        return e1.compareByWeight(e2);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareByName((BoardItem3) arg0, (BoardItem3) arg1);
    }
}
