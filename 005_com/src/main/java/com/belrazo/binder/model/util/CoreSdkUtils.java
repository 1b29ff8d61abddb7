/*
 * Helpers around user boards: an asynchronous lookup of a user board by binder id through the
 * binder SDK, and synchronous checks on a board's tags and type.
 * canApplyDefaultNotificationSettings combines the two tag checks with the board's meet, ACD, SR
 * and social properties to decide whether default notification settings apply.
 */
package com.belrazo.binder.model.util;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class CoreSdkUtils {

    private CoreSdkUtils() {

    }

    /**
     * Query {@link UserBinder} with the given binder id.
     *
     * @param id       the binder id
     * @param callback {@link Interactor.Callback}
     */
    public static void queryWithBinderId(String id, final Interactor.Callback<UserBinder> callback) {
        // An empty id fails at once through the callback with an invalid-request error, without
        // touching the SDK.
        if (TextUtils.isEmpty(id)) {
            Log.w(CoreSdkUtils.class.getSimpleName(), "queryWithBinderId(), invalid binder id!");

            if (null != callback) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid binder id");
            }

            return;
        }

        final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        // With no SDK instance the callback gets a generic failure code instead.
        if (null == sdk) {
            Log.w(CoreSdkUtils.class.getSimpleName(), "queryWithBinderId(), invalid core sdk!");

            if (null != callback) {
                callback.onError(SdkErrors.SDK_ERROR_FAILED, "invalid core sdk");
            }

            return;
        }

        final JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        req.setRequestId(UUID.randomUUID().toString());

        // Read once, so the user id at request time is both the request's object and the result's
        // object id.
        final String userId = sdk.getUserId();
        req.setObjectId(userId);
        // The binder id travels as a data field, while the request's object is the user.
        req.addDataItem("id", id);

        Log.d(CoreSdkUtils.class.getSimpleName(), "queryWithBinderId(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(CoreSdkUtils.class.getSimpleName(), "queryWithBinderId(), requestId={} response={}", requestId, response);

                // response is successfully
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Stays null unless the response data holds a non-empty id, so a successful
                    // response can still complete with null and callers must check for it.
                    UserBinder binder = null;

                    final JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        final String bid = datas.stringValueWithKey("id");
                        if (!TextUtils.isEmpty(bid)) {
                            binder = new UserBinder();
                            // Only the id and object id are set; every other field keeps its
                            // default.
                            binder.setId(bid);
                            binder.setObjectId(userId);
                        }
                    }

                    if (null != callback) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (null != callback) {
                        // Any non-success code passes the server's error code and description
                        // straight through.
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public static boolean isGenericSubscriptionBoard(UserBinder userBinder) {
        // Throws NullPointerException on a null board; only canApplyDefaultNotificationSettings
        // checks for null before calling this.
        List<BinderTag> binderTags = userBinder.getTags();
        if (binderTags != null) {
            for (BinderTag tag : binderTags) {
                // Name and value are matched exactly and case-sensitively, and only the value "1"
                // counts, so "true" on this tag gives false.
                if (tag != null && "API_Is_Generic_Channel".equals(tag.getName())) {
                    if ("1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isQuickLinkSubscriptionBoard(UserBinder userBinder) {
        List<BinderTag> binderTags = userBinder.getTags();
        if (binderTags != null) {
            for (BinderTag tag : binderTags) {
                // This tag name differs in case from the generic one. Either "true" or "1" counts;
                // "TRUE" or "yes" do not, since equals is case-sensitive.
                if (tag != null && "API_IS_QUICK_LINK".equals(tag.getName())) {
                    if ("true".equals(tag.getValue())) {
                        return true;
                    }
                    if ("1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the default board notification settings can be applied to specified user board.
     *
     * @param userBinder the user board.
     * @return returns true if it's possible, false not.
     */
    public static boolean canApplyDefaultNotificationSettings(UserBinder userBinder) {
        // ignore null object
        if (userBinder == null)
            return false;

        // ignore meet board
        if (userBinder.isMeet()) {
            // Exclusions return false at the first match, in the order meet, ACD, SR, subscription
            // tags, social, so only the first matching reason is logged.
            Log.d(CoreSdkUtils.class.getSimpleName(), "canApplyDefaultNotificationSettings: ignore meet board");
            return false;
        }

        // ignore ACD board
        if (userBinder.isACD()) {
            Log.d(CoreSdkUtils.class.getSimpleName(), "canApplyDefaultNotificationSettings: ignore ACD board");
            return false;
        }

        // ignore SR board
        if (userBinder.isSR()) {
            Log.d(CoreSdkUtils.class.getSimpleName(), "canApplyDefaultNotificationSettings: ignore SR board");
            return false;
        }

        // ignore 'subscription board' and 'Quick Link board'
        if (isGenericSubscriptionBoard(userBinder) || isQuickLinkSubscriptionBoard(userBinder)) {
            Log.d(CoreSdkUtils.class.getSimpleName(), "canApplyDefaultNotificationSettings: ignore subscription board");
            return false;
        }

        // ignore social board
        if (userBinder.getSocialType() != Constants.SocialType.NONE)
        {
            // Any social type other than NONE excludes the board.
            Log.d(CoreSdkUtils.class.getSimpleName(), "canApplyDefaultNotificationSettings: ignore social board");
            return false;
        }

        // Only boards that pass every exclusion above get the defaults.
        return true;
    }
}
