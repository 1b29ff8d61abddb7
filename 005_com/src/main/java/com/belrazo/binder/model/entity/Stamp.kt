/*
 * Represents a stamp entity whose name, resource path and sequence are read from stored properties
 * on every access rather than cached. downloadResource sends a progress-reporting
 * RETRIEVE_PROPERTY request for the resource path and passes responses to a DownloadAdapter bound
 * to the caller's listener.
 */
package com.belrazo.binder.model.entity

import com.belrazo.binder.model.DownloadAdapter
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

/**
 * Entity class for Stamp object
 */
data class Stamp(var stampObjectId: String?, var stampItemId: String?) : EntityBase(stampObjectId, stampItemId) {
    val name: String
        get() = super.getProperty("name")
    val resourcePath: String
        get() = super.getProperty("resource_path")
    val sequence: Long
        get() = getPropertyLongValue("sequence")

    fun downloadResource(listener: EntityBase.OnDownloadListener) {
        val request = JsonRequest("RETRIEVE_PROPERTY")
        // Each call gets its own random request id.
        request.requestId = UUID.randomUUID().toString()
        request.objectId = objectId
        request.itemId = id
        request.addDataItem("properties", listOf("resource_path"))
        request.isReportProgress = true
        mBinderSdk.sendRequest(request, object : DownloadAdapter("signature", listener) {

            override fun onResponse(response: JsonResponse, requestId: String) {
                // The adapter's handling runs first; this override only adds a log line once the
                // request reports done.
                super.onResponse(response, requestId)

                if (response.isRequestDone) {
                    Log.d("Stamp", "downloadResource success")
                }
            }
        })
    }
}
