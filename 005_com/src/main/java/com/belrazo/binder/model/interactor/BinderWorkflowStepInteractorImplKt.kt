@file:JvmName("BinderWorkflowStepInteractorImplKt")

package com.belrazo.binder.model.interactor

/**
 * Internal, so BinderWorkflowStepInteractorImpl's log calls resolve to this tag.
 */
internal const val TAG = "BinderWorkflowStepInteractor"
