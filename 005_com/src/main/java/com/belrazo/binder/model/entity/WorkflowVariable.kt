/*
 * WorkflowVariable exposes a workflow variable's stored properties as typed read-only values, each
 * read through EntityBase on every access. The var_custom_data text can also be parsed into a
 * WSVariablesCustomData record. The two nested enums name the allowed variable types and custom
 * type codes.
 */
package com.belrazo.binder.model.entity

import org.json.JSONArray
import org.json.JSONObject

class WorkflowVariable(objectId: String?, itemId: String?) : EntityBase(objectId, itemId) {

    val label: String
        get() = super.getProperty("var_label")

    val variableName: String
        get() = super.getProperty("var_name")

    val customData: String
        get() = super.getProperty("var_custom_data")

    val type: String
        get() = super.getProperty("var_type")

    val stringValue: String
        get() = super.getProperty("var_string_value")

    /**
     * Parses customData as a JSON object on every read. Absent keys fall back to "" for strings, 0
     * for order_number and false for the flags, and an absent options array gives an empty list.
     * Any exception, such as text that is not JSON, yields null rather than propagating.
     */
    val wsVariableCustomData: WSVariablesCustomData?
        get() = try {
            val json = JSONObject(customData)
            val options = json.optJSONArray("options") ?: JSONArray()
            // An options array of ["a","b"] becomes listOf("a","b"), keeping index order.
            val optionsList = List(options.length()) { options.optString(it) }
            WSVariablesCustomData(
                json.optString("key"),
                json.optString("type"),
                optionsList,
                json.optString("placeholder"),
                json.optInt("order_number"),
                json.optBoolean("isRequired", false),
                json.optBoolean("isShowAtStart", false)
            )
        } catch (e: Exception) {
            null
        }

    /**
     * The custom variable type.
     *
     * @return the [CustomType.type] value of this variable
     */
    val customType: Int
        get() = super.getPropertyIntValue("var_type_custom")


    data class WSVariablesCustomData(
        val key: String?,
        val type: String?,
        val options: List<String>? = null,
        val placeholder: String?,
        val orderNumber: Int = 0,
        val isRequired: Boolean = false,
        val isShowAtStart: Boolean = false
    ) {
        enum class Type(val typeName: kotlin.String) {
            LIST("list"),
            TEXT("text"),
            FILE("file");

        }

    }

    /**
     * The values here are the codes that customType is compared against, 0 and 200.
     */
    enum class CustomType(val type: Int) {
        VAR_TYPE_DEFAULT(0),
        VAR_TYPE_WORKSPACE_VARIABLE(200)
    }
}
