/*
 * Wraps a set of server requests about view tokens, invitation tokens, anonymous actors and board
 * files as static helper calls. Each method checks its main argument, builds a JsonRequest with a
 * request name, a new random request id and named data items, and sends it through the binder SDK
 * that SdkFactory returns. The response listener checks the response code type. On SUCCESS it
 * turns the response data into the callback's result type: a flat string map, a boolean, a string
 * or an entity. Otherwise it passes the server's error code and description on. The class holds no
 * state, so each call stands alone.
 */
package com.belrazo.binder.model.util;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static methods only; the private constructor keeps the class from being instantiated.
 */
public class ViewTokenHelper {

    private static final String LOG_TAG = "ViewTokenHelper";

    private ViewTokenHelper() {
        // Utility classes should have a private constructor
    }

    /**
     * Sends the token in a decode_invitation_token request and completes with a map built from the
     * nested decoded_data object of the response rather than from the top level. For example, a
     * decoded_data object holding keys a and b yields a two-entry map from a and b to their string
     * values.
     */
    public static void decodeInvitationToken(String invitationToken,
            final Interactor.Callback<Map<String, String>> callback) {
        // The token itself is a credential and is not written to the log
        Log.i(LOG_TAG, "decodeInvitationToken");
        // A null or empty token fails at once with SDK_ERROR_NOT_FOUND, and no request is sent;
        // the callback may be null, and every call to it is guarded.
        if (StringUtils.isEmpty(invitationToken)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No invitation token");
            }
            return;
        }

