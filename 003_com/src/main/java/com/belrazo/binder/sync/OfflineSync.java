package com.belrazo.binder.sync;

import com.belrazo.board.BoardProto.AccountInfo.PresenceSnapshot;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.Item;
import com.belrazo.board.BoardProto.Page;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lookups, merges and diffs over the board messages that the offline queue and the board wrappers
 * keep (the 003 twin of 004 merge.SyncMerger). An element is matched by its sequence (see
 * sequenceKey) or "client_uuid" field; a message without either never matches.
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
            if (search.equals(clientUuidOf(obj))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Linear scan by the "name" field (TodoItem's reminders, todos and comments); the first match
     * wins, a null name finds nothing.
     */
    public static <T extends Message> T find(List<T> list, String name) {
        if (list == null || name == null)
            return null;
        for (T obj : list) {
            if (name.equals(fieldValue(obj, "name"))) {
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

    /**
     * Folds an incoming user into the base user; changes receives what was new or changed.
     */
    public static void mergeUser(BoardInfo5 update, BoardInfo5.Builder existing, BoardInfo5.Builder changes) {
        merge(update, existing, changes);
    }

    public static void mergeGroup(BoardOwner update, BoardOwner.Builder existing, BoardOwner.Builder changes) {
        merge(update, existing, changes);
    }

    public static void mergeContacts(PresenceSnapshot update, PresenceSnapshot.Builder existing,
            PresenceSnapshot.Builder changes) {
        merge(update, existing, changes);
    }

    public static void mergeBoard(BoardInfo7 update, BoardInfo7.Builder existing, BoardInfo7.Builder changes) {
        merge(update, existing, changes);
    }

    /**
     * An empty base takes the update whole. Otherwise each field the update sets replaces the
     * base's, and repeated messages merge item by item (by sequence, else client uuid): a new item
     * is appended, a changed one with no lower revision replaces the fields it sets (repeated ones
     * whole) in the base's copy.
     */
    private static void merge(Message update, Message.Builder existing, Message.Builder changes) {
        if (existing.getAllFields().isEmpty()) {
            /* full update scenario */
            existing.mergeFrom(update);
            changes.mergeFrom(update);
            return;
        }

        for (Map.Entry<FieldDescriptor, Object> entry : update.getAllFields().entrySet()) {
            FieldDescriptor field = entry.getKey();
            if (!field.isRepeated() || field.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
                if (!entry.getValue().equals(existing.getField(field))) {
                    existing.setField(field, entry.getValue());
                    changes.setField(field, entry.getValue());
                }
                continue;
            }

            for (Object value : (List<?>) entry.getValue()) {
                Message item = (Message) value;
                int index = indexOf(existing, field, item);
                if (index < 0) {
                    /* new item added */
                    existing.addRepeatedField(field, item);
                    changes.addRepeatedField(field, item);
                } else {
                    Message local = (Message) existing.getRepeatedField(field, index);
                    if (!local.equals(item) && revisionOf(local) <= revisionOf(item)) {
                        /* item updated */
                        Message.Builder builder = local.toBuilder();
                        for (FieldDescriptor nested : item.getAllFields().keySet()) {
                            if (nested.isRepeated()) {
                                builder.clearField(nested);
                            }
                        }
                        Message merged = builder.mergeFrom(item).build();
                        existing.setRepeatedField(field, index, merged);
                        changes.addRepeatedField(field, merged);
                    }
                }
            }
        }
    }

    /**
     * Applies a queued request to the offline user: the user part of its header.
     */
    public static void applyOfflineBoardRequest(BoardItem request, BoardInfo5.Builder user) {
        if (request.getHeader().hasInfo()) {
            applyOffline(request.getHeader().getInfo(), user, isDelete(request));
        }
    }

    /**
     * Applies a queued request to the offline board: the board part of its header.
     */
    public static void applyOfflineBoardRequest(BoardItem request, BoardInfo7.Builder board) {
        if (request.getHeader().hasBoard()) {
            applyOffline(request.getHeader().getBoard(), board, isDelete(request));
        }
    }

    private static boolean isDelete(BoardItem request) {
        return request.getType().name().contains("_DELETE_");
    }

    /**
     * Items are matched by sequence, else client uuid. A create or update adds the unknown items and
     * merges into the known ones; a delete marks the innermost matched items deleted (the page of a
     * page comment delete keeps its state, its comment is marked).
     */
    private static void applyOffline(Message info, Message.Builder target, boolean delete) {
        for (Map.Entry<FieldDescriptor, Object> entry : info.getAllFields().entrySet()) {
            FieldDescriptor field = entry.getKey();
            if (!field.isRepeated() || field.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
                if (!delete) {
                    target.setField(field, entry.getValue());
                }
                continue;
            }

            for (Object value : (List<?>) entry.getValue()) {
                Message item = (Message) value;
                int index = indexOf(target, field, item);
                if (index < 0) {
                    if (!delete) {
                        target.addRepeatedField(field, item);
                    }
                    continue;
                }

                Message.Builder local = ((Message) target.getRepeatedField(field, index)).toBuilder();
                FieldDescriptor deleted = local.getDescriptorForType().findFieldByName("deleted");
                if (delete && deleted != null && !hasChildren(item)) {
                    local.setField(deleted, true);
                } else {
                    applyOffline(item, local, delete);
                }
                target.setRepeatedField(field, index, local.build());
            }
        }
    }

    private static boolean hasChildren(Message message) {
        for (FieldDescriptor field : message.getAllFields().keySet()) {
            if (field.isRepeated() && field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduces output (the new user) to what differs from last; true if anything is left.
     */
    public static boolean diffUser(BoardInfo5 last, BoardInfo5.Builder output) {
        return diff(last, output);
    }

    public static boolean diffBoard(BoardInfo7 last, BoardInfo7.Builder output) {
        return diff(last, output);
    }

    private static boolean diff(Message last, Message.Builder output) {
        boolean changed = false;
        for (FieldDescriptor field : output.getDescriptorForType().getFields()) {
            if (!field.isRepeated()) {
                if (!output.hasField(field)) {
                    continue;
                }
                if (last.hasField(field) && last.getField(field).equals(output.getField(field))) {
                    output.clearField(field);
                } else {
                    changed = true;
                }
            } else if (field.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
                if (last.getField(field).equals(output.getField(field))) {
                    output.clearField(field);
                } else {
                    changed = true;
                }
            } else {
                List<Object> kept = new ArrayList<>();
                for (int i = 0; i < output.getRepeatedFieldCount(field); i++) {
                    Message item = (Message) output.getRepeatedField(field, i);
                    int index = indexOf(last, field, item);
                    if (index < 0 || !item.equals(last.getRepeatedField(field, index))) {
                        kept.add(item);
                    }
                }
                output.clearField(field);
                for (Object item : kept) {
                    output.addRepeatedField(field, item);
                }
                changed |= !kept.isEmpty();
            }
        }
        return changed;
    }

    /**
     * Position in the repeated field of the item with the same sequence, else the same client
     * uuid; -1 if none (or the item has neither).
     */
    private static int indexOf(MessageOrBuilder owner, FieldDescriptor field, Message item) {
        Object sequence = sequenceKey(item);
        Object clientUuid = clientUuidOf(item);
        if (sequence == null && clientUuid == null)
            return -1;
        for (int i = 0; i < owner.getRepeatedFieldCount(field); i++) {
            Message local = (Message) owner.getRepeatedField(field, i);
            if (sequence != null ? sequence.equals(sequenceKey(local))
                    : clientUuid.equals(clientUuidOf(local))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An item's sequence: its "sequence" field; a to-do's (BoardEntry) is its start time, as the
     * to-do code reads it (BoardItem.getParentId), and a board member's (BoardMemberInfo2) is its
     * user's id (UserProfile.getUserId); a page's is its id, its timeout (PageItem.getPageId).
     */
    private static Object sequenceKey(Message item) {
        if (item instanceof BoardEntry) {
            return fieldValue(item, "start_time");
        }
        if (item instanceof Page) {
            return fieldValue(item, "timeout");
        }
        if (item instanceof BoardMemberInfo2) {
            return ((BoardMemberInfo2) item).hasUser() ? fieldValue(((BoardMemberInfo2) item).getUser(), "title") : null;
        }
        return fieldValue(item, "sequence");
    }

    /**
     * An item's client uuid: its "client_uuid" field; a page element's (Item) is its owner name,
     * the key PageContentManager gives it and finds it by.
     */
    private static Object clientUuidOf(Message item) {
        return fieldValue(item, item instanceof Item ? "owner_name" : "client_uuid");
    }

    private static long revisionOf(Message message) {
        Object revision = fieldValue(message, "revision");
        return revision instanceof Number ? ((Number) revision).longValue() : 0L;
    }
}
