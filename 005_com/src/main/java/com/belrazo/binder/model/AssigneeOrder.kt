/*
 * Enumerates two assignee orders, sequential and parallel, with ordinals zero and one.
 */
package com.belrazo.binder.model

enum class AssigneeOrder {
    SEQUENTIAL,
    PARALLEL
}
