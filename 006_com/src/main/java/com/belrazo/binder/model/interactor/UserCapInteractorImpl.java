/*
 * Fetches capability values for the current user and for a session's owner from the SDK, and
 * caches them in two maps that getValue reads. Each fetch sends a JsonRequest with a fresh UUID
 * request id and the current user id as object id. The response listener passes the result,
 * together with the target map, to handleUserCapResponse, which fills the map and then notifies
 * the caller's callback. Until a fetch succeeds, getValue returns the caller's default.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCapInteractorImpl implements UserCapInteractor {
    private final static Logger logger = LoggerFactory.getLogger(UserCapInteractorImpl.class);

    /**
     * Lazily created shared instance, handed out by getInstance.
     */
    private static UserCapInteractor interactor;
    private MxBinderSdk mBinderSdk;
    /**
     * Filled only by handleUserCapResponse. A key stays absent until the first successful fetch
     * that carries a "user_cap" block.
     */
    private Map<String, Long> mUserCaps = new HashMap<>();
    private Map<String, Long> mSessionUserCaps = new HashMap<>();

    private UserCapInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    public static UserCapInteractor getInstance() {
        if (interactor == null) {
            synchronized (UserCapInteractorImpl.class) {
                // The second null check runs inside the lock, so two threads that both passed the
                // first check still create only one instance.
                if (interactor == null) {
                    interactor = new UserCapInteractorImpl();
                }
            }
        }
        return interactor;
    }

    @Override
    public void fetchUserCap(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());

        logger.info("fetchUserCap(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserCapResponse(response, mUserCaps, callback);
            }
        });
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, final Interactor.Callback<Void> callback) {
        // A null or empty key is logged, and the method returns without sending a request and
        // without invoking the callback.
        if (StringUtils.isEmpty(sessionKey)) {
            logger.warn("fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_MEET_OWNER_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("session_key", sessionKey);

        logger.info("fetchSessionOwnerCap(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserCapResponse(response, mSessionUserCaps, callback);
            }
        });
    }

    @Override
    public long getValue(int category, String key, long defValue) {
        // 0 selects the current user's caps, anything else the session owner's caps
        Long value  = category == 0 ? mUserCaps.get(key) : mSessionUserCaps.get(key);
        // The key has not been fetched or was never stored. For example, before any fetch,
        // getValue(0, "board_pages_max", 50) returns 50.
        if (value == null) {
            return defValue;
        }
        return value;
    }

    /**
     * The map argument decides which cache is written, so both fetch paths share one parser.
     */
    protected void handleUserCapResponse(JsonResponse response, Map<String, Long> userCaps, final Interactor.Callback<Void> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // On a success response without a "user_cap" block, the map is left as it was, but
                // the callback still receives onCompleted.
                JsonResponseData dataUserCap = data.dataWithKey("user_cap");
                if (dataUserCap != null) {
                    // Each put overwrites the value from an earlier fetch. The map is never
                    // cleared, so the new values replace the old ones key by key.
                    userCaps.put("board_history_max", dataUserCap.longValueWithKey("board_history_max"));
                    // Boolean caps are stored as 1L or 0L so that a single Long map holds every
                    // cap. For example, allow_meet_voip = true makes getValue(0,
                    // "allow_meet_voip", 0) return 1.
                    userCaps.put("allow_meet_voip", dataUserCap.boolValueWithKey("allow_meet_voip") ? 1L : 0L);
                    userCaps.put("allow_meet_telephony", dataUserCap.boolValueWithKey("allow_meet_telephony") ? 1L : 0L);
                    userCaps.put("team_members_max", dataUserCap.longValueWithKey("team_members_max"));
                    userCaps.put("user_boards_max", dataUserCap.longValueWithKey("user_boards_max"));
                    userCaps.put("board_users_max", dataUserCap.longValueWithKey("board_users_max"));
                    userCaps.put("board_pages_max", dataUserCap.longValueWithKey("board_pages_max"));
                    userCaps.put("session_users_max", dataUserCap.longValueWithKey("session_users_max"));
                    userCaps.put("user_cloud_max", dataUserCap.longValueWithKey("user_cloud_max"));
                    userCaps.put("monthly_upload_max", dataUserCap.longValueWithKey("monthly_upload_max"));
                    userCaps.put("monthly_upload_current", dataUserCap.longValueWithKey("monthly_upload_current"));
                    userCaps.put("monthly_upload_time_left", dataUserCap.longValueWithKey("monthly_upload_time_left"));
                    userCaps.put("client_max_body_size", dataUserCap.longValueWithKey("client_max_body_size"));
                    userCaps.put("meet_duration_max", dataUserCap.longValueWithKey("meet_duration_max"));
                    userCaps.put("allow_meet_recording", dataUserCap.boolValueWithKey("allow_meet_recording") ? 1L : 0L);
                    userCaps.put("user_agent_max", dataUserCap.longValueWithKey("user_agent_max"));
                    userCaps.put("require_domain_suffix", dataUserCap.boolValueWithKey("require_domain_suffix") ? 1L : 0L);
                    userCaps.put("group_boards_max", dataUserCap.longValueWithKey("group_boards_max"));
                }
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (callback != null) {
            // On a non-success code the cache keeps its previous values and only the error is
            // reported.
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }
}
