/*
 * Keeps one RequestQueue per board or user key in memory, loading it from local storage on first
 * use, and sends each queue's offline requests through the reactor. Outgoing requests are wrapped
 * as BoardItem entries and enqueued via the reactor; scheduleNext posts a send task whenever a
 * queue has pending work, and the RequestCallback and ResourceCallback methods settle, roll back
 * or drop the item when a result comes back. Every change marks its key dirty; onTick writes one
 * random dirty key and the pending-boards index every 31 ticks, and saveAll writes everything.
 * Per-key subscribers receive published changes, progress and upload results, while result
 * listeners get onReconnected on every tick. The active board id must be set by switchBoard or
 * reset first, because storage paths and applyUpdate depend on it.
 */
package com.belrazo.binder.sync;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.transport.ReactorTimer;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.timer.TickListener;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.UserBoard;
import com.belrazo.board.BoardProto.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches objects with their offline request queues, persists them to disk and
 * notifies subscribers of changes.
 */
public class BoardObjectCache implements RequestCallback, TickListener, ResourceCallback {

    private static final TagLogger log = TagLogger.forClass(BoardObjectCache.class);

    /**
     * Source of local storage, the upload manager, the request sender and the notification handler
     * used throughout this class.
     */
    private BinderSession session;
    /**
     * Board id that names the storage folder and the pending-boards file; set by switchBoard or
     * reset, and used by applyUpdate as the key of its queue.
     */
    private String currentBoardId = null;

    /**
     * Key to queue for every loaded board or user; entries come from getObject's disk load or
     * fullUpdate, and leave only through unloadObject or the clears in switchBoard and reset.
     */
    private ConcurrentHashMap<String, RequestQueue> objectCache;
    /**
     * Per-key subscriber sets; each set is guarded by synchronizing on itself, and callers copy it
     * before calling out.
     */
    private ConcurrentHashMap<String, Set<QueueListener>> subscribers;
    /**
     * Keys changed since they were last written; a plain HashSet, so access here locks on the set
     * itself.
     */
    private HashSet<String> dirtyKeys;
    /**
     * Ticks since the last periodic save; reset to 0 after each save in onTick.
     */
    private int saveCounter = 0;

    /**
     * Per-key result listeners, handed results by notifyListeners and called with onReconnected on
     * every tick.
     */
    private ConcurrentHashMap<String, Set<ResultListener>> listeners;
    private Random random = new Random();
    /**
     * Path of the pending-boards index; null until loadPendingBoards sets it, and set back to null
     * by close, which makes savePendingBoards return without writing.
     */
    private String pendingBoardsFile = null;

    /**
     * Starts with empty maps and no board; the session must be non-null, because every storage
     * call dereferences it.
     */
    public BoardObjectCache(BinderSession session) {
        this.session = null;
        currentBoardId = null;
        objectCache = new ConcurrentHashMap<String, RequestQueue>();
        subscribers = new ConcurrentHashMap<String, Set<QueueListener>>();
        dirtyKeys = new HashSet<String>();
        listeners = new ConcurrentHashMap<String, Set<ResultListener>>();
        pendingBoardsFile = null;

        this.session = session;
    }

    /**
     * Drops every in-memory queue, subscriber, listener and dirty mark without saving them, then
     * loads the new board's queue from disk if storage has one. Changes not yet written by saveAll
     * or onTick are lost.
     */
    public void switchBoard(String boardId) {
        // clear objects first to make sure not mixed
        objectCache.clear();
        subscribers.clear();
        synchronized (dirtyKeys) {
            dirtyKeys.clear();
        }
        listeners.clear();

        // Set before the load because loadFromDisk passes it as the storage folder.
        currentBoardId = boardId;

        // load current board from disk if exist
        getObject(currentBoardId);
    }

    /**
     * Same clearing as switchBoard, but the board id comes from the account info's title, and the
     * queue is rebuilt from the given object rather than from disk.
     */
    public void reset(AccountInfo object) {
        // clear objects first to make sure not mixed
        objectCache.clear();
        subscribers.clear();
        synchronized (dirtyKeys) {
            dirtyKeys.clear();
        }
        listeners.clear();

        currentBoardId = object.getInfo().getTitle();

        // fullUpdate marks the key dirty but publishes nothing. The following loadPendingBoards
        // records the index path and pulls listed boards back into the cache.
        fullUpdate(currentBoardId, object);

        // pending_boards
        loadPendingBoards();
    }

    /**
     * Writes pending boards and dirty objects, then clears the index path so later ticks stop
     * rewriting that file until loadPendingBoards runs again.
     */
    public void close() {
        saveAll();

        pendingBoardsFile = null;
    }

    /**
     * The index is written before dirty objects because saveDirtyObjects may unload queues from
     * the cache, and savePendingBoards lists only keys still cached with queued requests.
     */
    public void saveAll() {
        // save pending_boards first
        savePendingBoards();

        // save all dirty objects
        saveDirtyObjects();
    }

