package com.belrazo.binder.sync;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.List;

/**
 * Lookups over the lists of board messages that the offline queue and the board wrappers keep
 * (the 003 twin of 004 merge.SyncMerger's finders). An element is matched by its "sequence" or
 * "client_uuid" field; a message without that field never matches.
 */
public class OfflineSync {

    private static Object fieldValue(Message message, String name) {
        FieldDescriptor field = message.getDescriptorForType().findFieldByName(name);
        if (field == null || !message.hasField(field)) {
            return null;
        }
        return message.getField(field);
    }

    private static long sequenceOf(Message message) {
        Object sequence = fieldValue(message, "sequence");
        return sequence instanceof Number ? ((Number) sequence).longValue() : 0L;
    }

    /**
     * Binary search of a list sorted by sequence.
     */
    public static <T extends Message> T findBySequence(List<T> list, long search) {
        if (list == null)
            return null;
        int left = 0;
        int right = list.size() - 1;
        while (right >= left) {
            int middle = left + (right - left) / 2;
            T obj = list.get(middle);
            long seqValue = sequenceOf(obj);
            if (seqValue < search) {
                left = middle + 1;
            } else if (seqValue > search) {
                right = middle - 1;
            } else
                return obj;
        }
        return null;
    }

    /**
     * Linear scan for lists that may be out of order; the first match wins.
     */
    public static <T extends Message> T findBySequenceLinear(List<T> list, long search) {
        if (list == null)
            return null;
        for (T obj : list) {
            if (fieldValue(obj, "sequence") != null && sequenceOf(obj) == search) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Linear scan by client uuid; a null search value finds nothing.
     */
    public static <T extends Message> T findByClientUuid(List<T> list, String search) {
        if (list == null || search == null)
            return null;
        for (T obj : list) {
            if (search.equals(fieldValue(obj, "client_uuid"))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Null-safe equality of two strings.
     */
    public static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
