/*
 * Presents a workflow entity's stored properties as typed values, parsing JSON text for roles and
 * variables and id arrays for steps and milestones. Step and milestone objects are created the
 * first time their id is seen and kept in per-instance maps, so repeated reads of allSteps, steps
 * or milestones return the same objects for the same ids. Scalar properties are reread on every
 * access, while creator and the instant flag are computed once per instance and then kept. Both
 * deprecated role maps are built from roles.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import com.belrazo.binder.model.interactor.Variables
import com.belrazo.binder.model.util.CollectionUtil
import org.json.JSONArray

@Suppress("unused")
class BinderWorkflow : EntityBase {
    // Caches of step and milestone entities, keyed by their ids
    private val stepMap: MutableMap<String, WorkflowStep> = mutableMapOf()
    private val milestoneMap: MutableMap<String, WorkflowMilestone> = mutableMapOf()

    constructor() : super() {}
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId) {}

    val description: String
        get() = getProperty("description")
    val name: String
        get() = getProperty("name")
    /**
     * Built once from the creator property on first access; later changes to that property do not
     * refresh it.
     */
    val creator: BinderMember by lazy {
        BinderMember(mObjectId, getProperty("creator"))
    }
    private val instant: Boolean by lazy {
        // True when the template board id is missing or empty. It is fixed after the first read,
        // while workflowTemplateBinderId rereads the same property each time.
        getProperty("template_board_id")?.isEmpty() ?: true
    }

    val isInstant: Boolean
        get() = instant


    val welcomeMessage: String
        get() = getProperty("welcome_msg")
    val lastUsedTime: Long
        get() = getPropertyLongValue("last_used_timestamp")

    /**
     * Because associate keeps the last pair for each key, a later role with a duplicate name
     * overwrites an earlier one here and in rolesWithValue.
     */
    @Deprecated("do not use it any more", replaceWith = ReplaceWith("roles"))
    val rolesWithLabel: Map<String, String>
        get() = roles.associate { it.roleName to it.roleLabel }

    @Deprecated("do not use it any more", replaceWith = ReplaceWith("roles"))
    val rolesWithValue: Map<String, String?>
        get() = roles.associate { it.roleName to it.roleStringValue }

    val roles: List<WorkflowRole>
        get() {
            val rolesStr = getProperty("roles")
            // A missing or empty property yields an empty list; any other text must parse as a
            // JSON array, or the JSONArray constructor throws.
            if (rolesStr.isNullOrEmpty()) return emptyList()
            val jsonArray = JSONArray(rolesStr)
            val list = mutableListOf<WorkflowRole>()
            for (i in 0 until jsonArray.length()) {
                // Elements that are not JSON objects are skipped, and missing fields become empty
                // strings through optString.
                jsonArray.optJSONObject(i)?.let {
                    list.add(WorkflowRole(
                        it.optString("name"),
                        it.optString("label"),
                        it.optString("string_value"))
                    )
                }
            }
            return list
        }

    val variables: List<Variables>
        get() {
            val varStr = getProperty("variables")
            if (TextUtils.isEmpty(varStr)) {
                return emptyList()
            }
            val jsonArray = JSONArray(varStr)
            val list = mutableListOf<Variables>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i)
                // Fields missing from an element default to an empty string, or to false for
                // resolved.
                val obj = Variables(
                    jsonObject.optString("name"),
                    jsonObject.optString("label"),
                    jsonObject.optString("type"),
                    jsonObject.optString("string_value"),
                    jsonObject.optBoolean("resolved"),
                    jsonObject.optString("custom_data"),
                    jsonObject.optString("refer_to"),
                    jsonObject.optString("source_name"),
                    jsonObject.optString("source_step_id")
                )
                list.add(obj)

            }
            return list
        }
    val status: Int
        get() = getPropertyIntValue("status")
    val processedSteps: Int
        get() = getPropertyIntValue("processed_steps")
    val totalSteps: Int
        get() = getPropertyIntValue("total_steps")
    val totalStepsOnBranches: Int
        get() = getPropertyIntValue("total_steps_all")
    val isDeleted: Boolean
        get() = getPropertyBoolValue("is_deleted")
    val updatedTime: Long
        get() = getPropertyLongValue("updated_time")
    val createdTime: Long
        get() = getPropertyLongValue("created_time")
    val lastModifiedTime: Long
        get() = getPropertyLongValue("last_modified_time")
    val isProcessInParallel: Boolean
        get() = getPropertyBoolValue("process_in_parallel")

    val steps: List<WorkflowStep>
        get() = allSteps.filter { it.isVisibleToUser }

    val allSteps: List<WorkflowStep>
        get() {
            val stepsList = getPropertyStringArrayValue("steps")
            // When CollectionUtil reports the id array as empty, a new empty list is returned and
            // the cache is left unchanged.
            if (CollectionUtil.isEmpty(stepsList)) return ArrayList()

            // Order follows the stored id array, and an id already in the map reuses its object.
            // For example, ids a, b, a on a first read create two steps and place the first one
            // again at the third position.
            return stepsList.map { stepId ->
                stepMap[stepId] ?: run {
                    WorkflowStep(mObjectId, stepId).also { step ->
                        stepMap[stepId] = step
                    }
                }
            }
        }

    val milestones: List<WorkflowMilestone>
        get() {
            val milestonesList = getPropertyStringArrayValue("milestones")
            if (CollectionUtil.isEmpty(milestonesList)) return ArrayList()

            // Uses the same lookup-or-create scheme as allSteps, with milestoneMap as the cache.
            return milestonesList.map { milestoneId ->
                milestoneMap[milestoneId] ?: run {
                    WorkflowMilestone(mObjectId, milestoneId).also { milestone ->
                        milestoneMap[milestoneId] = milestone
                    }
                }
            }
        }
    val sequence: Long
        get() = getPropertyLongValue("sequence")

    val workflowTemplateBinderId: String
        get() = getProperty("template_board_id")
}
