/*
 * Declares push-notification handling: registering a sender ID or a device token, checking an
 * incoming Intent, reading its message text and type, and resolving it to the Meet or Chat it
 * refers to through an ApiCallback.
 */
package com.belrazo.sdk.notification;

import android.content.Context;
import android.content.Intent;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;

public interface NotificationManager {
    /**
     * Integer type codes for unknown, chat and meet notifications.
     */
    int TYPE_UNKNOWN = 0;
    int TYPE_CHAT = 100;
    int TYPE_MEET = 200;

    void useBuiltInPushNotification(String gcmSenderID);

    void setNotificationDeviceToken(String pushToken);

    boolean isValidRemoteNotification(Intent intent);

    String getNotificationMessageText(Context context, Intent intent);

    int getValidNotificationType(Intent intent);

    void fetchMeetFromMeetNotification(Intent intent, ApiCallback<Meet> callback);

    void fetchChatFromChatNotification(Intent intent, ApiCallback<Chat> callback);
}
