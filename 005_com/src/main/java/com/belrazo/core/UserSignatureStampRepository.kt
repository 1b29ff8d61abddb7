/*
 * Caches the signed-in user's signature stamps by ID and supplies stamp-specific parsing to
 * MXObjectRepository2. The request asks for the user's signature_stamps list. A full subscription
 * result rebuilds the cache, while incremental results are sorted into created, updated and
 * deleted stamps by checking them against that cache. Entries without an ID are ignored
 * everywhere, and unsubscribing empties the cache.
 */
package com.belrazo.core

import android.text.TextUtils
import com.belrazo.binder.model.entity.Stamp
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponseData
import kotlin.jvm.JvmStatic

class UserSignatureStampRepository(isdk: MxBinderSdk) : MXObjectRepository2<Stamp>(isdk) {
    private val userStamps = HashMap<String, Stamp>()

    init {
        TAG = UserSignatureStampRepository::class.java.simpleName
    }

    private fun clearStamps() {
        userStamps.clear()
    }

    /**
     * This returns a copy, so later cache changes do not alter a list that a caller already holds.
     */
    override fun getCachedObjects(): Collection<Stamp> = userStamps.values.toList()

    override fun createRequest(): JsonRequest {
        val request = JsonRequest("RETRIEVE_LIST")
        request.objectId = mISDK.userId
        request.addDataItem("property", "signature_stamps")
        return request
    }

    override fun onUnsubscribed() {
        clearStamps()
    }

    override fun parseData(data: JsonResponseData?): Collection<JsonResponseData> {
        return ArrayList(data?.datasWithKey("signature_stamps") ?: emptyList())
    }

    override fun parseSubscribeExecute(items: Collection<JsonResponseData>): Collection<Stamp> {
        clearStamps()
        items.forEach {
            parseStamp(it, mISDK.userId)?.let { stamp ->
                userStamps[stamp.id] = stamp
            }
        }
        // Results are sorted by ID as strings, so "10" comes before "9"; when an ID repeats, only
        // the last entry is kept.
        return ArrayList(userStamps.values.sortedBy { it.id })
    }

    /**
     * Parsed stamps are only appended to the caller's collection; the cache is not touched.
     */
    override fun parseRetrieve(items: Collection<JsonResponseData>, objects: MutableCollection<Stamp>) {
        items.forEach {
            parseStamp(it, mISDK.userId)?.let { stamp ->
                objects.add(stamp)
            }
        }
    }

    override fun parseSubscribeResponse(items: Collection<JsonResponseData>, createdObjects: MutableCollection<Stamp>, updatedObjects: MutableCollection<Stamp>, deletedObjects: MutableCollection<Stamp>) {
        for (data in items) {
            val stamp = parseStamp(data, mISDK.userId) ?: continue

            val stampId = stamp.id
            val stampInternal = userStamps[stampId]
            val operation = data.stringValueWithKey("operation")
            if (operation == "ADD" || operation == "UPDATE") {
                if (stampInternal == null) {
                    userStamps[stampId] = stamp
                    createdObjects.add(stamp)
                } else {
                    // A stamp that is already cached is reported as updated using the cached
                    // instance, which the newly parsed stamp does not replace.
                    updatedObjects.add(stampInternal)
                }
            } else if (operation == "DELETE") {
                // A DELETE for an unknown ID is ignored, and any operation other than ADD, UPDATE
                // or DELETE is skipped.
                if (stampInternal != null) {
                    userStamps.remove(stampId)
                    deletedObjects.add(stampInternal)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        private fun parseStamp(item: JsonResponseData, objectId: String): Stamp? {
            val id = item.stringValueWithKey("id")
            return if (TextUtils.isEmpty(id)) {
                null
            } else Stamp(objectId, id)
        }
    }
}
