/*
 * Turns incoming push-message intents into Android notifications, or into in-app screens when the
 * app is in front. One path starts at handleIncomingMessageForSDKWithNoNotificationCustomize:
 * handleMessage filters by user and stamps activity flags, then branches on action_loc_key to
 * showNotification or updateBadgeNumber, and showNotification sends "MIA" to an activity launch or
 * a ring notification and every other key to the badge notification. A second path has
 * preProcessMXNotification write a show flag and the text into the intent, and
 * processMXNotification pass valid intents to MXNotificationHandler.process on the UI thread. Two
 * builders are created lazily, kept in static fields and reused across calls until cleanup clears
 * them.
 */
package com.belrazo.integration;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.dsjava.HandlerOnUIThread;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.util.MXActivityLifeCycleMonitor;
import com.belrazo.sdk.MXRemoteNotificationActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXNotificationHelper {
    /**
     * Fixed notify ids, also used as PendingIntent request codes; posting again under the same id
     * replaces the earlier notification, so each of these kinds shows as a single entry.
     */
    private static final int NORMAL_NOTIFICATION_ID = 1;
    private static final int LIVE_CHAT_NOTIFICATION_ID = 2;
    private static final int BADGE_NOTIFICATION_ID = 3;

    /**
     * Extra keys this class writes into the incoming intent itself, for whatever reads the intent
     * after preProcessMXNotification and checkMeetInvitedMessage.
     */
    public static final String BELRAZO_MESSAGE_TITLE_TEXT = "com_belrazo_sdk_message_title";
    public static final String BELRAZO_MESSAGE_ALERT_SOUND = "com_belrazo_sdk_alert_sound";
    public static final String BELRAZO_MESSAGE_SHOW_NOTIFICATION = "com_belrazo_sdk_show_notification";

    /**
     * Extra keys read from the incoming push intent.
     */
    public static final String BINDER_ID = "board_id";
    public static final String ACTION_LOC_KEY = "action_loc_key";

    private static Logger logger = LoggerFactory.getLogger(MXNotificationHelper.class);

    /**
     * Written by setNotificationActivityClazz and read back only by getNotificationActivityClazz;
     * no notification built here uses it.
     */
    private static Class<? extends Activity> sNotificationActivityClazz;
    /**
     * Shared by every updateNotification call, so the icon, auto-cancel and lights set at creation
     * carry over, while each call overwrites time, ticker, text and content intent.
     */
    private static Builder sBuilder;
    /**
     * Separate from sBuilder so the badge notification keeps its own fixed content intent.
     */
    private static Builder badgeBuilder;

    public static void setNotificationActivityClazz(Class<? extends Activity> clazz) {
        sNotificationActivityClazz = clazz;
        AndroidUtils.isUIThread();
    }

    public static Class<? extends Activity> getNotificationActivityClazz() {
        return sNotificationActivityClazz;
    }

    /**
     * All members are static; the class is never instantiated.
     */
    private MXNotificationHelper() {
    }

    public static void handleIncomingMessageForSDKWithNoNotificationCustomize(Context context, Intent intent) {
        handleMessage(context, intent);
    }

    /**
     * The null check has to come before isMyMessage, which reads extras from the intent without
     * checking it.
     */
    private static void handleMessage(Context context, Intent intent) {

        if (intent == null) {
            logger.error("handleIncomingMessage, intent is null!!!");
            return;
        }
        if (!isMyMessage(intent))
            return;

        logger.debug("handleIncomingMessage() - received " + intent.getExtras());
        // The app counts as inactive when the screen is off or Foreground reports background; the
        // screen test runs first, so Foreground is not consulted while the screen is off.
        boolean isActive = true;
        if (UIDevice.isScreenOff(context)) {
            isActive = false;
        } else if (Foreground.get().isBackground()) {
            isActive = false;
        }
        // These extras go onto the caller's intent, so they travel into every intent later built
        // from it with putExtras.
        intent.putExtra("isAppActive", isActive);
        intent.putExtra("is_notification", true);

        String action_loc_key = intent.getStringExtra(ACTION_LOC_KEY);
        String board_id = intent.getStringExtra(BINDER_ID);
        // A missing or empty action_loc_key goes to updateBadgeNumber; any non-empty key, known or
        // not, goes to showNotification.
        if (TextUtils.isEmpty(action_loc_key)) {
            updateBadgeNumber(context, intent);
        } else {
            showNotification(context, intent, action_loc_key);
        }
    }

    /**
     * Only "MIA" is handled apart; every other key updates the single badge notification. The text
     * can be null when there is no body and the key is not one generateNotificationMessage knows.
     */
    private static void showNotification(Context context, Intent intent, String action_loc_key) {
        String title = context.getString(R.string.mx_notification_title);
        String text = generateNotificationMessage(context, intent);
        if ("MIA".equals(action_loc_key)) {
            if (Foreground.get().isForeground()) {
                Intent mxIntent = new Intent(context, MXRemoteNotificationActivity.class);
                mxIntent.putExtras(intent);
                // The context here need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                mxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mxIntent);
            } else {
                // ring only when MIA
                createRingNotification(context, title, text, intent);
            }
        } else {
            updateLastMessage(context, text, intent);
        }
    }

    /**
     * Uses id 2, so live chat notifications replace one another without disturbing the normal
     * notification under id 1.
     */
    public static void generateLiveChatNotification(Context context, String text, Intent intent) {
        String title = context.getString(R.string.mx_notification_title);
        updateNotification(context, title, text, intent, LIVE_CHAT_NOTIFICATION_ID);
    }

    private static void updateNotification(Context context, String title, String text, Intent intent) {
        updateNotification(context, title, text, intent, NORMAL_NOTIFICATION_ID);
    }

    /**
     * Accepts "badge" as a String or a Long; any other type or a missing value gives 0. For
     * example "12" gives 12 and "" gives 0, while a non-numeric string throws
     * NumberFormatException out of this method. The cast keeps the low 32 bits, so 4294967297L
     * becomes 1.
     */
    private static int getBadgeNumber(Intent intent) {
        Object object = intent.getExtras().get("badge");
        long newBadge = 0;
        if (object != null && object instanceof String) {
            String value = (String) object;
            if (!TextUtils.isEmpty(value)) {
                newBadge = Long.parseLong(value);
            }
        } else if (object != null && object instanceof Long) {
            newBadge = ((Long) object).longValue();
        }
        return (int)newBadge;
    }

    /**
     * The title argument is not used here; the content title is always the Latest_message string,
     * and the given text fills both ticker and content text.
     */
    private static void updateNotification(Context context, String title, String text, Intent intent, int notifyID) {

        Builder builder = MXNotificationHelper.getNotificationBuilder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(text);
        builder.setContentTitle(context.getResources().getString(R.string.Latest_message));
        builder.setContentText(text);

        Intent notificationIntent = new Intent(context, MXRemoteNotificationActivity.class);
        notificationIntent.putExtras(intent);
        // Written after the pushed extras are copied, so it overrides any auto_launch value the
        // push carried.
        notificationIntent.putExtra("auto_launch", false);
        // With FLAG_UPDATE_CURRENT and the request code equal to notifyID, every notification
        // under one id shares one PendingIntent whose extras are replaced by the latest push.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                context, notifyID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notificationPendingIntent);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The sound flags go onto the built Notification: vibrate mode adds vibration and the
        // default sound, ringer mode adds only the sound, and silent mode adds neither.
        if (AndroidUtils.isVibrateOn(context)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else if (AndroidUtils.isRingerOn(context)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        nm.notify(notifyID, notification);
    }

    /**
     * The tap action is fixed to MainActivity by getBadgeBuilder and does not carry this push's
     * extras.
     */
    private static void updateLastMessage(Context context, String lastMessage, Intent intent) {
        Builder builder = MXNotificationHelper.getBadgeBuilder(context);
        int badge = getBadgeNumber(intent);
        // The badge count picks the plural form and is also its format argument: badge 3 gives the
        // form for 3 formatted with 3, and a missing badge gives the form for 0.
        String title = context.getResources().getQuantityString(R.plurals.new_messages, badge, new Object[]{badge});
        builder.setContentTitle(title);
        builder.setContentText(lastMessage);
        builder.setWhen(System.currentTimeMillis());
        // Clears any ticker so badge updates show no ticker text.
        builder.setTicker(null);

        Notification notification = builder.build();
        if (AndroidUtils.isVibrateOn(context)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else if (AndroidUtils.isRingerOn(context)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Always id 3, so each update replaces the previous badge notification.
        nm.notify(BADGE_NOTIFICATION_ID, notification);
    }

    private static void updateBadgeNumber(Context context, Intent intent) {
    }

    private static void createRingNotification(Context context, String title, String text, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setContentTitle(title)
                .setContentText(text);

        builder.setAutoCancel(true);
        builder.setTicker(text);
        // Green light, on for 1000 ms and off for 1000 ms.
        builder.setLights(Color.GREEN, 1000, 1000);

        Intent notificationIntent = new Intent(context, MXRemoteNotificationActivity.class);
        notificationIntent.putExtras(intent);
        notificationIntent.putExtra("auto_launch", false);

        // The request code doubles as the notify id. A numeric session_key such as "12345" gives
        // 12345, so repeated pushes for that session replace one notification and share one
        // PendingIntent. A null or non-numeric key makes parseInt throw NumberFormatException, and
        // the current time truncated to int is used instead, which gives a new id almost every
        // time.
        int requestCode;
        String session_key = intent.getStringExtra("session_key");
        try {
            requestCode = Integer.parseInt(session_key);
        } catch (NumberFormatException e) {
            requestCode = (int) System.currentTimeMillis();
        }
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notificationPendingIntent);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        // Vibrate mode gets vibration and the default sound; ringer mode gets the meetcalling raw
        // resource as its sound instead of the default; silent mode gets neither.
        if (AndroidUtils.isVibrateOn(context)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        }else if(AndroidUtils.isRingerOn(context)){
            notification.sound = Uri.parse("android.resource://" +  context.getPackageName() + "/" + R.raw.meetcalling);
        }
        nm.notify(requestCode, notification);
    }

    /**
     * A non-empty "body" extra is returned as is. Otherwise the action key selects a string
     * resource formatted with the arg1 to arg4 extras. The checks are separate if blocks, but
     * since the keys differ at most one matches, and an unknown key gives null. A key whose extras
     * are missing still formats, with null arguments.
     */
    private static String generateNotificationMessage(Context context, Intent intent) {
        if (intent == null)
            return null;
        String msg = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(msg))
            return msg;
        String action_loc_key = intent.getStringExtra(ACTION_LOC_KEY);

        String message = null;
        if ("MIA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            message = context.getString(R.string.MIM, username);
        } else if ("MAA".equals(action_loc_key)) {
            String attendeename = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MAM, attendeename, topic, time);
        } else if ("MCA".equals(action_loc_key)) {
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            // "MCA" and "MUA" pass an empty first argument, so these templates get the same three
            // positions as the other M keys with the name slot left blank.
            message = context.getString(R.string.MCM, "", topic, time);
        } else if ("MDA".equals(action_loc_key)) {
            String attendeename = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MDM, attendeename, topic, time);
        } else if ("MUA".equals(action_loc_key)) {
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MUM, "", topic, time);
        } else if ("MVA".equals(action_loc_key)) {
            String hostname = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MVM, hostname, topic, time);
        }

        if ("BEA".equals(action_loc_key)) {
            String attendee = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg2");
            message = context.getString(R.string.BEM, attendee, bindername);

        }

        if ("TCRA".equals(action_loc_key)) {
            String userName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TCRM, userName, bindername);

        } else if ("TUPA".equals(action_loc_key)) {
            String userName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TUPM, userName, bindername);

        } else if ("TDLA".equals(action_loc_key)) {
            String userName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TDLM, userName, bindername);

        } else if ("TASA".equals(action_loc_key)) {
            String senderName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            String assigneeName = intent.getStringExtra("arg4");
            message = context.getString(R.string.TASM, senderName, assigneeName, bindername);

        } else if ("TDDA".equals(action_loc_key)) {
            String accessorName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TDDM, accessorName, bindername);

        } else if ("TCPA".equals(action_loc_key)) {
            String accessorName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TCPM, accessorName, bindername);

        } else if ("TCMA".equals(action_loc_key)) {
            String accessorName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TCMM, accessorName, bindername);

        } else if ("TATA".equals(action_loc_key)) {
            String userName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TATM, userName, bindername);

        } else if ("TRMA".equals(action_loc_key)) {

            // "TRMA" and "TDAA" use only arg2.
            String taskname = intent.getStringExtra("arg2");
            message = context.getString(R.string.TRMM, taskname);

        } else if ("TRPA".equals(action_loc_key)) {
            String userName = intent.getStringExtra("arg1");
            String bindername = intent.getStringExtra("arg3");
            message = context.getString(R.string.TRPM, userName, bindername);

        } else if ("TDAA".equals(action_loc_key)) {
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.TDAM, todoName);
        }

        if ("BIA".equals(action_loc_key)) {
            String user_from = intent.getStringExtra("arg1");
            String board_name = intent.getStringExtra("arg2");
            message = context.getString(R.string.BIM, user_from, board_name);
        }

        if ("BDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BDM, msg_from, msg_body);
        }
        if ("BJA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BJM, msg_from, msg_body);

        }
        if ("BLA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BLM, msg_from, msg_body);

        }
        if ("CIA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.CIM, msg_from);

        }
        if ("BCA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BCM, msg_from, msg_body);

        }
        if ("BAA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BAM, msg_from, msg_body);

        }
        if ("BFA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BFM, msg_from, msg_body);

        }
        if ("BFDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BFDM, msg_from, msg_body);
        }

        if ("BPA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BPM, msg_from, msg_body);
        }

        if ("BVA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BVM, msg_from, msg_body);
        }

        if ("BMA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BMM, msg_from, msg_body);
        }
        if ("BNA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BNM, msg_from, msg_body);
        }

        if ("PA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.PM, msg_from, msg_body);
        }
        if ("PDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.PDM, msg_from, msg_body);
        }
        if ("PCA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.PCM, msg_from, msg_body);
        }
        if ("PAA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.PAM, msg_from, msg_body);
        }
        if ("TIA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.TIM, msg_from);
        }
        if ("TAA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.TAM, msg_from);
        }
        if ("CJA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.CJM, msg_from);
        }
        if ("CLA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.CLM, msg_from);
        }
        if ("LSA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.LSM, msg_from);
        }

        // A null result makes preProcessMXNotification return false.
        return message;

    }

    /**
     * The builder keeps the first context given to it; later contexts are ignored until cleanup
     * clears the field.
     */
    private static Builder getNotificationBuilder(Context context) {
        if (sBuilder == null) {
            sBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.mx_notification_small_icon)
                    .setAutoCancel(true).setLights(Color.GREEN, 1000, 1000);
        }
        return sBuilder;
    }

    private static Builder getBadgeBuilder(Context context) {
        if(badgeBuilder == null) {
            badgeBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.mx_notification_small_icon)
                    .setAutoCancel(true).setLights(Color.GREEN, 1000, 1000);

            // The content intent is set only when the builder is created, so every badge
            // notification opens MainActivity through the PendingIntent with request code 3.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, BADGE_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            badgeBuilder.setContentIntent(intent);
        }
        return badgeBuilder;
    }

    /**
     * The next notification call then creates new builders from the context it receives.
     */
    public static void cleanup() {
        sBuilder = null;
        badgeBuilder = null;
    }

    /**
     * Returns true for any key other than "MIA". For "MIA" with a top activity and the app not in
     * background, it posts processCallingUI to the UI thread and returns false so no notification
     * is shown. Every "MIA" intent gets the meetcalling sound URI as its alert sound extra.
     */
    private static boolean checkMeetInvitedMessage(final Context context, final Intent intent) {
        boolean bShowNotification = true;

        // The caller runs isValidBelrazoMessage first, so the extras here are not null.
        final Bundle data = intent.getExtras();
        String action_loc_key = data.getString("action_loc_key");
        if (!"MIA".equals(action_loc_key)) {
            logger.debug("checkMeetInvitedMessage not a MIA notification");
            return true;
        }

        // Foreground is judged here by MXActivityLifeCycleMonitor, not by the Foreground check
        // that handleMessage uses.
        if (MXActivityLifeCycleMonitor.getInstance().getTopActivity() == null
                || MXActivityLifeCycleMonitor.getInstance().isAppBackground()) {
            // app is not in the foreground: keep showing the notification
        } else {
            HandlerOnUIThread.getInstance().postImmediately(new Runnable() {
                @Override
                public void run() {
                    MXNotificationHandler.processCallingUI(context, intent);
                }
            });
            bShowNotification = false;
        }
        String soundUri = "android.resource://" +  context.getPackageName() + "/" + R.raw.meetcalling;
        intent.putExtra(BELRAZO_MESSAGE_ALERT_SOUND, soundUri);

        return bShowNotification;
    }

    /**
     * A missing or empty user_id is accepted; a non-empty one must equal the logged-in user's id,
     * so "u1" is rejected while the user "u2" is signed in.
     */
    private static boolean isMyMessage(Intent intent) {
        String user_id = intent.getStringExtra("user_id");
        if (!TextUtils.isEmpty(user_id) && !user_id.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
            logger.warn("Get message didn't belong to current logged in user.");
            return false;
        }
        return true;
    }

    /**
     * Passes only with a non-null intent, non-null extras and a non-empty action_loc_key.
     */
    private static boolean isValidBelrazoMessage(Context context, Intent intent) {
        if (intent == null)
            return false;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return false;
        String action_loc_key = extras.getString("action_loc_key");
        String board_id = intent.getStringExtra("board_id");
        if (TextUtils.isEmpty(action_loc_key)) {
            return false;
        }
        return true;
    }

    /**
     * Any "belrazo" string extra marks the intent, even an empty one; only its absence rejects it.
     */
    private static boolean isBelrazoMessage(Intent intent) {
        if (intent == null) {
            logger.debug("isBelrazoMessage, intent is null");
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            logger.debug("isBelrazoMessage, no extras");
            return false;
        }

        logger.debug("isBelrazoMessage extras=" + extras);
        // Bundle.getString also returns the default when the value is not a String, so a boolean
        // "belrazo" extra is rejected like a missing one.
        String is_belrazo = extras.getString("belrazo", null);
        if (is_belrazo == null) {
            logger.debug("isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + is_belrazo);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when message text can be built. The show flag is written before text
     * generation, so every intent with a "belrazo" extra carries it, even when false is returned.
     * It is false for other users' messages and for intents with no action key.
     */
    public static boolean preProcessMXNotification(Context context, Intent intent) {
        logger.debug("preProcessMXNotification");
        if (!isBelrazoMessage(intent)) {
            logger.debug("preProcessMXNotification, not a Belrazo Notification");
            return false;
        }

        // The flag stays false unless the user and key checks both pass, and then
        // checkMeetInvitedMessage decides it.
        boolean bShowNotification = false;
        if (isMyMessage(intent)) {
            if (isValidBelrazoMessage(context, intent)) {
                bShowNotification = checkMeetInvitedMessage(context, intent);
            }
        }
        intent.putExtra(BELRAZO_MESSAGE_SHOW_NOTIFICATION, bShowNotification);

        // Because the body extra is tried first, an intent with a body but no action key returns
        // true with the show flag false.
        String message = generateNotificationMessage(context, intent);
        if (message == null)
            return false;

        intent.putExtra(BELRAZO_MESSAGE_TITLE_TEXT, message);

        return true;
    }

    /**
     * Builds the same tap intent as updateNotification, but the caller picks the request code;
     * reusing a code with FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent.
     */
    public static PendingIntent getMXNotifiationIntent(Context context, Intent gcmIntent, int requestCode) {
        Intent notificationIntent = new Intent(context, MXRemoteNotificationActivity.class);
        notificationIntent.putExtras(gcmIntent);
        notificationIntent.putExtra("auto_launch", false);

        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationPendingIntent;
    }

    /**
     * Applies the same checks as preProcessMXNotification except the user check.
     * MXNotificationHandler.process always runs on the UI thread, posted there when called from
     * another thread and run inline otherwise. True means the work was run or posted, not that it
     * finished.
     */
    public static boolean processMXNotification(final Context context, final Intent intent) {
        logger.debug("processMXNotification");
        if (!isBelrazoMessage(intent)) {
            logger.error("processMXNotification, not a valid Belrazo Notificiation");
            return false;
        }

        if (isValidBelrazoMessage(context, intent)) {
            if (!AndroidUtils.isUIThread()) {
                HandlerOnUIThread.getInstance().postImmediately(new Runnable() {
                    @Override
                    public void run() {
                        MXNotificationHandler.process(context, intent);
                    }
                });
            } else {
                MXNotificationHandler.process(context, intent);
            }
            return true;
        } else {
            logger.error("processMXNotification, not a valid Belrazo Notificiation");
            return false;
        }
    }

}
