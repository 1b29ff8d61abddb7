package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *<pre>
 * PresenceManager, use to query presence status of users,
 * update user's status and OOO time range.
 *</pre>
 */
public final class PresenceManager {
    private static final String TAG = "PresenceManager";

    private final String selfUserId;
    private final PresenceInteractor presenceInteractor;
    /**
     * Fixed record reported for the current user while the network is disconnected. It is built
     * once in the constructor and never replaced.
     */
    private final PresenceInteractor.PresenceData selfPresenceData;
    private final MyProfileInteractor profileInteractor;

    /**
     * Seeded from the SDK connection state at construction and changed afterwards only by
     * updateNetworkState. The query methods read it to decide whether to substitute
     * selfPresenceData for the current user.
     */
    private boolean networkConnected;

    /**
     * Listener sets are ArraySets, so registering the same listener twice keeps one entry and it
     * is notified once.
     */
    private final Set<SelfListener> selfListeners = new ArraySet<>();
    private final Set<Listener> presentityListeners = new ArraySet<>();

    private final Set<CustomizedMessageListener> customizedMessageListeners = new ArraySet<>();

    public interface Listener {
        /**
         * Callback triggered when presence status of presentites has be updated.
         * @param datas presence data collection.
         */
        void onPresentitiesUpdated(@NonNull Collection<PresenceInteractor.PresenceData> datas);
    }

    public interface SelfListener {
        /**
         * Callback triggered when self presence status has be updated.
         * @param selfData The new status.
         */
        void onSelfUpdated(PresenceInteractor.PresenceData selfData);
    }

    /**
     * Customized OOO message, might not have a description.
     */
    public static final class CustomizedMessage {
        public final int mStatus;
        public final String mTitle;
        public final String mDescription;

        public CustomizedMessage(int mStatus, String mTitle, String mDescription) {
            this.mStatus = mStatus;
            this.mTitle = mTitle;
            this.mDescription = mDescription;
        }

