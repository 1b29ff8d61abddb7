/*
 * Read-only entity whose getters read name, description and sequence from the underlying
 * EntityBase properties on each access.
 */
package com.belrazo.binder.model.entity

class CDLRole : EntityBase {
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    constructor() : super()

    val name: String
        get() = super.getProperty("name")

    val description: String
        get() = super.getProperty("description")

    val sequence: Int
        get() = super.getPropertyIntValue("sequence")
}
