/*
 * Holds a person's name and portal details; only the password is nullable and reassignable.
 */
package com.belrazo.binder.model.interactor

data class PortalData(val firstName: String,
                      val lastName: String,
                      val fullName: String,
                      val portalName: String,
                      val portalDomain: String, var pwd: String?)
