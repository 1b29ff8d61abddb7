/*
 * Base for property records that reads the deletion flag, sequence and timestamps once at
 * construction and requires subclasses to report value edits.
 */
package com.belrazo.binder.model.entity

abstract class PropertyEntity(objectId: String?, itemId: String?) : EntityBase(objectId, itemId) {
    val isDeleted: Boolean = super.getPropertyBoolValue("is_deleted")
    val sequence: Long = super.getPropertyLongValue("sequence")
    val createdTime: Long = super.getPropertyLongValue("created_time")
    val updatedTime: Long = super.getPropertyLongValue("updated_time")

    abstract fun isValueChanged(): Boolean

}
