/*
 * ClientInitFlow holds one client-initiated flow definition, which Gson decodes from a JSON array
 * using the SerializedName keys.
 */
package com.belrazo.binder.model.interactor

import com.google.gson.annotations.SerializedName

/**
 * Only name is non-nullable; a null or empty roles list leaves the flow visible to every user in
 * fetchInitFlows.
 */
data class ClientInitFlow(
    @SerializedName("name")
    val name: String,
    @SerializedName("client_uuid")
    val clientUuid: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("order_number")
    val displayOrder: Int?=0,
    @SerializedName("templateId")
    val templateId: String? = null,
    @SerializedName("shortUrl")
    val shortUrl: String? = null,
    @SerializedName("roles")
    val roles: List<Int>? = null
)
