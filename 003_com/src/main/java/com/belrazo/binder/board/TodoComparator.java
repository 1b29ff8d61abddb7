package com.belrazo.binder.board;

import java.util.Comparator;

class TodoComparator implements Comparator {

    /**
     * A null item sorts before any non-null item.
     */
    public int compareTodos(TodoEntry item1, TodoEntry item2) {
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
        return compareTodos((TodoEntry) item1, (TodoEntry) item2);
    }

}
