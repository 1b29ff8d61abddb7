/*
 * A process-wide singleton that tracks in-flight upload requests as a map from request id to file
 * id. put records only requests whose type marks them as uploads. Entries are removed one at a
 * time when a request ends, or all together for a file id. isEmpty tells whether any upload is
 * still being tracked.
 */
package com.belrazo.isdk.impl

import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.util.Log

object FileUploadingMgr {
    /**
     * Key: request id
     * Value: file id
     */
    private val fileIdsByRequestId = mutableMapOf<String, String>()

    fun put(req: JsonRequest) {
        put(req, req.fileId)
    }

    /**
     * Requests of other types are ignored. Putting the same request id again replaces its file id.
     */
    fun put(req: JsonRequest, fileId: String) {
        if (req.isFileUploading) {
            Log.d("FileUploadingMgr", "put: ${req.requestId} into it")
            fileIdsByRequestId[req.requestId] = fileId
        }
    }

    fun removeByRequestId(requestId: String?) {
        if (requestId != null) {
            if (fileIdsByRequestId.remove(requestId) != null) {
                Log.d("FileUploadingMgr", "removeByRequestId: $requestId removed")
            }
        }
    }

    /**
     * Matching entries are gathered into a separate map first, so the loop never removes from the
     * map it is iterating over. A null fileId matches nothing.
     */
    fun removeByFileId(fileId: String?) {
        mutableMapOf<String, String>().also {
            for (entry in fileIdsByRequestId) {
                if (entry.value == fileId) {
                    it[entry.key] = entry.value
                }
            }
        }.forEach {
            if (fileIdsByRequestId.remove(it.key) != null) {
                Log.d("FileUploadingMgr", "removeByFileId: ${it.key} removed")
            }
        }
    }

    val isEmpty: Boolean
        get() {
            var empty = fileIdsByRequestId.isEmpty()
            Log.d("FileUploadingMgr", "isEmpty: $empty")
            return empty
        }

    fun clear() {
        Log.d("FileUploadingMgr", "clear: ")
        fileIdsByRequestId.clear()
    }
}
