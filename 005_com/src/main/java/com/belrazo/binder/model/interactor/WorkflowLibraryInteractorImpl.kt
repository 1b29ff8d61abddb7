/*
 * Lists workflow templates for the current user and the org, and sends requests that create a flow
 * from a template or copy one, all through a lazily obtained binder SDK. The two listing functions
 * wrap the SDK's callback-based sendRequest in suspendCancellableCoroutine; retrieveTemplates and
 * retrieveFolderTemplates run them in MainScope coroutines and report to an Interactor.Callback,
 * turning PortalException into onError. Each listing clears and refills a shared map keyed by
 * template id, so the newest response replaces earlier results. useTemplate builds its JsonRequest
 * field by field from CreateFlowData, and its response handler deletes the board named in an
 * exceed-limit error.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkErrors
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserObject
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "WorkflowLibraryInteractor"

class WorkflowLibraryInteractorImpl : WorkflowLibraryInteractor {

    /**
     * Keyed by template id and refilled by every successful retrieveUserTemplates response, so it
     * holds only the latest list; orgTemplates works the same way for retrieveOrgTemplates.
     */
    val userTemplates = mutableMapOf<String, UserBinder>()
    val orgTemplates = mutableMapOf<String, UserBinder>()
    /**
     * Deferred so that SdkFactory.getBinderSdk() runs on first use rather than at construction;
     * every later access returns the same instance.
     */
    private val binderSdkLazy = lazy { SdkFactory.getBinderSdk() }
    private val binderSdk: MxBinderSdk
        get() {
            return binderSdkLazy.value
        }

    override fun retrieveTemplates(callback: Interactor.Callback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        // A new scope is made per call and not kept, so nothing here cancels the coroutine once it
        // is launched.
        MainScope().launch {
            try {
                // The requests run one after the other; if the user request fails, the org request
                // is never sent and onError gets the user error. On success, user templates come
                // first in the combined list.
                val userList = retrieveUserTemplates()

                val orgList = retrieveOrgTemplates()

                callback?.onCompleted(userList + orgList)
            } catch (e: PortalException) {
                // Only PortalException is caught here; other exception types are not handled by
                // this block.
                callback?.onError(e.code, e.message)
            }
        }
    }

    override fun retrieveFolderTemplates(folder: UserBinder?, callback: Interactor.Callback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        MainScope().launch {
            try {
                // A null folder sends no parent folder filter, so the whole org list is requested.
                val orgList = retrieveOrgTemplates(folder)
                callback?.onCompleted(orgList)
            } catch (e: PortalException) {
                callback?.onError(e.code, e.message)
            }
        }
    }

    override fun useTemplate(data: CreateFlowData, callback: Interactor.Callback<String>?) {
        Log.d(TAG, "useTemplate: data=$data")
        val req = JsonRequest("USE_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = MyProfileInteractorImpl.getInstance().currentUser.userId

        // Optional text fields are added only when non-empty, so an empty topic or description is
        // left out of the request entirely.
        if (!TextUtils.isEmpty(data.templateId)) {
            req.addDataItem("template_board_id", data.templateId)
        }

        if (!TextUtils.isEmpty(data.topic)) {
            req.addDataItem("name", data.topic)
        }

        if (!TextUtils.isEmpty(data.templateViewToken)) {
            req.addDataItem("viewtoken", data.templateViewToken)
        }

        if (!TextUtils.isEmpty(data.description)) {
            req.addDataItem("description", data.description)
        }

        req.addDataItem("save_as_temp_board", data.isTemp)

        // A negative value omits the field, while 0 is sent: -1 is dropped, 0 goes out as
        // archive_after 0.
        if (data.timeForArchiveAfterCompleted >= 0) {
            req.addDataItem("archive_after", data.timeForArchiveAfterCompleted)
        }

        var targetBoard: BinderObject? = null

        // The target board object is built from the id alone, and its members are read below when
        // deciding auto invites.
        if (!TextUtils.isEmpty(data.blankWorkspaceId)) {
            targetBoard = BinderObject(data.blankWorkspaceId)
            req.addDataItem("target_board_id", data.blankWorkspaceId)
        }

        // Zero means no existing flow, so the sequence is sent only when it is non-zero.
        if (data.existingFlowSequence != 0L) {
            req.addDataItem("target_workflow_sequence", data.existingFlowSequence)
        }

        req.addDataItem("no_owner", data.noOwner)

        // Sent even when empty; surrounding spaces are trimmed, so " Hi " goes out as "Hi".
        req.addDataItem("welcome_msg", data.welcomeMessage.trim())

        req.addDataItem("copy_board_thumbnail", data.copyBoardThumbnail)
        req.addDataItem("copy_board_banner", data.copyBoardBanner)

        val varArray = JSONArray()
        // Assigned roles win over plain variables: when assignedRoles has entries, data.variables
        // is not sent. Every role value must be a UserObject, or the cast below throws.
        if (data.assignedRoles.isNotEmpty()) {
            val members = targetBoard?.members
            data.assignedRoles.forEach { entry ->
                val obj = JSONObject()
                obj.put("variable_name", entry.key)
                val u = entry.value as UserObject
                obj.put("variable_value", u.userId)
                // Users already in the target board need no auto invite
                val existingUser = members?.firstOrNull { it.userId == u.userId }
                // True only when the role user was found among the target board's members; with no
                // target board the list is null and the flag is false.
                obj.put("no_auto_invite_role_user", existingUser != null)
                varArray.put(obj)
            }
        } else if (data.variables.isNotEmpty()) {
            data.variables.forEach { entry ->
                val obj = JSONObject()
                obj.put("variable_name", entry.key)
                obj.put("variable_value", entry.value)
                varArray.put(obj)
            }
        }

        // These typed variables are appended whichever branch above ran, and unlike the plain ones
        // they also carry variable_type.
        data.variables2.orEmpty().forEach { variable ->
            val obj = JSONObject()
            obj.put("variable_name", variable.name)
            obj.put("variable_type", variable.type)
            obj.put("variable_value", variable.getString_value())
            varArray.put(obj)
        }

        data.automationRoleEmailVariables.orEmpty().forEach { variable ->
            val obj = JSONObject()
            obj.put("variable_name", variable.name)
            obj.put("variable_type", variable.type)
            obj.put("variable_value", variable.getString_value())
            varArray.put(obj)
        }

        // The variables key is omitted when no entry was collected.
        if (varArray.length() > 0) {
            req.addDataItem("variables", varArray)
        }

        // Viewers
        data.addedViewers?.let {
            // User viewers and team viewers are checked separately, so either list may be sent
            // without the other.
            if (!it.userIds.isNullOrEmpty()) {
                req.addDataItem("viewers", it.userIds)
            }
            if (!it.teamIds.isNullOrEmpty()) {
                req.addDataItem("viewer_teams", it.teamIds)
            }
        }
        Log.d(TAG, "useTemplate: req=$req")

        binderSdk.sendRequest(req) { response, extra ->
            handleUseTemplateResponse(callback, response, extra)
        }
    }

    override fun copyTemplate(srcTemplate: UserBinder, asTemp: Boolean, callback: Interactor.Callback<String>?) {
        Log.d(TAG, "copyTemplate: ")
        val req = JsonRequest("COPY_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = MyProfileInteractorImpl.getInstance().currentUser.userId
        req.addDataItem("template_board_id", srcTemplate.binderId)
        // When the template has no workflow, the sequence value is null.
        req.addDataItem("workflow_sequence", srcTemplate.workflow?.sequence)
        req.addDataItem("save_as_temp_board", asTemp)

        Log.d(TAG, "copyTemplate, req={}", req)
        binderSdk.sendRequest(req) { response, extra ->
            handleCopyTemplateResponse(callback, response, extra)
        }
    }

    /**
     * Only SUCCESS and ERROR responses resume the coroutine; any other code type is ignored by
     * this callback.
     */
    suspend fun retrieveUserTemplates() = suspendCancellableCoroutine<List<UserBinder>> { cont ->
        val req = JsonRequest("RETRIEVE_LIST")
        req.requestId = UUID.randomUUID().toString()
        val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
        req.objectId = userId

        req.addDataItem("property", "workflow_templates")
        Log.d(TAG, "retrieveUserTemplates, req={}", req)
        binderSdk.sendRequest(req) { response, _ ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                // Clearing before refilling drops templates missing from this response; duplicate
                // ids collapse, so ids a, b, a give two entries in first-seen order, as
                // mutableMapOf keeps insertion order.
                userTemplates.clear()
                val datas = response.datas
                if (datas != null) {
                    datas.datasWithKey("workflow_templates").forEach {
                        val id = it.stringValueWithKey("id")
                        if (userTemplates[id] == null) {
                            userTemplates[id] = UserBinder(userId, id)
                        }
                    }
                }
                // toList returns a new list, so later changes to the map do not alter what the
                // caller received.
                cont.resume(userTemplates.values.toList(), null)
            } else if (response.codeType == JsonResponse.ResponseCodeType.ERROR) {
                cont.resumeWithException(PortalException(response.errorCode, response.errorDescription))
            }
        }
    }

    suspend fun retrieveOrgTemplates(folder: UserBinder? = null) = suspendCancellableCoroutine<List<UserBinder>> { cont ->
        val req = JsonRequest("LIST_WORKFLOW_TEMPLATES")
        req.requestId = UUID.randomUUID().toString()
        // Org templates are requested with the org id as object, and each UserBinder is built with
        // that org id instead of a user id.
        val orgId = MyProfileInteractorImpl.getInstance().orgId
        req.objectId = orgId
        folder?.let {
            req.addDataItem("parent_folder_board_id", it.binderId)
        }

        Log.d(TAG, "retrieveOrgTemplates, req={}", req)
        binderSdk.sendRequest(req) { response, _ ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                orgTemplates.clear()
                val datas = response.datas
                if (datas != null) {
                    datas.datasWithKey("workflow_templates").forEach {
                        val id = it.stringValueWithKey("id")
                        if (orgTemplates[id] == null) {
                            orgTemplates[id] = UserBinder(orgId, id)
                        }
                    }
                }
                cont.resume(orgTemplates.values.toList(), null)
            } else if (response.codeType == JsonResponse.ResponseCodeType.ERROR) {
                cont.resumeWithException(PortalException(response.errorCode, response.errorDescription))
            }
        }
    }

    private fun handleUseTemplateResponse(callback: Interactor.Callback<String>?, response: JsonResponse, extra: String?) {
        when (response.codeType) {
            JsonResponse.ResponseCodeType.SUCCESS -> {
                Log.d(TAG, "useTemplate: success")
                // The new board id comes from the response data; a missing or empty id is reported
                // as SDK_ERROR_NOT_FOUND instead of success.
                val boardId = response.datas.stringValueWithKey("board_id")
                if (!TextUtils.isEmpty(boardId)) {
                    callback?.onCompleted(boardId)
                } else {
                    callback?.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "empty board id")
                }
            }
            JsonResponse.ResponseCodeType.ERROR -> {
                Log.e(TAG, "useTemplate: errorCode=${response.errorCode}, message=${response.errorDescription}")
                // The caller is told about the error first; the board cleanup below runs
                // afterwards, and its outcome is only logged, never reported to the callback.
                callback?.onError(response.errorCode, response.errorDescription)
                val error = response.error
                // A board created before the failure is removed again
                if (response.errorCode == SdkErrors.SDK_ERROR_EXCEED_LIMIT && error != null) {
                    // Here the board id is read from the error object, not from the response data.
                    val boardId = error.stringValueWithKey("board_id")
                    Log.d(TAG, "useTemplate: boardId=$boardId")
                    if (!boardId.isNullOrEmpty()) {
                        val binderObject = BinderObject()
                        binderObject.objectId = boardId
                        // A minimal BinderObject with only the object id set is enough to drive
                        // the delete call.
                        BinderInteractorImpl(binderObject).deleteBinder(object : Interactor.Callback<Void> {
                            override fun onCompleted(response: Void?) {
                                Log.d(TAG, "deleteBinder: success")
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.d(TAG, "deleteBinder: errorCode=$errorCode, message=$message")
                            }

                        })
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun handleCopyTemplateResponse(callback: Interactor.Callback<String>?,
                                           response: JsonResponse,
                                           extra: String?) {
        // Unlike useTemplate, an empty board id is still passed to onCompleted, and every code
        // type other than SUCCESS is sent to onError.
        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val boardId = response.datas.stringValueWithKey("board_id")
            callback?.onCompleted(boardId)
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }
}
