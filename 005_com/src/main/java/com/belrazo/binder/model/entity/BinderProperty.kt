/*
 * Wraps a stored property record and keeps a snapshot of its value from construction, so edits to
 * the mutable value can be detected against the original.
 */
package com.belrazo.binder.model.entity

class BinderProperty(objectId: String?, itemId: String?) : PropertyEntity(objectId, itemId) {

    private val originalValue: String = super.getProperty("value")
    var value: String

    init {
        value = originalValue
    }

    val name: String = super.getProperty("name")
    val type: Int = super.getPropertyIntValue("type")
    val options: List<String>? = super.getPropertyStringArrayValue("options")
    val groupPropSequence: Long = super.getPropertyLongValue("group_sequence")

    /**
     * True once value differs from the construction-time snapshot.
     */
    override fun isValueChanged(): Boolean {
        return this.value != this.originalValue
    }
}
