/*
 * Loads the client-initiated flow definitions from the group object, decodes them from JSON, and
 * filters them by the current user's roles. It reports the outcome through optional callbacks. It
 * also resolves a flow's short URL to a full URL and extracts the view token parameter from it.
 * The extraction checks the query string first and then the fragment.
 */
package com.belrazo.binder.model.interactor

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.belrazo.binder.model.ISDKException
import com.belrazo.core.MEPCoreManager
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class ClientInitFlowInteractorImpl : ClientInitFlowInteractor {
    private val gson: Gson = Gson()
    internal fun getUriParameter(param: String, uri: Uri): String? {
        uri.getQueryParameter(param)?.let { return it }

        uri.fragment?.let { fragment ->
            var fragmentParams = fragment
            val queryIndex: Int = fragment.indexOf('?')
            // The text after '?' is used only when '?' exists and is not the last character;
            // otherwise the whole fragment is split as parameters.
            if (queryIndex in 0 until fragment.length - 1) {
                fragmentParams = fragment.substring(queryIndex + 1)
            }
            fragmentParams.split('&').forEach { elem ->
                val keyValuePair = elem.split('=', limit = 2)
                // just ignore invalid separation
                if (keyValuePair.size == 2 && keyValuePair[0] == param) {
                    return keyValuePair[1]
                }
            }
        }
        return null
    }

    private fun decodeFromJson(jsonArrayString: String): List<ClientInitFlow> {
        return gson.fromJson(
            jsonArrayString,
            object : TypeToken<List<ClientInitFlow>>() {}.type
        )
    }

    /**
     * The checks run in order. A non-external user or absent or empty definitions fail with 400
     * before any decoding. Only a JSON syntax error maps to 500.
     */
    override fun fetchInitFlows(onSuccess: ((flows: List<ClientInitFlow>)->Unit)?, onFailure: ((errCode: Int, message: String?) -> Unit)?) {
        val myProfile = MyProfileInteractorImpl.getInstance().getCurrentUser()
        if (!myProfile.isExternalUser) {
            Log.w(TAG, "Current user is not an external client user")
            onFailure?.invoke(400, "Current user is not an external user.")
            return
        }

        val groupObject = MEPCoreManager.getInstance().groupManager.getGroupObject()
        val initFlowDefinitions = groupObject.clientInitFlows
        if (initFlowDefinitions.isNullOrEmpty()) {
            onFailure?.invoke(400, "No client initiated flows.")
            return
        }
        try {
            val list = decodeFromJson(initFlowDefinitions)
            onSuccess?.let { callback ->
                val myAvailableRoles = getMyAvailableRoles()
                // A flow is kept if it lists no roles or shares at least one role with the user.
                // For example, roles [1,3] against available roles {3} is kept.
                callback(list.filter { flow -> flow.roles.isNullOrEmpty()
                        || myAvailableRoles.intersect(flow.roles.toSet()).isNotEmpty() })
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG,"Failed to decode client init flows from json array", e)
            onFailure?.invoke(500, e.message)
        }
    }

    /**
     * Suspends until the short URL lookup answers. A null URL or an unparsable one resumes with
     * null. A missing shortUrl is passed as "".
     */
    override suspend fun fetchViewToken(domain: String, config: ClientInitFlow): String? {
        return suspendCancellableCoroutine { cont ->
            LoginInteractorImpl().lookupShortUrl(domain, config.shortUrl?:"", object : Interactor.Callback<String?> {
                override fun onCompleted(url: String?) {
                    // The isActive guard skips resuming a continuation that has already been
                    // cancelled.
                    if(cont.isActive) {
                        cont.resume(runCatching {
                            url?.let {
                                getUriParameter(PARAM_VTOKEN, Uri.parse(it))
                            }
                        }.getOrNull())
                    }
                }

                override fun onError(errCode: Int, message: String?) {
                    if(cont.isActive) {
                        cont.resumeWithException(ISDKException(errCode, message))
                    }
                }
            })
        }
    }

    /**
     * Only logs; there is nothing to release.
     */
    override fun cleanup() {
        Log.d(TAG, "cleanup: ")
    }

    companion object {
        const val TAG = "ClientInitFlowInteractor"
        /**
         * The parameter name that getUriParameter looks up to read the view token.
         */
        const val PARAM_VTOKEN = "t"
    }
}
