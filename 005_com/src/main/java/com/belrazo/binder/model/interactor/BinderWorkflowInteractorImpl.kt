/*
 * Manages one server-side workflow through the binder SDK: it reads and subscribes to the
 * workflow's steps, milestones and role variables, and sends the requests that change them. Every
 * request is a JsonRequest that takes its object id and workflow id from the workflow given to
 * init, so init must run first; with a null workflow those ids are sent as null. Subscriptions
 * register a listener under a random UUID request id and then send a long request with that id.
 * The first reply for steps and milestones fills stepsById or milestonesById and completes the
 * caller's callback, while later pushes are sorted into created, updated and deleted lists for the
 * callbacks stored by init. One-shot changes call onCompleted(null) on success and otherwise
 * onError with the response's error code and description; cleanup ends all three subscriptions.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BinderWorkflow
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserObject
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.Interactor.Callback
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

private const val TAG = "BinderWorkflowInteractor"

/**
 * State is per instance and mutable: the subscription ids, the id maps and the role listener set
 * all persist across calls until cleanup or a new subscribe replaces them.
 */
class BinderWorkflowInteractorImpl : BinderWorkflowInteractor {
    /**
     * Request id of the live steps subscription, or null when there is none; stopStepsSubscription
     * treats null and empty alike as "no subscription".
     */
    private var stepsRequestId: String? = null
    private var milestonesRequestId: String? = null
    /**
     * Source of objectId and id for every request and of the lists returned by getSteps and
     * getMilestones; stays null until init is called.
     */
    private var workflow: BinderWorkflow? = null
    /**
     * Cache of step objects keyed by the server's step id. The initial reply puts entries in and
     * push updates add, look up or remove them; entries carry only the workflow object id and the
     * step id.
     */
    private val stepsById = mutableMapOf<String, WorkflowStep>()
    private val milestonesById = mutableMapOf<String, WorkflowMilestone>()
    /**
     * Resolved from SdkFactory on first use, so creating this object does not touch the SDK.
     */
    private val sdk: MxBinderSdk by lazy {
        SdkFactory.getBinderSdk()
    }
    /**
     * Receives the incremental created/updated/deleted lists from pushes. This is separate from
     * the one-shot Callback passed to subscribeSteps, which only gets the first full list.
     */
    private var stepsCallback: OnBinderWorkflowStepsCallback? = null
    private var milestonesCallback: OnBinderWorkflowMilestonesCallback? = null

    /**
     * A set, so registering the same listener twice keeps one entry; a single server subscription
     * serves every listener in it.
     */
    private val rolesCallbacks = mutableSetOf<OnBinderWorkflowRolesCallback>()
    /**
     * Non-null while the roles subscription is running; subscribeRoles checks it so that a second
     * subscription is never started alongside the first.
     */
    private var rolesRequestId: String? = null

    /**
     * Only stores its arguments and sends nothing. Requests read workflow when they are built, so
     * calling init again retargets later requests but leaves existing subscriptions on the old
     * ids.
     */
    override fun init(
        workflow: BinderWorkflow?,
        stepCallback: OnBinderWorkflowStepsCallback?,
        milestoneCallback: OnBinderWorkflowMilestonesCallback?
    ) {
        this.workflow = workflow
        stepsCallback = stepCallback
        milestonesCallback = milestoneCallback
    }

