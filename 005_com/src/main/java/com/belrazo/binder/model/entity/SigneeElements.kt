/*
 * Holds a signee's user and signee ids, element strings and an order number, all optional and
 * mutable.
 */
package com.belrazo.binder.model.entity

data class SigneeElements(
    var user_id: String? = null,
    var signee_id: String? = null,
    var elements: List<String>? = null,
    var orderNumber: String? = null
) {
    override fun toString(): String {
        return "SigneeElements(user_id=$user_id, signee_id=$signee_id, elements=$elements, orderNumber=$orderNumber)"
    }
}
