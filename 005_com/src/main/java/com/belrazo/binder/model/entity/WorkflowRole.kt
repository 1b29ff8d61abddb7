/*
 * A Parcelable UserObject that stands for a workflow role instead of a person. Its display name is
 * roleLabel, and the role counts as unassigned while roleStringValue is null or empty.
 */
package com.belrazo.binder.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class WorkflowRole(val roleName: String, val roleLabel: String, val roleStringValue: String? = null) : UserObject(), Parcelable {

    val isUnassigned: Boolean
        get() = roleStringValue.isNullOrEmpty()

    override fun getName(): String {
        return roleLabel
    }

    override fun getUserId(): String {
        // The escaped "\$" gives a literal "${" before roleName is interpolated. For example,
        // roleName "approver" yields "${approver}", which is the form WorkflowStep.assignees
        // treats as a role id.
        return "\${$roleName}"
    }

    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }
}
