/*
 * Wraps account-list operations around the binder SDK's JSON request protocol. Each method builds
 * a JsonRequest with a command name and a fresh random UUID as request id, adds data items, and
 * sends it through the SDK from SdkFactory. retrieve reads the response returned directly by
 * sendRequest. The other requests pass a listener and report either success or the SDK error code
 * and description through the caller's Callback, skipping it when the callback is null.
 * getAccountByUserId and getAccountById run retrieve afresh on every call and search its result in
 * order, and no state is kept between calls.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The interactor implementation to facilitate the list of account operations.
 */
public class AccountListInteractorImpl implements AccountListInteractor {

    @Override
    public List<Account> retrieve() {
        Log.d("AccountListInteractor", "retrieve: ");

        // This list is always returned, never null: a null or failed response, missing data, or no
        // "accounts" entry all leave it empty. The capacity of 2 is only an initial size, and the
        // list grows as needed.
        List<Account> accounts = new ArrayList<>(2);
        JsonRequest req = new JsonRequest("LIST_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        // With no listener, the result is taken from the return value of sendRequest rather than
        // delivered later through a callback.
        JsonResponse response = SdkFactory.getBinderSdk().sendRequest(req, null);
        if (response != null && response.isRequestSuccess()) {
            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<JsonResponseData> dataList = respData.datasWithKey("accounts");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        // Only the "id" of each entry is read, so each Account is built from that
                        // id alone, in the order the server lists them.
                        String id = data.stringValueWithKey("id");
                        Account account = new Account(id);
                        accounts.add(account);
                    }
                }
            }
        }

        return accounts;
    }

    @Override
    public void deleteAccount(Account account, final Callback<Void> callback) {
        Log.d("AccountListInteractor", "deleteAccount: ");

        // A null account returns early with only a warning, and the callback is not invoked in
        // this case.
        if (account == null) {
            Log.w("AccountListInteractor", "deleteAccount: invalid account!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        req.addDataItem("account_id", account.getObjectId());

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                // Success completes with null because Void carries no value. Failure forwards the
                // SDK error code and description unchanged.
                if(response.isRequestSuccess()) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if(callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void logoutAccount(@NonNull Account account, boolean keepDeviceToken, final Callback<Void> callback) {
        Log.d("AccountListInteractor", "logoutAccount: ");
        JsonRequest req = new JsonRequest("LOGOUT_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        req.addDataItem("account_id", account.getObjectId());
        // keep_device_token is always sent, whether true or false, unlike the optional fields of
        // addAccount.
        req.addDataItem("keep_device_token", keepDeviceToken);

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                if(response.isRequestSuccess()) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if(callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void addAccount(@NonNull Account.AccountInfo info, final Callback<Account> callback) {
        Log.d("AccountListInteractor", "addAccount: info={}", info);

        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        // Each text field is sent only when it is neither null nor empty, so the request carries
        // just the credentials the caller filled in, for example email plus password, or an access
        // token alone.
        if (!TextUtils.isEmpty(info.domain)) {
            req.addDataItem("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.email)) {
            req.addDataItem("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            req.addDataItem("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.pass)) {
            req.addDataItem("password", info.pass);
        }
        if (!TextUtils.isEmpty(info.accessToken)) {
            req.addDataItem("access_token", info.accessToken);
        }
        if (!TextUtils.isEmpty(info.deviceId)) {
            req.addDataItem("device_id", info.deviceId);
        }

        // remember_device is added only when true; false is expressed by leaving the item out.
        if(info.rememberDevice) {
            req.addDataItem("remember_device", info.rememberDevice);
        }

        // The code type is sent only together with a non-empty code; a type without a code is
        // dropped.
        if(!TextUtils.isEmpty(info.verificationCode)) {
            req.addDataItem("verification_code", info.verificationCode);
            req.addDataItem("verification_code_type", info.verificationCodeType);
        }

        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                if (response.isRequestSuccess()) {
                    // On success the new Account is built solely from the "account_id" field of
                    // the response data.
                    String accountId = response.getDatas().stringValueWithKey("account_id");
                    if (callback != null) {
                        callback.onCompleted(new Account(accountId));
                    }
                }
                else {
                    if(callback != null) {
                        int errCode = response.getErrorCode();
                        // For error 2087 the full error data is reported instead of the description
                        if(errCode == SdkErrors.SDK_ERROR_2FA_REQUIRED) {
                            JsonResponseData error = response.getError();
                            // When the error data is absent, an empty string is passed instead of
                            // null.
                            callback.onError(errCode, (null != error) ? error.toString(): "");
                        }
                        else {
                            callback.onError(errCode, response.getErrorDescription());
                        }

                    }
                }
            }
        });
    }

    @Override
    public Account getAccountByUserId(String userId) {
        // A null or empty user id returns null without any request. Otherwise every account from a
        // fresh retrieve is checked, the first match wins, and no match gives null.
        if(!TextUtils.isEmpty(userId)) {
            List<Account> accounts = retrieve();
            for(Account account : accounts) {
                if(TextUtils.equals(userId, account.getUserId())) {
                    return account;
                }
            }
        }

        return null;
    }

    @Override
    public Account getAccountById(@NonNull String accountId) {
        // This is the same lookup as getAccountByUserId but matches object ids, and it also issues
        // a full LIST_ACCOUNT request on each call.
        if(!TextUtils.isEmpty(accountId)) {
            List<Account> accounts = retrieve();
            for (Account account : accounts) {
                if (TextUtils.equals(accountId, account.getObjectId())) {
                    return account;
                }
            }
        }

        return null;
    }

    @Override
    public void updateAOSMStatus(@NonNull String aosmID, @NonNull UserBinder aosmBinder,
                                 int rsvpStatus, final Callback<Void> callback) {

        // Sends an RSVP status change flagged as an AOSM update. The account id is included only
        // when non-empty, and the board id comes from getBinderId of the UserBinder.
        JsonRequest req = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.addDataItem("is_aosm", Boolean.TRUE);

        if (!TextUtils.isEmpty(aosmID)) {
            req.addDataItem("account_id", aosmID);
        }
        req.addDataItem("board_id", aosmBinder.getBinderId());
        req.addDataItem("rsvp_status", rsvpStatus);

        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        Log.d("AccountListInteractor", "updateAOSMStatus, req=" + req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                Log.d("AccountListInteractor", "updateAOSMStatus, resp=" + response);
                if (response.isRequestSuccess()) {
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

    @Override
    public void updateAOSMStatus(@NonNull String aosmID, @NonNull MeetBinderObject aosmBinder,
                                 int rsvpStatus, final Callback<Void> callback) {

        // This twin of the UserBinder overload differs only in taking the board id from the
        // MeetBinderObject's getObjectId.
        JsonRequest req = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);

        req.addDataItem("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(aosmID)) {
            req.addDataItem("account_id", aosmID);
        }
        req.addDataItem("board_id", aosmBinder.getObjectId());
        req.addDataItem("rsvp_status", rsvpStatus);

        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        Log.d("AccountListInteractor", "updateAOSMStatus, req=" + req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionKey) {
                Log.d("AccountListInteractor", "updateAOSMStatus, resp=" + response);
                if (response.isRequestSuccess()) {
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
}
