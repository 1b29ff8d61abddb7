package com.belrazo.binder.board;

import java.util.Comparator;

/**
 *
 * compare TodoItem
 */
class BoardItemComparator implements Comparator {

    /**
     * compare two TodoItem Object.
     */
    public int compareBoardItems(TodoItem oldItem, TodoItem newItem) {
        if (oldItem != null) {
            return oldItem.compareTo(newItem);
        }
        return -1;
    }

    @Override
    public int compare(Object oldItem, Object newItem) {
        return compareBoardItems((TodoItem) oldItem, (TodoItem) newItem);
    }
}
