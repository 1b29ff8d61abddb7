/*
 * Gson-mapped record pairing a template id, stored under "board_id", with its last-used timestamp.
 */
package com.belrazo.binder.model.util

import com.google.gson.annotations.SerializedName

data class UserUsedTemplate(
    @SerializedName("board_id")
    var templateId: String,
    @SerializedName("timestamp")
    var timestamp: Long
)
