/*
 * Mirrors the file list of one binder as a map of BinderFile entries kept up to date by a server
 * subscription. subscribeFiles registers a subscribe listener under a fresh request id and sends a
 * long RETRIEVE_LIST request for the files property. The listener sends the first reply to
 * handleFilesResponse, which fills the map and answers the caller's callback. It sends later
 * pushes to handleFilesUpdate, which applies adds, updates and deletes and reports them through
 * the constructor listener. requestId ties these together: subscribeFiles and cleanup unregister
 * the previous subscription first. Subclasses can override subscribeFiles, subscribePages and
 * canNotify to change the source or filter notifications.
 */
package com.belrazo.core

import android.text.TextUtils
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "FolderModel"

/**
 * This is to present a file or page list of a BinderObject in folder.
 * You can subscribe to listen file changes.
 */
open class FolderModel(val binder: BinderObject, val listener: BinderFileFolderInteractor.OnBinderFilePageCallback?) {
    /**
     * Holds the id of the active subscription, or null when there is none.
     */
    protected var requestId: String? = null
    /**
     * Entries are reused across replies and pushes, so listeners keep seeing the same objects as
     * their fields change.
     */
    private val files = LinkedHashMap<String, BinderFile>()
    /**
     * Adds a BinderFile holding only id and objectId for each unknown id and keeps existing
     * entries. The callback receives every entry in the map, not only this reply's ids. A null
     * data array gives an empty list, and a null response only logs, so the callback is never
     * invoked.
     */
    private fun handleFilesResponse(response: JsonResponse?, listener: Interactor.Callback<List<EntityBase>>?) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!")
            return
        }
        if (response.codeType === JsonResponse.ResponseCodeType.SUCCESS) {
            val fileIds = response.stringArrayValueWithKey("data")
            if (fileIds != null) {
                fileIds.forEach { fileId ->
                    var file: BinderFile? = files[fileId]
                    if (file == null) {
                        file = BinderFile()
                        file.id = fileId
                        file.objectId = binder.objectId
                        files[fileId] = file
                    }
                }
                listener?.onCompleted(files.values.toList())
            } else {
                listener?.onCompleted(listOf<EntityBase>())
            }
        } else {
            listener?.onError(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Every file operation changes the map, but only entities passing canNotify are reported. A
     * null response or a non-success code is ignored without any callback.
     */
    private fun handleFilesUpdate(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleFilesUpdate(),  response = {}", response)
        if (response.codeType === JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list stays null until its operation first appears, and it can end up empty when
            // canNotify rejects everything, hence the later emptiness checks.
            var insertedFiles: MutableList<BinderFile>? = null
            var updatedFiles: MutableList<BinderFile>? = null
            var deletedFiles: MutableList<BinderFile>? = null
            response.datas?.let { datas ->
                datas.datasWithKey("files")?.forEach { data ->
                    val fileId = data.stringValueWithKey("id")
                    val operation = data.stringValueWithKey("operation")
                    if ("ADD" == operation) {
                        // An ADD for an id already held reuses that object and still reports it as
                        // inserted.
                        var file: BinderFile? = files[fileId]
                        if (file == null) {
                            file = BinderFile()
                            file.id = fileId
                            file.objectId = binder.objectId
                            files[fileId] = file
                        }
                        if (insertedFiles == null) {
                            insertedFiles = mutableListOf<BinderFile>()
                        }
                        if (canNotify(file)) {
                            insertedFiles?.add(file)
                        }
                    } else if ("UPDATE" == operation) {
                        // An UPDATE for an id not in the map is ignored, including its event.
                        val file = files[fileId]
                        if (file != null) {
                            if (updatedFiles == null) {
                                updatedFiles = mutableListOf<BinderFile>()
                            }
                            if (canNotify(file)) {
                                updatedFiles?.add(file)
                            }
                            // The file is listed before the event fields are written.
                            // Notifications go out only after the loop, so listeners see the new
                            // values.
                            data.dataWithKey("event")?.let { event ->
                                val name = event.stringValueWithKey("name")
                                if ("FILE_UPLOAD" == name) {
                                    val status: String? = event.stringValueWithKey("upload_status")
                                    if ("UPLOADING" == status) {
                                        val progress: Float = event.doubleValueWithKey("progress").toFloat()
                                        file.convertStatus = 10
                                        file.fileUploadProgress = progress
                                    } else if ("DONE" == status) {
                                        file.convertStatus = 30
                                        file.fileUploadProgress = 100f
                                    } else if ("ERROR" == status) {
                                        file.convertStatus = 40
                                    } else if ("CONVERT_INVALID_PASSWORD" == status) {
                                        file.convertStatus = 80
                                    }
                                } else if ("FILE_CONVERT_STATUS_CHANGED" == name) {
                                    // The server's integer status is copied as is.
                                    val status: Int = event.intValueWithKey("file_convert_status")
                                    file.convertStatus = status
                                }
                            }
                        }
                    } else if ("DELETE" == operation) {
                        // The entry leaves the map even when canNotify suppresses the
                        // notification.
                        val file = files.remove(fileId)
                        if (file != null) {
                            if (deletedFiles == null) {
                                deletedFiles = mutableListOf<BinderFile>()
                            }
                            if (canNotify(file)) {
                                deletedFiles?.add(file)
                            }
                        }
                    } else if ("PAGE_CREATE" == operation) {
                        // page changes are not handled here
                    } else if ("PAGE_UPDATE" == operation) {
                        // page changes are not handled here
                    } else if ("PAGE_DELETE" == operation) {
                        // page changes are not handled here
                    }
                }
                // Order-change flags are forwarded before any file callbacks, whether or not this
                // push held file operations.
                if (datas.hasKey("file_order_update")) {
                    listener?.onBinderFileOrderUpdated(null)
                }
                if (datas.hasKey("page_order_update")) {
                    listener?.onBinderPageOrderUpdated()
                }
            }
            // Callbacks go out in a fixed order: created, then updated, then deleted.
            if (null != insertedFiles && insertedFiles!!.isNotEmpty()) {
                listener?.onBinderFilesCreated(insertedFiles as MutableCollection<BinderFile>)
            }
            if (null != updatedFiles && updatedFiles!!.isNotEmpty()) {
                listener?.onBinderFilesUpdated(updatedFiles as MutableCollection<BinderFile>)
            }
            if (null != deletedFiles && deletedFiles!!.isNotEmpty()) {
                listener?.onBinderFilesDeleted(deletedFiles as MutableCollection<BinderFile>)
            }
        }
    }

    /**
     * Override this function to subscribe from different API
     * <p>
     * The entries of the requested file list are replied through callback and file changes are notified through listener
     *
     * @param parent   The parent folder of the files, null means all the files are required
     * @param callback Receives all the entries of the requested file list
     */
    open fun subscribeFiles(parent: BinderFolder?, callback: Interactor.Callback<List<EntityBase>>?) {
        // The previous subscription and the cached files are dropped first, so the new reply
        // starts from an empty map.
        unsubscribeListener()
        files.clear()
        val request = JsonRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        // The listener is registered before the request is sent, so the first reply finds a
        // handler.
        SdkFactory.getBinderSdk().registerSubscribeListener(requestId, object : MxBinderSdk.OnSubscribeListener {
            override fun onExecute(response: JsonResponse, requestId: String) {
                handleFilesResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleFilesUpdate(response)
            }
        })
        request.setRequestId(requestId)
        // Without a parent no item id is set, which requests all files of the binder.
        parent?.let { request.setItemId(it.getId()) }
        request.setObjectId(binder.objectId)
        request.setSubscribe(true)
        request.addDataItem("property", "files")
        Log.i(TAG, "subscribeFiles(), req=$request")
        SdkFactory.getBinderSdk().sendLongRequest(request)
    }

    /**
     * Override this function to subscribe from different API; not supported by default
     * <p>
     * The entries of the requested page list are replied through callback and page changes are notified through listener
     *
     * @param parent   The parent folder of the pages, null means all the pages are required
     * @param callback Receives all the entries of the requested page list
     */
    open fun subscribePages(parent: BinderFolder?, callback: Interactor.Callback<List<BinderPage>>?) {
        throw NotImplementedError("An operation is not implemented: Not supported")
    }

    /**
     * Returning false hides an entity from listener callbacks only; the map is still updated.
     */
    open fun canNotify(entity: EntityBase): Boolean {
        return true
    }

    /**
     * Drops the subscription and cached files; the same object can be subscribed again later.
     */
    open fun cleanup() {
        unsubscribeListener()
        files.clear()
    }

    protected fun unsubscribeListener() {
        // TextUtils.isEmpty treats both null and an empty id as no subscription.
        if (!TextUtils.isEmpty(requestId)) {
            SdkFactory.getBinderSdk().unregisterSubscribeListener(requestId)
            requestId = null
        }
    }
}
