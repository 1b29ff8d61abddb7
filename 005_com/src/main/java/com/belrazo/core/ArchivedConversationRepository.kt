/*
 * Keeps an ordered set of the user's manually archived conversations and tells subscribed
 * listeners when it changes. The set is filled from the server a page at a time. The first page is
 * requested when the object is built if the network is up, or on the first reconnect if it is not.
 * Once page zero succeeds, listeners get onInit, and only then is binderListener attached to the
 * user binder repository. From that point, repository events become created, updated or deleted
 * callbacks on the archived set. retrieveMore fetches later pages, which arrive as onCreated.
 */
package com.belrazo.core

import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "ArchivedConversationRepository"

/**
 * Archived conversations Repository
 */
class ArchivedConversationRepository(mUserBinderRepository: UserBinderRepository) {
    private val binderSdk = SdkFactory.getBinderSdk()
    private val userBinderRepository = mUserBinderRepository
    /**
     * Keyed by binderId; the LinkedHashMap keeps insertion order, so retrieve lists paged entries
     * in server order followed by ones added later.
     */
    private val archivedBinders = LinkedHashMap<String, UserBinder>()
    /**
     * -1 means no page has answered yet, so hasMore is true before the first response; 0 means the
     * server reported no further page.
     */
    private var nextPageStart = -1L
    /**
     * Goes back to 0 when the first page fails, so a later subscribe or reconnect can try again.
     */
    private var loadState = 0 // 0: not started, 1: started, 2: finished
    /**
     * Every dispatch iterates a toList copy, so a listener may unsubscribe inside its own
     * callback.
     */
    private val listeners = mutableSetOf<MXObjectsListener2<UserBinder>>()

    private val binderListener = object : MXObjectsListener2<UserBinder> {
        // The initial contents come from the paged server read, not from the repository snapshot.
        override fun onInit(objects: MutableCollection<UserBinder>) {
            // ignored
        }

        override fun onCreated(objects: MutableCollection<UserBinder>) {
            val acs = mutableListOf<UserBinder>()
            objects.forEach { binder ->
                val contains = archivedBinders.contains(binder.binderId)
                // A binder already tracked, for example one loaded by a page, is not reported a
                // second time.
                if (binder.isManualArchived && !contains) {
                    archivedBinders[binder.binderId] = binder
                    acs.add(binder)
                }
            }
            Log.d(TAG, "onCreated, size=${acs.size}")
            if (acs.isNotEmpty()) {
                listeners.toList().forEach { it.onCreated(acs) }
            }
        }

        // Sorts each binder by archive flag and membership: archived and tracked gives updated,
        // archived and new gives created, unarchived and tracked gives deleted, and unarchived and
        // untracked is ignored. Deletions are sent first, then updates, then creations.
        override fun onUpdated(objects: MutableCollection<UserBinder>) {
            val acs = mutableListOf<UserBinder>()
            val ucs = mutableListOf<UserBinder>()
            val dcs = mutableListOf<UserBinder>()
            objects.forEach { binder ->
                val contains = archivedBinders.contains(binder.binderId)
                if (binder.isManualArchived) {
                    if (contains) {
                        ucs.add(binder)
                    } else {
                        archivedBinders[binder.binderId] = binder
                        acs.add(binder)
                    }
                } else {
                    if (contains) {
                        archivedBinders.remove(binder.binderId)
                        dcs.add(binder)
                    }
                }
            }
            Log.d(TAG, "onUpdated, deleted=${dcs.size}, updated=${ucs.size}, created=${acs.size}")
            if (dcs.isNotEmpty()) {
                listeners.toList().forEach { it.onDeleted(dcs) }
            }
            if (ucs.isNotEmpty()) {
                listeners.toList().forEach { it.onUpdated(ucs) }
            }
            if (acs.isNotEmpty()) {
                listeners.toList().forEach { it.onCreated(acs) }
            }
        }

        // Removes tracked binders whatever their archive flag, and reports only those that were
        // actually present.
        override fun onDeleted(objects: MutableCollection<UserBinder>) {
            val acs = mutableListOf<UserBinder>()
            objects.forEach { binder ->
                val value = archivedBinders.remove(binder.binderId)
                if (value != null) {
                    acs.add(binder)
                }
            }
            Log.d(TAG, "onDeleted, deleted=${acs.size}")
            if (acs.isNotEmpty()) {
                listeners.toList().forEach { it.onDeleted(acs) }
            }
        }

    }

