/*
 * Turns incoming push-message intents into status-bar notifications. handleIncomingMessage2 tags
 * the intent with foreground state, then either routes to the badge path when there is no action
 * key, or passes the key to dispatchByActionKey unless the payload's board_id equals the session
 * token. dispatchByActionKey gets the text from getNotificationText. The "MIA" key may start an
 * activity directly or post a calling notification; every other listed key posts through
 * postNotification under id 1. postNotification reuses one lazily created static builder, so
 * settings persist between posts until reset() discards it.
 */
package com.belrazo.binder.intents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.AppStateHelper;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.sdk.MXRemoteNotificationActivity;

/**
 * Notification Handler class to process notification request
 *
 */
public class NotificationHandler2 {
    /**
     * Created by getSharedBuilder on first use and shared by every postNotification call, so
     * values set by one post (ticker, text, content intent) stay on it until the next post
     * overwrites them; reset() nulls it so the next call builds a new one.
     */
    private static NotificationCompat.Builder builder;

    /**
     * Handle the incoming notification
     */
    public static void handleIncomingMessage2(Context context, Intent intent) {
        // A null intent is dropped before anything is logged or posted.
        if (intent == null) {
            return;
        }
        Logger.debug("MXNotificationHandler", "handleIncomingMessage() - received " + intent.getExtras());
        // True only when the keyguard is not locked and the app is not in the background; for
        // example, a locked screen gives false even when the app was last in front.
        boolean isAppActive = !AppUtils.isKeyguardLocked(context) && !AppStateHelper.isApplicationBroughtToBackground(context);
        // These extras must be set before dispatch, because every launch path copies all of this
        // intent's extras into the intent it starts.
        intent.putExtra("isAppActive", isAppActive);
        intent.putExtra("is_notification", true);

        // get the notification key
        String key = intent.getStringExtra("action_loc_key");
        // for message-chatter notification, suppress it when the binder is active
        String boardId = intent.getStringExtra("board_id");

        // TextUtils.isEmpty treats a null key and an empty key alike, so both take the badge path.
        if (TextUtils.isEmpty(key)) {
            // no notification key: update the unread badge from the payload
            updateUnreadBadge(context, intent);
        } else {
            // Dispatches when board_id is missing or differs from the session token; for example,
            // board_id "b1" with session token "b1" is dropped silently. TextUtils.equals
            // tolerates nulls, so a non-empty board_id with a null token is still dispatched.
            if (TextUtils.isEmpty(boardId) || !TextUtils.equals(boardId, ApplicationDelegate.getInstance().getSessionToken())) {
                dispatchByActionKey(context, intent, key);
            }
        }
    }


