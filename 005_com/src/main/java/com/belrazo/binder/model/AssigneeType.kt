package com.belrazo.binder.model

/**
 * An enum for assignee of a task
 */
enum class AssigneeType {
    NORMAL,
    UPLOADER,
    REVIEWER
}
