/*
 * A singleton that builds JSON requests for portal and workflow operations, sends them through the
 * SDK returned by SdkFactory, and turns each asynchronous reply into a coroutine result or a
 * callback. The suspending functions wrap sendRequest in suspendCancellableCoroutine. A SUCCESS
 * code resumes with the parsed value, and any other code resumes with a PortalException carrying
 * the server's error code and description. createPortal picks one of three private register
 * builders according to which credential it was given. Each builder hands its reply to a matching
 * handler, which extracts user_id, org_id and access_token into a RegisterResponse. Every request
 * gets a fresh random UUID as its request id.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.ArrayList
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray

/**
 * The object implements BizPortalInteractor and keeps no per-call state. Its only fields are TAG
 * and the mutable lookup server below.
 */
object BizPortalManager : BizPortalInteractor {

    private const val TAG = "BizPortalManager"
    @JvmField
    var LOOKUP_DOMAIN_SERVER = "account.portal.example"
    /**
     * Suspends until the server replies. On success with a data section it returns a BinderObject
     * built from board_id. On success without data it returns null. Any other code throws
     * PortalException.
     */
    suspend fun createFlowWorkspace(data: CreateFlowData): BinderObject?  = suspendCancellableCoroutine {
        Log.d(TAG, "createFlowWorkspace: ")
        val req = JsonRequest("USE_WORKFLOW_TEMPLATE")
        val corrID = UUID.randomUUID().toString()
        req.requestId = corrID
        // The request is addressed to the signed-in user's id, so a current user must be present
        // when this runs.
        req.objectId = MyProfileInteractorImpl.getInstance().currentUser.userId
        // TextUtils.isEmpty is true for both null and "", so each optional field is left out of
        // the request rather than sent empty.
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
        // These four items are sent on every call, whatever their values.
        req.addDataItem("no_owner", data.noOwner)
        // The welcome message is trimmed before sending, so "  Hi  " goes out as "Hi".
        req.addDataItem("welcome_msg", data.welcomeMessage.trim())
        req.addDataItem("copy_board_thumbnail", data.copyBoardThumbnail)
        req.addDataItem("copy_board_banner", data.copyBoardBanner)
        req.addDataItem("save_as_temp_board", true)

        // The array is attached only when it holds at least one entry, so an empty variables array
        // never reaches the request.
        val variables = JSONArray()
        if(data.assignedRoles.isEmpty()) {

        }

        if (variables.length() > 0) {
            req.addDataItem("variables", variables)
        }

        Log.d(TAG, "useTemplate: req=${req}")
        // The listener receives the single reply for this request and completes the suspended
        // continuation from it.
        SdkFactory.getBinderSdk().sendRequest(req,
            object : MxBinderSdk.OnResponseListener {
                override fun onResponse(resp: JsonResponse, reqID: String?) {
                    if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                        Log.d(TAG, "useTemplate: success")
                        val data = resp.datas
                        if (data != null) {
                            val boardId =
                                data.stringValueWithKey("board_id")
                            // The second argument of resume is the cancellation handler; null
                            // means no cleanup runs if the coroutine was already cancelled.
                            it.resume(BinderObject(boardId), null)
                        } else {
                            it.resume(null, null)
                        }
                    } else {
                        Log.e(TAG, "useTemplate: errorCode=${resp.errorCode}, message=${resp.errorDescription}")
                        // Server failures surface to the caller as PortalException rather than as
                        // a null result.
                        it.resumeWithException(PortalException(resp.errorCode, resp.errorDescription))
                    }
                }
            })
    }

    /**
     * Builds a REGISTER_ORG_WITH_VERIFICATION_CODE request and sends the reply to
     * handleEmailRegisterResponse. verifyCode?.x yields null when verifyCode is null, and that
     * null is passed to addDataItem; createPortal only calls this with a non-null code.
     */
    private fun registerWithEmail(
        data: PortalData,
        lookupDomainServer: String,
        verifyCode: EmailVerificationCode?,
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "registerWithEmail: ")
        val req: JsonRequest =
            JsonRequest("REGISTER_ORG_WITH_VERIFICATION_CODE")
        req.requestId = UUID.randomUUID().toString()
        req.addDataItem("verification_code_type", "email")
        req.addDataItem("verification_code", verifyCode?.verificationCode)
        req.addDataItem("email", verifyCode?.email)
        req.addDataItem("first_name", data.firstName)
        req.addDataItem("last_name", data.lastName)
        req.addDataItem("full_name", data.fullName)
        req.addDataItem("org_name", data.portalName)
        req.addDataItem("org_domain", data.portalDomain)
        // The passcode is added only when pwd is non-null. An empty string is still sent.
        data.pwd?.let {
            req.addDataItem("passcode", it)
        }
        // The lookup server is placed in the request's options, not in its data items.
        req.addOptionItem("domain", lookupDomainServer)
        SdkFactory.getBinderSdk().sendRequest(
            req,
            MxBinderSdk.OnResponseListener { resp, corrID ->
                handleEmailRegisterResponse(onSuccess, onFailure, resp, corrID)
            }
        )
    }

    /**
     * Same shape as the email path, but it sends apple_jwt in place of the verification code and
     * email. The reply goes to handleAppleRegisterResponse.
     */
    private fun registerWithAppleJwt(
        data: PortalData,
        lookupDomainServer: String,
        jwt: String?,
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "registerWithAppleJwt: ")
        val req: JsonRequest =
            JsonRequest("REGISTER_ORG_WITH_APPLE_JWT")
        req.requestId = UUID.randomUUID().toString()
        req.addDataItem("first_name", data.firstName)
        req.addDataItem("last_name", data.lastName)
        req.addDataItem("full_name", data.fullName)
        req.addDataItem("org_name", data.portalName)
        req.addDataItem("apple_jwt", jwt)
        req.addDataItem("org_domain", data.portalDomain)
        data.pwd?.let {
            req.addDataItem("passcode", it)
        }
        req.addOptionItem("domain", lookupDomainServer)

        SdkFactory.getBinderSdk().sendRequest(
            req,
            MxBinderSdk.OnResponseListener { resp, corrID ->
                handleAppleRegisterResponse(onSuccess, onFailure, resp, corrID)
            }
        )
    }

    /**
     * Same shape as the Apple path, but it sends google_jwt. The reply goes to
     * handleGoogleRegisterResponse.
     */
    private fun registerWithGoogleJwt(
        data: PortalData,
        lookupDomainServer: String,
        jwt: String?,
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "registerWithGoogleJwt: ")
        val req: JsonRequest =
            JsonRequest("REGISTER_ORG_WITH_GOOGLE_JWT")
        req.requestId = UUID.randomUUID().toString()
        req.addDataItem("first_name", data.firstName)
        req.addDataItem("last_name", data.lastName)
        req.addDataItem("full_name", data.fullName)
        req.addDataItem("org_name", data.portalName)
        req.addDataItem("google_jwt", jwt)
        req.addDataItem("org_domain", data.portalDomain)
        data.pwd?.let {
            req.addDataItem("passcode", it)
        }
        req.addOptionItem("domain", lookupDomainServer)

        SdkFactory.getBinderSdk().sendRequest(
            req,
            MxBinderSdk.OnResponseListener { resp, corrID ->
                handleGoogleRegisterResponse(onSuccess, onFailure, resp, corrID)
            }
        )
    }

    /**
     * On SUCCESS it builds a RegisterResponse from user_id, org_id and access_token. If the data
     * section is null, all three are null, yet onSuccess is still called. Any other code forwards
     * the error code and description to onFailure.
     */
    private fun handleEmailRegisterResponse(
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit,
        resp: JsonResponse,
        corrID: String?
    ) {
        if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val data = resp.datas
            val userId =
                data?.stringValueWithKey("user_id")
            val orgId =
                data?.stringValueWithKey("org_id")
            val accessToken =
                data?.stringValueWithKey("access_token")
            onSuccess(
                RegisterResponse(
                    userId,
                    orgId,
                    accessToken
                )
            )
        } else {
            onFailure(resp.errorCode, resp.errorDescription)
        }
    }

    /**
     * Same extraction as the email handler, but it first logs the response code type.
     */
    private fun handleAppleRegisterResponse(
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit,
        resp: JsonResponse,
        corrID: String?
    ) {
        Log.d(TAG, "registerWithAppleJwt: codeType=${resp.codeType}")
        if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val data = resp.datas
            val userId =
                data?.stringValueWithKey("user_id")
            val orgId =
                data?.stringValueWithKey("org_id")
            val accessToken =
                data?.stringValueWithKey("access_token")
            onSuccess(
                RegisterResponse(
                    userId,
                    orgId,
                    accessToken
                )
            )
        } else {
            onFailure(resp.errorCode, resp.errorDescription)
        }
    }

    /**
     * Same extraction as the email handler, but it first logs the response code type.
     */
    private fun handleGoogleRegisterResponse(
        onSuccess: (RegisterResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit,
        resp: JsonResponse,
        corrID: String?
    ) {
        Log.d(TAG, "registerWithGoogleJwt: codeType=${resp.codeType}")
        if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val data = resp.datas
            val userId =
                data?.stringValueWithKey("user_id")
            val orgId =
                data?.stringValueWithKey("org_id")
            val accessToken =
                data?.stringValueWithKey("access_token")
            onSuccess(
                RegisterResponse(
                    userId,
                    orgId,
                    accessToken
                )
            )
        } else {
            onFailure(resp.errorCode, resp.errorDescription)
        }
    }

    /**
     * Resumes with true on SUCCESS and never returns false. Every non-success code is thrown as
     * PortalException, so callers must catch it to handle a negative answer.
     */
    override suspend fun checkPortalAvailability(portalDomain: String): Boolean =
        suspendCancellableCoroutine {
            val req: JsonRequest = JsonRequest("CHECK_DOMAIN_AVAILABLITY")
            val corrID = UUID.randomUUID().toString()
            req.requestId = corrID
            req.addDataItem("org_domain", portalDomain)
            req.addOptionItem(
                "domain",
                LOOKUP_DOMAIN_SERVER
            )
            SdkFactory.getBinderSdk().sendRequest(
                req,
                object : MxBinderSdk.OnResponseListener {
                    override fun onResponse(resp: JsonResponse, reqID: String?) {
                        if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                            it.resume(true)
                        } else {
                            it.resumeWithException(
                                PortalException(
                                    resp.errorCode,
                                    resp.errorDescription
                                )
                            )
                        }
                    }
                }
            )
        }

    /**
     * Credentials are tried in a fixed order: email, then Apple, then Google. For example, if both
     * emailVerification and appleJwt are supplied, only the email path runs. A null or empty JWT
     * is skipped because of TextUtils.isEmpty.
     */
    override suspend fun createPortal(
        data: PortalData,
        emailVerification: EmailVerificationCode?,
        appleJwt: String?,
        googleJwt: String?
    ): RegisterResponse? = suspendCancellableCoroutine { continuation ->
        if (emailVerification != null) {
            // The success and failure lambdas map the callback style of the register helpers onto
            // this continuation. Exactly one of them runs per reply.
            registerWithEmail(data, LOOKUP_DOMAIN_SERVER, emailVerification, {
                continuation.resume(it)
            }, { errorCode, errorDesc ->
                continuation.resumeWithException(PortalException(errorCode, errorDesc))
            })
        } else if (!TextUtils.isEmpty(appleJwt)) {
            registerWithAppleJwt(data, LOOKUP_DOMAIN_SERVER, appleJwt, {
                continuation.resume(it)
            }, { errorCode, errorDesc ->
                continuation.resumeWithException(PortalException(errorCode, errorDesc))
            })
        } else if (!TextUtils.isEmpty(googleJwt)) {
            registerWithGoogleJwt(data, LOOKUP_DOMAIN_SERVER, googleJwt, {
                continuation.resume(it)
            }, { errorCode, errorDesc ->
                continuation.resumeWithException(PortalException(errorCode, errorDesc))
            })
        } else {
            // With no usable credential, no request is sent and the caller receives null
            // immediately.
            continuation.resume(null)
        }
    }

    /**
     * The request is addressed to the current user's org through objectId, while the org_id data
     * item carries templateOrgId, which may be a different org. Each template found is wrapped as
     * UserBinder(current orgId, id). A success with no data section yields an empty list.
     */
    override suspend fun queryTemplateList(
        templateOrgId: String,
        filterGallery: Boolean
    ): List<UserBinder> = suspendCancellableCoroutine {
        Log.d(TAG, "queryTemplateList: ")
        val req = JsonRequest("LIST_WORKFLOW_TEMPLATES")
        val corrID = UUID.randomUUID().toString()
        req.requestId = corrID
        val orgId = MyProfileInteractorImpl.getInstance().orgId
        req.objectId = orgId
        req.addDataItem("org_id", templateOrgId)
        // The filter_gallery key is sent only when filterGallery is true. When it is false, the
        // key is omitted rather than sent as false.
        if (filterGallery) {
            req.addDataItem("filter_gallery", true)
        }
        Log.d(TAG, "queryTemplateList, req=$req")
        SdkFactory.getBinderSdk().sendRequest(
            req,
            object : MxBinderSdk.OnResponseListener {
                override fun onResponse(resp: JsonResponse, reqID: String?) {
                    Log.d(TAG, "queryTemplateList, response=$resp")
                    if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                        val templateList: MutableList<UserBinder> = ArrayList()
                        val data = resp.datas
                        if (data != null) {
                            val list =
                                data.datasWithKey("workflow_templates")
                            // Each entry in workflow_templates contributes one UserBinder, and the
                            // list keeps the server's order.
                            for (item in list) {
                                val id = item.stringValueWithKey("id")
                                templateList.add(UserBinder(orgId, id))
                            }
                        }
                        it.resume(templateList, null)
                    } else {
                        it.resumeWithException(PortalException(resp.errorCode, resp.errorDescription))
                    }
                }
            }
        )
    }

    /**
     * Starts createFlowWorkspace in the given scope and returns without waiting. Cancelling the
     * scope cancels the suspended request wait. A PortalException thrown inside goes to the
     * scope's exception handling, not to this caller.
     */
    override fun launchWorkspace(coroutineScope: CoroutineScope, data: CreateFlowData) {
        Log.d(TAG, "launchWorkspace: data=$data")
        coroutineScope.launch {
            val result = createFlowWorkspace(data)
        }
    }
}
