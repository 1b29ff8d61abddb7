package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Orders desktop apps by their app key, ignoring case; an entry without a key sorts first.
 */
class FileEntryComparator implements Comparator<FileEntry> {

    @Override
    public int compare(FileEntry left, FileEntry right) {
        if (left.getKey() == null) {
            return right.getKey() == null ? 0 : -1;
        }
        if (right.getKey() == null) {
            return 1;
        }
        return left.getKey().compareToIgnoreCase(right.getKey());
    }
}
