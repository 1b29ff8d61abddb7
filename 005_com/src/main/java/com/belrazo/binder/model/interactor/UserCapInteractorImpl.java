/*
 * A singleton holding two capability tables of named numeric limits and flags: one for the
 * signed-in user and one for the owner of a meeting session. fetchUserCap and fetchSessionOwnerCap
 * request these tables through the binder SDK. handleUserCapResponse copies a fixed set of fields
 * from user_cap into whichever map it is given, storing booleans as 1 or 0. getValue reads them
 * back and uses the owner table only for a non-MYSELF type when that table has entries. After a
 * local owner fetch, both fields refer to the same map.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserCapInteractorImpl implements UserCapInteractor {
    private static final String TAG = "UserCapInteractorImpl";

    private MxBinderSdk binderSdk;

    /**
     * Both maps start empty, so getValue returns the caller's default until a fetch succeeds.
     * sessionOwnerCaps may be set to the very map held by userCaps.
     */
    private Map<String, Long> userCaps = new HashMap<>();
    private Map<String, Long> sessionOwnerCaps = new HashMap<>();

    public static UserCapInteractor getInstance() {
        return InstanceHolder.instance;
    }

    private UserCapInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * The instance is built on the first getInstance call, since the JVM initializes this holder
     * class lazily and only once.
     */
    private static class InstanceHolder {
        public static final UserCapInteractor instance = new UserCapInteractorImpl();
    }

    @Override
    public void fetchUserCap(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id is the SDK's own user id, not a user object passed in by a caller.
        req.setObjectId(binderSdk.getUserId());

        Log.i(TAG, "fetchUserCap(), req={}", req);

        MxBinderSdk.OnResponseListener respListener = new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserCapResponse(response, userCaps, callback);
            }
        };

        binderSdk.sendRequest(req, respListener);
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, Callback<Void> callback) {
        fetchSessionOwnerCap(sessionKey, false, callback);
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, boolean useLocal, final Callback<Void> callback) {
        // An empty or null key is logged and returns without invoking the callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }

        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", useLocal);

        // The field is made to share userCaps rather than copying it, so later user-cap writes
        // are seen by both until a remote owner fetch gives the field its own map.
        if (useLocal) {
            /* use cap of current user */
            sessionOwnerCaps = userCaps;
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            // The alias is broken before a remote fetch so that owner values are not written into
            // userCaps. Example: after a call with useLocal true, both fields refer to one map,
            // and this call allocates a new one, leaving userCaps intact.
            if (sessionOwnerCaps == userCaps) {
                sessionOwnerCaps = new HashMap<>();
            }
            // The map is captured now, so a response lands in the map current at send time even if
            // the field is reassigned before it arrives.
            final Map<String, Long> ownerCaps = sessionOwnerCaps;
            JsonRequest req = new JsonRequest("GET_MEET_OWNER_USER_CAP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("session_key", sessionKey);

            Log.i(TAG, "fetchSessionOwnerCap(), req={}", req);

            MxBinderSdk.OnResponseListener respListener = new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String s) {
                    // Writes into the owner map that the field referred to when the request was sent.
                    handleUserCapResponse(response, ownerCaps, callback);
                }
            };

            binderSdk.sendRequest(req, respListener);
        }
    }

    @Override
    public long getValue(int type, String key, long defValue) {
        Long value;
        // Example: getValue(USER_CAP_TYPE_MEET_OWNER, "allow_meet_voip", 0) reads userCaps while
        // the owner map is empty, and reads the owner map once it has entries. When the owner
        // field aliases userCaps, both branches read the same map.
        if (type == UserCapInteractor.USER_CAP_TYPE_MYSELF || sessionOwnerCaps.isEmpty()) {
            value = userCaps.get(key);
        } else {
            value = sessionOwnerCaps.get(key);
        }
        // A key that was never stored, or a map that was never fetched, yields defValue.
        if (value == null)
            return defValue;
        return value;
    }

    /*************************************************************************
     * Protected methods
     **************************************************************************/

    protected void handleUserCapResponse(JsonResponse response, Map<String, Long> caps, final Callback<Void> callback) {
        // The response must not be null. A success response carrying user_cap rewrites all
        // eighteen keys in caps, and one without it still completes the callback with nothing
        // changed.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                JsonResponseData cap = data.dataWithKey("user_cap");
                if (cap != null) {
                    caps.put("board_history_max", cap.longValueWithKey("board_history_max"));
                    // Flags are stored as 1L or 0L so they fit the same Long map. For example,
                    // allow_meet_voip true is read back through getValue as 1.
                    caps.put("allow_meet_voip", cap.boolValueWithKey("allow_meet_voip") ? 1L : 0L);
                    caps.put("allow_meet_telephony", cap.boolValueWithKey("allow_meet_telephony") ? 1L : 0L);
                    caps.put("team_members_max", cap.longValueWithKey("team_members_max"));

                    caps.put("user_boards_max", cap.longValueWithKey("user_boards_max"));
                    caps.put("board_users_max", cap.longValueWithKey("board_users_max"));
                    caps.put("board_pages_max", cap.longValueWithKey("board_pages_max"));
                    caps.put("session_users_max", cap.longValueWithKey("session_users_max"));

                    caps.put("user_cloud_max", cap.longValueWithKey("user_cloud_max"));
                    caps.put("monthly_upload_max", cap.longValueWithKey("monthly_upload_max"));
                    caps.put("monthly_upload_current", cap.longValueWithKey("monthly_upload_current"));
                    caps.put("monthly_upload_time_left", cap.longValueWithKey("monthly_upload_time_left"));
                    caps.put("client_max_body_size", cap.longValueWithKey("client_max_body_size"));

                    caps.put("meet_duration_max", cap.longValueWithKey("meet_duration_max"));
                    caps.put("allow_meet_recording", cap.boolValueWithKey("allow_meet_recording") ? 1L : 0L);

                    caps.put("user_agent_max", cap.longValueWithKey("user_agent_max"));

                    caps.put("require_domain_suffix", cap.boolValueWithKey("require_domain_suffix") ? 1L : 0L);
                    caps.put("group_boards_max", cap.longValueWithKey("group_boards_max"));
                }
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