    /**
     * Applies a server update to the current board's queue, then reloads the pending-boards index
     * and schedules a send attempt for every cached queue.
     */
    public void applyUpdate(AccountInfo object) {
        // load dirty objects from disk first if not loaded
        AccountInfo.Builder changes;
        // getObject also loads the board's queue from disk when it is not cached, and schedules
        // its pending sends.
        RequestQueue cached = getObject(currentBoardId);
        if (cached == null) {
            // No queue in memory or on disk, so the update becomes the whole base state.
            fullUpdate(currentBoardId, object);
        } else {
            changes = AccountInfo.newBuilder();
            // applyRequest fills changes with what differs; changes is built only on this path.
            boolean changed = cached.applyRequest(object, changes);

            // mark dirty keys
            markDirty(currentBoardId);

            // The key was marked dirty even when nothing changed, so it is written again on the
            // next save.
            if (changed) {
                // publish changes
                publishChange(currentBoardId, changes.build());
            } else {
                log.debug("no relevant changes detected, key=" + currentBoardId + ", queued="
                        + cached.getQueueSize());
            }
        }

        // Pulls every board listed in the index with queued requests back into the cache and sets
        // pendingBoardsFile.
        loadPendingBoards();

        // Every cached queue, including those just loaded, gets a send attempt; scheduleNext
        // returns at once for queues with nothing pending.
        Iterator<String> iterator = objectCache.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            cached = objectCache.get(key);

            if (cached == null) {
                continue;
            }

            scheduleNext(cached);
        }
    }

    /**
     * Returns the stored base state for key within the current board's folder, or null for an
     * empty key or when storage has none.
     */
    private AccountInfo loadFromDisk(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        AccountInfo save = session.getLocalStorage().loadObject(key, currentBoardId);
        log.info("load object from disk, key=" + key + ", exist=" + (save != null));
        return save;
    }

    /**
     * Returns the cached queue, else builds one from the disk copy. Every cache hit also schedules
     * a send, so callers that only read still restart stalled queues. Returns null when the key is
     * empty, or nothing is cached or stored.
     */
    public RequestQueue getObject(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        RequestQueue object = objectCache.get(key);
        if (object != null) {
            // reschedule if something left
            scheduleNext(object);

            return object;
        }

        // try to load from disk file
        {
            AccountInfo save = loadFromDisk(key);
            if (save != null) {
                object = new RequestQueue();
                // setKey lets sendNextRequestFromQueue and refreshObject read the key back from
                // the queue.
                object.setKey(key);
                object.reset(save);

                objectCache.put(key, object);

                // reschedule if something left
                scheduleNext(object);

                return objectCache.get(key);
            }
        }

        return null;
    }

    /**
     * Registers subscriber for key and returns the queue as getObject does, which may be null even
     * after registration. A null subscriber just performs the lookup. Only an existing set is
     * updated under its own lock; a new set is filled before it is put.
     */
    public RequestQueue subscribe(String key, QueueListener subscriber) {
        if (key == null || key.length() == 0) {
            return null;
        }

        if (subscriber != null) {
            Set<QueueListener> objectSubscribers = subscribers.get(key);
            if (objectSubscribers == null) {
                objectSubscribers = new HashSet<QueueListener>();
                objectSubscribers.add(subscriber);
                subscribers.put(key, objectSubscribers);
            } else {
                synchronized (objectSubscribers) {
                    objectSubscribers.add(subscriber);
                }
            }

            log.info("subscribe, key=" + key + ", new subscriber=" + subscriber + ", subscribers="
                    + objectSubscribers.size());
        }

        return getObject(key);
    }

    /**
     * Returns true while other subscribers remain for key. When the last one leaves and the key is
     * not dirty, unloadObject may drop the queue; dirty queues stay until saved.
     */
    public boolean unsubscribe(String key, QueueListener subscriber) {
        if (key == null || key.length() == 0) {
            return false;
        }

        boolean objectHasSubscribers = false;

        Set<QueueListener> objectSubscribers = subscribers.get(key);
        if (objectSubscribers != null) {
            synchronized (objectSubscribers) {
                objectSubscribers.remove(subscriber);

                log.info("unsubscribe, key=" + key + ", removed subscriber=" + subscriber
                        + ", subscribers=" + objectSubscribers.size());

                if (objectSubscribers.size() == 0) {
                    // remove from subscribers
                    subscribers.remove(key);

                    objectHasSubscribers = false;
                } else {
                    objectHasSubscribers = true;
                }

                if (!objectHasSubscribers && !dirtyKeys.contains(key)) {
                    // unload object if !objectHasSubscribers && !dirty
                    unloadObject(key);
                }
            }
        }

        return objectHasSubscribers;
    }

    /**
     * Removes every subscriber for key without unloading its queue; an empty key does nothing.
     */
    public void clearSubscribers(String key) {
        if (StringUtils.isNotEmpty(key)) {
            Set<QueueListener> set = subscribers.get(key);
            if (set != null) {
                synchronized (set) {
                    set.clear();
                    subscribers.remove(key);
                }
            }
        }
    }

    /**
     * Replaces the queue's base state, creating the queue if absent, and marks the key dirty.
     * Unlike partialUpdate, it does not publish to subscribers.
     */
    public void fullUpdate(String key, AccountInfo object) {
        if (key == null || key.length() == 0) {
            log.error("full update, key is empty, object=" + object);
            return;
        }

        RequestQueue cached = objectCache.get(key);
        if (cached == null) {
            log.info("full update, new, key=" + key);
            cached = new RequestQueue();
            cached.reset(object);
            objectCache.put(key, cached);
        } else {
            log.info("full update, key=" + key);
            cached.reset(object);
        }

        // mark dirty keys
        markDirty(key);
    }

    /**
     * Merges object into the key's queue, loading it from disk first if needed; nothing happens
     * when no queue exists in memory or storage.
     */
    public void partialUpdate(String key, AccountInfo object) {
        // load dirty objects from disk first if not loaded
        RequestQueue cached = getObject(key);
        if (cached == null) {
            log.error("partial update, key=" + key + ", but object was not loaded");
            return;
        }

        AccountInfo.Builder changes = AccountInfo.newBuilder();
        boolean changed = cached.applyRequest(object, changes);

        log.info("partial update, key=" + key + ", changed=" + changed);

        // mark dirty keys
        markDirty(key);

        if (changed) {
            // publish changes
            publishChange(key, changes.build());
        } else {
            log.debug("no relevant changes detected, key=" + key + ", queued="
                    + cached.getQueueSize());
        }
    }

    /**
     * Calls onRequestReceived on a copy of the key's subscribers, so subscribe or unsubscribe
     * calls made inside a callback do not disturb the loop.
     */
    public void publishChange(String key, AccountInfo changes) {
        if (key == null || key.length() == 0) {
            return;
        }

        // call back to subscribers
        Set<QueueListener> objectSubscribers = subscribers.get(key);

        if (objectSubscribers != null) {
            Set<QueueListener> set = null;
            synchronized (objectSubscribers) {
                // The copy is taken under the set's lock, and callbacks run after the lock is
                // released.
                set = (Set<QueueListener>) new HashSet(objectSubscribers);
            }

            if (set == null) {
                return;
            }

            log.info("publish object change, key=" + key + ", subscribers=" + set.size());

            Iterator<QueueListener> iterator = set.iterator();
            while (iterator.hasNext()) {
                QueueListener subscriber = iterator.next();
                log.debug("publish to subscriber=" + subscriber);
                subscriber.onRequestReceived(key, changes);
            }
        }
    }

    /**
     * Adds listener to the key's set, creating the set on first use; empty keys are ignored.
     */
    public void addListener(String key, ResultListener listener) {
        if (key == null || key.length() == 0) {
            return;
        }

        Set<ResultListener> set = listeners.get(key);
        if (set == null) {
            set = new HashSet<ResultListener>();
            set.add(listener);

            this.listeners.put(key, set);
        } else {
            synchronized (set) {
                set.add(listener);
            }
        }
    }

    /**
     * Drops the key's entry once its last listener is removed, so onTick stops visiting it.
     */
    public void removeListener(String key, ResultListener listener) {
        if (key == null || key.length() == 0) {
            return;
        }

        Set<ResultListener> set = listeners.get(key);

        if (set == null) {
            return;
        }

        synchronized (set) {
            set.remove(listener);

            if (set.size() == 0) {
                listeners.remove(key);
            }
        }
    }

    /**
     * Returns a copy, or null when the key is empty or has no subscriber set; changes to the copy
     * do not affect registration.
     */
    public Set<QueueListener> getSubscribers(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        Set<QueueListener> set = null;
        Set<QueueListener> objectSubscribers = subscribers.get(key);

        if (objectSubscribers != null) {
            set = new HashSet<QueueListener>();
            for (QueueListener l : objectSubscribers) {
                set.add(l);
            }
        }

        return set;
    }

    /**
     * Hands results to a snapshot of the key's result listeners; does nothing when no set exists.
     */
    public void notifyListeners(String key, Blob results) {
        if (key == null || key.length() == 0) {
            return;
        }

        Set<ResultListener> set = listeners.get(key);
        if (set == null) {
            return;
        }

        Set<ResultListener> call = null;
        synchronized (set) {
            call = new HashSet<ResultListener>(set);
        }

        if (call == null) {
            return;
        }

        Iterator<ResultListener> iterator = call.iterator();
        while (iterator.hasNext()) {
            ResultListener listener = iterator.next();

            listener.onResultReceived(key, results);
        }
    }

    /**
     * Adds key to the dirty set under its lock; marking an already dirty key has no further
     * effect.
     */
    public void markDirty(String key) {
        synchronized (dirtyKeys) {
            dirtyKeys.add(key);
        }
    }

    /**
     * Each tick counts toward the periodic save, then calls onReconnected on every result
     * listener.
     */
    @Override
    public void onTick() {
        saveCounter++;

        // every 30 ticks, save dirty keys on disk
        if (saveCounter > 30) {
            // The counter first exceeds 30 on the 31st tick (0 to 31), and only one randomly
            // chosen dirty key is written per save, together with the pending-boards index.
            saveRandomDirty();

            // also save the whole pending_boards
            savePendingBoards();

            // Reset so counting starts again from 0.
            saveCounter = 0;
        }

        // trigger ResultListener onReconnected()
        Iterator<String> iterator = listeners.keySet().iterator();
        // Listeners are visited on every tick, whatever the counter.
        while (iterator.hasNext()) {
            String key = iterator.next();

            Set<ResultListener> set = listeners.get(key);
            if (set == null) {
                continue;
            }

            Iterator<ResultListener> lIterator = set.iterator();
            while (lIterator.hasNext()) {
                ResultListener listener = lIterator.next();

                listener.onReconnected();
            }
        }
    }

    /**
     * Removes the key's queue from memory only if its current board has no id, it has no
     * subscribers, and nothing is queued; otherwise it stays. Logs an error when the key is not
     * cached.
     */
    public void unloadObject(String key) {
        if (key == null || key.length() == 0) {
            return;
        }

        RequestQueue object = objectCache.get(key);
        if (object == null) {
            log.error("object not loaded, key=" + key);
            return;
        }

        // A queue whose current board carries a non-empty id is kept in memory by this method.
        if (object.getCurrentBoard() != null && object.getCurrentBoard().getId() != null
                && object.getCurrentBoard().getId().length() > 0) {
            return;
        }

        // only unload if there are no more subscribers and queued message
        if (!hasSubscribers(key) && object.getQueueSize() == 0) {
            objectCache.remove(key);

            log.debug("unload object, key=" + key + ", objects_cached=" + objectCache.size());
        }
    }

    /**
     * True only when a subscriber set exists and is non-empty.
     */
    private boolean hasSubscribers(String key) {
        boolean objectHasSubscribers = false;

        Set<QueueListener> objectSubscribers = subscribers.get(key);
        if (objectSubscribers != null) {
            synchronized (objectSubscribers) {
                if (objectSubscribers.size() == 0) {
                    objectHasSubscribers = false;
                } else {
                    objectHasSubscribers = true;
                }
            }
        }

        return objectHasSubscribers;
    }

    /**
     * Writes each dirty, cached queue's base request through storage, moves the written file into
     * place, then tries to unload it. The dirty set is cleared afterwards, including keys no
     * longer cached, which are skipped without a write. The dirty lock is held across all disk
     * work.
     */
    private void saveDirtyObjects() {
        String root = session.getLocalStorage().getRootPath();

        synchronized (dirtyKeys) {
            Iterator<String> iterator = dirtyKeys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                RequestQueue cached = objectCache.get(key);
                if (cached == null) {
                    continue;
                }

                String dir = key;

                // E.g. board "b1" and key "k" give root/b1/k.pb; with no current board the folder
                // is root/anonymous/k.pb.
                String toFile = root + "/"
                        + (currentBoardId == null || currentBoardId.length() == 0 ? "anonymous"
                                : currentBoardId) + "/" + dir + ".pb";

                // writeObject returns the path it wrote; a null result skips the move.
                String fromFile = session.getLocalStorage().writeObject(cached.getBaseRequest(), key,
                        currentBoardId);
                if (fromFile != null) {
                    log.debug("sync saving, file=%@" + fromFile);

                    boolean move = session.getLocalStorage().moveFile(fromFile, toFile);
                    log.debug("move resource from " + fromFile + " to " + toFile + ". " + move);
                }

                // try to unload it from memory
                unloadObject(key);
            }

            dirtyKeys.clear();
        }
    }

    /**
     * Picks one dirty key at random, clears its mark under the lock, and writes it outside the
     * lock; nothing happens without a current board. The mark is removed even if the key is no
     * longer cached, in which case saveObject writes nothing.
     */
    private void saveRandomDirty() {
        if (currentBoardId == null) {
            return;
        }

        String key = null;

        synchronized (dirtyKeys) {
            if (dirtyKeys.size() == 0) {
                return;
            }

            Object[] array = dirtyKeys.toArray();
            if (array == null || array.length == 0) {
                return;
            }

            // nextInt(length) gives an index from 0 to length-1; e.g. three dirty keys give 0, 1
            // or 2.
            key = (String) array[random.nextInt(array.length)];
            if (key == null) {
                return;
            }

            dirtyKeys.remove(key);
        }

        if (key != null) {
            saveObject(key);
        }
    }

    /**
     * Same write-then-move as saveDirtyObjects for a single key, without unloading it afterwards.
     */
    private void saveObject(String key) {
        if (key == null || key.length() == 0) {
            return;
        }

        RequestQueue cached = objectCache.get(key);
        if (cached == null) {
            return;
        }

        String root = session.getLocalStorage().getRootPath();

        String dir = key;

        String toFile = root + "/"
                + (currentBoardId == null || currentBoardId.length() == 0 ? "anonymous"
                        : currentBoardId) + "/" + dir + ".pb";

        String fromFile = session.getLocalStorage().writeObject(cached.getBaseRequest(), key,
                currentBoardId);
        if (fromFile != null) {
            log.debug("saving, file=%@" + fromFile);

            boolean move = session.getLocalStorage().moveFile(fromFile, toFile);
            log.debug("move resource from " + fromFile + " to " + toFile + ". " + move);
        }
    }

    // send request
    public int sendRequest(final RequestType requestType, final AccountInfo request) {
        // Sends with no statuses and waits for the enqueue.
        return sendRequest(requestType, request, null);
    }

    public int sendRequest(final RequestType requestType, final AccountInfo request,
            final List<BoardStatus> statuses) {
        // Waits for the enqueue by default.
        return sendRequest(requestType, request, statuses, true);
    }

    /**
     * Queues a request for the board or user it names, returning 10000 once it is handed to the
     * queue, or 404 when no key or queue is found. The network send happens later through
     * scheduleNext.
     */
    public int sendRequest(final RequestType requestType, final AccountInfo request,
            final List<BoardStatus> statuses, boolean waitForDone) {

        final String key;

        // Board id wins over user id; e.g. a request with board id "b" and user id "u" goes to
        // queue "b".
        if (request.hasBoard() && request.getBoard().getId() != null
                && request.getBoard().getId().length() != 0) {
            key = request.getBoard().getId();
        } else if (request.hasUser() && request.getUser().getId() != null
                && request.getUser().getId().length() != 0) {
            key = request.getUser().getId();
        } else {
            log.error("object key not found in request, type=" + requestType);
            // Board not found

            return 404;
        }

        // get the object
        RequestQueue object = getObject(key);
        // getObject may load the queue from disk; a key with nothing cached or stored gets 404.
        if (object == null) {
            log.error("object not found in request, key=" + key);
            // Board not found

            return 404;
        }

        BoardItem.Builder builder = BoardItem.newBuilder();
        builder.setType(requestType);

        // generate a new sequence for the request
        builder.setSequence(UUID.randomUUID().toString());
        // A fresh UUID gives each item its own sequence, which the send and result paths log.
        builder.setHeader(request);

        if (statuses != null) {
            // BoardStatus
            builder.addAllItems(statuses);
        }

        final String currentKey = key;
        final RequestQueue queue = object;
        final BoardItem item = builder.build();
        // Monitor shared by the caller and the task for the wait-and-notify handshake.
        final Object lockObject = new Object();

        // in an NamedEvent to save to cache object queue and then enqueue to offline queue
        if (waitForDone) {
            NamedEvent task = new NamedEvent("OfflineSendRequest[" + currentKey + "]") {
                @Override
                public void execute() {
                    log.warn("OfflineSendRequest begin");

                    long now1 = System.currentTimeMillis();

                    // add request into cache object
                    AccountInfo.Builder changes = AccountInfo.newBuilder();
                    // enqueue runs through the reactor, just as scheduleNext runs sends, then the
                    // key is marked dirty and any changes are published.
                    boolean changed = queue.enqueue(item, changes);

                    // mark dirty keys
                    BoardObjectCache.this.markDirty(currentKey);

                    log.info("offline send request, key=" + currentKey + ", changed=" + changed
                            + ", queued=" + queue.getQueueSize());

                    if (changed) {
                        // publish changes
                        BoardObjectCache.this.publishChange(currentKey, changes.build());
                    } else {
                        log.debug("no relevant changes detected, key=" + currentKey + ", queued="
                                + queue.getQueueSize());
                    }

                    long now2 = System.currentTimeMillis();
                    log.warn("OfflineSendRequest end, cost=" + (now2 - now1));

                    // The flag is set under the same lock the caller waits on, so the caller's
                    // isCancelled() check and this notify cannot interleave.
                    synchronized (lockObject) {
                        setCancelled(true);

                        lockObject.notify();
                    }

                    // see if ready to send now
                    BoardObjectCache.this.scheduleNext(queue);
                }
            };

            // Off the queue thread the caller takes lockObject before posting, so the task cannot
            // reach its notify until the caller is already inside wait(). The isCancelled() loop
            // covers wakeups that arrive before the task has finished. On the queue thread the task runs
            // inline, because waiting there would block the thread that has to run it.
            if (!Reactor.getInstance().isReactorThread()) {
                synchronized (lockObject) {
                    Reactor.getInstance().post(task);

                    if (waitForDone) {
                        while (!task.isCancelled()) {
                            try {
                                lockObject.wait();
                            } catch (InterruptedException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            } else {
                // The inline run finishes the enqueue before returning, so no wait is needed.
                task.execute();
            }
        } else {
            // delayed task
            ReactorTimer task = new ReactorTimer("OfflineSendRequest[" + currentKey + "]", 10L, 1) {
                // The timer body repeats the enqueue, dirty mark and publish done by the waiting
                // branch.
                @Override
                public void onTimer() {
                    log.warn("OfflineSendRequest begin");

                    long now1 = System.currentTimeMillis();

                    // add request into cache object
                    AccountInfo.Builder changes = AccountInfo.newBuilder();
                    boolean changed = queue.enqueue(item, changes);

                    // mark dirty keys
                    BoardObjectCache.this.markDirty(currentKey);

                    log.info("offline send request, key=" + currentKey + ", changed=" + changed
                            + ", queued=" + queue.getQueueSize());

                    if (changed) {
                        // publish changes
                        BoardObjectCache.this.publishChange(currentKey, changes.build());
                    } else {
                        log.debug("no relevant changes detected, key=" + currentKey + ", queued="
                                + queue.getQueueSize());
                    }

                    long now2 = System.currentTimeMillis();
                    log.warn("OfflineSendRequest end, cost=" + (now2 - now1));

                    synchronized (lockObject) {
                        lockObject.notify();
                    }

                    // see if ready to send now
                    BoardObjectCache.this.scheduleNext(queue);
                }
            };

            // waitForDone is false on this branch, so the caller returns as soon as the timer is
            // added and does not wait. The 10000 returned then means handed over, not yet
            // enqueued.
            if (!Reactor.getInstance().isReactorThread()) {
                synchronized (lockObject) {
                    Reactor.getInstance().addTimer(task);

                    if (waitForDone) {
                        try {
                            lockObject.wait();
                        } catch (InterruptedException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            } else {
                // On the reactor thread the timer body runs at once instead of being scheduled.
                task.onTimer();
            }
        }

        // default return saved to cache object queue
        return 10000;
    }

    public void sendNextRequestFromQueue(RequestQueue queue) {
        log.debug("key=" + queue.getKey() + ", queued=" + queue.getQueueSize() + ", pending="
                + queue.isInFlight());

        BoardItem request = queue.takeNext();
        int ret = 0;
        if (request != null) {
            if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
                ret = session.getUploadManager().uploadPageImages(request, this, request);
            } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT) {
                ret = session.getUploadManager().uploadComment(request, this, null);
            } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_ELEMENT) {
                ret = session.getUploadManager().uploadElements(request, this, null);
            } else if (request.getType() == RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES) {
                ret = session.getUploadManager().uploadPictures(request, this, null);
            } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT) {
                ret = session.getUploadManager().uploadBoardAnnotation(request, this, null);
            } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_RESOURCE) {
                ret = session.getUploadManager().uploadBoardResource(request, this, request);
            } else if (request.getType() == RequestType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT) {
                if (request.getHeader() != null && request.getHeader().getBoard() != null
                        && request.getHeader().getBoard().getMembersCount() > 0) {
                    ret = session.getUploadManager().uploadBoardResource(request, this, request);
                } else {
                    ret = session.getRequests().send(request, this, null);
                }
            } else {
                ret = session.getRequests().send(request, this, null);
            }

            // 10000 removes the item; 10001 leaves it as takeNext left it; any other code rolls it
            // back, and 404 then also removes it, so it is not retried. E.g. ret 500 rolls back
            // and stays queued. A null item skips all of this.
            if (ret == 10000) {
                log.debug("remove sequence=" + request.getSequence() + ", result=" + ret);

                // remove from queue
                queue.removeFirst(request);
            } else if (ret != 10001) {
                log.debug("rollback sequence=" + request.getSequence() + ", result=" + ret);

                // put back to queue
                queue.rollback(request);
                if (ret == 404) {
                    queue.removeFirst(request);
                }
            }
        }
    }

    /**
     * Posts one send task when the queue has pending work; each callback that settles an item
     * calls this again, which keeps the queue draining.
     */
    public void scheduleNext(final RequestQueue queue) {
        if (!queue.hasPending()) {
            return;
        }

        // send the next request from the queue in a task
        NamedEvent task = new NamedEvent("sendNextRequestFromQueue") {
            @Override
            public void execute() {
                BoardObjectCache.this.sendNextRequestFromQueue(queue);
            }
        };
        Reactor.getInstance().post(task);
    }

    /**
     * Settles a finished request on its queue. A disconnect rolls it back without rescheduling, so
     * it waits for the next scheduleNext from getObject, applyUpdate or another callback; every
     * other code dequeues it, marks the key dirty, publishes any changes and schedules the next
     * send.
     */
    @Override
    public void onResponse(ConnectResponse response, BoardItem request, Object context) {
        if (request == null) {
            return;
        }

        final String key;

        // get the object by key
        if (request.hasHeader() && request.getHeader().hasBoard()
                && request.getHeader().getBoard().hasId()) {
            // Key lookup uses hasId, unlike sendRequest, which checks for a non-empty id, so a set
            // but empty board id is used as is.
            key = request.getHeader().getBoard().getId();
        } else if (request.hasHeader() && request.getHeader().hasUser()
                && request.getHeader().getUser().hasId()) {
            key = request.getHeader().getUser().getId();
        } else {
            log.error("object key not found in request, type=" + request.getType());
            return;
        }

        RequestQueue object = getObject(key);
        if (object == null) {
            log.error("object not found in request, key=" + key);
            return;
        }

        if (response.getResponseCode() == ResponseCode.RESPONSE_ERROR_DISCONNECTED) {
            log.debug("rollback sequence=" + request.getSequence() + ", code=" + response.getResponseCode()
                    + ", message=" + response.getMessage());

            object.rollback(request);
            return;
        }

        // Other failure codes are logged but still go through dequeue, so the queue settles
        // the request the same way it does a success.
        if (response.getResponseCode() != ResponseCode.RESPONSE_SUCCESS) {
            log.error("sequence=" + request.getSequence() + ", code=" + response.getResponseCode() + ", message="
                    + response.getMessage());
        }

        AccountInfo.Builder changes = AccountInfo.newBuilder();
        boolean changed = object.dequeue(request, changes);

        // mark dirty keys
        markDirty(key);

        if (changed) {
            // publish changes
            publishChange(key, changes.build());
        } else {
            log.debug("no relevant changes detected, key=" + key + ", queued="
                    + object.getQueueSize());
        }

        // see if more requests enqueued
        scheduleNext(object);
    }

    // update the progress if needed
    @Override
    public void onProgress(Object context, String path, long current, long total) {
        // Progress is reported only for items passed as context, i.e. page and resource uploads; a
        // null or other context is ignored.
        if (context == null) {
            return;
        }

        if (context instanceof BoardItem) {
            BoardItem request = (BoardItem) context;

            String key = getObjectKey(request);
            if (StringUtils.isEmpty(key)) {
                return;
            }

            // call back to subscribers
            Set<QueueListener> objectSubscribers = subscribers.get(key);

            if (objectSubscribers != null) {
                Set<QueueListener> set = null;
                synchronized (objectSubscribers) {
                    set = new HashSet<QueueListener>(objectSubscribers);
                }

                if (set == null) {
                    return;
                }

                log.debug("key=" + key + ", subscribers=" + set.size());

                Iterator<QueueListener> iterator = set.iterator();
                while (iterator.hasNext()) {
                    QueueListener subscriber = iterator.next();

                    // Page uploads report through onRequestSent and resource uploads through
                    // onRequestFailed, both with current and total; other types send nothing.
                    if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
                        subscriber.onRequestSent(request, current, total);
                    } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_RESOURCE) {
                        subscriber.onRequestFailed(request, current, total);
                    }
                }
            }
        }
    }

    /**
     * Null when the item has no header.
     */
    private String getObjectKey(BoardItem request) {
        if (!request.hasHeader()) {
            return null;
        }

        return keyOf(request.getHeader());
    }

    /**
     * Requires a board with an id field set, and falls back to the user id only when that id is
     * empty. E.g. board id "" with user id "u" gives "u", but no board at all gives null even with
     * a user id.
     */
    private String keyOf(AccountInfo object) {
        if (!object.hasBoard() || !object.getBoard().hasId()) {
            return null;
        }

        String key = object.getBoard().getId();
        if (!StringUtils.isEmpty(key)) {
            return key;
        }

        if (!object.hasUser() || StringUtils.isEmpty(object.getUser().getId())) {
            return null;
        }

        return object.getUser().getId();
    }

    /**
     * Does nothing; queue updates happen in onSuccess and onFailure.
     */
    @Override
    public void onCompleted(Object context, String path, String mediaId) {

    }

    // call when response returned to update offline queue
    @Override
    public void onSuccess(Object context, String path, String mediaId, BoardItem sentRequest,
            ConnectResponse response) {

        // Null or non-success responses go through onResponse, which rolls back on disconnect and
        // dequeues otherwise.
        if (response == null || response.getResponseCode() != ResponseCode.RESPONSE_SUCCESS) {
            onResponse(response, sentRequest, context);

            return;
        }

        final String key;
        // Without a header the key stays null, and getObject returns null, ending the call.
        if (sentRequest != null && sentRequest.hasHeader()) {
            // get the object by key
            if (sentRequest.getHeader().hasBoard() && sentRequest.getHeader().getBoard().hasId()) {
                key = sentRequest.getHeader().getBoard().getId();
            } else if (sentRequest.getHeader().hasUser() && sentRequest.getHeader().getUser().hasId()) {
                key = sentRequest.getHeader().getUser().getId();
            } else {
                log.error("object key not found in request, type=" + sentRequest.getType());
                return;
            }
        } else {
            key = null;
        }

        RequestQueue object = getObject(key);
        if (object == null) {
            log.error("object not found in request, key=" + key);
            return;
        }

        // call back to subscribers
        Set<QueueListener> objectSubscribers = subscribers.get(key);

        // Subscribers get onRequestCompleted first; then the item is removed, the key marked dirty
        // and the next send scheduled. Unlike onResponse, no change is published.
        if (objectSubscribers != null) {
            Set<QueueListener> set = null;
            synchronized (objectSubscribers) {
                set = new HashSet<QueueListener>(objectSubscribers);
            }

            if (set == null) {
                return;
            }

            log.info("key=" + key + ", subscribers=" + set.size());

            Iterator<QueueListener> iterator = set.iterator();
            while (iterator.hasNext()) {
                QueueListener subscriber = iterator.next();
                subscriber.onRequestCompleted(sentRequest, response);
            }
        }

        // remove from queue
        object.removeFirst(sentRequest);

        // mark dirty keys
        markDirty(key);

        // see if more requests enqueued
        scheduleNext(object);
    }

    // Called when request fails.
    @Override
    public void onFailure(Object context, String path, BoardItem sentRequest,
            ConnectResponse response) {

        // With a null context nothing runs, not even onResponse, so the item stays as it was.
        if (context == null) {
            return;
        }

        // for upload failure
        if (context instanceof BoardItem) {
            BoardItem request = (BoardItem) context;
            if (RequestType.BOARD_REQUEST_UPLOAD_PAGE == request.getType()
                    || RequestType.BOARD_REQUEST_UPLOAD_RESOURCE == request.getType()) {

                // A detail code, when present, replaces the response code's number as the code
                // sent to the notification handler and to subscribers.
                int error_code = response.getResponseCode().getNumber();
                if (response.hasDetailCode()) {
                    error_code = response.getDetailCode().getNumber();
                }

                session.getNotificationHandler().handleEvent(error_code, response);

                // An empty key returns before onResponse, so the item is not settled.
                String key = getObjectKey(request);
                if (StringUtils.isEmpty(key)) {
                    return;
                }

                // call back to subscribers
                Set<QueueListener> objectSubscribers = subscribers.get(key);

                if (objectSubscribers != null) {
                    Set<QueueListener> set = null;
                    synchronized (objectSubscribers) {
                        set = new HashSet<QueueListener>(objectSubscribers);
                    }

                    if (set == null) {
                        return;
                    }

                    log.info("key=" + key + ", subscribers=" + set.size());

                    Iterator<QueueListener> iterator = set.iterator();
                    while (iterator.hasNext()) {
                        QueueListener subscriber = iterator.next();
                        subscriber.onRequestError(request, error_code, response.getMessage());
                    }
                }
            }
        }

        // Reached for non-item contexts, other request types and uploads with a key; onResponse
        // rolls the item back or dequeues it.
        onResponse(response, sentRequest, context);
    }

    /**
     * Switches the queue's side mode and publishes only if that produced changes; the key is not
     * marked dirty.
     */
    public void refreshObject(boolean sideBarMode, RequestQueue queue) {
        AccountInfo.Builder changes = AccountInfo.newBuilder();
        boolean changed = queue.setSideMode(sideBarMode, changes);

        if (changed) {
            publishChange(queue.getKey(), changes.build());
        }
    }

    /**
     * Reads the pending-boards index for the current board and loads every listed board's queue
     * into the cache, which also schedules its pending sends. The path is recorded before reading,
     * so savePendingBoards writes there even when the file does not exist yet. Read or parse
     * errors are logged, and boards loaded so far stay cached.
     */
    private void loadPendingBoards() {
        String root = session.getLocalStorage().getRootPath();

        if (currentBoardId == null || currentBoardId.length() == 0) {
            log.debug("current_user_id is nil");
            return;
        }

        String dataFile = root + File.separator + currentBoardId + File.separator
                + "pendingboards.pb";
        pendingBoardsFile = dataFile;

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // load AccountInfo from pendingboards.pb file
            inputStream = new BufferedInputStream(new FileInputStream(dataFile));
            outputStream = new ByteArrayOutputStream();

            // 16 KB read buffer; the whole file is gathered in memory before parsing.
            byte[] temp = new byte[4096 * 4];
            int totalBytes = 0;

            int n;
            while ((n = inputStream.read(temp)) != -1) {
                // writer out to output stream
                totalBytes += n;
                outputStream.write(temp, 0, n);
            }

            // An empty file parses nothing; boards with empty ids are skipped.
            if (totalBytes > 0) {
                AccountInfo pendingBoardInfo = AccountInfo.PARSER.parseFrom(outputStream.toByteArray());

                if (pendingBoardInfo.hasUser() && pendingBoardInfo.getUser().getBoardsCount() > 0) {
                    List<UserBoard> pendingBoards = pendingBoardInfo.getUser().getBoardsList();
                    for (UserBoard pendingBoardMember : pendingBoards) {
                        String boardId = pendingBoardMember.getBoard().getId();
                        if (boardId == null || boardId.length() <= 0) {
                            continue;
                        }

                        RequestQueue object = getObject(boardId);
                        if (object == null) {
                            log.error("object not found, key=" + boardId);
                            continue;
                        }

                        log.debug("loading object from pending boards key=" + boardId
                                + ", queued requests=" + object.getQueueSize());
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        // Streams are closed after the try, so a failure mid-read still releases the file.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Rewrites the index with every cached key that still has queued requests, so a later
     * loadPendingBoards can bring those queues back. E.g. cached A with 2 queued and B with 0
     * writes an index listing only A; an empty cache writes an index with no boards.
     */
    public void savePendingBoards() {
        if (pendingBoardsFile == null) {
            log.debug("pendingBoardsFile is nil");
            return;
        }

        // Within this class only this method locks objectCache, so it serializes concurrent saves
        // only; other writers to the map do not take this lock.
        synchronized (objectCache) {
            UserInfo.Builder pendingBoardInfoBuilder = UserInfo.newBuilder();

            Iterator<String> iterator = objectCache.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                RequestQueue cached = objectCache.get(key);
                if (cached == null) {
                    continue;
                }

                if (cached.getQueueSize() <= 0) {
                    continue;
                }

                // construct pending boards member
                BoardInfo.Builder pendingBoardBuilder = BoardInfo.newBuilder();
                pendingBoardBuilder.setId(key);

                // add member
                UserBoard.Builder pendingBoardMemberBuilder = UserBoard.newBuilder();
                pendingBoardMemberBuilder.setBoard(pendingBoardBuilder.build());

                // add into pending boards
                pendingBoardInfoBuilder.addBoards(pendingBoardMemberBuilder.build());
            }

            // construct pending boards board message
            AccountInfo.Builder membersMessageBuilder = AccountInfo.newBuilder();

            // Boards are wrapped as a user's board list, the shape loadPendingBoards reads back.
            membersMessageBuilder.setUser(pendingBoardInfoBuilder.build());

            AccountInfo members = membersMessageBuilder.build();

            // save to disk
            OutputStream outputStream = null;
            try {
                // false truncates the file, replacing the previous index.
                outputStream = new BufferedOutputStream(new FileOutputStream(pendingBoardsFile,
                        false));

                byte[] data = members.toByteArray();

                log.debug("saving pending boards, count=" + members.getUser().getBoardsCount() + ", size="
                        + data.length);

                outputStream.write(data);
                outputStream.flush();
            } catch (Exception e) {
                log.error(e.getMessage());
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
    }
}
