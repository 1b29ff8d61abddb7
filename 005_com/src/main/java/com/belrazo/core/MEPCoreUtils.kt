/*
 * Gives Java callers a static shortcut to the contact manager's isMyTeam check.
 */
package com.belrazo.core

import kotlin.jvm.JvmStatic

object MEPCoreUtils {
    @JvmStatic
    fun isMyTeam(teamId: String): Boolean {
        return MEPCoreManager.getInstance().mepContactManager.isMyTeam(teamId)
    }
}