    /**
     * Resolves the title and text once, then tests actionKey against several independent
     * if-chains; since the keys are distinct strings, at most one branch fires. A key matching
     * none of them posts nothing, although the text is still computed.
     */
    private static void dispatchByActionKey(Context context, Intent intent, String actionKey) {
        // prompt the notification bar.
        String msgTitle = context.getString(R.string.mx_notification_title);
        // May be null when the payload has no body and the key is not one getNotificationText
        // knows.
        String msgText = getNotificationText(context, intent);

        if ("MIA".equals(actionKey)) {
            // With a meet already in progress, the invitation opens an activity at once instead of
            // posting a notification.
            if (MeetManager.isMeetInProgress()) {
                boolean useSSO = true;
                // useSSO is the constant true, so this always targets
                // MXRemoteNotificationActivity.
                Intent launchIntent = new Intent(context, useSSO ? MXRemoteNotificationActivity.class : MainActivity.class);
                launchIntent.putExtras(intent);
                // Needed because the caller's context need not be an Activity, and starting an
                // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK; unlike the
                // notification paths, no auto_launch=false extra is added here.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else {
                // The calling notification takes its id from session_key, not the fixed default
                // id, so it does not replace default notifications.
                showCallingNotification(context, msgTitle, msgText, intent);
            }
        } else if ("MAA".equals(actionKey)) {
            // added userAttachment
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("MCA".equals(actionKey)) {
            // added comment
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("MDA".equals(actionKey)) {
            // delete userAttachment
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("MUA".equals(actionKey)) {
            // Every default branch posts under id 1, so each new one replaces the previous default
            // notification instead of stacking.
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("MVA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BEA".equals(actionKey)) {
            // binder created
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // This chain and the single-key blocks below run regardless of earlier matches;
        // correctness relies only on the keys being distinct.
        if ("TCRA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TUPA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TDLA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TASA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TDDA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TCPA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TCMA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TATA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TRMA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TRPA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        } else if ("TDAA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BIA".equals(actionKey)) {
            // invite
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BDA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BJA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // leave binder
        if ("BLA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("CIA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BCA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BAA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // Notifications for page
        if ("BFA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("BFDA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("BPA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("BVA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // Notifications for Todo
        if ("BMA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if("BNA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // Notifications for JOIN
        if ("PA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("PDA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        // Notifications for new Feed
        if ("PCA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("PAA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("TIA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("TAA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }

        if ("CJA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
        if ("CLA".equals(actionKey)) {
            showDefaultNotification(context, msgTitle, msgText, intent);
        }
    }

    /**
     * Returns without posting when LiveMeetActivity.activityState equals 1000. Otherwise it posts
     * under id 2, separate from the default id 1, so generic and default notifications do not
     * replace each other.
     */
    public static void showGenericNotification(Context context, String messageText, Intent intent) {
        if (LiveMeetActivity.activityState == 1000)
            return;
        String msgTitle = context.getString(R.string.mx_notification_title);
        // The visible content title comes from postNotification, which sets the Latest_message
        // string, not msgTitle.
        postNotification(context, msgTitle, messageText, intent, 2);
    }

    /**
     * Fixed id 1 is both the notification id and the PendingIntent request code for every default
     * notification.
     */
    private static void showDefaultNotification(Context context, String title, String text, Intent intent) {
        postNotification(context, title, text, intent, 1);
    }

    /**
     * Reads the "badge" extra, which may arrive as a String or a Long; any other type, or no
     * value, gives 0. For example "7" gives 7 and "" gives 0, while non-numeric text makes
     * Long.parseLong throw NumberFormatException, which is not caught here.
     */
    private static int getBadgeCount(Intent intent) {
        Object prop = intent.getExtras().get("badge");
        long badge = 0;
        if (prop instanceof String) {
            String badgeStr = (String) prop;
            if (!TextUtils.isEmpty(badgeStr)) {
                badge = Long.parseLong(badgeStr);
            }
        } else if (prop instanceof Long) {
            badge = (Long) prop;
        }
        // The narrowing cast keeps only the low 32 bits of the long, so a value above
        // Integer.MAX_VALUE comes out wrapped.
        return (int) badge;
    }

    /**
     * Overwrites when, ticker, title, text and content intent on the shared builder, then posts
     * under notificationId. The id also serves as the PendingIntent request code, so two posts
     * with id 1 share one PendingIntent whose extras the second post replaces via
     * FLAG_UPDATE_CURRENT.
     */
    private static void postNotification(Context context, String title, String text, Intent intent, int notificationId) {
        NotificationCompat.Builder notiBuilder = getSharedBuilder(context);
        notiBuilder.setWhen(System.currentTimeMillis());
        notiBuilder.setTicker(text);
        notiBuilder.setContentTitle(context.getResources().getString(R.string.Latest_message));
        notiBuilder.setContentText(text);
        boolean useSSO = true;
        Intent notifyIntent = new Intent(context, useSSO ? MXRemoteNotificationActivity.class : MainActivity.class);
        // Copies every extra of the push intent, including isAppActive and is_notification, into
        // the launch intent.
        notifyIntent.putExtras(intent);
        // don't launch the fragment immediately.
        notifyIntent.putExtra("auto_launch", false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notiBuilder.build();
        // Assigning rather than or-ing makes sound the only default flag; the lights set on the
        // builder still apply.
        notification.defaults = Notification.DEFAULT_SOUND;

        // Posting with an id already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    private static void updateUnreadBadge(Context context, Intent intent) {
        boolean useBadgeNumber = true;
        if (!useBadgeNumber) {
            // update the badge with number of unread messages if provided in payload
            NotificationCompat.Builder notiBuilder = getSharedBuilder(context);
            int badge = getBadgeCount(intent);
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (badge != 0) {
                String badgeStr = context.getResources().getQuantityString(R.plurals.new_messages, badge, badge);
                notiBuilder.setWhen(System.currentTimeMillis());
                notiBuilder.setContentTitle(badgeStr);
                notiBuilder.setContentIntent(PendingIntent.getActivity(context, 3, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                notiBuilder.setTicker(null);
                manager.notify(3, notiBuilder.build());
            } else {
                manager.cancel(3);
                // clear all the previous notifications with default id.
                manager.cancel(1);
            }
        }
    }

    /**
     * Uses a new local builder that shadows the static field, so the calling notification's
     * settings never leak into the shared builder used by postNotification.
     */
    private static void showCallingNotification(Context context, String title, String text, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setContentTitle(title)
                .setContentText(text);
        builder.setAutoCancel(true);
        builder.setTicker(text);
        builder.setLights(Color.GREEN, 1000, 1000);

        boolean useSSO = true;
        Intent launchIntent = new Intent(context, useSSO ? MXRemoteNotificationActivity.class : MainActivity.class);
        launchIntent.putExtras(intent);
        // don't launch the fragment immediately.
        launchIntent.putExtra("auto_launch", false);
        // A missing session_key is also handled by the catch below, since Integer.parseInt(null)
        // throws NumberFormatException.
        String sessionKey = intent.getStringExtra("session_key");
        int notifyID;
        try {
            // For example session_key "12345" gives id 12345, and a later call with the same key
            // replaces that notification and its PendingIntent.
            notifyID = Integer.parseInt(sessionKey);
        } catch (NumberFormatException e) {
            // The fallback truncates the current time in milliseconds to an int, so such
            // notifications usually get ids different from earlier ones.
            notifyID = (int) System.currentTimeMillis();
        }
        // notifyID is also the request code, tying this PendingIntent to this notification.
        builder.setContentIntent(PendingIntent.getActivity(context, notifyID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // An android.resource URI built from the package name and the raw resource id; it is set
        // on the built Notification, and defaults is left as built.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.meetcalling);
        notification.sound = sound;
        notificationManager.notify(notifyID, notification);

    }

    /**
     * Returns the payload's "body" when it is non-empty; otherwise formats a localized string for
     * the key from the positional extras arg1 to arg4, and returns null for a key it does not
     * know.
     */
    private static String getNotificationText(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }

        String text = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        String msgKey = intent.getStringExtra("action_loc_key");
        text = null;
        if ("MIA".equals(msgKey)) {
            // Meet invitation
            String inviter = intent.getStringExtra("arg1");
            String audioType = intent.getStringExtra("arg2");
            text = context.getString(R.string.MIM, inviter);
        } else if ("MAA".equals(msgKey)) {
            // added userAttachment
            String cmtSender = intent.getStringExtra("arg1");
            String cmtPageName = intent.getStringExtra("arg2");
            String atName = intent.getStringExtra("arg3");
            text = context.getString(R.string.MAM, cmtSender, cmtPageName, atName);
        } else if ("MCA".equals(msgKey)) {
            // added comment
            String cmtPageName = intent.getStringExtra("arg2");
            String cmtSender = intent.getStringExtra("arg3");
            // The first format argument is an empty string; the page name and sender come from
            // arg2 and arg3.
            text = context.getString(R.string.MCM, "", cmtPageName, cmtSender);
        } else if ("MDA".equals(msgKey)) {
            // delete userAttachment
            String cmtSender = intent.getStringExtra("arg1");
            String cmtPageName = intent.getStringExtra("arg2");
            String atName = intent.getStringExtra("arg3");
            text = context.getString(R.string.MDM, cmtSender, cmtPageName, atName);
        } else if ("MUA".equals(msgKey)) {
            // Live Meet chat message notification.
            String cmtPageName = intent.getStringExtra("arg2");
            String cmtSender = intent.getStringExtra("arg3");
            // Same argument layout as the MCA case: an empty first argument, then arg2 and arg3.
            text = context.getString(R.string.MUM, "", cmtPageName, cmtSender);
        } else if ("MVA".equals(msgKey)) {
            String sender = intent.getStringExtra("arg1");
            String cmtPageName = intent.getStringExtra("arg2");
            String atName = intent.getStringExtra("arg3");
            text = context.getString(R.string.MVM, sender, cmtPageName, atName);
        }

        // Like the dispatch method, this runs several independent if-chains; because keys are
        // distinct, no later block overwrites text set by an earlier one.
        if ("BEA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String senderName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BEM, boardName, senderName);
        }

        if ("TCRA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TCRM, boardName, todoName);
        } else if ("TUPA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TUPM, boardName, todoName);
        } else if ("TDLA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TDLM, boardName, todoName);
        } else if ("TASA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String fromName = intent.getStringExtra("arg3");
            String toName = intent.getStringExtra("arg4");
            // The format arguments pass arg4 before arg3, the reverse of the extra order.
            text = context.getString(R.string.TASM, boardName, toName, fromName);
        } else if ("TDDA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TDDM, boardName, todoName);
        } else if ("TCPA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TCPM, boardName, todoName);
        } else if ("TCMA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TCMM, boardName, todoName);
        } else if ("TATA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String fromName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TATM, boardName, fromName);
        } else if ("TRMA".equals(msgKey)) {
            // Unlike the neighboring cases, this reads the board name from arg2 rather than arg1;
            // TDAA does the same.
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.TRMM, boardName);
        } else if ("TRPA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            String fromName = intent.getStringExtra("arg3");
            text = context.getString(R.string.TRPM, boardName, fromName);
        } else if ("TDAA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.TDAM, boardName);
        }

        if ("BIA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            // The sender comes first and the board second here, the reverse of the BEA case above.
            text = context.getString(R.string.BIM, senderName, boardName);
        }

        if ("BDA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BDM, senderName, boardName);
        }

        if ("BJA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BJM, senderName, boardName);
        }

        // leave binder
        if ("BLA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BLM, senderName, boardName);
        }

        if ("CIA".equals(msgKey)) {
            String boardName = intent.getStringExtra("arg1");
            text = context.getString(R.string.CIM, boardName);
        }

        if ("BCA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BCM, senderName, boardName);
        }

        if ("BAA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BAM, senderName, boardName);
        }

        // Notifications for page
        if ("BFA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BFM, senderName, boardName);
        }

        if ("BFDA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BFDM, senderName, boardName);
        }

        if ("BPA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BPM, senderName, boardName);
        }

        if ("BVA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String boardName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BVM, senderName, boardName);
        }

        if("BMA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BMM, senderName, todoName);
        }

        if("BNA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            text = context.getString(R.string.BNM, senderName, todoName);
        }

        // Notifications for JOIN
        if ("PA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String targetName = intent.getStringExtra("arg2");
            // The PA, PDA, PCA and PAA cases all pass arg1 then arg2, unchanged, to their format
            // strings.
            text = context.getString(R.string.PM, senderName, targetName);
        }
        if ("PDA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String targetName = intent.getStringExtra("arg2");
            text = context.getString(R.string.PDM, senderName, targetName);
        }

        // Notifications for new Feed
        if("PCA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String targetName = intent.getStringExtra("arg2");
            text = context.getString(R.string.PCM, senderName, targetName);
        }
        if("PAA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            String targetName = intent.getStringExtra("arg2");
            text = context.getString(R.string.PAM, senderName, targetName);
        }

        if ("TIA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            text = context.getString(R.string.TIM, senderName);
        }
        if ("TAA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            text = context.getString(R.string.TAM, senderName);
        }

        if ("CJA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            text = context.getString(R.string.CJM, senderName);
        }
        if ("CLA".equals(msgKey)) {
            String senderName = intent.getStringExtra("arg1");
            text = context.getString(R.string.CLM, senderName);
        }
        // Still null here when the key matched no case.
        return text;
    }

    /**
     * Icon, auto-cancel and lights are set only when the builder is first created. Every later
     * caller gets that same instance back and overwrites its per-post fields.
     */
    private static NotificationCompat.Builder getSharedBuilder(Context context) {
        if (builder == null) {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.mx_notification_small_icon)
                    .setAutoCancel(true)
                    .setLights(Color.GREEN, 1000, 1000);
        }

        return builder;
    }

    public static void reset() {
        // After this, the next postNotification call creates a new builder with the context it is
        // given.
        NotificationHandler2.builder = null;
    }
}
