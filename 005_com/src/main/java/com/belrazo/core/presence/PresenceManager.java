/*
 * Tracks online presence for the signed-in user and for other users, and stores user-defined
 * status message templates. Presence pushes from PresenceInteractor go to every Listener, and the
 * signed-in user's own entry is also forwarded to the SelfListeners. Network changes trigger
 * either a fresh query for the user's own presence or, when offline, a fixed placeholder. While
 * disconnected, queries replace the user's own status with that placeholder. Templates are kept as
 * a JSON array in a profile user tag keyed "MXPRESENCE_TEMPLATES", and tag callbacks re-parse them
 * for the CustomizedMessageListeners. cleanup() unsubscribes and clears every listener set.
 */
package com.belrazo.core.presence;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor.OnTagCallback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor.OnPresenceSubscribeListener;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceData;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.MxBinderSdk.ConnectionState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceManager {
    private static final String TAG = PresenceManager.class.getSimpleName();

    /**
     * Each listener set is an ArraySet, so registering the same listener twice has no effect.
     */
    private final Set<SelfListener> selfListeners = new ArraySet<>();
    private final Set<Listener> presenceListeners = new ArraySet<>();
    private final Set<CustomizedMessageListener> customizedMessageListeners = new ArraySet<>();

    private final String selfUserId;
    /**
     * Fixed presence built once in the constructor and reported as the user's own presence
     * whenever the manager believes it is disconnected.
     */
    private final PresenceData selfPresence;

    /**
     * Starts from the SDK connection state and then changes only through onNetworkStateUpdated.
     * Both query methods read it.
     */
    private boolean connected;

    private final PresenceInteractor presenceInteractor;
    private final MyProfileInteractor profileInteractor;
    /**
     * SelfListeners receive only the first entry whose id matches the signed-in user. The full
     * list, including that entry, is then passed to every Listener.
     */
    private final OnPresenceSubscribeListener presenceSubscribeListener = new OnPresenceSubscribeListener() {
        @Override
        public void onPresenceDatasUpdated(List<PresenceData> datas) {

            for (PresenceData data : datas) {
                if (data.userId.equals(selfUserId)) {
                    Log.d(TAG, "Self presence status updated: " + data);
                    for (SelfListener listener : selfListeners) {
                        listener.onSelfUpdated(data);
                    }
                    break;
                }
            }

            for (Listener listener : presenceListeners) {
                listener.onPresentitiesUpdated(datas);
            }
        }
    };

    /**
     * Reacts only to the template tag. Creating or updating it pushes freshly parsed messages, and
     * deleting it pushes an empty list.
     */
    private final OnTagCallback tagCallback = new OnTagCallback() {
        @Override
        public void onTagCreated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyListeners(CustomizedMessage.parseMessages(tag.getValue()));
        }

        @Override
        public void onTagDeleted(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyListeners(Collections.<CustomizedMessage>emptyList());
        }

        @Override
        public void onTagupdated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }

            notifyListeners(CustomizedMessage.parseMessages(tag.getValue()));
        }

        private void notifyListeners(List<CustomizedMessage> msgs) {
            for (CustomizedMessageListener listener : customizedMessageListeners) {
                listener.onCustomizedMessageUpdated(msgs);
            }
        }
    };

    /**
     * The own user id and the placeholder are set before subscribing, because the presence
     * listener and the queries compare against selfUserId.
     */
    public PresenceManager(MxBinderSdk binderSdk, MyProfileInteractor myProfileInteractor) {

        selfUserId = binderSdk.getUserId();
        connected = binderSdk.getConnectionState() == ConnectionState.CONNECTED;
        selfPresence = new PresenceData(selfUserId, 300, 0L, 0L, "", false);

        presenceInteractor = new PresenceInteractorImpl(binderSdk);
        presenceInteractor.subscribe(presenceSubscribeListener);

        profileInteractor = myProfileInteractor;
        profileInteractor.addTagCallback(tagCallback);
    }

    /**
     * The flag is updated before the early return, so later queries use the new state even when no
     * self listener is registered. When connected, the own presence is fetched from the server and
     * query errors are ignored. When disconnected, the placeholder is pushed without any network
     * call.
     */
    public void onNetworkStateUpdated(boolean isConnected) {
        Log.d(TAG, "onNetworkStateUpdated: " + isConnected);
        this.connected = isConnected;

        if (selfListeners.isEmpty())
            return;

        // notify the self status listener once network state updated
        if (isConnected) {
            UserObject user = new UserObject(selfUserId, null);
            query(user, new Callback<PresenceData>() {
                public void handleData(PresenceData data) {
                    for (SelfListener listener : selfListeners) {
                        listener.onSelfUpdated(data);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // DO NOTHING
                }

                @Override
                public void onCompleted(PresenceData data) {
                    handleData(data);
                }
            });
        } else {
            for (SelfListener listener : selfListeners) {
                listener.onSelfUpdated(selfPresence);
            }
        }
    }

    public void subscribeSelfListener(SelfListener listener) {
        selfListeners.add(listener);
    }

    public void unsubscribeSelfListener(SelfListener listener) {
        selfListeners.remove(listener);
    }

    public void subscribe(Listener listener) {
        presenceListeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        presenceListeners.remove(listener);
    }

    /**
     * Fills in presence by modifying the given user objects; the callback only gets null on
     * completion. Null entries are skipped. Users for whom no data is returned keep their previous
     * status.
     */
    public <T extends UserObject> void query(@NonNull final List<T> users, final Callback<Void> callback) {
        List<String> userIds = new ArrayList<>(users.size());
        for (final T user : users) {
            if (user == null) {
                continue;
            }
            userIds.add(user.getUserId());
        }
        presenceInteractor.query(userIds, new Interactor.Callback<List<PresenceData>>() {
            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            public void handlePresences(List<PresenceData> datas) {
                // Works on a copy so that matched users can be removed. Every user whose id
                // matches a data entry, including repeated ids, is set and then removed, so a
                // later data entry cannot overwrite it.
                List<T> list = new ArrayList<>(users);
                for (PresenceData data : datas) {
                    Iterator<T> it = list.iterator();
                    while (it.hasNext()) {
                        UserObject user = it.next();
                        if (user != null && data.userId.equals(user.getUserId())) {
                            // While disconnected, the signed-in user's own entry gets the
                            // placeholder status instead of the server value.
                            if (!connected && selfUserId.equals(user.getUserId())) {
                                user.setPresenceStatus(selfPresence.status);
                            } else {
                                user.setPresenceStatus(data.status);
                            }
                            it.remove();
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onCompleted(List<PresenceData> data) {
                handlePresences(data);
            }
        });
    }

    /**
     * With a null callback, a null wrapper is passed and the query is still sent. With a callback,
     * the signed-in user's own presence while disconnected is answered at once from the
     * placeholder, and the server is not asked.
     */
    public void query(@NonNull final UserObject user, final Callback<PresenceData> callback) {
        Interactor.Callback<List<PresenceData>> wrapperCallback = null;
        if (callback != null) {
            if (!connected && selfUserId.equals(user.getUserId())) {
                callback.onCompleted(selfPresence);
                return;
            }

            wrapperCallback = new Callback<List<PresenceData>>() {
                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }

                public void handleDatas(List<PresenceData> datas) {
                    // An empty result is only logged, and the caller's callback is not completed
                    // in that case.
                    if (datas.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                    } else {
                        PresenceData data = datas.get(0);
                        Log.d(TAG, "User({}) presence status query result: {}", user.getUserId(), data);
                        // Only the first returned entry is delivered, since the query asks for a
                        // single id.
                        callback.onCompleted(datas.get(0));
                    }
                }

                @Override
                public void onCompleted(List<PresenceData> data) {
                    handleDatas(data);
                }
            };
        }

        presenceInteractor.query(Collections.singletonList(user.getUserId()), wrapperCallback);
    }

    public void turnOnOOO(long startTime, long endTime, int index, String message, final Callback<Void> callback) {
        presenceInteractor.updateOOOData(startTime, endTime, index, message, callback);
    }

    /**
     * Turning off out-of-office sends zero start and end times, index -1 and an empty message.
     */
    public void turnOffOOO(final Callback<Void> callback) {
        presenceInteractor.updateOOOData(0, 0, -1, "", callback);
    }

    public void updateStatus(int status, String title, String message, final Callback<Void> callback) {
        presenceInteractor.updateStatus(status, title, message, callback);
    }

    /**
     * Reads the locally cached profile tags. Without a template tag it returns a new empty list
     * that the caller may change.
     */
    public List<CustomizedMessage> getCustomizedMessages() {
        MxTag tag = findTemplateTag();

        if (tag != null) {
            return CustomizedMessage.parseMessages(tag.getValue());
        }

        return new ArrayList<>();
    }

    /**
     * Updates the existing template tag if there is one; otherwise it creates the tag under the
     * same key.
     */
    public void updateCustomizedMessages(@NonNull List<CustomizedMessage> msgs, Callback<Void> callback) {
        MxTag tag = findTemplateTag();
        String value = CustomizedMessage.serializeMessages(msgs);
        if (tag != null) {
            profileInteractor.updateUserTag(tag, value, callback);
        } else {
            profileInteractor.createUserTag("MXPRESENCE_TEMPLATES", value, callback);
        }
    }

    /**
     * Deletes every tag with the template key, not just the first one, and passes no callback.
     */
    public void deleteCustomizedMessages() {
        List<MxTag> tags = profileInteractor.getTags();
        for (MxTag tag : tags) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                profileInteractor.deleteUserTag(tag, null);
            }
        }
    }

    public void registerCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.add(listener);
    }

    public void unregisterCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.remove(listener);
    }

    /**
     * Unsubscribes before the interactor's own cleanup, then removes the tag callback, so no
     * events reach the listener sets after they are cleared.
     */
    public void cleanup() {
        presenceInteractor.unsubscribe(presenceSubscribeListener);
        presenceInteractor.cleanup();
        profileInteractor.removeTagCallback(tagCallback);
        selfListeners.clear();
        presenceListeners.clear();
        customizedMessageListeners.clear();
    }

    private MxTag findTemplateTag() {
        List<MxTag> tags = profileInteractor.getTags();
        for (MxTag tag : tags) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    public interface SelfListener {
        void onSelfUpdated(PresenceData data);
    }

    public interface Listener {
        void onPresentitiesUpdated(Collection<PresenceData> datas);
    }

    public interface CustomizedMessageListener {
        void onCustomizedMessageUpdated(List<CustomizedMessage> messages);
    }

    /**
     * One status template: a presence status code, a title and an optional description.
     */
    public static final class CustomizedMessage {
        public final int mStatus;
        public final String mTitle;
        public final String mDescription;

        public CustomizedMessage(int status, String title, String description) {
            this.mStatus = status;
            this.mTitle = title;
            this.mDescription = description;
        }

        public boolean isOOOMessage() {
            return mStatus == Constants.PresenceStatus.OOO;
        }

        /**
         * Entries that lack status or title are skipped, and a missing description becomes an
         * empty string. If the JSON is malformed, or an element is not an object, parsing stops
         * and the messages read so far are returned. For example,
         * [{"status":1,"title":"A"},{"title":"B"}] gives one message.
         */
        private static List<CustomizedMessage> parseMessages(String rawString) {
            List<CustomizedMessage> msgs = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(rawString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (!obj.has("status") || !obj.has("title")) {
                        continue;
                    }

                    CustomizedMessage msg = new CustomizedMessage(obj.getInt("status"), obj.getString("title"), obj.optString("description"));
                    msgs.add(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return msgs;
        }

        /**
         * The description is written only when it is non-empty, so parseMessages reads it back as
         * an empty string. If a put fails, the array so far is still returned.
         */
        private static String serializeMessages(List<CustomizedMessage> msgs) {
            JSONArray array = new JSONArray();
            try {
                for (CustomizedMessage msg : msgs) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", msg.mStatus);
                    obj.put("title", msg.mTitle);
                    if (!TextUtils.isEmpty(msg.mDescription)) {
                        obj.put("description", msg.mDescription);
                    }
                    array.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return array.toString();
        }
    }
}
