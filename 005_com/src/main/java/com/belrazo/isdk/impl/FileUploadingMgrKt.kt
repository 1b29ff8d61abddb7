/*
 * Extension properties that say whether a JsonRequest is a file upload and read its upload file
 * id.
 */
package com.belrazo.isdk.impl

import com.belrazo.isdk.protocol.JsonRequest

val JsonRequest.isFileUploading: Boolean
    get() = type == "CREATE_FILE" || type == "UPLOAD_ORIGINAL_FILE"

/**
 * Falls back to an empty string when the request has no data.
 */
val JsonRequest.fileId: String
    get() = data?.optString("upload_file_id") ?: ""
