/*
 * Supplies the organization group for an SDK session and loads the sign-in (SSO) options. A
 * GroupObject is built from the domain passed to the constructor, if there is one; otherwise a
 * mock group is fetched over HTTP from a domain URL and cached per URL. On construction, or on the
 * first connected network event if the device was offline, it starts fetching the default-domain
 * mock group and the SSO options, with no callbacks. Default-domain fetches are coalesced:
 * callbacks queue in a shared list while one fetch is in flight, every queued callback gets its
 * result, and a success sets the fetch time behind the one-day expiry. The remaining methods each
 * send one JSON request through the SDK, for office hours, organization lookup by domain and
 * member email/phone updates.
 */
package com.belrazo.core;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.MockGroupObject;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.OfficeHourConfig;
import com.belrazo.binder.model.vo.SpecialHourConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {

    private final MxBinderSdk sdk;
    private final String defaultDomain;

    /**
     * Set only from a non-empty domain, in the constructor or refreshGroupObject, and cleared by
     * release; when present it takes precedence over mockGroup in getGroupObject and
     * hasValidGroup.
     */
    @Nullable
    private GroupObject group;
    /**
     * Written only when a fetch for the default domain succeeds; fetches for other domains only
     * fill groupCacheByDomain.
     */
    @Nullable
    private volatile MockGroupObject mockGroup;

    /**
     * Holds SystemClock.elapsedRealtime() at the last successful default-domain fetch; that clock
     * counts from boot, so changing the wall clock does not move the expiry.
     */
    private volatile long mockGroupFetchTime = 0;
    /**
     * True from the start of a default-domain fetch until its success or error handler runs; while
     * true, further default-domain calls only queue their callbacks.
     */
    private volatile boolean mockGroupRequesting = false;
    /**
     * Callbacks waiting on the in-flight default-domain fetch; they are answered in the order they
     * were added and then the list is cleared.
     */
    private final ArrayList<Interactor.Callback<GroupObject>> pendingMockGroupCallbacks = new ArrayList<>();

    private final ArrayMap<String, GroupObject> groupCacheByDomain = new ArrayMap<String, GroupObject>(8);

    /**
     * Stays null until retrieveSsoOptions succeeds; a failed retrieval leaves it null, so the next
     * call tries again.
     */
    private SsoOption ssoOption;

    private static final String TAG = GroupManager.class.getSimpleName();

    GroupManager(@NonNull MxBinderSdk sdk, @NonNull String defaultDomain, @Nullable String domain) {
        this.sdk = sdk;
        this.defaultDomain = defaultDomain;
        if (TextUtils.isEmpty(domain)) {
            group = null;
        } else {
            group = new GroupObject(sdk, domain, true);
        }
        // Fetching at once only when connected keeps the first attempts from failing offline;
        // otherwise the listener starts them on the first connected event.
        if (MEPCoreManager.getInstance().isNetworkStateConnected()) {
            retrieveMockGroup(null);
            retrieveSsoOptions(null);
        } else {
            MEPCoreManager.getInstance().registerNetworkStateChangedListener(networkStateListener);
        }
    }

    /**
     * On the first connected event it unregisters itself before fetching, so the startup fetches
     * run once; disconnected events do nothing.
     */
    private final MEPCoreManager.OnNetworkStateChangedListener networkStateListener = new MEPCoreManager.OnNetworkStateChangedListener() {
        @Override
        public void onNetworkStateChanged(boolean connected) {
            if (connected) {
                MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(networkStateListener);
                retrieveMockGroup(null);
                retrieveSsoOptions(null);
            }
        }
    };

    /**
     * Expects a body of the form {"object":{"group":{...}}} and builds a MockGroupObject from the
     * inner group object; a missing "object" or "group" field gives error -1. For a url x the
     * request goes to x/group.
     */
    private void fetchMockGroup(@NonNull final String url,
                              @NonNull final Interactor.Callback<MockGroupObject> callback) {
        sendHttpRequest(url + "/group", new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String data) {
                try {
                    JSONObject body = new JSONObject(data);
                    JSONObject object = body.optJSONObject("object");
                    if (object == null) {
                        callback.onError(-1, "object field not found");
                        return;
                    }

                    JSONObject group = object.optJSONObject("group");
                    if (group == null) {
                        callback.onError(-1, "group field not found");
                        return;
                    }

                    callback.onCompleted(new MockGroupObject(sdk, url, group));
                    Log.d(TAG, "retrieveGroup({}), data received.", url);
                } catch (Exception e) {
                    callback.onError(-1, "body is not JSON");
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onError(errCode, errMsg);
            }
        });
    }

    // The mock group is considered stale one day after it was fetched.
    private boolean isMockGroupExpired() {
        // Returns false while no mock group exists, so a missing group is never treated as
        // expired.
        return mockGroup != null && SystemClock.elapsedRealtime() - mockGroupFetchTime >= 86400000L;
    }

    /**
     * Has the SDK server send a POST to url, with a fixed GROUP_REQUEST_READ payload, on behalf of
     * the current org id. On success the callback gets the response's "content" string, or null
     * when the response has no data; on failure it gets the response's error code and description.
     */
    private void sendHttpRequest(@NonNull String url, @NonNull final Interactor.Callback<String> callback) {
        JsonRequest request = new JsonRequest("SEND_HTTP_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        request.addDataItem("method", "POST");
        request.addDataItem("url", url);
        request.addDataItem("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");

        Log.d(TAG, "sendHttpRequest: req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String body) {
                Log.d(TAG, "sendHttpRequest: resp received");
                if (resp.isRequestSuccess()) {
                    String content = null;
                    JsonResponseData resData = resp.getDatas();
                    if (resData != null) {
                        content = resData.stringValueWithKey("content");
                    }

                    callback.onCompleted(content);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * A mock group counts here even after it has expired.
     */
    public boolean hasValidGroup() {
        return group != null || mockGroup != null;
    }

    /**
     * Whether the SSO options have already been retrieved.
     *
     * @return true in case the SSO options are available.
     */
    public boolean hasValidSsoOption() {
        return ssoOption != null;
    }

    /**
     * Allows the cached group unless the mock group has expired, in which case the cache is
     * bypassed and a new fetch starts.
     */
    public void retrieveMockGroup(Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(defaultDomain, !isMockGroupExpired(), callback);
    }

    /**
     * Bypasses the cache, but if a default-domain fetch is already in flight the callback just
     * waits for that result.
     */
    public void refreshMockGroup(final Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(defaultDomain, false, callback);
    }

    /**
     * Bypasses the per-URL cache for the given url; coalescing and the mockGroup update still
     * apply only when the normalized url equals defaultDomain.
     */
    public void refreshMockGroup(String url, Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(url, false, callback);
    }

    /**
     * Retrieve sign-in options along with SSO config, using the cached value if present.
     *
     * @param callback receives the SSO options, may be null
     */
    public void retrieveSsoOptions(final Interactor.Callback<SsoOption> callback) {
        // A cached value is returned synchronously, before this method returns.
        if (ssoOption != null) {
            if (callback != null) {
                callback.onCompleted(ssoOption);
            }
            return;
        }
        new LoginInteractorImpl().retrieveSsoOptions(new Interactor.Callback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption result) {
                ssoOption = result;
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errCode, String message) {
                if (callback != null) {
                    callback.onError(errCode, message);
                }
            }
        });
    }

    /**
     * Parses the office-hours JSON of the current group and makes one OfficeHourConfig per element
     * of its "weekdays" array. An empty string, unparsable JSON or a missing array gives an empty
     * list. Missing keys fall back to optString's "" and optBoolean's false; for example
     * {"weekdays":[{"day_of_week":"1"}]} gives one config that is open and has empty start and end
     * times.
     */
    public List<OfficeHourConfig> getOfficeHours() {
        // getGroupObject always returns an object, falling back to a placeholder whose
        // office-hours value decides the empty-list case.
        String officeHoursData = getGroupObject().getOfficeHours();
        if (TextUtils.isEmpty(officeHoursData)) {
            return Collections.emptyList();
        }

        try {
            JSONObject jsonObject = new JSONObject(officeHoursData);
            // Seven is only the starting capacity; a longer array still adds every entry.
            final List<OfficeHourConfig> officeHoursInfo = new ArrayList<>(7);

            JSONArray weekDays = jsonObject.optJSONArray("weekdays");
            Log.d(TAG, "getOfficeHours: weekDays={}", weekDays);
            if (weekDays != null) {
                for (int i = 0; i < weekDays.length(); i++) {
                    final JSONObject weekDay = weekDays.optJSONObject(i);
                    final OfficeHourConfig officeHour = new OfficeHourConfig();
                    officeHour.setDayOfWeek(weekDay.optString("day_of_week"));
                    officeHour.setClosed(weekDay.optBoolean("is_close"));
                    officeHour.setStartTime(weekDay.optString("start_time"));
                    officeHour.setEndTime(weekDay.optString("end_time"));
                    officeHoursInfo.add(officeHour);
                }

                return officeHoursInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Reads the same office-hours string as getOfficeHours but takes its "special_days" array.
     * Entries whose date is "0" are skipped, so [{"date":"0"},{"date":"5"}] gives a single config
     * with day of year "5".
     */
    public List<SpecialHourConfig> getSpecialHours() {
        String officeHoursData = getGroupObject().getOfficeHours();
        if (TextUtils.isEmpty(officeHoursData)) {
            return Collections.emptyList();
        }

        try {
            JSONObject jsonObject = new JSONObject(officeHoursData);
            JSONArray specialDays = jsonObject.optJSONArray("special_days");
            Log.d(TAG, "getSpecialHours: specialDays={}", specialDays);
            if (specialDays != null) {
                final List<SpecialHourConfig> specialHours = new ArrayList<>(7);
                for (int i = 0; i < specialDays.length(); i++) {
                    final JSONObject weekDay = specialDays.optJSONObject(i);
                    if ("0".equals(weekDay.optString("date"))) {
                        continue;
                    }

                    final SpecialHourConfig specialHour = new SpecialHourConfig();
                    specialHour.setDayOfYear(weekDay.optString("date"));
                    specialHour.setClosed(weekDay.optBoolean("is_close"));
                    specialHour.setStartTime(weekDay.optString("start_time"));
                    specialHour.setEndTime(weekDay.optString("end_time"));
                    specialHours.add(specialHour);
                }

                return specialHours;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Reads the office hour status of the current group.
     *
     * @param callback receives the status, may be null
     */
    public void readOfficeHourStatus(final Interactor.Callback<Integer> callback)
    {
        Log.d(TAG, "readOfficeHourStatus: ");

        JsonRequest req = new JsonRequest("READ_OFFICE_HOUR");
        req.setRequestId(UUID.randomUUID().toString());
        GroupObject groupObject = getGroupObject();
        if (groupObject != null) {
            req.setObjectId(groupObject.getGroupId());
        }

        Log.d(TAG, "readOfficeHourStatus: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String body) {
                Log.d(TAG, "readOfficeHourStatus(), response={}", resp.toString());

                if (resp.isRequestSuccess()) {
                    int status = 0;
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        try {
                            status = Integer.valueOf(data.stringValueWithKey("status"));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(status);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns group if set, otherwise mockGroup, otherwise a new GroupObject with an empty id,
     * created afresh on each call and not stored.
     */
    @NonNull
    public GroupObject getGroupObject() {
        if (group != null) {
            return group;
        }

        if (mockGroup != null) {
            if (isMockGroupExpired()) {
                // An expired mock group is still returned at once while a fetch that bypasses the
                // cache runs in the background; when the fetch succeeds for the default domain,
                // mockGroup is replaced.
                retrieveMockGroup(defaultDomain, false, null);
            }
            return mockGroup;
        }

        return new GroupObject(sdk, "");
    }

    /**
     * Always lets the per-URL cache answer first.
     */
    public void retrieveMockGroup(@NonNull String url, @Nullable Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(url, true, callback);
    }

    /**
     * Normalizes the domain, rejects an empty one, answers from the cache when refresh is true,
     * fails at once when offline, and otherwise fetches, queueing callbacks for the default domain
     * and answering other domains' callbacks directly.
     */
    public void retrieveMockGroup(@NonNull String domain, boolean refresh, @Nullable Interactor.Callback<GroupObject> callback) {
        if (!TextUtils.isEmpty(domain) && !domain.startsWith("http")) {
            domain = "https://" + domain;
        }
        if (TextUtils.isEmpty(domain)) {
            if (callback != null) {
                callback.onError(3000, "Domain url is null");
            }
            return;
        }
        // A cached entry is returned however old it is; age is checked only through
        // isMockGroupExpired in the callers.
        if (refresh) {
            GroupObject groupObject = groupCacheByDomain.get(domain);
            if (groupObject != null) {
                Log.d(TAG, "retrieveGroup, use cache instead");
                if (callback != null) {
                    callback.onCompleted(groupObject);
                }
                return;
            }
        }

        // Offline calls fail at once and are not queued, even for the default domain.
        if (NetworkNotifier.getInstance().getNetworkType() == MxBinderSdk.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError(SdkErrors.CONNECTION_ERROR_DISCONNECTED, "network disconnected");
            }
            return;
        }

        boolean isDefault = domain.equals(defaultDomain);
        if (isDefault) {
            if (callback != null) {
                pendingMockGroupCallbacks.add(callback);
            }
            // The callback has already been queued above, so it gets the result of the fetch that
            // is already running.
            if (mockGroupRequesting) {
                Log.d(TAG, "retrieveGroup, already requesting {}", pendingMockGroupCallbacks.size());
                return;
            }
            mockGroupRequesting = true;
        }

        Log.d(TAG, "retrieveGroup, domain={}", domain);
        final String requestDomain = domain;
        fetchMockGroup(domain, new Interactor.Callback<MockGroupObject>() {
            @Override
            public void onCompleted(MockGroupObject group) {
                // Both default and other domains are cached under the normalized URL.
                groupCacheByDomain.put(requestDomain, group);
                if (isDefault) {
                    mockGroup = group;
                    mockGroupFetchTime = SystemClock.elapsedRealtime();

                    for (Interactor.Callback<GroupObject> callbackItem:
                            pendingMockGroupCallbacks) {
                        callbackItem.onCompleted(group);
                    }
                    // The list is cleared and the flag reset only after every queued callback has
                    // been answered.
                    pendingMockGroupCallbacks.clear();
                    mockGroupRequesting = false;
                } else if (callback != null) {
                    callback.onCompleted(group);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isDefault) {
                    for (Interactor.Callback<GroupObject> callbackItem:
                            pendingMockGroupCallbacks) {
                        callbackItem.onError(errCode, errMsg);
                    }
                    pendingMockGroupCallbacks.clear();
                    mockGroupRequesting = false;
                } else if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    public void getGroupObjectWithDefaultDomain(Interactor.Callback<GroupObject> callback) {
        getGroupObjectWithDomain(defaultDomain, callback);
    }

    /**
     * Sends READ_ORG_BY_DOMAIN, leaving out the domain item when it is empty, and completes with a
     * GroupObject for the returned org_id. A failed request or one with no data also completes,
     * with an empty-id GroupObject, so onError is never called. The result is not stored in group.
     */
    public void getGroupObjectWithDomain(String domain, final Interactor.Callback<GroupObject> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domain);

        JsonRequest req = new JsonRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String body) {
                Log.d(TAG, "getGroupObject(), response={}", resp.toString());

                if (resp.isRequestSuccess()) {
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        String orgId = data.stringValueWithKey("org_id");
                        GroupObject groupObject = new GroupObject(sdk, orgId);
                        if (callback != null) {
                            callback.onCompleted(groupObject);
                        }
                    } else {
                        if (callback != null) {
                            callback.onCompleted(new GroupObject(sdk, ""));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(new GroupObject(sdk, ""));
                    }
                }
            }
        });
    }

    /**
     * Sends the same READ_ORG_BY_DOMAIN request but only reports success or the response's error,
     * without reading any data.
     */
    public void checkDomain(String domain, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "getGroupObject(), domain={}", domain);

        JsonRequest req = new JsonRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String body) {
                Log.d(TAG, "getGroupObject(), response={}", resp.toString());

                if (resp.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty email or phone number is left out of the request, but both flags are always sent.
     * email_off carries isEmailBounced as given and sms_off is its inverse, so a number that can
     * receive text messages is sent with sms_off false.
     */
    public void updateUserEmailOrPhoneNum(UserObject userObject, final String email,
                                          final boolean isEmailBounced, final String phoneNum,
                                          final boolean isPhoneNumCanReceiveTextMessage,
                                          final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_MEMBER_EMAIL_PHONE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("user_id", userObject.getUserId());
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        req.addDataItem("email_off", isEmailBounced);

        if (!TextUtils.isEmpty(phoneNum)) {
            req.addDataItem("phone_number", phoneNum);
        }
        req.addDataItem("sms_off", !isPhoneNumCanReceiveTextMessage);

        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String body) {
                Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", resp);

                if (resp.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Before the options are loaded this returns a new empty SsoOption that is not stored;
     * hasValidSsoOption tells the two cases apart.
     */
    public SsoOption getSsoOption() {
        if (ssoOption != null) {
            return ssoOption;
        }
        return new SsoOption();
    }

    /**
     * Creates the group object for the given domain if there is none yet.
     *
     * @param domain the domain of the group object.
     */
    public void refreshGroupObject(String domain) {
        // Never replaces or cleans up an existing group; an empty domain does nothing.
        if (!TextUtils.isEmpty(domain) && group == null) {
            group = new GroupObject(sdk, domain, true);
        }
    }

    /**
     * Only the listener and group are released; mockGroup, the per-URL cache and any queued
     * callbacks are left as they are.
     */
    void release() {
        MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(networkStateListener);
        if (group != null) {
            group.cleanup();
            group = null;
        }
    }
}
