/*
 * Entity whose fields are read once from EntityBase properties at construction. subType is derived
 * from the configuration JSON only for trigger_type 20 and is empty for other types.
 */
package com.belrazo.binder.model.entity

import org.json.JSONObject

class WorkflowTrigger(objId: String?, itemId: String?) : EntityBase(objId, itemId) {
    
    /**
     * These initializers run once, after the EntityBase constructor, so later property changes are
     * not reflected.
     */
    val name: String = super.getProperty("name")
    val isEnabled = super.getPropertyBoolValue("enabled")
    val type = super.getPropertyIntValue("trigger_type")
    val configuration: String = super.getProperty("configuration")
    val errorCode = super.getPropertyIntValue("error")

    val subType: String
        get() {
            var subType = ""
            if (type == 20) {
                // the first action's app name when it has data, else the raw configuration
                subType = configuration
                // JSONObject throws JSONException when configuration is not valid JSON text.
                val conf = JSONObject(subType)
                val triggerApp = conf.optJSONObject("triggerApp")
                // A missing triggerApp or actions array leaves subType as the raw configuration
                // string.
                triggerApp?.optJSONArray("actions")?.let { actions ->
                    if (actions.length() > 0) {
                        actions.getJSONObject(0)?.let {
                            val data = it.optJSONObject("data")
                            // optString returns an empty string when app_name is absent, so a data
                            // object without it yields "" rather than the configuration.
                            data?.optString("app_name")?.let { appName -> subType = appName }
                        }
                    }
                }
            }
            return subType
        }
}