        /**
         * Parses the tag value as a JSON array. Entries lacking "status" or "title" are skipped,
         * and a missing description becomes the empty string through optString. A JSONException
         * partway through keeps the entries parsed before it, so malformed input gives a partial
         * or empty list instead of throwing.
         */
        private static List<CustomizedMessage> fromJson(String json) {
            List<CustomizedMessage> customizedMessages = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0;i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object.has("status") && object.has("title")) {
                        int status = object.getInt("status");
                        String title = object.getString("title");
                        String description = object.optString("description");
                        CustomizedMessage message = new CustomizedMessage(status, title,
                                description);
                        customizedMessages.add(message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return customizedMessages;
        }

        /**
         * Inverse of fromJson. A null or empty description is left out of the entry. For example,
         * status 1 with title "Away" and description "" is written as
         * [{"status":1,"title":"Away"}] and read back with description "". An empty list becomes
         * "[]".
         */
        private static String toJson(List<CustomizedMessage> customizedMessages) {
            JSONArray array = new JSONArray();
            try {
                for (CustomizedMessage message : customizedMessages) {
                    JSONObject object = new JSONObject();
                    object.put("status", message.mStatus);
                    object.put("title", message.mTitle);
                    if (!TextUtils.isEmpty(message.mDescription)) {
                        object.put("description", message.mDescription);
                    }
                    array.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return array.toString();
        }

        /**
         * Only status 400 makes this true; any other value returns false.
         */
        public boolean isOOOMessage() {
            return mStatus == Constants.PresenceStatus.OOO;
        }
    }

    public interface CustomizedMessageListener {
        /**
         * Callback triggered when customized message updated.
         * @param messages the current customized messages, empty if deleted.
         */
        void onCustomizedMessageUpdated(List<CustomizedMessage> messages);
    }

    /**
     * Subscribes to presence updates and profile tag changes right away. destroy() detaches both,
     * so each instance built here needs destroy() to stop receiving them.
     */
    PresenceManager(MxBinderSdk binderSdk, MyProfileInteractor profileInteractor) {
        selfUserId = binderSdk.getUserId();
        networkConnected = binderSdk.getConnectionState() == MxBinderSdk.ConnectionState.CONNECTED;
        // Status 300 with zero, empty and false fields. This is what the current user gets
        // whenever networkConnected is false.
        selfPresenceData = new PresenceInteractor.PresenceData(selfUserId,
                300, 0, 0, "", false, 0, false, 0, null);

        presenceInteractor = new PresenceInteractorImpl(binderSdk);
        presenceInteractor.subscribe(presenceSubscribeListener);

        this.profileInteractor = profileInteractor;
        this.profileInteractor.addTagCallback(tagCallback);
    }

    /**
     * Returns the first profile tag keyed MXPRESENCE_TEMPLATES, or null when there is none. The
     * customized messages live in that tag's value as JSON.
     */
    private MxTag getCustomizedMessageTag() {
        for (MxTag tag:profileInteractor.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Update PresenceManager's network state.
     * @param connected {@code true} if connected, otherwise {@code false}.
     */
    final void updateNetworkState(boolean connected) {
        Log.d(TAG, "onNetworkStateUpdated: " + connected);
        this.networkConnected = connected;
        // The flag is stored before this check, so later queries see the new state even when no
        // self listener is registered.
        if (selfListeners.isEmpty()) {
            // no listener, only the network state is kept.
            return;
        }

        if (connected) {
            // Goes through the single-user query, which checks networkConnected. Because the flag
            // was set to true above, this reaches the server instead of returning the offline
            // record.
            query(new UserObject(selfUserId, null),
                    new Interactor.Callback<PresenceInteractor.PresenceData>() {
                        @Override
                        public void onCompleted(final PresenceInteractor.PresenceData data) {
                            for (SelfListener listener:selfListeners) {
                                listener.onSelfUpdated(data);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMessage) {
                            // errors are ignored
                        }
                    });
        } else {
            // While disconnected, self listeners get the offline record at once, without a server
            // round trip.
            for (SelfListener listener:selfListeners) {
                listener.onSelfUpdated(selfPresenceData);
            }
        }
    }

    /**
     * Self listeners get at most one callback per batch, from the first entry carrying the self
     * user id. Presentity listeners then receive the whole batch, self entry included.
     */
    private final PresenceInteractor.OnPresenceSubscribeListener presenceSubscribeListener =
            new PresenceInteractor.OnPresenceSubscribeListener() {
        @Override
        public void onPresenceDatasUpdated(@NonNull List<PresenceInteractor.PresenceData> datas) {
            for (PresenceInteractor.PresenceData userPresenceData:datas) {
                if (userPresenceData.userId.equals(selfUserId)) {
                    Log.d(TAG, "Self presence status updated: " + userPresenceData);
                    for (SelfListener listener:selfListeners) {
                        listener.onSelfUpdated(userPresenceData);
                    }
                    break;
                }
            }
            for (Listener listener:presentityListeners) {
                listener.onPresentitiesUpdated(datas);
            }
        }
    };

    public void subscribeSelfListener(SelfListener listener) {
        selfListeners.add(listener);
    }

    public void unsubscribeSelfListener(SelfListener listener) {
        selfListeners.remove(listener);
    }

    /**
     * Subscribe presence status update events of presentites.
     * @param listener the target listener.
     */
    public void subscribe(Listener listener) {
        presentityListeners.add(listener);
    }

    /**
     * Unsubscribe presence status update events of presentites.
     * @param listener the target listener.
     */
    public void unsubscribe(Listener listener) {
        presentityListeners.remove(listener);
    }

    /**
     * Query presence status of specified users. The result is set on the given users.
     * @param users users to query of, must have a user id.
     * @param callback Callback triggered when the query operation completed.
     */
    public <T extends UserObject> void query(@NonNull final List<T> users,
                                             final Interactor.Callback<Void> callback) {
        Log.d(TAG, "query, users size = {}", users != null ? users.size() : 0);

        // Keyed by user id, so duplicate ids collapse to the last object in the list, and only
        // that object receives the result. Null users and users with an empty id are skipped and
        // never updated.
        final Map<String, T> usersById = new HashMap<>();
        T user;
        for (T t : users) {
            user = t;
            if (null == user) {
                continue;
            }
            if (TextUtils.isEmpty(user.getUserId())) {
                continue;
            }
            usersById.put(user.getUserId(), user);
        }
        presenceInteractor.query(usersById.keySet(), new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                T user;
                for (PresenceInteractor.PresenceData data : datas) {
                    user = usersById.get(data.userId);
                    // Results for ids that were not asked for are ignored.
                    if (null == user) {
                        continue;
                    }
                    // While offline, the current user gets the offline record in place of the
                    // server result.
                    if (!networkConnected && TextUtils.equals(selfUserId, user.getUserId())) {
                        user.setPresenceStatus(selfPresenceData.status);
                        user.setPresenceData(selfPresenceData);
                        continue;
                    }
                    user.setPresenceStatus(data.status);
                    user.setPresenceData(data);
                }
                // Drops the references to the caller's user objects once the results have been
                // applied.
                usersById.clear();
                if (null != callback) {
                    // Completion carries no data; the results have already been written into the
                    // passed-in user objects.
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (null != callback) {
                    callback.onError(i, s);
                }
            }
        });
    }


    /**
     * Query presence status of specified user. The result is returned via {@code callback}.
     * @param user user to query of, must have a user id.
     * @param callback Callback triggered when the query operation completed.
     */
    public void query(@NonNull final UserObject user,
                      final Interactor.Callback<PresenceInteractor.PresenceData> callback) {
        // When callback is null, listCallback stays null and the query is still sent without a
        // result handler.
        Interactor.Callback<List<PresenceInteractor.PresenceData>> listCallback = null;
        if (null != callback) {
            // Offline self queries are answered synchronously from the offline record, without
            // calling the interactor.
            if (!networkConnected && TextUtils.equals(selfUserId, user.getUserId())) {
                callback.onCompleted(selfPresenceData);
                return;
            }
            listCallback = new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
                @Override
                public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                    if (datas.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                        return;
                    }

                    // Only one id was requested, so the first entry is taken as the result.
                    PresenceInteractor.PresenceData data = datas.get(0);
                    Log.d(TAG, "User({}) presence status query result: {}",
                            user.getUserId(), data);
                    callback.onCompleted(datas.get(0));
                }

                @Override
                public void onError(int i, String s) {
                    callback.onError(i, s);
                }
            };
        }
        presenceInteractor.query(Collections.singletonList(user.getUserId()), listCallback);
    }

    /**
     * Query presence status of specified users. The result is returned via {@code callback}.
     * @param userObjects users to query of, must have a user id.
     * @param callback Callback triggered when the query operation completed.
     */
    public <T extends UserObject> void queryList(@NonNull final List<T> userObjects,
                                             final Interactor.Callback<List<PresenceInteractor.PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", userObjects != null ? userObjects.size() : 0);

        // Same filtering as query(List, Callback): null users and empty ids are dropped, and
        // duplicate ids collapse. Unlike that method, results are passed back as-is and the
        // offline self record is never substituted.
        final Map<String, T> usersById = new HashMap<>();
        T user;
        for (T t : userObjects) {
            user = t;
            if (null == user) {
                continue;
            }
            if (TextUtils.isEmpty(user.getUserId())) {
                continue;
            }
            usersById.put(user.getUserId(), user);
        }
        presenceInteractor.query(usersById.keySet(), new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                usersById.clear();
                if (datas.isEmpty()) {
                    Log.w(TAG, "Users({}) presence status query result empty!", userObjects);
                    return;
                }
                if (null != callback) {
                    callback.onCompleted(datas);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (null != callback) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * Query self contacts which is online currently. Query result will be returned via {@code callback}.
     * @param callback Callback triggered when the query operation completed.
     */
    public void queryOnlineContacts(@Nullable
            Interactor.Callback<List<PresenceInteractor.PresenceData>> callback) {
        presenceInteractor.queryContacts(callback);
    }

    /**
     * Start OOO and set the duration of OOO.
     * @param startDate Start time.
     * @param endDate End time.
     * @param status OOO status type.
     * @param extensionTitle OOO extension title.
     * @param extensionData OOO extension data.
     * @param callback Callback triggered when the operation completed.
     */
    public void turnOnOOO(long startDate, long endDate, int status, String extensionTitle, String extensionData,
            Interactor.Callback<Void> callback) {
        presenceInteractor.updateOOOData(startDate, endDate, status, extensionTitle,
                extensionData, callback);
    }

    /**
     * Turn off OOO.
     * @param callback Callback triggered when the operation completed.
     */
    public void turnOffOOO(Interactor.Callback<Void> callback) {
        // Turning OOO off is sent as an update with zero start and end times, status -1 and empty
        // extension fields.
        presenceInteractor.updateOOOData(0, 0, -1,
                "", "", callback);
    }

    /**
     * Update user's status.
     * @param status Status type, online or offline.
     * @param extensionTitle Status extension title.
     * @param extensionData Status extension data.
     * @param callback Callback triggered when the operation completed.
     */
    public void updateStatus(int status, String extensionTitle, String extensionData,
            Interactor.Callback<Void> callback) {
        presenceInteractor.updateStatus(status, extensionTitle,
                extensionData, callback);
    }

    /**
     * Get user's customized messages.
     * @return customized messages collection. Might be empty.
     */
    public List<CustomizedMessage> getCustomizedMessages() {
        // With no template tag this returns a new mutable empty list, never null.
        MxTag tag = getCustomizedMessageTag();
        if (null != tag) {
            return CustomizedMessage.fromJson(tag.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * Update user's customized OOO messages.
     * @param customizedMessages Customized OOO messages.
     * @param callback Callback triggered when the operation completed.
     */
    public void updateCustomizedMessages(@NonNull List<CustomizedMessage> customizedMessages,
            Interactor.Callback<Void> callback) {
        // Creates the tag on the first save and updates it afterwards. An empty list is stored as
        // "[]" and does not delete the tag.
        MxTag tag = getCustomizedMessageTag();
        String value = CustomizedMessage.toJson(customizedMessages);
        if (null != tag) {
            profileInteractor.updateUserTag(tag, value, callback);
        } else {
            profileInteractor.createUserTag("MXPRESENCE_TEMPLATES",
                    value, callback);
        }
    }

    /**
     * Delete user's customized OOO messages.
     */
    public void deleteCustomizedMessages() {
        // Deletes every tag with the template key, not only the first, and reports no completion.
        for (MxTag tag:profileInteractor.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                profileInteractor.deleteUserTag(tag, null);
            }
        }
    }

    /**
     * Register a customized OOO listener in order to receive customized messages change event.
     * If the customized messages are deleted, the listener receives an empty list.
     *
     * @param listener the target listener.
     */
    public void registerCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.add(listener);
    }

    public void unregisterCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.remove(listener);
    }

    /**
     * Destroy the PresenceManager instance and clear the memory.
     */
    void destroy() {
        // Detach from the presence and tag sources before the listener sets are cleared.
        presenceInteractor.unsubscribe(presenceSubscribeListener);
        presenceInteractor.cleanup();

        profileInteractor.removeTagCallback(tagCallback);

        selfListeners.clear();
        presentityListeners.clear();
        customizedMessageListeners.clear();
    }

    /**
     * Only changes to the MXPRESENCE_TEMPLATES tag are dispatched. Create and update both re-parse
     * the full tag value, and delete sends an empty list.
     */
    private final MyProfileInteractor.OnTagCallback tagCallback =
            new MyProfileInteractor.OnTagCallback() {
        private void dispatch(List<CustomizedMessage> messages) {

            for (CustomizedMessageListener listener:customizedMessageListeners) {
                listener.onCustomizedMessageUpdated(messages);
            }

        }

        @Override
        public void onTagCreated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            List<CustomizedMessage> list = CustomizedMessage.fromJson(tag.getValue());
            dispatch(list);
        }

        @Override
        public void onTagDeleted(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            // An empty list signals deletion, as the CustomizedMessageListener contract states.
            dispatch(Collections.<CustomizedMessage>emptyList());
        }

        @Override
        public void onTagupdated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            List<CustomizedMessage> list = CustomizedMessage.fromJson(tag.getValue());
            dispatch(list);
        }
    };
}
