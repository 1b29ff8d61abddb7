/*
 * Wraps a response handler: defer logs the response under the Geotagging tag, then passes that
 * same response to the stored block.
 */
package com.belrazo.binder.model

import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log

data class DeferredFileUploading(
    val block: (JsonResponse) -> Unit
) {
    fun defer(resp: JsonResponse) {
        Log.d("Geotagging", "defer: response=$resp")
        block(resp)
    }
}
