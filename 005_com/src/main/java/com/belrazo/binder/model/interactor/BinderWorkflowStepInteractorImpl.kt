/*
 * Tracks the activity feeds of one workflow step through a long-lived subscription. init must run
 * first, because it sets the step, the listener for live changes and a fresh feed map keyed by id.
 * subscribeActivities drops any earlier subscription and sends a RETRIEVE_LIST request under a new
 * random id. The first result goes to handleActivitiesResponse and later pushes go to
 * handleActivitiesUpdates, and both edit the shared map. cleanup ends the subscription but keeps
 * the map and the listener.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

/**
 * Private, so only this file's log calls use this tag.
 */
private const val TAG = "BinderWorkflowStepInteractor"

/**
 * This class is about step basic operation, should have not many work in this interactor
 *
 *
 */
class BinderWorkflowStepInteractorImpl : BinderWorkflowStepInteractor {
    /**
     * Fetched from SdkFactory only on first use.
     */
    private val mBinderSdk: MxBinderSdk by lazy { SdkFactory.getBinderSdk() }
    private var step: WorkflowStep? = null
    /**
     * Maps activity id to feed in first-insertion order and is never cleared, so feeds build up
     * across responses until init replaces the map.
     */
    lateinit var mFeeds: MutableMap<String, BinderFeed>
    private var callback: OnBinderWorkflowStepActivitiesCallback? = null

    /**
     * Id of the live subscription, or null when none is registered.
     */
    private var subscribeRequestId: String? = null

    override fun init(
        step: WorkflowStep?,
        callback: OnBinderWorkflowStepActivitiesCallback
    ) {
        this.step = step
        this.callback = callback
        mFeeds = LinkedHashMap<String, BinderFeed>()
    }

    /**
     * A null response returns without calling the callback. On success each listed activity gets a
     * new BinderFeed stored under its id, which replaces any earlier entry but keeps its map
     * position. The callback then receives a copy of every feed in the map, not only this
     * response's. On failure the callback gets the error code and description instead.
     */
    private fun handleActivitiesResponse(
        response: JsonResponse?,
        callback: Interactor.Callback<MutableList<BinderFeed?>?>?
    ) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            val datas = response.getDatas().datasWithKey("activities")
            if (datas != null) {
                for (data in datas) {
                    val id = data.stringValueWithKey("id")
                    val feed = BinderFeed.newInstance(id, step?.objectId)
                    mFeeds.put(id, feed)
                }
            }

            // TODO should do some cached stuff and compare for result update.
            if (callback != null) {
                callback.onCompleted(ArrayList(mFeeds.values))
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription())
            }
        }
    }

    /**
     * Applies incremental changes and reports them to the listener from init, not to the subscribe
     * callback, and ignores non-success responses. Example: [a ADD, b UPDATE with b unknown, a
     * DELETE] adds a then removes it and skips b, so it fires created([a]) then deleted([a]) and
     * never calls updated.
     */
    private fun handleActivitiesUpdates(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleActivitiesUpdates: $response")
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            val deletedFeeds: MutableList<BinderFeed> = ArrayList<BinderFeed>()
            val newFeeds: MutableList<BinderFeed> = ArrayList<BinderFeed>()
            val updatedFeeds: MutableList<BinderFeed> = ArrayList<BinderFeed>()

            val datas = response.getDatas().datasWithKey("activities")
            if (datas != null) {
                for (data in datas) {
                    val id = data.stringValueWithKey("id")
                    val operation = data.stringValueWithKey("operation")
                    if ("ADD" == operation) {
                        // An ADD for an id already held reuses that feed, so a repeated ADD
                        // reports the same object.
                        var feed: BinderFeed? = mFeeds.get(id)
                        if (feed == null) {
                            feed = BinderFeed.newInstance(id, step?.objectId)
                            mFeeds.put(id, feed)
                        }
                        if (feed != null) {
                            newFeeds.add(feed)
                        }
                    } else if ("UPDATE" == operation) {
                        // Updates for ids not in the map are dropped.
                        val feed: BinderFeed? = mFeeds.get(id)
                        if (feed != null) {
                            updatedFeeds.add(feed)
                        }
                    } else if ("DELETE" == operation) {
                        // Only ids that were actually removed are reported, and unknown operations
                        // change nothing.
                        val feed = mFeeds.remove(id)
                        if (feed != null) {
                            deletedFeeds.add(feed)
                        }
                    }
                }
            }

            // Callbacks fire in the fixed order created, updated, deleted, each only when its list
            // is non-empty.
            if (!newFeeds.isEmpty()) {
                if (callback != null) {
                    callback!!.onWorkflowStepActivitiesCreated(newFeeds)
                }
            }
            if (!updatedFeeds.isEmpty()) {
                if (callback != null) {
                    callback!!.onWorkflowStepActivitiesUpdated(updatedFeeds)
                }
            }
            if (!deletedFeeds.isEmpty()) {
                if (callback != null) {
                    callback!!.onWorkflowStepActivitiesDeleted(deletedFeeds)
                }
            }
        }
    }

    override fun subscribeActivities(callback: Interactor.Callback<MutableList<BinderFeed?>?>?) {
        Log.d(TAG, "subscribeActivities: ")
        // Ends any previous subscription first, so this object keeps at most one listener
        // registered.
        unsubscribeActivities()

        val req = JsonRequest("RETRIEVE_LIST")
        subscribeRequestId = UUID.randomUUID().toString()
        // The listener is registered under the id before the request goes out, so replies with
        // that id can reach it. onExecute handles the initial list and onResponse handles the
        // later changes.
        mBinderSdk.registerSubscribeListener(subscribeRequestId, object :
            MxBinderSdk.OnSubscribeListener {
            override fun onExecute(response: JsonResponse, requestId: String) {
                handleActivitiesResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleActivitiesUpdates(response)
            }
        })
        req.setRequestId(subscribeRequestId)
        req.setObjectId(step?.objectId)
        req.setItemId(step?.id)
        req.setSubscribe(true)
        req.addDataItem("property", "activities")

        Log.i(TAG, "subscribeActivities(), req={}", req)

        mBinderSdk.sendLongRequest(req)
    }

    private fun unsubscribeActivities() {
        // unsubscribe the Step's activities...
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            // Clearing the id makes repeated calls no-ops until the next subscribe.
            mBinderSdk.unregisterSubscribeListener(subscribeRequestId)
            subscribeRequestId = null
        }
    }

    /**
     * Notify the InteractorImpl to clean up all the cached data. Should call it in onDestroy().
     */
    override fun cleanup() {
        unsubscribeActivities()
    }
}
