/*
 * Declares presence operations (subscribing, querying users, updating status and out-of-office
 * data) together with the value types that carry their results. PresenceData is immutable, and its
 * constructor derives title, index and message by parsing a JSON message string with
 * MessageData.fromJsonString. MessageData.toJsonString writes the same "title", "DefaultIndex" and
 * "msg" keys back, so the two form a round trip. Listeners and callbacks receive lists of
 * PresenceData.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserObject;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {

    void subscribe(OnPresenceSubscribeListener listener);

    void unsubscribe(OnPresenceSubscribeListener listener);

    void query(@NonNull Collection<String> userIds, Interactor.Callback<List<PresenceData>> callback);

    void updateStatus(int status, String title, String message, Interactor.Callback<Void> callback);

    void updateOOOData(long startTime, long endTime, int index, String title, String message, Interactor.Callback<Void> callback);

    void cleanup();

    /**
     * All fields are final and set once in the constructor; a null, empty or unparseable
     * jsonMessage gives title "", index -1 and message "".
     */
    final class PresenceData {
        public final String userId;

        public final int status;

        public final String title;
        public final String message;
        public final int index;
        public final long startTime;
        public final long endTime;
        public final boolean isCustomized;
        public final long accessedTime;
        public final boolean hasPushNtf;
        public final long updatedTime;
        public final UserObject backupUser;

        public PresenceData(String userId, int status, long startTime, long endTime,
                            String jsonMessage, boolean isCustomized,
                            long accessedTime, boolean hasPushNtf, long updatedTime, UserObject backupUser) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            final MessageData messageData = MessageData.fromJsonString(jsonMessage);
            this.title = messageData.title;
            this.index = messageData.index;
            this.message = messageData.message;
            this.isCustomized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.updatedTime = updatedTime;
            this.backupUser = backupUser;
        }

        public boolean isOOO() {
            return status == Constants.PresenceStatus.OOO;
        }

        /**
         * True only when all four hold: status is OFFLINE, the presence isn't customized, push
         * notification is on, and accessedTime is positive.
         */
        public boolean isOfflineWithNtf() {
            return status == Constants.PresenceStatus.OFFLINE && !isCustomized && hasPushNtf && accessedTime > 0;
        }

        /**
         * True when the JSON carried a non-negative DefaultIndex; in that case message is always
         * "", because MessageData drops it.
         */
        public boolean isDefaultOOOMessage() {
            return index >= 0;
        }

        @Override
        public String toString() {
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + isCustomized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNtf +
                    '}';
        }
    }

    final class MessageData {
        public final String title;
        public final int index;
        public final String message;

        /**
         * Normalises input: a null title becomes "", and message is kept only when index is
         * negative. So {"title":"Away","DefaultIndex":2,"msg":"x"} yields title "Away", index 2,
         * message "".
         */
        MessageData(String title, int index, String message) {
            this.title = title != null ? title : "";
            this.index = index;
            this.message = index < 0 && message != null ? message : "";
        }

        /**
         * optString yields "" for a missing title or msg. A DefaultIndex that getInt can't read as
         * an int throws JSONException, which is caught, so the result falls back to all defaults
         * and the title is lost as well.
         */
        public static MessageData fromJsonString(String jsonString) {
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final String title = jsonObject.optString("title");
                    final int index = jsonObject.has("DefaultIndex") ?
                            jsonObject.getInt("DefaultIndex") : -1;
                    final String message = jsonObject.optString("msg");
                    return new MessageData(title, index, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new MessageData("", -1, "");
        }

        /**
         * DefaultIndex is written only when index is non-negative, so parsing the output returns
         * -1 again when it was absent.
         */
        String toJsonString() {
            final JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty("title")) {
                    jsonObject.put("title", title);
                }
                if (index >= 0)  {
                    jsonObject.put("DefaultIndex", index);
                }
                if (!TextUtils.isEmpty("msg")) {
                    jsonObject.put("msg", message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    interface OnPresenceSubscribeListener {
        /**
         * Receives a non-null list of updated presence records.
         */
        void onPresenceDatasUpdated(@NonNull List<PresenceData> datas);
    }

    interface OnPresenceQueryCallback {
        void onPresenceDatas(List<PresenceData> data);
    }

    /**
     * The callback may be null.
     */
    void queryContacts(@Nullable Interactor.Callback<List<PresenceData>> callback);

}
