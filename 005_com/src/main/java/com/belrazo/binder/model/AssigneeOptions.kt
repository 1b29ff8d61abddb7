/*
 * Enumerates three assignee options, declared in the order anyone, majority, all.
 */
package com.belrazo.binder.model

enum class AssigneeOptions {
    ANYONE,
    MAJORITY,
    ALL
}
