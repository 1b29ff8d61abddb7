@file:JvmName("BinderWorkflowInteractorImplKt")

package com.belrazo.binder.model.interactor

/**
 * Private, so only code in this file uses this tag.
 */
private const val TAG = "BinderWorkflowInteractor"
