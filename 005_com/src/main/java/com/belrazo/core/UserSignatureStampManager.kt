/*
 * Lets the signed-in user manage signature stamps: subscribing and cleanup go to a
 * UserSignatureStampRepository built from the same SDK, while uploads and removals are sent
 * directly as JSON requests. Each request gets a fresh random request ID and the current user's ID
 * as its object. Its response becomes either onCompleted(null) or onError with the server's error
 * code and description.
 */
package com.belrazo.core

import com.belrazo.binder.model.entity.Me
import com.belrazo.binder.model.entity.Stamp
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "UserSignatureStampManager"
class UserSignatureStampManager(val isdk: MxBinderSdk, val me: Me){
    private val repository = UserSignatureStampRepository(isdk)
    /**
     * On success the callback completes with no payload; any other outcome passes the response's
     * error code and description to the callback.
     */
    private fun onUploadStampResponse(callback: Interactor.Callback<Void>, response: JsonResponse, data: String) {
        Log.d(TAG, "uploadStamp: response={}", response)

        if (response.isRequestSuccess) {
            callback.onCompleted(null)
        } else {
            callback.onError(response.errorCode, response.errorDescription)
        }
    }

    private fun onRemoveStampResponse(callback: Interactor.Callback<Void>, response: JsonResponse, data: String) {
        Log.d(TAG, "removeStamp: response={}", response)

        if (response.isRequestSuccess) {
            callback.onCompleted(null)
        } else {
            callback.onError(response.errorCode, response.errorDescription)
        }
    }

    fun subscribe(listener: MXObjectsListener2<Stamp>) {
        repository.subscribe(listener)
    }

    fun unsubscribe(listener: MXObjectsListener2<Stamp>) {
        repository.unsubscribe(listener)
    }

    fun cleanup() {
        repository.clearAndUnsubscribe()
    }

    fun uploadStamp(resource: String, stampName: String, callback: Interactor.Callback<Void>) {
        val request = JsonRequest("UPLOAD_SIGNATURE_STAMP")
        request.requestId = UUID.randomUUID().toString()
        request.objectId = isdk.userId
        // The stamp is identified to the server only by its resource path and display name; the
        // server's reply carries no stamp back to the callback.
        request.addDataItem("resource_path", resource)
        request.addDataItem("name", stampName)

        Log.d(TAG, "uploadStamp request={$request}")

        isdk.sendRequest(request) { response, data -> onUploadStampResponse(callback, response, data) }
    }

    fun removeStamp(sequences: List<Long>, callback: Interactor.Callback<Void>) {
        val request = JsonRequest("REMOVE_SIGNATURE_STAMP")
        request.requestId = UUID.randomUUID().toString()
        request.objectId = isdk.userId
        // All sequence numbers go in one request, so a single callback reports the outcome for the
        // whole list.
        request.addDataItem("resource_sequences", sequences)

        isdk.sendRequest(request) { response, data -> onRemoveStampResponse(callback, response, data) }
    }

}
