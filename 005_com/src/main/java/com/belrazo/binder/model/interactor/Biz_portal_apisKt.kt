/*
 * Sets the JVM class name Biz_portal_apisKt and holds a log tag private to this file.
 */
@file:JvmName("Biz_portal_apisKt")

package com.belrazo.binder.model.interactor

private const val TAG = "BizPortalInteractor"
