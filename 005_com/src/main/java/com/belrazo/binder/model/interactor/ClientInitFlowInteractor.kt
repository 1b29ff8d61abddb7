/*
 * Declares how to load the client-initiated flows for the current user, resolve a flow's view
 * token, and release resources.
 */
package com.belrazo.binder.model.interactor

interface ClientInitFlowInteractor {
    fun fetchInitFlows(onSuccess: ((flows: List<ClientInitFlow>)->Unit)?, onFailure: ((errCode: Int, message: String?)->Unit)?)
    suspend fun fetchViewToken(domain: String, config: ClientInitFlow): String?
    fun cleanup()
}
