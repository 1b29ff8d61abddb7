/*
 * Stand-in (tests only): the data of the in-memory core and server that replaces the native
 * core libraries ("mxtp", "mxisdkcore") under Robolectric. It keeps what the requests carry as
 * objects with properties, addressed like the core's own objects: an object id (a user, a
 * binder) and an item id inside it ("" for the object itself). Lists (the members, feeds, user
 * boards … of an object or item) are kept by name and are also readable as string-array
 * properties. Every change is reported to the listening cores, which turn it into the
 * subscription updates the program waits for.
 */
package com.belrazo.standin.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class Store {

    /** One object or item: its properties, and the node it falls back to for missing ones. */
    static final class Node {
        final String objectId;
        final String itemId;
        final Map<String, Object> props = new LinkedHashMap<>();
        /** Properties not held here are read from this node (a user board reads its binder). */
        Node link;
        /** The list this item stands in, inside its object: (parentItem, parentList). */
        String parentItem;
        String parentList;
        boolean deleted;
        final List<Node> dependents = new ArrayList<>();

        Node(String objectId, String itemId) {
            this.objectId = objectId;
            this.itemId = itemId;
        }

        Object get(String key) {
            return props.get(key);
        }

        String str(String key) {
            Object v = props.get(key);
            return v == null ? null : String.valueOf(v);
        }

        long num(String key) {
            Object v = props.get(key);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof Boolean) {
                return ((Boolean) v) ? 1 : 0;
            }
            if (v != null) {
                try {
                    return Long.parseLong(String.valueOf(v));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return 0;
        }

        boolean bool(String key) {
            return Store.toBool(props.get(key));
        }
    }

    /** What the cores hear of changes. */
    interface Listener {
        void onListChanged(String objectId, String itemId, String list, String childId, String operation);

        void onObjectEvent(String objectId, String itemId, JSONObject event);
    }

    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, List<String>> lists = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long sequence = 1000;
    private long lastTime;

    static String key(String objectId, String itemId) {
        return objectId + '\u0000' + (itemId == null ? "" : itemId);
    }

    private static String listKey(String objectId, String itemId, String list) {
        return key(objectId, itemId) + '\u0000' + list;
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    synchronized String nextId() {
        return String.valueOf(++sequence);
    }

    /** A strictly growing clock, so items created one after another keep their order. */
    synchronized long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    void addListener(Listener l) {
        listeners.add(l);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    Node node(String objectId, String itemId) {
        if (objectId == null) {
            return null;
        }
        Node n = nodes.get(key(objectId, itemId));
        return n == null || n.deleted ? null : n;
    }

    Node object(String objectId) {
        return node(objectId, "");
    }

    Node create(String objectId, String itemId) {
        Node n = new Node(objectId, itemId == null ? "" : itemId);
        nodes.put(key(objectId, itemId), n);
        return n;
    }

    void link(Node node, Node target) {
        node.link = target;
        if (target != null) {
            target.dependents.add(node);
        }
    }

    /** The ids of a list, in order (never null). */
    List<String> list(String objectId, String itemId, String list) {
        List<String> ids = lists.get(listKey(objectId, itemId, list));
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    boolean hasList(String objectId, String itemId, String list) {
        return lists.containsKey(listKey(objectId, itemId, list));
    }

    /** The nodes of a list, in order. */
    List<Node> items(String objectId, String itemId, String list) {
        List<Node> result = new ArrayList<>();
        for (String id : list(objectId, itemId, list)) {
            Node n = node(objectId, id);
            if (n != null) {
                result.add(n);
            }
        }
        return result;
    }

    /** Makes an empty list exist, so reads of it answer an empty array. */
    void ensureList(String objectId, String itemId, String list) {
        String k = listKey(objectId, itemId, list);
        if (!lists.containsKey(k)) {
            lists.put(k, new ArrayList<String>());
        }
    }

    /** Creates a new item in a list of an object (or of one of its items) and reports the ADD. */
    Node addItem(String objectId, String parentItem, String list, Map<String, Object> props) {
        Node n = create(objectId, nextId());
        if (props != null) {
            n.props.putAll(props);
        }
        attach(n, parentItem, list);
        return n;
    }

    /** Puts an existing item into a list and reports the ADD. */
    void attach(Node n, String parentItem, String list) {
        String pi = parentItem == null ? "" : parentItem;
        String k = listKey(n.objectId, pi, list);
        List<String> ids = lists.get(k);
        if (ids == null) {
            ids = new ArrayList<>();
            lists.put(k, ids);
        }
        if (!ids.contains(n.itemId)) {
            ids.add(n.itemId);
        }
        n.parentItem = pi;
        n.parentList = list;
        fire(n.objectId, pi, list, n.itemId, "ADD");
    }

    /** Takes an item out of its list (the item stays readable) and reports the DELETE. */
    void detach(Node n) {
        if (n.parentList == null) {
            return;
        }
        List<String> ids = lists.get(listKey(n.objectId, n.parentItem, n.parentList));
        if (ids != null) {
            ids.remove(n.itemId);
        }
        String pi = n.parentItem;
        String pl = n.parentList;
        n.parentList = null;
        n.parentItem = null;
        fire(n.objectId, pi, pl, n.itemId, "DELETE");
    }

    /** Deletes an item: out of its list, and no longer found. */
    void delete(Node n) {
        detach(n);
        n.deleted = true;
        if (n.link != null) {
            n.link.dependents.remove(n);
        }
    }

    /** Changes properties and reports an UPDATE for the item and for the items reading it. */
    void update(Node n, Map<String, Object> changes) {
        if (changes != null) {
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                if (e.getValue() == null || e.getValue() == JSONObject.NULL) {
                    n.props.remove(e.getKey());
                } else {
                    n.props.put(e.getKey(), e.getValue());
                }
            }
        }
        touch(n);
    }

    void set(Node n, String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        update(n, m);
    }

    /** Reports an UPDATE for the item and for the items reading it. */
    void touch(Node n) {
        if (n.parentList != null) {
            fire(n.objectId, n.parentItem, n.parentList, n.itemId, "UPDATE");
        }
        for (Node d : new ArrayList<>(n.dependents)) {
            if (!d.deleted && d.parentList != null) {
                fire(d.objectId, d.parentItem, d.parentList, d.itemId, "UPDATE");
            }
        }
    }

    /** An event of an object (itemId "") or of one of its items (a to-do), for its subscribers. */
    void event(String objectId, String itemId, JSONObject event) {
        for (Listener l : listeners) {
            l.onObjectEvent(objectId, itemId == null ? "" : itemId, event);
        }
    }

    /** Lists an item in one more list (a to-do's activities) without moving it; reports the ADD. */
    void addToList(String objectId, String itemId, String list, String childId) {
        String k = listKey(objectId, itemId, list);
        List<String> ids = lists.get(k);
        if (ids == null) {
            ids = new ArrayList<>();
            lists.put(k, ids);
        }
        if (!ids.contains(childId)) {
            ids.add(childId);
            fire(objectId, itemId, list, childId, "ADD");
        }
    }

    /** Reports an UPDATE of an id listed in one more list (see addToList), if it is there. */
    void touchInList(String objectId, String itemId, String list, String childId) {
        List<String> ids = lists.get(listKey(objectId, itemId, list));
        if (ids != null && ids.contains(childId)) {
            fire(objectId, itemId, list, childId, "UPDATE");
        }
    }

    /** Takes an id out of one more list (see addToList); reports the DELETE. */
    void removeFromList(String objectId, String itemId, String list, String childId) {
        List<String> ids = lists.get(listKey(objectId, itemId, list));
        if (ids != null && ids.remove(childId)) {
            fire(objectId, itemId, list, childId, "DELETE");
        }
    }

    /** Moves an item of its list before another one (or to the end); reports an UPDATE. */
    void move(Node n, String beforeId) {
        if (n.parentList == null) {
            return;
        }
        List<String> ids = lists.get(listKey(n.objectId, n.parentItem, n.parentList));
        ids.remove(n.itemId);
        int at = beforeId == null ? -1 : ids.indexOf(beforeId);
        if (at < 0) {
            ids.add(n.itemId);
        } else {
            ids.add(at, n.itemId);
        }
        for (int i = 0; i < ids.size(); i++) {
            Node x = node(n.objectId, ids.get(i));
            if (x != null) {
                x.props.put("order_number", (long) i + 1);
            }
        }
        fire(n.objectId, n.parentItem, n.parentList, n.itemId, "UPDATE");
    }

    private void fire(String objectId, String itemId, String list, String childId, String operation) {
        for (Listener l : listeners) {
            l.onListChanged(objectId, itemId, list, childId, operation);
        }
    }

    /** Finds the first node of a list whose property equals the value. */
    Node find(String objectId, String itemId, String list, String key, Object value) {
        for (Node n : items(objectId, itemId, list)) {
            Object v = n.get(key);
            if (v != null && value != null && String.valueOf(v).equals(String.valueOf(value))) {
                return n;
            }
        }
        return null;
    }
}