    /**
     * Restarts rather than stacks: the previous steps listener is unregistered first, so repeated
     * calls leave exactly one listener. The listener is registered before sendLongRequest, so it
     * is in place when replies for the new id arrive.
     */
    override fun subscribeSteps(callback: Callback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        stopStepsSubscription()
        val req = JsonRequest("RETRIEVE_LIST")
        // A fresh UUID per call means replies tied to the old subscription id no longer reach this
        // listener.
        stepsRequestId = UUID.randomUUID().toString()
        sdk.registerSubscribeListener(
            stepsRequestId,
            object : MxBinderSdk.OnSubscribeListener {
                // Here onExecute is routed to the full-list handling that completes the caller's
                // callback, and onResponse to the incremental handling that feeds stepsCallback.
                override fun onExecute(response: JsonResponse, requestId: String) {
                    Log.d(TAG, "subscribeSteps onExecute: $response")
                    handleStepsResponse(response, callback)
                }

                override fun onResponse(response: JsonResponse, requestId: String) {
                    handleStepsUpdate(response)
                }
            })

        req.setRequestId(stepsRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        // The subscribe flag keeps the request open for pushes; the "property" data item selects
        // which list of the workflow is returned.
        req.setSubscribe(true)
        req.addDataItem(RESP_PROPERTY, RESP_STEPS)
        Log.i(TAG, "subscribeSteps(), req={}", req)
        sdk.sendLongRequest(req)
    }

    /**
     * Same flow as subscribeSteps, but for the "milestones" property, milestonesRequestId and
     * milestonesById.
     */
    override fun subscribeMilestones(callback: Callback<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")
        stopMilestonesSubscription()
        val req = JsonRequest("RETRIEVE_LIST")
        milestonesRequestId = UUID.randomUUID().toString()
        sdk.registerSubscribeListener(
            milestonesRequestId,
            object : MxBinderSdk.OnSubscribeListener {
                override fun onExecute(response: JsonResponse, requestId: String) {
                    Log.d(TAG, "subscribeSteps onExecute: $response")
                    handleMilestonesResponse(response, callback)
                }

                override fun onResponse(response: JsonResponse, requestId: String) {
                    handleMilestonesUpdate(response)
                }
            })

        req.setRequestId(milestonesRequestId)
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.setSubscribe(true)
        req.addDataItem(RESP_PROPERTY, RESP_MILESTONES)
        Log.i(TAG, "subscribeMilestones(), req={}", req)
        sdk.sendLongRequest(req)
    }

    /**
     * Returns the list held by the workflow entity itself, not the stepsById cache; without a
     * workflow it returns an empty list instead of failing.
     */
    override fun getSteps(): List<WorkflowStep> {
        val current = workflow ?: run {
            Log.w(TAG, "getSteps: invalid workflow!")
            return emptyList()
        }
        return current.steps
    }

    override fun getMilestones(): List<WorkflowMilestone> {
        val current = workflow ?: run {
            Log.w(TAG, "getMilestones: invalid workflow!")
            return emptyList()
        }
        return current.milestones
    }

    /**
     * Ends all three subscriptions. Stopping roles also drops every role listener, so role
     * listeners must call subscribeRoles again afterwards.
     */
    override fun cleanup() {
        stopStepsSubscription()
        stopMilestonesSubscription()
        stopRolesSubscription()
    }

    /**
     * Sends the workflow id as the "workflow_id" data item rather than as the item id, unlike
     * removeFlowStep. Success is judged by codeType being SUCCESS; a null callback means the
     * result is dropped.
     */
    override fun skipFlowStep(step: WorkflowStep, callback: Callback<Void>?) {
        val req = JsonRequest("SKIP_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.addDataItem("workflow_id", workflow?.id)
        req.addDataItem("step_id", step.id)
        Log.i(TAG, "skipFlowStep(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Same shape as skipFlowStep, with no step id; the workflow is named only through the
     * "workflow_id" data item.
     */
    override fun cancelFlow(callback: Callback<Void>?) {
        val req = JsonRequest("CANCEL_WORKFLOW")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.addDataItem("workflow_id", workflow?.id)
        Log.i(TAG, "cancelFlow(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    override fun addFlowStep(
        step: WorkflowStep,
        data: NewWorkflowStepData,
        callback: Callback<Void>?
    ) {
        val req = JsonRequest("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("type", data.type)
        req.addDataItem("tmp_board_id", data.tempBinderId)
        req.addDataItem("tmp_board_view_token", data.viewToken)
        // A null insert position is sent as an empty string and a null parallel flag as false, so
        // both keys are always present.
        req.addDataItem("insert_after_step_id", data.insertAfterStepId ?: "")
        req.addDataItem("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)
        // The "outgoing" key is only included when outgoings is non-null.
        data.outgoings?.let {
            req.addDataItem("outgoing", it)
        }
        when (data.type) {
            // For these type codes actionObj must be a BinderTransaction; the cast throws
            // ClassCastException before anything is sent if it is not.
            20, 30, 31, 40, 41, 70, 73, 74 -> {
                val tx = data.actionObj as BinderTransaction
                req.addDataItem("name", tx.title)
                val txJson = JSONObject()
                try {
                    if (!TextUtils.isEmpty(tx.title)) {
                        txJson.put("title", tx.title)
                    }
                    tx.subtitle?.let {
                        txJson.put("sub_title", it)
                    }
                    if (tx.expiryDate != 0L) {
                        txJson.put("expiration_date", tx.expiryDate)
                    }
                    if (!TextUtils.isEmpty(data.subType)) {
                        txJson.put("sub_type", data.subType)
                    }
                    val stepsJson = JSONArray()
                    txJson.put("sequence", tx.sequence)
                    // Assignees match steps by position: step i gets data.assignees[i]'s userId,
                    // or an empty string when the list is shorter. For example, three steps with
                    // two assignees send "" for the third step. Each assignee used must be a
                    // UserObject or the cast throws.
                    tx.steps.forEachIndexed { index, step ->
                        val stepJson = JSONObject().apply {
                            put("sequence", step.sequence)
                            put("order_number", step.orderNumber.toString())
                            put(
                                "assignee_user_id",
                                if (data.assignees.size > index) (data.assignees[index] as UserObject).userId else ""
                            )
                            put("actions", step.actionsAsJson)
                            // The "type" key is only written for transaction step type 100; steps
                            // of any other type omit it.
                            if (step.transactionStepType == 100) {
                                put("type", step.transactionStepType)
                            }
                        }
                        stepsJson.put(stepJson)
                    }
                    txJson.put("steps", stepsJson)
                    if (!TextUtils.isEmpty(data.customData)) {
                        txJson.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The transaction goes out as a JSON string inside the data item, not as a nested
                // object.
                req.addDataItem("transaction", txJson.toString())
            }
            // actionObj must be a SignatureFile, and it is also cast to BinderFile to read its
            // sequence. That second cast sits inside the try, so if it fails, the exception is
            // caught and the esign built so far is sent.
            50 -> {
                val sf = data.actionObj as SignatureFile
                val json = JSONObject()
                req.addDataItem("name", sf.name)
                try {
                    json.put("name", sf.name)
                    json.put("description", sf.description)
                    json.put("due_date", sf.dueDate)
                    json.put("sequence", (sf as BinderFile).sequence)
                    val signeesJson = JSONArray()
                    // Signees are written in orderedSignees order, each with its own sequence and
                    // its actor's userId.
                    for (signee in sf.orderedSignees) {
                        val signeeJson = JSONObject()
                        signeeJson.put("sequence", signee.sequence)
                        signeeJson.put("assignee_user_id", signee.actor.userId)
                        signeesJson.put(signeeJson)
                    }
                    // The array is never null, so the key is always added, as an empty array when
                    // there are no signees.
                    json.putOpt("signees", signeesJson)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                req.addDataItem("esign", json.toString())
            }
            60 -> {
                val todo = data.actionObj as BinderTodo
                req.addDataItem("name", todo.name)
                val todoJson = JSONObject()
                try {
                    if (!TextUtils.isEmpty(todo.name)) {
                        todoJson.put("name", todo.name)
                    }
                    todo.note?.let {
                        todoJson.put("note", it)
                    }
                    if (todo.dueDate != 0L) {
                        todoJson.put("due_date", todo.dueDate)
                    }
                    todoJson.put("editable_editor_type", todo.editableEditorType)
                    todoJson.put("completable_editor_type", todo.completableEditorType)
                    val assigneeUserId =
                        if (data.assignees.isNotEmpty()) (data.assignees[0] as UserObject).userId else ""
                    todoJson.put("assignee_user_id", assigneeUserId)
                    todoJson.put("sequence", todo.sequence)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                req.addDataItem("todo", todoJson.toString())
            }
            else -> {
                Log.w(TAG, "addFlowStepAfter: step type not supported!")
            }
        }

        Log.d(TAG, "addFlowStepAfter: req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            Log.d(TAG, "addFlowStepAfter: resp={}", response)
            // Success here is decided by isRequestSuccess rather than by comparing codeType, as
            // the same pattern is used in the milestone create/update calls.
            if (response.isRequestSuccess) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Unlike skipFlowStep, the workflow id is sent as the item id and the step id as the only data
     * item.
     */
    override fun removeFlowStep(step: WorkflowStep, callback: Callback<Void>?) {
        val req = JsonRequest("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("step_id", step.id)
        Log.i(TAG, "removeFlowStep(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * The description key is left out when the description is empty or null; the order number is
     * sent as its toString() text.
     */
    override fun createMilestone(data: NewMilestoneData, callback: Callback<Void>?) {
        Log.d(TAG, "createMilestone: ")
        val req = JsonRequest("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            req.addDataItem("description", data.description)
        }
        req.addDataItem("order_number", data.orderNum.toString())
        Log.d(TAG, "createMilestone: req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            Log.d(TAG, "createMilestone: resp={}", response)
            if (response.isRequestSuccess) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Only fields that differ from the milestone's current values are included, compared with
     * null-safe equality. If neither field changed, the request is still sent carrying just
     * milestone_id. A null new value that differs from the current one is sent as null.
     */
    override fun updateMilestone(
        milestone: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: Callback<Void>?
    ) {
        Log.d(TAG, "updateMilestone: newTitle=$newTitle, newDescription=$newDescription")
        val req = JsonRequest("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        if (milestone.name != newTitle) {
            Log.d(TAG, "updateMilestone: name changed")
            req.addDataItem("name", newTitle)
        }
        if (milestone.description != newDescription) {
            Log.d(TAG, "updateMilestone: description changed")
            req.addDataItem("description", newDescription)
        }
        req.addDataItem("milestone_id", milestone.id)
        Log.d(TAG, "updateMilestone: req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            Log.d(TAG, "updateMilestone: resp={}", response)
            if (response.isRequestSuccess) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    override fun removeMilestone(milestone: WorkflowMilestone, callback: Callback<Void>?) {
        Log.d(TAG, "removeMilestone: ")
        val req = JsonRequest("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        req.addDataItem("milestone_id", milestone.id)
        Log.i(TAG, "removeMilestone(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * An empty list completes immediately through onSuccess without sending anything. Otherwise
     * every step gets a new order number, and all of them go in one batch request. For example,
     * base 250 with three steps gives 350, 450 and 550, sent as "350.0", "450.0" and "550.0".
     */
    override fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }
        val req = JsonRequest("BATCH_UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.setItemId(workflow?.id)
        val stepArray = JSONArray()
        var nextOrderNum = baseOrderNumber
        // Each step gets an order number 100 above the previous one, starting above the base.
        steps.forEach { step ->
            nextOrderNum += 100
            appendStepOrder(nextOrderNum, stepArray, step)
        }
        req.addDataItem("steps", stepArray)
        // This flag is an option item, not a data item; updateFlowStatus and
        // updateWorkflowOutgoing set it too.
        req.addOptionItem("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * The status int is passed through unchecked, and the workflow id is sent as a data item
     * instead of the item id.
     */
    override fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")
        val req = JsonRequest("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(workflow?.objectId)
        req.addDataItem("workflow_id", workflow?.id)
        req.addDataItem("workflow_status", newStatus)
        req.addOptionItem("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        sdk.sendRequest(req) { response, requestId ->
            if (response.codeType === ResponseCodeType.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * The first listener starts the shared subscription; later listeners only join the set and are
     * notified by the same subscription.
     */
    override fun subscribeRoles(listener: OnBinderWorkflowRolesCallback) {
        rolesCallbacks.add(listener)
        if (rolesRequestId == null) {
            startRolesSubscription()
        }
    }

    /**
     * Removing the last listener stops the subscription. Removing a listener that was never added
     * changes nothing unless the set is already empty.
     */
    override fun unsubscribeRoles(listener: OnBinderWorkflowRolesCallback) {
        rolesCallbacks.remove(listener)
        if (rolesCallbacks.isEmpty() && rolesRequestId != null) {
            stopRolesSubscription()
        }
    }

    /**
     * Each label gets a new lowercase UUID as its internal name, so the same label may be added
     * more than once. For example, ["A","B"] sends two ADD entries with different random names in
     * one request.
     */
    override fun addRole(roleLabels: List<String>, callback: Callback<Void>?) {
        sendVariableUpdate(callback) { req ->
            val list = JSONArray()
            roleLabels.forEach {
                val uniqueRoleName = UUID.randomUUID().toString().lowercase()
                list.put(org.json.JSONObject().put("name", uniqueRoleName).put("label", it))
            }
            req.addDataItem("ADD", list)
        }
    }

    /**
     * Identifies the role by its existing name and sends the replacement label under the UPDATE
     * key.
     */
    override fun updateRole(roleName: String, roleLabel: String, callback: Callback<Void>?) {
        sendVariableUpdate(callback) { req ->
            val list = JSONArray()
            list.put(org.json.JSONObject().put("name", roleName).put("label", roleLabel))
            req.addDataItem("UPDATE", list)
        }
    }

    /**
     * Deletion needs only the role name; the entry carries no label.
     */
    override fun deleteRole(roleName: String, callback: Callback<Void>?) {
        sendVariableUpdate(callback) { req ->
            val list = JSONArray()
            list.put(org.json.JSONObject().put("name", roleName))
            req.addDataItem("DELETE", list)
        }
    }

    /**
     * Each map entry becomes one {name, string_value} item under UPDATE, the same key updateRole
     * uses. An empty map sends an empty UPDATE array.
     */
    override fun assignRoles(
        roleName2StringValues: Map<String, String>,
        callback: Callback<Void>?
    ) {
        sendVariableUpdate(callback) { req ->
            val list = JSONArray()
            roleName2StringValues.entries.forEach {
                list.put(JSONObject().put("name", it.key).put("string_value", it.value))
            }
            req.addDataItem("UPDATE", list)
        }
    }

    /**
     * The steps array is passed through as given, including null.
     */
    override fun updateWorkflowOutgoing(steps: JSONArray?, callback: Callback<Void>?) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val requestId = UUID.randomUUID().toString()
        val request = JsonRequest("UPDATE_WORKFLOW_STEP_OUTGOING")
        request.addOptionItem("supress_feed", true)
        request.setRequestId(requestId)
        request.setObjectId(workflow?.objectId)
        request.setItemId(workflow?.id)
        request.addDataItem("steps", steps)
        Log.i(TAG, "updateWorkflowOutgoing(), request={}", request)
        sdk.sendRequest(request) { response, id ->
            Log.i(TAG, "updateWorkflowOutgoing(), response={}", response)
            if (response.codeType === ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * unregisterSubscribeListener is only called when an id exists, and clearing the id afterwards
     * makes a second call do nothing.
     */
    private fun stopStepsSubscription() {
        if (!TextUtils.isEmpty(stepsRequestId)) {
            sdk.unregisterSubscribeListener(stepsRequestId)
            stepsRequestId = null
        }
    }

    private fun stopMilestonesSubscription() {
        if (!TextUtils.isEmpty(milestonesRequestId)) {
            sdk.unregisterSubscribeListener(milestonesRequestId)
            milestonesRequestId = null
        }
    }

    /**
     * Sorts one push into created, updated and deleted lists by each entry's operation. ADD reuses
     * an existing object via getOrPut, so repeating ADD for a known id reports the same instance.
     * UPDATE or DELETE for an unknown id, and any other operation, are ignored. For example, [ADD
     * a, UPDATE unknown b, DELETE known c] reports created [a] and deleted [c]. Responses that are
     * not successful are dropped without a callback.
     */
    private fun handleStepsUpdate(response: JsonResponse?) {
        response ?: run {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }
        Log.d(TAG, "handleStepsUpdates: $response")
        if (response.codeType === ResponseCodeType.SUCCESS) {
            val updatedSteps = ArrayList<WorkflowStep>()
            val createdSteps = ArrayList<WorkflowStep>()
            val deletedSteps = ArrayList<WorkflowStep>()
            // When the response has no "steps" list, datas is null and nothing is reported.
            val datas = response.datas.datasWithKey(RESP_STEPS)
            datas?.forEach {
                val stepId = it.stringValueWithKey(RESP_STEP_ID)
                val op = it.stringValueWithKey(RESP_OPERATION)
                when (op) {
                    "ADD" -> {
                        val step =
                            stepsById.getOrPut(stepId) { WorkflowStep(workflow?.objectId, stepId) }
                        createdSteps.add(step)
                    }
                    "UPDATE" -> {
                        stepsById[stepId]?.let { step ->
                            updatedSteps.add(step)
                        }
                    }
                    "DELETE" -> {
                        val step = stepsById.remove(stepId)
                        step?.let { deletedSteps.add(it) }
                    }
                }
            }
            // Callbacks fire in the fixed order created, updated, deleted, and only for non-empty
            // lists.
            if (createdSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsCreated(createdSteps)
            }
            if (updatedSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsUpdated(updatedSteps)
            }
            if (deletedSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsDeleted(deletedSteps)
            }
        }
    }

    /**
     * Puts a new WorkflowStep in for every returned id, replacing any object handed out earlier
     * for that id. It then reports every value in the map as a new ArrayList, so later changes to
     * the map do not change the list the caller got. mutableMapOf keeps insertion order, so a
     * replaced id stays in its first position.
     */
    private fun handleStepsResponse(
        response: JsonResponse?,
        callback: Callback<List<WorkflowStep>>?
    ) {
        response ?: run {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.codeType === ResponseCodeType.SUCCESS) {
            val datas = response.datas.datasWithKey(RESP_STEPS)
            datas?.forEach {
                val stepId = it.stringValueWithKey(RESP_STEP_ID)
                stepsById[stepId] = WorkflowStep(workflow?.objectId, stepId)
            }
            callback?.onCompleted(ArrayList(stepsById.values))
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Mirrors handleStepsUpdate for milestones, keyed by milestone id, and reports to
     * milestonesCallback.
     */
    private fun handleMilestonesUpdate(response: JsonResponse?) {
        response ?: run {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleMilestonesUpdates: $response")
        if (response.codeType === ResponseCodeType.SUCCESS) {
            val updatedMilestones = ArrayList<WorkflowMilestone>()
            val createdMilestones = ArrayList<WorkflowMilestone>()
            val deletedMilestones = ArrayList<WorkflowMilestone>()
            val datas = response.datas.datasWithKey(RESP_MILESTONES)
            datas?.forEach {
                val milestoneId = it.stringValueWithKey(RESP_MILESTONE_ID)
                val op = it.stringValueWithKey(RESP_OPERATION)
                when (op) {
                    "ADD" -> {
                        val milestone = milestonesById.getOrPut(milestoneId) {
                            WorkflowMilestone(
                                workflow?.objectId,
                                milestoneId
                            )
                        }
                        createdMilestones.add(milestone)
                    }
                    "UPDATE" -> {
                        milestonesById[milestoneId]?.let { step ->
                            updatedMilestones.add(step)
                        }
                    }
                    "DELETE" -> {
                        val step = milestonesById.remove(milestoneId)
                        step?.let { deletedMilestones.add(it) }
                    }
                }
            }
            if (createdMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesCreated(createdMilestones)
            }
            if (updatedMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesUpdated(updatedMilestones)
            }
            if (deletedMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesDeleted(deletedMilestones)
            }
        }
    }

    /**
     * Like handleStepsResponse, this writes into milestonesById without clearing it first, so
     * earlier ids remain in the reported list.
     */
    private fun handleMilestonesResponse(
        response: JsonResponse?,
        callback: Callback<List<WorkflowMilestone>>?
    ) {
        response ?: run {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.codeType === ResponseCodeType.SUCCESS) {
            val datas = response.datas.datasWithKey(RESP_MILESTONES)
            datas?.forEach {
                val id = it.stringValueWithKey(RESP_MILESTONE_ID)
                milestonesById[id] = WorkflowMilestone(workflow?.objectId, id)
            }
            callback?.onCompleted(ArrayList(milestonesById.values))
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }

    /**
     * The id is set before the listener is registered and the request is sent, so subscribeRoles
     * sees a running subscription from here on.
     */
    private fun startRolesSubscription() {
        rolesRequestId = UUID.randomUUID().toString()
        val req = JsonRequest("RETRIEVE_LIST").apply {
            setRequestId(rolesRequestId)
            setObjectId(workflow?.objectId)
            setItemId(workflow?.id)
            addDataItem(RESP_PROPERTY, "variables")
            setSubscribe(true)
        }
        sdk.registerSubscribeListener(rolesRequestId,
            object : MxBinderSdk.OnSubscribeListener {
                // The first reply is ignored, so listeners hear nothing until the first push
                // arrives.
                override fun onExecute(resp: JsonResponse, reqId: String) {
                    // nothing
                }

                override fun onResponse(resp: JsonResponse, reqId: String) {
                    Log.d(TAG, "subscribeRoles(), resp={}", resp)
                    // Listeners get only a signal, with no data, and must re-read the roles
                    // themselves. Iterating over a copy lets a listener unsubscribe inside the
                    // callback without changing the set being looped over.
                    rolesCallbacks.toList().forEach {
                        it.onWorkflowRolesUpdated()
                    }
                }
            })
        Log.d(TAG, "subscribeRoles(), req={}", req)
        sdk.sendLongRequest(req)
    }

    /**
     * Unregisters the listener, clears the id and drops every role listener, so the next
     * subscribeRoles starts a new subscription.
     */
    private fun stopRolesSubscription() {
        sdk.unregisterSubscribeListener(rolesRequestId)
        rolesRequestId = null
        rolesCallbacks.clear()
    }

    /**
     * Builds the shared UPDATE_WORKFLOW_VARIABLE request, lets the caller's lambda add the ADD,
     * UPDATE or DELETE payload, then routes the reply through onUpdateVariableResult. Being
     * inline, the lambda runs directly in the caller's body.
     */
    private inline fun sendVariableUpdate(
        callback: Callback<Void>?,
        addDataItem: (req: JsonRequest) -> Unit
    ) {
        val req = JsonRequest("UPDATE_WORKFLOW_VARIABLE").apply {
            setRequestId(UUID.randomUUID().toString())
            setObjectId(workflow?.objectId)
            setItemId(workflow?.id)
        }
        addDataItem(req)
        Log.d(TAG, "updateVariable, req=" + req)
        sdk.sendRequest(req) { resp, requestId ->
            onUpdateVariableResult(callback, resp, requestId)
        }
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"

        private const val RESP_STEPS = "steps"
        private const val RESP_MILESTONES = "milestones"
        private const val RESP_PROPERTY = "property"
        private const val RESP_STEP_ID = "id"
        private const val RESP_MILESTONE_ID = "id"
        private const val RESP_OPERATION = "operation"

        /**
         * Writes one {step_id, order_number} entry, with the number as Float text, for example
         * 350f becomes "350.0".
         */
        private fun appendStepOrder(orderNum: Float, stepArray: JSONArray, step: EntityBase) {
            val orderItem = JSONObject().apply {
                put("step_id", step.id)
                put("order_number", orderNum.toString())
            }
            stepArray.put(orderItem)
        }

        /**
         * The response is logged even when callback is null; after that, a null callback means
         * nothing else happens.
         */
        private fun onUpdateVariableResult(
            callback: Callback<Void>?,
            response: JsonResponse,
            requestId: String?
        ) {
            Log.d(TAG, "updateVariable, resp=" + response)
            if (callback == null) return
            if (response.isRequestSuccess) {
                callback.onCompleted(null)
            } else {
                callback.onError(response.errorCode, response.errorDescription)
            }
        }
    }
}
