/*
 * Subscribes to the "pages" property of a binder object through a long subscribe request and keeps
 * the pages it is told about in a map keyed by page id. subscribePages first calls
 * unsubscribeListener and empties the map, then registers a listener under a fresh request id and
 * sends the request. Each push reaches handlePagesResponse, which merges new ids into the map and
 * hands the caller the whole map as a list. cleanup empties the map after the base class cleanup.
 */
package com.belrazo.core

import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

/**
 * binder model for subscribing pages from a parent object
 */
class SignFolderModel(binder: BinderObject) : FolderModel(binder, null) {

    /**
     * Responses only add entries here, and only subscribePages and cleanup empty it, so within one
     * subscription the list given to the callback covers every id pushed so far.
     */
    private val pagesById: MutableMap<String, BinderPage> = mutableMapOf()

    private fun handleResponse(response: JsonResponse) {
        // don't support
    }

    override fun subscribeFiles(parent: BinderFolder?, callback: Interactor.Callback<List<EntityBase>>?) {
        TODO("Not supported")
    }

    override fun subscribePages(parent: BinderFolder?, callback: Interactor.Callback<List<BinderPage>>?) {
        unsubscribeListener()
        pagesById.clear()
        val request = JsonRequest("RETRIEVE_LIST")
        // The inherited requestId is set before the listener is registered, so the listener and
        // the request carry the same id; it is copied onto the request just below.
        requestId = UUID.randomUUID().toString()
        SdkFactory.getBinderSdk().registerSubscribeListener(requestId, object : MxBinderSdk.OnSubscribeListener {
            override fun onResponse(response: JsonResponse, requestId: String) {
                this@SignFolderModel.handleResponse(response)
            }

            // Page pushes go to handlePagesResponse along with the caller's callback; onResponse
            // results go to handleResponse instead.
            override fun onExecute(response: JsonResponse, requestId: String) {
                this@SignFolderModel.handlePagesResponse(response, callback)
            }
        })
        request.requestId = requestId

        // A null parent sends an empty item id.
        request.itemId = parent?.id ?: ""
        request.objectId = binder.objectId
        request.setSubscribe(true)
        request.addDataItem("property", "pages")
        Log.i(TAG, "subscribePages(), req={}", request)
        SdkFactory.getBinderSdk().sendLongRequest(request)
    }

    /**
     * A null response is only logged, and the callback is not called. A response that is not
     * SUCCESS passes its error code and description to onError and changes nothing in the map.
     */
    private fun handlePagesResponse(response: JsonResponse?, callback: Interactor.Callback<List<BinderPage>>?) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!")
            return
        }
        if (response.codeType != JsonResponse.ResponseCodeType.SUCCESS) {
            callback?.onError(response.errorCode, response.errorDescription)
            return
        }
        val datas = response.datas
        if (datas != null) {
            val dataPages = datas.datasWithKey("pages")
            if (dataPages != null) {
                for (d in dataPages) {
                    val id = d.stringValueWithKey("id")
                    // A known id keeps its existing page object. A new id gets a page stamped with
                    // this binder's objectId. For example, a push of a,b followed by a push of b,c
                    // reports a,b,c, in insertion order because mutableMapOf keeps that order.
                    if (pagesById[id] == null) {
                        val page = BinderPage()
                        page.id = id
                        page.objectId = binder.objectId
                        pagesById[id] = page
                    }
                }
            }
        }
        // This runs even when there is no data or no "pages" key, so the callback then gets the
        // current contents of the map, which may be empty.
        callback?.onCompleted(pagesById.values.toList())
    }

    override fun cleanup() {
        super.cleanup()
        pagesById.clear()
    }

    companion object {

        private const val TAG = "SignFolderModel"
    }
}
