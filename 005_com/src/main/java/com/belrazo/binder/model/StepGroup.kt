/*
 * Holds a step group's id, completion type and name, and writes them into a new JSON object under
 * snake_case keys; a null name is written as an empty string.
 */
package com.belrazo.binder.model

import org.json.JSONObject

data class StepGroup(val uuid: String, val completionType: Int, val name: String? = "") {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("step_group_id", uuid)
        json.put("completion_type", completionType)
        json.put("name", name ?: "")
        return json
    }
}
