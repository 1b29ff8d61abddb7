/*
 * Returns the sequence values of the group's CDLs that the current user's CDL roles also contain,
 * in the group's order; the result is empty when either list is missing.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.core.MEPCoreManager

fun getMyAvailableRoles(): List<Int> {
    val groupCDLs = MEPCoreManager.getInstance().groupManager.groupObject.groupCDLs ?: emptyList()
    val currentUser = MyProfileInteractorImpl.getInstance().currentUser
    val myCDLRoles = currentUser.cdlRoles ?: emptyList()
    val result = groupCDLs.intersect(myCDLRoles.toSet()).toList()
    val myAvailableRoles = mutableListOf<Int>()
    result.forEach { myAvailableRoles.add(it.sequence) }
    return myAvailableRoles
}
