package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Orders BoardItem3 values through compareByName; a null first item sorts first.
 */
class ItemOrderComparator implements Comparator {

    public int compareByOrder(BoardItem3 e1, BoardItem3 e2) {
        if (e1 == null)
            return -1;
        return e1.compareByName(e2);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareByOrder((BoardItem3) arg0, (BoardItem3) arg1);
    }
}
