/*
 * Extension helpers that split a SignatureFile's orderedSignees by signee type 100 and look up its
 * signees and step groups, recomputing on each access.
 */
package com.belrazo.binder.model.entity

val SignatureFile.AIAdviseStepSignee: BinderSignee?
    get() = orderedSignees.firstOrNull { it.actor.isAdviseAgent }

val SignatureFile.preparationSigneeList: List<BinderSignee>
    get() = orderedSignees.filter { it.signeeType == 100 }

val SignatureFile.signeeListWithoutPreparation: List<BinderSignee>
    get() = orderedSignees.filter { it.signeeType != 100 }

val SignatureFile.isPreparationSigneesFinished: Boolean
    get() = if (preparationSigneeList.isEmpty()) true else preparationSigneeList.all { it.isSubmitted || it.detailStatus >= 50 }

fun SignatureFile.findStepGroupById(id: String): BinderTransaction.StepGroup? {
    // Returns null when no group matches; if ids repeat, the first match wins.
    return stepGroups.firstOrNull { it.groupId == id }
}
