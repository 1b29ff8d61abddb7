/*
 * Declares suspend calls that check portal domains, create portals and look up templates, plus a
 * workspace launch that runs in a coroutine scope the caller supplies.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.UserBinder
import kotlinx.coroutines.CoroutineScope

interface BizPortalInteractor : Interactor {
    /**
     * A suspend function, so it must be called from a coroutine.
     */
    suspend fun checkPortalAvailability(portalDomain: String): Boolean

    suspend fun createPortal(
        data: PortalData,
        emailVerification: EmailVerificationCode? = null,
        appleJwt: String? = null,
        googleJwt: String? = null
    ): RegisterResponse?

    suspend fun queryTemplateList(templateOrgId: String, filterGallery: Boolean = false): List<UserBinder?>?

    fun launchWorkspace(
        coroutineScope: CoroutineScope,
        data: CreateFlowData
    )
}
