/*
 * Holds the STEP_LENGTH constant, which Java code reads as BinderWorkflowInteractorKt.STEP_LENGTH.
 */
@file:JvmName("BinderWorkflowInteractorKt")

package com.belrazo.binder.model.interactor

const val STEP_LENGTH = 100
