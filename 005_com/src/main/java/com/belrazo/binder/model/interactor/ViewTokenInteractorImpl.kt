package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.SdkErrors
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.AbsTodo
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "ViewTokenInteractor"

class ViewTokenInteractorImpl : ViewTokenInteractor {
    /**
     * Set only by init; reading it before init throws, so readBinder must not send a request
     * before init has run.
     */
    private lateinit var viewToken: String
    /**
     * Board resolved from the token. It is filled only by handleReadBinderResponse and never
     * cleared here, so after one successful read every call reuses it.
     */
    private var accessBinder: BinderObject? = null

    override fun init(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    override fun findTodoObject(sequence: Long, callback: Interactor.Callback<BinderTodo>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")
        accessBinder?.apply {
            val binder = this
            val interactor = BinderTodoListInteractorImpl().apply {
                this.init(binder, null)
            }
            interactor.retrieveAllTodoList(object : Interactor.Callback<List<AbsTodo>> {
                override fun onCompleted(response: List<AbsTodo>?) {
                    val todo = response?.find { iter ->
                        iter.sequence == sequence
                    }
                    callback?.onCompleted(todo as? BinderTodo)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        } ?: run {
            // No board is cached yet. A successful readBinder always sets accessBinder before
            // calling back, so this retry takes the cached branch above instead of looping.
            readBinder(null, object : Interactor.Callback<BinderObject> {
                override fun onCompleted(binder: BinderObject?) {
                    findTodoObject(sequence, callback)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * Subscribes to the board's transactions and returns the first one whose sequence equals the
     * argument, or null.
     */
    override fun findTransactionObject(sequence: Long, callback: Interactor.Callback<BinderTransaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")
        accessBinder?.apply {
            val interactor = BinderInteractorImpl(this)
            interactor.subscribeTransactions(object : Interactor.Callback<List<BinderTransaction>> {
                override fun onCompleted(response: List<BinderTransaction>?) {
                    val transaction = response?.find { iter ->
                        iter.sequence == sequence
                    }
                    callback?.onCompleted(transaction)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        } ?: run {
            // Same read-then-retry path as in findTodoObject.
            readBinder(null, object : Interactor.Callback<BinderObject> {
                override fun onCompleted(response: BinderObject?) {
                    findTransactionObject(sequence, callback)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        }

    }

    /**
     * Looks up a signature file by sequence through a file and folder interactor, passing null for
     * its other init arguments.
     */
    override fun findESignObject(sequence: Long, callback: Interactor.Callback<SignatureFile>?) {
        Log.d(TAG, "findESignObject: ")
        accessBinder?.apply {
            val binder = this
            val interactor = BinderFileFolderInteractorImpl().apply {
                init(binder, null, null)
            }
            interactor.subscribeSignatureFiles(object : Interactor.Callback<List<SignatureFile>> {
                override fun onCompleted(response: List<SignatureFile>?) {
                    val obj = response?.find { i ->
                        i.sequence == sequence
                    }
                    callback?.onCompleted(obj)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        } ?: run {
            readBinder(null, object : Interactor.Callback<BinderObject> {
                override fun onCompleted(response: BinderObject?) {
                    findESignObject(sequence, callback)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * Returns the cached board at once and ignores domain. Otherwise it asks the SDK to resolve
     * the view token, using a fresh UUID for each request.
     */
    override fun readBinder(domain: String?, callback: Interactor.Callback<BinderObject>?) {
        Log.d(TAG, "readBinder: ")
        accessBinder?.apply {
            callback?.onCompleted(this)
        } ?: run {
            val req = JsonRequest("READ_BOARD_BY_ACCESS_TOKEN").apply {
                requestId = UUID.randomUUID().toString()
                addDataItem("access_token", viewToken)
                // TextUtils.isEmpty treats null and "" alike, so the domain option is sent only
                // when a non-empty domain is given.
                if (!TextUtils.isEmpty(domain)) {
                    addOptionItem("domain", domain)
                }
            }
            Log.i(TAG, "readBinder: req={}", req)
            SdkFactory.getBinderSdk().sendRequest(req) { response, extra ->
                handleReadBinderResponse(
                    callback,
                    response,
                    extra
                )
            }
        }

    }

    /**
     * On success, searches the response data for the access_board_id key and wraps its value in a
     * new BinderObject. If the key is absent and no board was cached, it reports
     * SDK_ERROR_NOT_FOUND. Any non-success code is forwarded with the response's error code and
     * description.
     */
    private fun handleReadBinderResponse(
        callback: Interactor.Callback<BinderObject>?,
        response: JsonResponse,
        extra: String?
    ) {
        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            response.datas?.apply {
                keys?.forEach {
                    if ("access_board_id" == it) {
                        accessBinder = BinderObject(stringValueWithKey(it))
                    }

                }
            }

            accessBinder?.apply {
                callback?.onCompleted(this)
            } ?: run {
                callback?.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "cannot access the board")
            }
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }
}