    /**
     * Fires once: it unregisters itself on the first connect and loads only if no first-page
     * request has started.
     */
    private val networkListener = object : MEPCoreManager.OnNetworkStateChangedListener {
        override fun onNetworkStateChanged(connected: Boolean) {
            if (connected) {
                MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(this)
                if (loadState == 0) {
                    loadFirstPage()
                }
            }
        }

    }

    init {
        if (MEPCoreManager.getInstance().isNetworkStateConnected) {
            loadFirstPage()
        } else {
            MEPCoreManager.getInstance().registerNetworkStateChangedListener(networkListener)
        }
    }

    private fun loadFirstPage() {
        // The first page asks for 50 entries; retrieveMore asks for 100.
        readPage(0, 50, null)
    }

    /**
     * A pageStart of 0 marks the first page. That drives loadState, and on success it sends onInit
     * even if the list is empty, then attaches binderListener. Later pages send onCreated only
     * when they add something. Any callback is completed after the listeners are notified.
     */
    private fun readPage(pageStart: Long, pageSize: Int, cb: Interactor.Callback<Void>?) {
        val isFirst = pageStart == 0L
        val req = JsonRequest("READ_ARCHIVED_USERBOARD_BY_PAGINATION").apply {
            requestId = UUID.randomUUID().toString()
            objectId = binderSdk.userId
            addDataItem("page_start", pageStart)
            addDataItem("page_size", pageSize)
        }
        if (isFirst) {
            loadState = 1
        }
        Log.d(TAG, "readArchivedBinders, req=${req}")
        binderSdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "readArchivedBinders, resp=${resp}")
            if (!resp.isRequestSuccess) {
                if (isFirst) {
                    loadState = 0
                }
                cb?.onError(resp.errorCode, resp.errorDescription)
                return@sendRequest
            }

            // With no data, or no next_page_start key, this becomes 0 and hasMore turns false.
            nextPageStart = resp.datas?.longValueWithKey("next_page_start") ?: 0L
            // Each new board becomes a UserBinder built from item_id but stored under board_id.
            // Ids already in the map give null and are dropped.
            val boards = resp.datas?.datasWithKey("boards")?.mapNotNull { data ->
                val binderId = data.stringValueWithKey("board_id")
                val contains = archivedBinders.contains(binderId)
                return@mapNotNull if (contains) {
                    null
                } else {
                    val node = data.stringValueWithKey("item_id")
                    val binder = UserBinder(binderSdk.userId, node)
                    archivedBinders[binderId] = binder
                    binder
                }
            } ?: listOf<UserBinder>() // mapNotNull: directly ignore the existed
            Log.d(TAG, "readArchivedBinders, count=${boards.size}")
            // Subscribing after onInit means no repository delta can reach listeners before their
            // initial list.
            if (isFirst) {
                loadState = 2
                listeners.toList().forEach { it.onInit(boards) }
                // register this after init
                userBinderRepository.subscribe(binderListener)
            } else if (boards.isNotEmpty()) {
                listeners.toList().forEach { it.onCreated(boards) }
            }
            cb?.onCompleted(null)
        }
    }

    /**
     * A listener that is already registered returns at once, with no replay. State 0 starts a
     * load, state 1 leaves the listener to receive the pending onInit, and state 2 replays the
     * current snapshot.
     */
    fun subscribe(listener: MXObjectsListener2<UserBinder>) {
        if (!listeners.add(listener)) {
            return
        }
        when (loadState) {
            0 -> loadFirstPage()
            2 -> listener.onInit(retrieve())
        }
    }

    fun unsubscribe(listener: MXObjectsListener2<UserBinder>) {
        listeners.remove(listener)
    }

    /**
     * Returns to the state before loading but keeps registered listeners.
     */
    fun cleanup() {
        userBinderRepository.unsubscribe(binderListener)
        archivedBinders.clear()
        nextPageStart = -1L
        loadState = 0
        MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(networkListener)
    }

    fun hasMore(): Boolean {
        return nextPageStart != 0L
    }

    /**
     * Returns a copy, so later map changes do not affect the caller.
     */
    fun retrieve(): Collection<UserBinder> {
        return archivedBinders.values.toList()
    }

    fun retrieveMore(cb: Interactor.Callback<Void>?) {
        if (hasMore()) {
            // Continues from the offset the server returned on the last successful page.
            readPage(nextPageStart, 100, cb)
        } else {
            cb?.onCompleted(null)
        }
    }

    companion object {
        private val TAG = ArchivedConversationRepository::class.java.simpleName
    }

}
