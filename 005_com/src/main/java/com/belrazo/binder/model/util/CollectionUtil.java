package com.belrazo.binder.model.util;

import java.util.Collection;

/**
 * Null-safe collection checks and a printable form of a collection for logs.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * "null" for null, else the items in brackets, comma separated.
     */
    public static String toString(Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }
}
