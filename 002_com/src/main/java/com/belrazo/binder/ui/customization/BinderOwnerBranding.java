/*
 * Sends two asynchronous organization queries, each keyed by a binder's group id, through the
 * shared binder SDK and hands the parsed results to an Interactor callback. Each call builds a
 * JsonRequest with a fresh random request id and sends it. All parsing happens inside the response
 * listener, so results reach the caller later, from the SDK's response callback. fetchOwnerCap
 * flattens the group capability record into a string-keyed map, while fetchOwnerPartner reduces
 * its answer to one boolean. The class keeps no state between calls.
 */
package com.belrazo.binder.ui.customization;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Fetches the capabilities of the organization that owns a binder, identified by its group id.
 */
public class BinderOwnerBranding {
    private static final String TAG = "BinderOwnerBranding";

    /**
     * Private constructor; both methods are static, so no instance is ever created.
     */
    private BinderOwnerBranding() {
    }

    /**
     * An empty or null group id fails at once with code 404 before any request is sent; otherwise
     * the callback is invoked from the response listener.
     */
    public static void fetchOwnerCap(@NonNull String binderGroupId, final Interactor.Callback<Map<String, Object>> callback) {
        if (!StringUtils.isEmpty(binderGroupId)) {
            // Each call gets its own map, filled by the listener; on success it is delivered even
            // when no group_cap record came back, in which case it is empty.
            final Map<String, Object> result = new HashMap<>();

            String reqId = UUID.randomUUID().toString();
            final JsonRequest req = new JsonRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(reqId);
            req.setObjectId(SdkFactory.getBinderSdk().getUserId());
            req.addDataItem("group_id", binderGroupId);

            Log.i(TAG, "fetchOrgCap: req={}", req);

            SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String s) {
                    Log.i(TAG, "onResponse: response={}", response);
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        JsonResponseData datas = response.getDatas();
                        JsonResponseData data;

                        if (datas != null) {
                            // Each flag is stored under the same key name the server used, so
                            // callers look values up by those names.
                            if ((data = datas.dataWithKey("group_cap")) != null) {
                                result.put("has_branding", data.boolValueWithKey("has_branding"));

                                result.put("has_board_owner_delegate", data.boolValueWithKey("has_board_owner_delegate"));

                                result.put("is_board_delegate_option_enabled", data.boolValueWithKey("is_board_delegate_option_enabled"));

                                result.put("hide_belrazo_logo", data.boolValueWithKey("hide_belrazo_logo"));

                                result.put("has_sip", data.boolValueWithKey("has_sip"));


                                // Privilege fields arrive as long bit values and are wrapped in
                                // BinderMemberPrivileges objects, so these three entries have a
                                // different type from the boolean flags.
                                result.put("board_owner_privileges", new BinderMemberPrivileges(data.longValueWithKey("board_owner_privileges")));
                                result.put("board_editor_privileges", new BinderMemberPrivileges(data.longValueWithKey("board_editor_privileges")));
                                result.put("board_viewer_privileges", new BinderMemberPrivileges(data.longValueWithKey("board_viewer_privileges")));

                                // tags is a JSON object encoded as a string; each property is
                                // copied as text through optString, so a:"x", b:2 becomes a:"x",
                                // b:"2".
                                String tags = data.stringValueWithKey("tags");
                                if (!StringUtils.isEmpty(tags)) {
                                    try {
                                        final Map<String, String> tagValues = new HashMap<>();
                                        JSONObject tagsJSON = new JSONObject(tags);
                                        Iterator<String> keys = tagsJSON.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = tagsJSON.optString(key);
                                            tagValues.put(key, value);
                                        }

                                        // A tags object with no properties leaves the tags key out
                                        // of the result rather than storing an empty map.
                                        if (!tagValues.isEmpty()) {
                                            result.put("tags", tagValues);
                                        }
                                    } catch (Exception e) {
                                        // A malformed tags string is only logged; the flags and
                                        // privileges already put stay in the map and are still
                                        // delivered.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(result);
                        }

                    } else {
                        if (callback != null) {
                            // Non-success responses pass the server's error code and description
                            // through unchanged.
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "fetchOwnerCap: no binder owner");

            if (callback != null) {
                callback.onError(404, "No binder owner");
            }
        }
    }

    /**
     * Unlike fetchOwnerCap, this sets no object id and reads has_partner from the top level of the
     * response data rather than from a nested record.
     */
    public static void fetchOwnerPartner(@NonNull String binderGroupId, final Interactor.Callback<Boolean> callback) {
        String requestID = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("GET_ORG_HAS_PARTNER");
        req.setRequestId(requestID);
        req.addDataItem("group_id", binderGroupId);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                Log.i(TAG, "response==" + response.toString());
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        boolean has_partner = datas.boolValueWithKey("has_partner");
                        callback.onCompleted(has_partner);
                    }
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
