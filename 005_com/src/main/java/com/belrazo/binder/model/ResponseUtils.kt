/*
 * Builds OnResponseListener instances that turn an SDK JsonResponse into a call on an
 * Interactor.Callback. Each listener first tests success, through isRequestSuccess or a codeType
 * of SUCCESS. On success it usually reads fields from the response data and calls onCompleted. On
 * failure it forwards errorCode with errorDescription, except in the 2FA-required case, which
 * forwards the error payload instead. Callbacks are nullable, so a null callback drops the
 * outcome. The login and 2FA listeners may hand the caller's callback to a delegate rather than
 * completing it themselves.
 */
package com.belrazo.binder.model

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.util.CoreSdkUtils
import com.belrazo.isdk.MxBinderSdk.OnResponseListener
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log

object ResponseUtils {

    /**
     * JvmStatic lets Java callers use these factories as static methods. Each call returns a new
     * listener that captures the given callbacks.
     */
    @JvmStatic
    fun responseWithLogin(
        callback: Interactor.Callback<Void>?,
        delegate: Interactor.Callback<Interactor.Callback<Void>>?
    ): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithLogin: response={}", response)
            if (response.isRequestSuccess) {
                // When a delegate is present, it receives the caller's callback and becomes
                // responsible for completing it. Only when the delegate is null is the callback
                // completed directly with null.
                delegate?.onCompleted(callback) ?: callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    /**
     * Has the same success path as responseWithLogin. Only the failure branch differs, depending
     * on the error code.
     */
    @JvmStatic
    fun responseWith2FA(
        callback: Interactor.Callback<Void>?,
        delegate: Interactor.Callback<Interactor.Callback<Void>>?
    ): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWith2FA: response={}", response)
            if (response.isRequestSuccess) {
                delegate?.onCompleted(callback) ?: callback?.onCompleted(null)
            } else {
                val errorCode = response.errorCode
                // 2087: the error payload itself is passed on as the description
                if (errorCode == SdkErrors.SDK_ERROR_2FA_REQUIRED) {
                    // A null error payload becomes an empty string, so onError always gets a
                    // non-null description here.
                    val error = response.getError() ?: ""
                    callback?.onError(errorCode, error.toString())
                } else {
                    callback?.onError(errorCode, response.errorDescription)
                }
            }
        }

    /**
     * For requests whose success carries no data. The Void callback is simply completed with null.
     */
    @JvmStatic
    fun responseWithNull(callback: Interactor.Callback<Void>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithNull: response={}", response)
            if (response.isRequestSuccess) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithBoard(callback: Interactor.Callback<BinderObject>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithBoard: response={}", response)
            if (response.isRequestSuccess) {
                // A missing datas or board_id leaves objectId empty, so success always delivers a
                // BinderObject and never null.
                val boardId = response.datas?.stringValueWithKey("board_id") ?: ""
                val board = BinderObject().apply { objectId = boardId }
                callback?.onCompleted(board)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithResourcePath(callback: Interactor.Callback<String>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithResourcePath: response={}", response)
            if (response.isRequestSuccess) {
                // Walks datas, then properties, then resource. A gap at any level yields an empty
                // string.
                val resource =
                    response.datas?.dataWithKey("properties")?.stringValueWithKey("resource")
                        ?: ""
                callback?.onCompleted(resource)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithAccessToken(callback: Interactor.Callback<String>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithAccessToken: response={}", response)
            if (response.isRequestSuccess) {
                // Unlike the resource path, the token has no default, so onCompleted may receive
                // null.
                val token = response.datas?.stringValueWithKey("access_token")
                callback?.onCompleted(token)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithVerifyLocalCode(callback: Interactor.Callback<BizGroupMember>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithVerifyLocalCode: response={}", response)
            if (response.isRequestSuccess) {
                val groupId = response.datas?.stringValueWithKey("group_id")
                val groupUserId = response.datas?.stringValueWithKey("group_user_id")
                // TextUtils.isEmpty treats null and empty alike. If either id is missing, the
                // callback still completes, but with null, instead of reporting an error.
                val user = if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupUserId)) null
                else BizGroupMember(groupId, groupUserId)
                callback?.onCompleted(user)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    /**
     * Unlike most listeners here, this one logs nothing and tests codeType against SUCCESS rather
     * than isRequestSuccess.
     */
    @JvmStatic
    fun responseWithGroupSearchMember(callback: Interactor.Callback<BizGroupMember>?): OnResponseListener =
        OnResponseListener { response, _ ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                // Only the first entry of group_users is used, and a missing or empty list
                // completes with null. The member's group id is the org id from the profile
                // singleton, not a value from the response.
                val result =
                    response.datas?.datasWithKey("group_users")
                        ?.takeIf { it.isNotEmpty() }
                        ?.get(0)
                        ?.let {
                            BizGroupMember(
                                MyProfileInteractorImpl.getInstance().orgId,
                                it.stringValueWithKey("id")
                            )
                        }
                callback?.onCompleted(result)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithNewTodo(
        binder: BinderObject,
        callback: Interactor.Callback<BinderTodo>?
    ): OnResponseListener =
        OnResponseListener { response, _ ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderTodoListInteractorImpl.handleCreateTodoResp(response, binder, callback)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithOrgList(callback: Interactor.Callback<List<String>>?): OnResponseListener =
        OnResponseListener { response, _ ->
            Log.d("ResponseUtils", "responseWithOrgList: response={}", response)
            if (response.isRequestSuccess) {
                // Reads data from the response itself rather than from datas. A null array becomes
                // an empty list.
                val result = response.stringArrayValueWithKey("data")
                callback?.onCompleted(result?.toList() ?: emptyList())
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }

    @JvmStatic
    fun responseWithSharedBoards(callback: Interactor.Callback<List<UserBinder>>?): OnResponseListener =
        OnResponseListener { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                val datas = response.datas
                val boards = mutableListOf<UserBinder>()
                // orEmpty turns a missing boards array into zero iterations, and the callback then
                // receives an empty list.
                for (data in datas?.datasWithKey("boards").orEmpty()) {
                    val boardId = data.stringValueWithKey("id")
                    val binder = UserBinder().apply {
                        setId(boardId)
                        // Each UserBinder gets its board id through setId and the current SDK user
                        // id as objectId before the checks below inspect it.
                        objectId = SdkFactory.getBinderSdk().userId
                    }
                    // Generic subscription, quick link subscription, ACD and SR boards are
                    // skipped. The remaining boards keep their response order.
                    if (CoreSdkUtils.isGenericSubscriptionBoard(binder)) {
                        continue
                    }
                    if (CoreSdkUtils.isQuickLinkSubscriptionBoard(binder)) {
                        continue
                    }
                    if (binder.isACD || binder.isSR) {
                        continue
                    }
                    boards.add(binder)
                }
                callback?.onCompleted(boards)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
}