        JsonRequest req = new JsonRequest("decode_invitation_token");
        // Each call gets a fresh random UUID as its request id, so two calls never share one.
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("token", invitationToken);
        Log.i(LOG_TAG, "decodeInvitationToken: sending request");

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                // Any code type other than SUCCESS goes to onError with the response's own code
                // and description; the listener's error string argument is not read.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The map exists before parsing, so a successful response with no data, no
                    // decoded_data or no keys still completes with an empty map, not an error.
                    Map<String, String> result = new HashMap<>();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        JsonResponseData itemData =
                                data.dataWithKey("decoded_data");
                        if (itemData != null) {
                            List<String> keys = itemData.getKeys();
                            if (keys != null) {
                                for (String key : keys) {
                                    String value = itemData.stringValueWithKey(key);
                                    // Keys are copied in the order getKeys lists them; a repeated
                                    // key would overwrite the earlier value in the HashMap.
                                    result.put(key, value);
                                }
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether the board with binderId exists, on behalf of the signed-in SDK user,
     * and completes with the is_exist flag as a Boolean.
     */
    public static void existBinder(String binderId, final Interactor.Callback<Boolean> callback) {
        Log.i(LOG_TAG, "checkUserInBinder: binderId={}", binderId);
        if (StringUtils.isEmpty(binderId)) {
            Log.w(LOG_TAG, "checkUserInBinder: no binder id");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("QUERY_BOARD_EXISTS");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id is the current user's id from the SDK, as in fetchAnonymousUser; the other
        // requests in this class set no object id.
        req.setObjectId(SdkFactory.getBinderSdk().getUserId());
        req.addDataItem("board_id", binderId);
        Log.i(LOG_TAG, "existBinder: req={}", req);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Starts as false, so a successful response that carries no data reports the
                    // binder as absent rather than failing.
                    boolean isExist = false;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        isExist = data.boolValueWithKey("is_exist");
                    }

                    if (callback != null) {
                        callback.onCompleted(isExist);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads a board by its view token and completes with the top-level response data flattened
     * into a key-to-string map; unlike decodeInvitationToken, there is no nested object to unwrap.
     */
    public static void readViewBinder(String viewToken,
            final Interactor.Callback<Map<String, String>> callback) {
        if (StringUtils.isEmpty(viewToken)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No view token");
            }
            return;
        }

        JsonRequest req = new JsonRequest("READ_BOARD_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("access_token", viewToken);
        Log.i(LOG_TAG, "readViewBinder: sending request");

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // No data or a null key list still completes successfully, with an empty map.
                    Map<String, String> result = new HashMap<>();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<String> keys = data.getKeys();
                        if (keys != null) {
                            for (String key : keys) {
                                String value = data.stringValueWithKey(key);
                                result.put(key, value);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks the server to copy the files of the view binder into the destination binder. The
     * request carries the view token, the revision (sent as sequence) and the client id. On
     * success it completes with the file_clientUuid string from the response.
     */
    public static void copyAllFilesTo(String viewBinderId, String dstBinderId,
            String viewToken, long viewBinderRivision, String viewBinderClient,final Interactor.Callback<String> callback) {
        Log.i(LOG_TAG, "copyAllFilesTo: viewBinderId={}, dstBinderId={}", viewBinderId,
                dstBinderId);
        // Only the two binder ids are checked, and the view binder first, so a call missing both
        // reports No view binder id; viewToken and viewBinderClient are sent as given.
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No view binder id");
            }
            return;
        }

        if (StringUtils.isEmpty(dstBinderId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No destination binder id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("COPY_FILE_FROM_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("access_board_id", viewBinderId);
        req.addDataItem("new_board_id", dstBinderId);
        req.addDataItem("access_token", viewToken);
        // The revision goes out as a long under the key sequence, the same key querySignatureInfo
        // uses for its revision.
        req.addDataItem("sequence", viewBinderRivision);
        req.addDataItem("client_uuid", viewBinderClient);
        Log.i(LOG_TAG, "copyAllFilesTo: sending request");

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // The result is read from the key file_clientUuid, the same name that
                        // queryAnonymounsFileByBoard sends as a request item.
                        callback.onCompleted(response.getDatas().stringValueWithKey("file_clientUuid"));
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Queries signature information for one revision of a view binder and completes with every
     * top-level response key mapped to its string value.
     */
    public static void querySignatureInfo(String viewBinderId, long revisionId,
            final Interactor.Callback<Map<String, String>> callback) {

        Log.i(LOG_TAG, "querySignatureInfo: viewBinderId={}, sequence={}", viewBinderId, revisionId);
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No view binder id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("ANONYMOUS_QUERY_IS_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("access_board_id", viewBinderId);
        req.addDataItem("sequence", revisionId);
        Log.i(LOG_TAG, "querySignatureInfo: req={}", req);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Same flattening as readViewBinder: absent data or keys give an empty map,
                    // and a repeated key keeps the last value.
                    Map<String, String> result = new HashMap<>();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<String> keys = data.getKeys();
                        if (keys != null) {
                            for (String key : keys) {
                                String value = data.stringValueWithKey(key);
                                result.put(key, value);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks which actor stands for the current user in a view binder and builds a BinderMember from
     * the answer.
     */
    public static void fetchAnonymousUser(final String viewBinderId,
            final Interactor.Callback<BinderMember> callback) {
        Log.i(LOG_TAG, "fetchAnonymousUser: viewBinderId={}", viewBinderId);
        if (StringUtils.isEmpty(viewBinderId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No view binder id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("QUERY_ANONYMOUS_ACTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(SdkFactory.getBinderSdk().getUserId());
        req.addDataItem("access_board_id", viewBinderId);
        Log.i(LOG_TAG, "fetchAnonymousUser: req={}", req);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // When a successful response carries no data, neither onCompleted nor onError
                    // is called.
                    if (data != null) {
                        // The member is built here: its object id is the viewBinderId passed in,
                        // not a value from the response, and its id is the actor_id string; no
                        // other member fields are set.
                        BinderMember anonymousUser = new BinderMember();
                        anonymousUser.setObjectId(viewBinderId);
                        anonymousUser.setId(data.stringValueWithKey("actor_id"));

                        if (callback != null) {
                            callback.onCompleted(anonymousUser);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
    /**
     * Sends UNLOAD_ACCESS_TOKEN_BOARD for the view binder. On success it completes with null, as
     * the result type is Void.
     */
    public static void unloadViewBinder(String viewBinderId,
                                      final Interactor.Callback<Void> callback) {
        Log.i(LOG_TAG, "unloadViewBinder: viewBinderId={}", viewBinderId);
        // There is no empty check in this method; the id goes into the request as given.
        JsonRequest req = new JsonRequest("UNLOAD_ACCESS_TOKEN_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("access_board_id", viewBinderId);
        Log.i(LOG_TAG, "unloadViewBinder: req={}", req);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
    /**
     * Looks up a file in a board by its sequence and client uuid and completes with a BinderFile.
     * The file's id is file_id from the response, and its object id is the boardId passed in.
     */
    public static void queryAnonymounsFileByBoard(final String boardId, long fileSequence,
            String fileClientUuid, final Interactor.Callback<BinderFile> callback) {
        // A null or empty board id returns at once, with no request and no callback, unlike the
        // earlier methods, which report SDK_ERROR_NOT_FOUND. The methods below handle an empty
        // argument the same way.
        if (TextUtils.isEmpty(boardId)) {
            return;
        }
        JsonRequest req = new JsonRequest("QUERY_ANONYMOUS_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("board_id", boardId);
        req.addDataItem("file_sequence", fileSequence);
        req.addDataItem("file_clientUuid", fileClientUuid);
        Log.i(LOG_TAG, "queryAnonymounsFileByBoard: req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFile binderFile = new BinderFile();
                    JsonResponseData data = response.getDatas();
                    String fileId = data.stringValueWithKey("file_id");
                    binderFile.setId(fileId);
                    binderFile.setObjectId(boardId);
                    if (callback != null) {
                        callback.onCompleted(binderFile);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }

            }
        });
    }

    /**
     * Queries a group by token and completes with every top-level response key mapped to its
     * string value.
     */
    public static void queryAnonymousGroupByToken(String token, final Interactor.Callback<Map<String, String>> callback) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        JsonRequest req = new JsonRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("token", token);
        Log.i(LOG_TAG, "queryAnonymousGroupByToken: sending request");

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    Map<String, String> result = new HashMap<>();
                    // The outer and inner tests both check getDatas(); either way, absent data
                    // yields an empty map on success.
                    if (response.getDatas() != null) {
                        JsonResponseData data = response.getDatas();
                        if (data != null) {
                            List<String> keys = data.getKeys();
                            if (keys != null) {
                                for (String key : keys) {
                                    String value = data.stringValueWithKey(key);
                                    result.put(key, value);
                                }
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks for the current user's id within the board named by boardId, sent as access_board_id,
     * and completes with the self_user_id string.
     */
    public static void queryAnonymousSelfUser(String boardId, final Interactor.Callback<String> callback) {
        if (TextUtils.isEmpty(boardId)) {
            return;
        }
        JsonRequest req = new JsonRequest("QUERY_ANONYMOUS_SELF_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("access_board_id", boardId);
        Log.i(LOG_TAG, "queryAnonymousSelfUser: req={}", req);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String selfUserId = data.stringValueWithKey("self_user_id");
                    if (callback != null) {
                        callback.onCompleted(selfUserId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the token with an int action type under QUERY_INVITE_INFO_BY_TOKEN. Success completes
     * with null, so the caller learns only whether the request succeeded and never sees the
     * response data.
     */
    public static void queryInviteInfoByToken(String token, int actionType, final Interactor.Callback callback) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        JsonRequest req = new JsonRequest("QUERY_INVITE_INFO_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("token", token);
        req.addDataItem("QUERY_INVITE_ACTION_TYPE", actionType);
        Log.i(LOG_TAG, "queryInviteInfoByToken: sending request");

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The raw Callback is called here without a null check, so callers must pass a
                    // non-null one.
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
