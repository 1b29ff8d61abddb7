package com.belrazo.sdk.notification;

import android.content.Intent;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;

/**
 * The NotificationManager, which is used to deal with push notification.
 */

public interface NotificationManager {
    /**
     * Unknown SDK Notification type.
     */

    public static final int TYPE_UNKNOWN = 0;
    /**
     * To indicate that it's a chat type SDK Notification
     */
    public static final int TYPE_CHAT = 100;

    /**
     * To indicate that it's a meet type SDK Notification
     */
    public static final int TYPE_MEET = 200;

    /**
     * Use the SDK's built-in push notification handling.
     */
    void useBuiltInPushNotification(String packageName);

    /**
     * Set notification device token.
     *
     * @param notificationDeviceToken push device token.
     */
    void setNotificationDeviceToken(String notificationDeviceToken);

    /**
     * Fetch Meet information of meet from notification .
     *
     * @param intent   original intent sent from SDK notification callback API.
     * @param callback To be called when the operation is finished.
     *                 success: model is the retrieved meet.
     */
    void fetchMeetFromMeetNotification(Intent intent, final ApiCallback<Meet> callback);

    /**
     * Fetch Chat(Binder) information of binder from chat notification .
     *
     * @param intent   original intent sent from SDK notification callback API.
     * @param callback To be called when the operation is finished
     *                 success: model is the retrieved chat.
     */

    void fetchChatFromChatNotification(Intent intent, final ApiCallback<Chat> callback);

}
