/*
 * Turns incoming push intents into Android status-bar notifications and launcher badge updates.
 * handleIncomingMessage filters by user, tags the intent with app-activity flags, and skips the
 * notification when the push's binder is the opened one while the app is in foreground. Otherwise
 * handleActionNotification routes by the action_loc_key extra: it takes the text from
 * buildNotificationMessage and chooses between a one-off notification, whose tap reopens
 * IntegrationActivity with all the push extras, and a per-binder notification, whose id comes from
 * NotificationStorage so later pushes for the same binder replace it. A second entry path,
 * preProcessMXNotification followed by processMXNotification, validates a push and hands it to
 * MXNotificationHandler on the UI thread.
 */
package com.belrazo.binder.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.dsjava.HandlerOnUIThread;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.DirectReplyActivity;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.base.MXContextWrapper;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.SipUri;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper with no mutable fields, so nothing is kept between pushes here; per-binder
 * notification ids and the lines shown for a binder are obtained from NotificationStorage on each
 * call.
 */
public class MXNotificationHelper {
    public static final String BELRAZO_MESSAGE_TITLE_TEXT = "com_belrazo_sdk_message_title";
    /**
     * Extra name under which handleMeetInvitation stores the ringtone resource URI string on the
     * push intent.
     */
    public static final String BELRAZO_MESSAGE_ALERT_SOUND = "com_belrazo_sdk_alert_sound";
    public static final String BELRAZO_MESSAGE_SHOW_NOTIFICATION = "com_belrazo_sdk_show_notification";

    /**
     * Extra names read from the push payload; the value under BINDER_ID is compared with the
     * opened binder's id and is the key for the per-binder notification id.
     */
    public static final String BINDER_ID = "board_id";
    public static final String ACTION_LOC_KEY = "action_loc_key";
    /**
     * Expected to hold a decimal string; each branch that reads it treats a missing value as an
     * unread count of 1.
     */
    public static final String BOARD_FEED_UNREAD_COUNT = "board_feed_unread_count";
    public static final String BOARD_NAME = "board_name";

    /**
     * Remote-input key of the Reply action that createBinderFeedBuilder adds, so the typed text
     * arrives under this key in DirectReplyActivity.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    public static final String SESSION_KEY = "session_key";
    private static final String LOG_TAG = MXNotificationHelper.class.getSimpleName();

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private MXNotificationHelper() {
    }

    /**
     * Handles an incoming push message: shows a notification unless the message belongs to the
     * binder that is currently opened while the app is in foreground, and updates the app badge.
     *
     * @param context
     * @param intent
     * @param fromGCM
     */
    public static void handleIncomingMessage(Context context, Intent intent, boolean fromGCM) {
        // A null intent is logged and dropped before any flag, notification or badge work.
        if (intent == null) {
            Log.e(LOG_TAG, "handleIncomingMessage, intent is null!!!");
            return;
        }

        //Add check for GCM
        if (fromGCM) {
            // Only the GCM path is checked against the logged-in user here; a push with no or an
            // empty user_id passes.
            if (!isForCurrentUser(intent)) {
                return;
            }
        }

        Log.d(LOG_TAG, "handleIncomingMessage() - received " + intent.getExtras());

        // isActive ends false when the screen is off or Foreground reports background, true
        // otherwise; createActivityBuilder copies these extras into the tap intent, so the opened
        // activity can tell whether the push arrived while the app was in use.
        boolean isActive = true;
        // if isScreenOff is true, isActive should be false
        if (UIDevice.isScreenOff(context)) {
            isActive = false;
        } else if (Foreground.get(context).isBackground()) {
            // app is background
            isActive = false;
        }

        // These extras must be written before handleActionNotification runs, because the
        // notification builders copy the intent's extras at build time; the caller's intent is
        // modified in place.
        intent.putExtra("isAppActive", isActive);
        intent.putExtra("is_notification", true);

        // A null action_loc_key is allowed and leads to the generic per-binder inbox branch when a
        // binder id is present.
        String action_loc_key = intent.getStringExtra(ACTION_LOC_KEY);
        String board_id = intent.getStringExtra(BINDER_ID);

        // The notification is skipped only when all four hold: the push names a binder, a binder
        // is open, the ids match and the app is in foreground. Example: board_id "b1", opened
        // binder "b1", foreground gives no notification; the same push with the app in background
        // is shown.
        UserBinder ub = ApplicationDelegate.getInstance().getOpenedBinder();
        // when the binder of the push is opened in foreground, ignore the push notification
        if (TextUtils.isEmpty(board_id) || ub == null ||
                !TextUtils.equals(board_id, ub.getBinderId()) ||
                !Foreground.get(context).isForeground()) {
            // the interface to show notification
            handleActionNotification(context, intent, action_loc_key);
        }

        // update the badge
        if (TextUtils.isEmpty(action_loc_key)) {
            // Runs whether or not the notification was skipped, but only for pushes without an
            // action code.
            updateAppBadge(context, intent);
        }
    }

    /**
     * Reads the badge extra as a decimal string: "0" removes the launcher badge and "5" sets it to
     * 5. Text that is not a number, or a present but null value, throws NumberFormatException
     * inside Integer.valueOf, which is logged and leaves the badge unchanged.
     */
    private static void updateAppBadge(Context context, Intent intent) {
        if ((null == intent) || !intent.hasExtra("badge")) {
            return;
        }

        String strBadge = intent.getStringExtra("badge");
        try {
            int badge = Integer.valueOf(strBadge);
            if (0 == badge) {
                ShortcutBadger.removeCount(context);
            } else {
                ShortcutBadger.applyCount(context, badge);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Branch order matters: the MIA, ACA and the two code lists just below return early, so a code
     * that also appears in the later per-binder lists, such as FRMA or TRMA, is shown as a plain
     * notification with a time-based id and never reaches the binder inbox.
     */
    private static void handleActionNotification(Context context, Intent intent, String action_loc_key) {
        // Fallback title used by every branch that does not take its title from arg1.
        String defaultTitle = context.getString(R.string.mx_notification_title);
        // Built once for all branches; it is null when the push has no body and
        // buildNotificationMessage has no text for the code.
        String text = buildNotificationMessage(context, intent);
        if ("MIA".equals(action_loc_key)) {
            // The MIA notification is only posted when no activity is visible; in foreground only
            // the calling UI below is triggered.
            if (!Foreground.get(context).isForeground()) { //Check any activity visible.
                String session_key = intent.getStringExtra("session_key");
                int id = 0;
                try {
                    // session_key becomes the notification id, so a repeat push with the same key
                    // replaces the earlier notification. A null or non-numeric key falls back to
                    // the millisecond clock cast to int, which keeps only the low 32 bits and may
                    // be negative.
                    id = Integer.parseInt(session_key);
                } catch (NumberFormatException e) {
                    // if session key is null
                    id = (int) System.currentTimeMillis();
                }
                // Shown without a custom sound, through the same builder as other one-off
                // notifications.
                showNotificationWithId(context, defaultTitle, text, id, intent);
            }

            // Check wether we shall start calling dialog ?
            handleMeetInvitation(context, intent);
            return;
        } else if ("ACA".equals(action_loc_key)) {
            // Foreground pushes of this kind neither post nor cancel anything.
            if (!Foreground.get(context).isForeground()) { //Check any activity visible.
                String request = intent.getStringExtra("request");
                if (!StringUtils.isEmpty(request)) {
                    JSONObject json;
                    try {
                        // The call record is read from the request JSON at
                        // object.user.call_logs[0]; any missing key makes the org.json getters
                        // throw JSONException, which is logged and leaves no notification.
                        json = new JSONObject(request);
                        if (json != null) {
                            JSONObject obj = json.getJSONObject("object");
                            if (obj != null) {
                                JSONObject user = obj.getJSONObject("user");
                                if (user != null) {
                                    JSONArray callLogs = user.getJSONArray("call_logs");
                                    if ((callLogs != null) && (callLogs.length() > 0)) {
                                        JSONObject log = callLogs.getJSONObject(0);
                                        if (log != null) {
                                            // The call log's sequence doubles as the notification
                                            // id. Example: sequence 42 with status
                                            // CALL_STATUS_RINGING posts id 42 with the bundled
                                            // ringtone; a later push for the same call with any
                                            // other status cancels id 42.
                                            int id = log.getInt("sequence");
                                            String status = log.getString("status");
                                            if ("CALL_STATUS_INITIALIZED".equals(status) ||
                                                    "CALL_STATUS_RINGING".equals(status)) {
                                                int resId = R.raw.meetcalling;
                                                Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                                                showNotificationWithSoundAndId(context, defaultTitle, text, path, id, intent);
                                            } else {
                                                //Cancel this notification, id is sequence, which could be the notification id.
                                                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                nm.cancel(id);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
            return;
        } else if ("BIA".equals(action_loc_key) ||
                "CIA".equals(action_loc_key) ||
                "CDA".equals(action_loc_key) ||
                "MVA".equals(action_loc_key) ||
                "MHA".equals(action_loc_key) ||
                "MDA".equals(action_loc_key) ||
                "MAA".equals(action_loc_key) ||
                "MCA".equals(action_loc_key) ||
                "MUA".equals(action_loc_key)) {
            // special case, arg1 is a complete sentence not a username data field
            String title = null;
            // The title comes from arg1 only when that extra exists and holds a string; otherwise
            // getStringExtra yields null and defaultTitle is used.
            if (hasArg1Extra(intent)) {
                title = intent.getStringExtra("arg1");
            }
            // Uses a time-based id, so each push of these codes adds a separate notification.
            showNotification(context, (title != null) ? title : defaultTitle, text, intent);
            return;
        } else if ("GIA".equals(action_loc_key) ||
                "TRMA".equals(action_loc_key) ||
                "FRMA".equals(action_loc_key) ||
                "PMA".equals(action_loc_key)) {
            // Same one-off path with the fixed default title; these codes do not need a binder id.
            showNotification(context, defaultTitle, text, intent);
            return;
        }

        // All remaining codes need a binder id; without one nothing is shown.
        String binderId = intent.getStringExtra(BINDER_ID);
        if (!TextUtils.isEmpty(binderId)) {
            if ("GMA".equals(action_loc_key)) {
                // single message, show a notification
                int notificationId = NotificationStorage.getNotificationID(context, binderId);

                //init notification
                String unreadStr = intent.getStringExtra(BOARD_FEED_UNREAD_COUNT);
                // The unread extra must be a decimal string when present; absence means 1.
                int unread = unreadStr == null ? 1 : Integer.parseInt(unreadStr);
                // Shows the fixed new-message text under the default title in the binder's own
                // notification slot, replacing any earlier notification for that binder; the push
                // text is not shown for this code.
                showBinderMessageNotification(context, notificationId, binderId, defaultTitle, null, unread);
            } else if ("FASA".equals(action_loc_key) ||
                    "FCRA".equals(action_loc_key) ||
                    "FASA".equals(action_loc_key) ||
                    "FRMA".equals(action_loc_key) ||
                    "FCPA".equals(action_loc_key) ||
                    "FRPA".equals(action_loc_key) ||
                    "FTDA".equals(action_loc_key) ||
                    "TCRA".equals(action_loc_key) ||
                    "TUPA".equals(action_loc_key) ||
                    "TDLA".equals(action_loc_key) ||
                    "TASA".equals(action_loc_key) ||
                    "TDDA".equals(action_loc_key) ||
                    "TCPA".equals(action_loc_key) ||
                    "TCMA".equals(action_loc_key) ||
                    "TATA".equals(action_loc_key) ||
                    "TRMA".equals(action_loc_key) ||
                    "TRPA".equals(action_loc_key) ||
                    "TDAA".equals(action_loc_key) ||
                    "PPA".equals(action_loc_key) ||
                    "FRA".equals(action_loc_key) ||
                    "FAA".equals(action_loc_key) ||
                    "FRAA".equals(action_loc_key) ||
                    "FPA".equals(action_loc_key) ||
                    "FCA".equals(action_loc_key) ||
                    "FDDA".equals(action_loc_key) ||
                    "FDAA".equals(action_loc_key) ||
                    "BCA".equals(action_loc_key) ||
                    "BPA".equals(action_loc_key) ||
                    "PAA".equals(action_loc_key) ||
                    "PA".equals(action_loc_key) ||
                    "SAA".equals(action_loc_key) ||
                    "SDA".equals(action_loc_key) ||
                    "SCA".equals(action_loc_key) ||
                    "PCA".equals(action_loc_key) ||
                    "BEA".equals(action_loc_key)) {
                // single message, show a notification
                int notificationId = NotificationStorage.getNotificationID(context, binderId);
                // init notification
                String unreadStr = intent.getStringExtra(BOARD_FEED_UNREAD_COUNT);
                int unread = unreadStr == null ? 1 : Integer.parseInt(unreadStr);

                // NotificationStorage receives the binder's notification id, the new text and the
                // unread count and returns the lines to display, in the order
                // showBinderFeedInboxNotification expects (oldest first, newest last).
                List<String> contents = NotificationStorage.newMessageArrived(notificationId, text, unread);
                String binderName = intent.getStringExtra(BOARD_NAME);
                // The feed sequence is passed on to the tap intent so the opened binder can go to
                // that feed item; an empty value falls back to the plain binder builder.
                String feedSequence = intent.getStringExtra("feed_sequence");
                showBinderFeedInboxNotification(context, notificationId, binderId, binderName, null, contents, unread, feedSequence);
            } else if (StringUtils.isEmpty(action_loc_key) || !StringUtils.isEmpty(text)) {
                // other message types, show it with a notification
                int notificationId = NotificationStorage.getNotificationID(context, binderId);
                // Reached for a missing action code, or for any other code whose text is
                // non-empty; an unknown code with no text shows nothing.
                String unreadStr = intent.getStringExtra(BOARD_FEED_UNREAD_COUNT);
                int unread = unreadStr == null ? 1 : Integer.parseInt(unreadStr);

                List<String> contents = NotificationStorage.newMessageArrived(notificationId, text, unread);
                String binderName = intent.getStringExtra(BOARD_NAME);
                // Same inbox layout as the feed branch, but the tap intent carries only the binder
                // id.
                showBinderInboxNotification(context, notificationId, binderId, binderName, null, contents, unread);
            }
        }
    }

    /**
     * @param inContext
     * @param intent
     * @return
     */
    private static String buildNotificationMessage(Context inContext, Intent intent) {
        // Strings are resolved through MXContextWrapper instead of the raw context; it is created
        // before the null check, which only guards the intent.
        MXContextWrapper context = new MXContextWrapper(inContext, null);
        if (intent == null) {
            return null;
        }

        // A non-empty body extra wins over every action code, so a push that carries its own text
        // is shown verbatim.
        String body = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }

        String action_loc_key = intent.getStringExtra("action_loc_key");
        // Stays null for codes not matched below. The later blocks are independent ifs rather than
        // one chain, so if several blocks matched the same code the last one would decide; only
        // GIA and ACA return early.
        String message = null;
        // GIA formats arg1 and arg2 into the team-invitation text and returns at once.
        if ("GIA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String teamname = intent.getStringExtra("arg2");
            message = context.getString(R.string.Msg_Team_Invitation,
                    username,
                    teamname);
            return message;
        } else if ("MIA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            // Only arg1 is formatted into MIM; arg2 is read but not part of the text.
            message = context.getString(R.string.MIM, username);
        } else if ("MAA".equals(action_loc_key)) {
            String attendeename = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MAM,
                    attendeename,
                    topic,
                    time);
        } else if ("MCA".equals(action_loc_key)) {
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            // An empty string fills the first format argument so topic and time still land in the
            // second and third placeholders, matching the argument order used for MAM and MDM.
            message = context.getString(R.string.MCM,
                    "",
                    topic,
                    time);
        } else if ("MDA".equals(action_loc_key)) {
            String attendeename = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MDM,
                    attendeename,
                    topic,
                    time);
        } else if ("MUA".equals(action_loc_key)) {
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            message = context.getString(R.string.MUM,
                    "",
                    topic,
                    time);
        } else if ("MVA".equals(action_loc_key) || "MHA".equals(action_loc_key)) {
            String hostname = intent.getStringExtra("arg1");
            String topic = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg3");
            // MVA and MHA share the MVM text with the same three arguments.
            message = context.getString(R.string.MVM,
                    hostname,
                    topic,
                    time);
        } else if ("SFA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            message = context.getString(R.string.SFM, host);
        } else if ("SAA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SAM, host, doc);
        } else if ("SHA".equals(action_loc_key)) {
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SHM, doc);
        } else if ("SSA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SSM, host,
                    doc);
        } else if ("SCA".equals(action_loc_key)) {
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SCM, doc);
        } else if ("SDA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SDM, host,
                    doc);
        } else if ("SEA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            String doc = intent.getStringExtra("arg2");
            message = context.getString(R.string.SEM, host,
                    doc);
        } else if ("SGA".equals(action_loc_key)) {
            String host = intent.getStringExtra("arg1");
            String rec = intent.getStringExtra("arg2");
            // SGM is formatted with arg1 only.
            message = context.getString(R.string.SGM, host);
        }

        // The caller name falls back in three steps: arg1, then the SIP display name or user part
        // from the request JSON, then the Unknown string. Example: no arg1 and a peer address
        // carrying only a user part shows that user part in Call_from. Returns at once, so later
        // blocks never apply to ACA.
        if ("ACA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            if (StringUtils.isEmpty(username)) {
                username = getCallerNameFromSip(intent);
            }
            if (StringUtils.isEmpty(username)) {
                username = context.getString(R.string.Unknown);
            }
            message = context.getString(R.string.Call_from, username);
            return message;
        }

        if ("BEA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            message = context.getString(R.string.BEM, username);
        }

        // Several T-prefixed codes reuse the F-prefixed string resources: TCRA uses FCRM, TASA
        // uses FASM, TCPA uses FCPM, TRMA uses FRMM, TRPA uses FRPM and TDAA uses FDAM.
        if ("TCRA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");

            message = context.getString(R.string.FCRM, name, todoName);
        } else if ("TUPA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.TUPM, username, boardname);
        } else if ("TDLA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.TDLM, username, boardname);
        } else if ("TASA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FASM, username, todoName);
        } else if ("TDDA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.TDDM, username, boardname);
        } else if ("TCPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FCPM, name, todoName);
        } else if ("TCMA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.TCMM, username, boardname);
        } else if ("TATA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.TATM, username, boardname);
        } else if ("TRMA".equals(action_loc_key)) {
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FRMM, todoName);
        } else if ("TRPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FRPM, name, todoName);
        } else if ("TDAA".equals(action_loc_key)) {
            String todoName = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg4");
            // arg4 is parsed by DateFormatUtil; when that yields null the message stays null, and
            // the caller then gets no text for this code.
            Date date = DateFormatUtil.formatDate(time);
            if (date != null) {
                // The due date is rendered by AndroidUtils.formatDueDate from the parsed
                // millisecond value and placed before the to-do name.
                message = context.getString(R.string.FDAM, AndroidUtils.formatDueDate(date.getTime()), todoName);
            }
        }

        if ("BIA".equals(action_loc_key)) {
            String username = intent.getStringExtra("arg1");
            message = context.getString(R.string.BIM, username);
        }

        if ("BDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BDM, msg_from,
                    msg_body);
        }

        if ("BJA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BJM, msg_from,
                    msg_body);
        }

        if ("BLA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BLM, msg_from,
                    msg_body);
        }

        if ("CIA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.CIM, msg_from);
        }

        if ("BCA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BCM, msg_from,
                    msg_body);
        }

        if ("BAA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.BAM, msg_from);
        }

        if ("BFA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.BFM, msg_from);
        }

        if ("BFDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_body = intent.getStringExtra("arg2");
            message = context.getString(R.string.BFDM, msg_from, msg_body);
        }

        if ("BPA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            String msg_to = intent.getStringExtra("arg2");
            // Only arg1 is formatted into BPM; arg2 is read but not part of the text.
            message = context.getString(R.string.BPM, msg_from);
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
            message = context.getString(R.string.PM, msg_from);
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
            message = context.getString(R.string.PAM, msg_from);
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
        if ("CDA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.CDM, msg_from);
        }
        if ("LSA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            message = context.getString(R.string.LSM, msg_from);
        }

        if ("PPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String text = intent.getStringExtra("arg2");
            message = context.getString(R.string.PPM, name, text);
        } else if ("FRA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String text = intent.getStringExtra("arg2");
            message = context.getString(R.string.FRM, name, text);
        } else if ("FRAA".equals(action_loc_key)) {
            String msg_from = intent.getStringExtra("arg1");
            // FRAA reuses the BAM text with the actor from arg1.
            message = context.getString(R.string.BAM, msg_from);
        } else if ("FAA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String attachmentName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FAM, name, attachmentName);
        } else if ("FPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            message = context.getString(R.string.FPM, name);
        } else if ("FCA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            message = context.getString(R.string.FCM, name);
        } else if ("FDDA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String boardname = intent.getStringExtra("arg3");
            message = context.getString(R.string.FDDM, name, boardname);
        } else if ("FDAA".equals(action_loc_key)) {
            String todoName = intent.getStringExtra("arg2");
            String time = intent.getStringExtra("arg4");
            Date date = DateFormatUtil.formatDate(time);
            if (date != null) {
                // Same due-date formatting as TDAA; an unparseable arg4 leaves the message null.
                message = context.getString(R.string.FDAM, AndroidUtils.formatDueDate(date.getTime()), todoName);
            }
        }

        if ("FCRA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FCRM, name, todoName);
        } else if ("FASA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FASM, name, todoName);
        } else if ("FRMA".equals(action_loc_key)) {
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FRMM, todoName);
        } else if ("FCPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FCPM, name, todoName);
        } else if ("FRPA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FRPM, name, todoName);
        } else if ("FTDA".equals(action_loc_key)) {
            String name = intent.getStringExtra("arg1");
            String todoName = intent.getStringExtra("arg2");
            message = context.getString(R.string.FTDM, name, todoName);
        }

        if ("PMA".equals(action_loc_key)) {
            // PMA has no arguments; the text is the plain resource string.
            message = context.getString(R.string.PMM);
        }

        if ("MRA".equals(action_loc_key)) {
            String invitorName = intent.getStringExtra("arg1");
            String meetName = intent.getStringExtra("arg2");
            // Only arg2 is formatted into MRM.
            message = context.getString(R.string.MRM, meetName);
        }

        if ("BOA".equals(action_loc_key)) {
            String actor = intent.getStringExtra("arg1");
            String binderName = intent.getStringExtra("arg2");
            // arg1 is the actor and arg2 the binder name, in that order in the format.
            message = context.getString(R.string.x_made_you_the_owner_of_x, actor, binderName);
        }

        // null for unknown codes without a body, and for the due-date codes when the date cannot
        // be parsed.
        return message;
    }

    /**
     * Walks the request JSON to object.user.call_logs[0].peer.sip_address and parses it with
     * SipUri. The display name is preferred, then the user name; every missing piece, empty value
     * or JSON error yields an empty string, never null, so the caller's isEmpty test moves on to
     * Unknown.
     */
    private static String getCallerNameFromSip(Intent intent) {
        String request = intent.getStringExtra("request");
        Log.i(LOG_TAG, "getNameFromSipAddress: request={}", request);
        if (!StringUtils.isEmpty(request)) {
            try {
                JSONObject json = new JSONObject(request);
                if (json == null)
                    return "";
                JSONObject obj = json.getJSONObject("object");
                if (obj == null)
                    return "";
                JSONObject user = obj.getJSONObject("user");
                if (user == null)
                    return "";
                JSONArray callLogs = user.getJSONArray("call_logs");
                if ((callLogs == null) || (callLogs.length() <= 0))
                    return "";
                JSONObject log = callLogs.getJSONObject(0);
                if (log == null)
                    return "";
                JSONObject peer = log.getJSONObject("peer");
                if (peer == null)
                    return "";
                String sipAddress = peer.getString("sip_address");
                if (StringUtils.isEmpty(sipAddress))
                    return "";
                // SipUri splits the address into a display name and a user name, which are tried
                // in that order below.
                SipUri.ParsedSipContactInfos parser = SipUri.parseSipContact(sipAddress);
                String displayName = parser.displayName;
                if (!StringUtils.isEmpty(displayName))
                    return displayName;
                String number = parser.userName;
                if (StringUtils.isEmpty(number))
                    return "";
                return number;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static void cleanup() {
    }

    /**
     * The intent must have extras, since getExtras() is dereferenced directly. The calling UI is
     * posted to the UI thread before the ringtone URI is added to the same intent under
     * BELRAZO_MESSAGE_ALERT_SOUND.
     */
    private static boolean handleMeetInvitation(final Context _context, final Intent intent) {
        // The intent must carry extras; getExtras() is dereferenced without a check.
        final Bundle extras = intent.getExtras();
        final String action_loc_key = extras.getString("action_loc_key");
        if (!"MIA".equals(action_loc_key)) {
            Log.d(LOG_TAG, "checkMeetInvitedMessage not a MIA notification");
            // not a meet invitation notification
            return true;
        }
        // need to return a bool, shall we continue to process the push notification ?
        // if not a calling message, return true to process the push notification.

        boolean bShowNotification = false;

        // Dispatch it to UI thread
        HandlerOnUIThread.getInstance().postImmediately(new Runnable() {

            @Override
            public void run() {
                // The same intent object is handed to processCallingUI on the UI thread;
                // postImmediately queues the runnable rather than running it on this call stack.
                MXNotificationHandler.processCallingUI(_context, intent);
            }
        });

        // Add info about the ringer tone
        String uri = "android.resource://" + _context.getPackageName() + "/" + R.raw.meetcalling;
        intent.putExtra(BELRAZO_MESSAGE_ALERT_SOUND, uri);

        // For MIA pushes the result is false, telling a caller not to continue with normal push
        // processing.
        return bShowNotification;
    }

    /**
     * Check if this is for current logged in user.
     *
     * @param intent
     */
    private static boolean isForCurrentUser(Intent intent) {
        // A push without user_id, or with an empty one, counts as for the current user; otherwise
        // it must equal the last user id exactly, case included.
        final String user_id = intent.getStringExtra("user_id");
        if (!TextUtils.isEmpty(user_id)) {
            String current_user = ApplicationDelegate.getLastUserId();
            if (!user_id.equals(current_user)) {
                Log.w(LOG_TAG, "Get message didn't belong to current logged in user.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the push has an action code and does not name the opened binder.
     * Example: code BIA with board_id "b2" while "b1" is open gives true; the same push naming
     * "b1" gives false. Unlike handleIncomingMessage, foreground state is not consulted, and a
     * push with no code is rejected.
     */
    private static boolean isNotForOpenedBinder(Intent intent) {
        if (intent == null)
            return false;
        final Bundle extras = intent.getExtras();
        if (extras == null)
            return false;
        final String action_loc_key = extras.getString(ACTION_LOC_KEY);
        // The board id is read from the intent and the code from its extras bundle; both come from
        // the same extras.
        final String board_id = intent.getStringExtra(BINDER_ID);

        if (TextUtils.isEmpty(action_loc_key)) {
            return false;
        }
        UserBinder ub = ApplicationDelegate.getInstance().getOpenedBinder();
        // ignore the push notification when its binder is opened
        if (!TextUtils.isEmpty(board_id) && ub != null &&
                TextUtils.equals(board_id, ub.getBinderId())) {
            return false;
        }
        return true;
    }

    /**
     * @param intent
     * @return
     */
    private static boolean isBelrazoMessage(Intent intent) {
        // A null intent or one without extras is rejected before the marker extra is looked up.
        if (intent == null) {
            Log.d(LOG_TAG, "isBelrazoMessage, intent is null");
            return false;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(LOG_TAG, "isBelrazoMessage, no extras");
            return false;
        }
        Log.d(LOG_TAG, "isBelrazoMessage extras=" + extras);
        // Only the presence of a string "belrazo" extra matters; its value is never checked.
        String is_belrazo = extras.getString("belrazo", null);

        if (is_belrazo == null) {
            Log.d(LOG_TAG, "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + is_belrazo);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if this is a Belrazo meet invitation notification
     *
     * @param intent
     * @return
     */
    public static boolean isBelrazoMeetNotification(Intent intent) {
        // Requires a non-null intent with extras; getExtras() is dereferenced without a check.
        // Returns true only for the MIA code.
        final Bundle extras = intent.getExtras();
        final String action_loc_key = extras.getString("action_loc_key");
        if (!"MIA".equals(action_loc_key)) {
            Log.d(LOG_TAG, "checkMeetInvitedMessage not a MIA notification");
            return false;
        }
        return true;
    }

    /**
     * Here is steps to handle a Belrazo Notification
     *
     * @param intent
     * @return
     */
    public static boolean preProcessMXNotification(Intent intent) {
        // Three checks in order: the marker extra, an action code not aimed at the opened binder,
        // and the user id. true only when all pass; this is the only entry point here that applies
        // the user check outside the GCM path.
        Log.d(LOG_TAG, "preProcessMXNotification called.");
        if (!isBelrazoMessage(intent)) {
            Log.d(LOG_TAG, "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }
        if (!isNotForOpenedBinder(intent)) {
            Log.d(LOG_TAG, "preProcessMXNotification, not a valid Belrazo Notification");
            return false;
        }
        if (!isForCurrentUser(intent)) {
            Log.d(LOG_TAG, "preProcessMXNotification, not a my Belrazo Notification");
            return false;
        }
        return true;
    }

    public static String getMXNotificationText(Context context, Intent intent) {
        // Public access to the same text the notification would show, including the body override
        // and a null result for unknown codes.
        return buildNotificationMessage(context, intent);
    }

    /**
     * The pending intent carries every extra of the push plus auto_launch false. With
     * FLAG_UPDATE_CURRENT a second call with the same requestCode keeps one pending intent and
     * replaces its extras with the newer push's.
     */
    public static PendingIntent getMXNotifiationIntent(Context context, Intent gcmIntent, int requestCode) {
        Intent notificationIntent = new Intent(context, IntegrationActivity.class);
        notificationIntent.putExtras(gcmIntent);
        //IF don't launch the app immediately
        notificationIntent.putExtra("auto_launch", false);
        return PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Assume intent is a Belrazo Notification Here is processing steps for Belrazo Notification
     *
     * @param context
     * @param intent  must be a Belrazo notification
     * @return Return false means we cannot process this notification
     */
    public static boolean processMXNotification(Context context, final Intent intent) {
        Log.d(LOG_TAG, "processMXNotification");

        // Repeats the marker and opened-binder checks but not the user check, so callers that need
        // it run preProcessMXNotification first.
        if (!isBelrazoMessage(intent)
                || !isNotForOpenedBinder(intent)) {
            Log.e(LOG_TAG, "processMXNotification, not a valid Belrazo Notificiation");
            return false;
        }

        //local notification system, post ui to main thread
        final Context _context = context;
        // MXNotificationHandler.process always runs on the UI thread: inline when already there,
        // otherwise posted, in which case this method returns true before processing happens.
        if (!AndroidUtils.isUIThread()) {
            HandlerOnUIThread.getInstance().postImmediately(new Runnable() {

                @Override
                public void run() {
                    MXNotificationHandler.process(_context, intent);
                }
            });
        } else {
            MXNotificationHandler.process(_context, intent);
        }

        return true;
    }

    /**
     * clear current notification for the session
     *
     * @param binderId
     */
    public static void clearNotificationByBinderId(String binderId) {
        // -1 means no notification id is recorded for the binder, and nothing is cancelled;
        // otherwise the binder's notification is removed from the status bar.
        int notificationId = NotificationStorage.getExistingNotificationID(ApplicationDelegate.getContext(), binderId);
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Base builder for one-off notifications. The request code equals the notification id, so
     * distinct notifications keep distinct pending intents, and reposting with the same id
     * refreshes the stored extras through FLAG_UPDATE_CURRENT.
     */
    private static NotificationCompat.Builder createActivityBuilder(Context _context, int _id, Intent srcIntent) {

        // 1. Create a PendingIntento to launch the Activity
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setColor(ContextCompat.getColor(_context, R.color.mxColorPrimary));
        builder.setAutoCancel(true);

        // ARGB green LED, on for 1000 ms and off for 1000 ms.
        builder.setLights(0xFF00FF00, 1000, 1000);

        Intent notificationIntent = new Intent(_context, IntegrationActivity.class);


        //IF don't launch the app immediately
        notificationIntent.putExtra("auto_launch", false);
        if (srcIntent != null) {
            notificationIntent.putExtras(srcIntent);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(_context, _id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder;
    }

    private static void showNotification(Context _context, String title, String _message, Intent srcIntent) {
        // Passes no sound URI, so the sound and vibrate choice falls back to the system defaults.
        showNotificationWithSound(_context, title, _message, null, srcIntent);
    }

    private static void showNotificationWithSound(Context _context, String title, String _message, Uri uri, Intent srcIntent) {
        // The id is the millisecond clock cast to int, so each call normally posts a new
        // notification instead of replacing one.
        showNotificationWithSoundAndId(_context, title, _message, uri, (int) System.currentTimeMillis(), srcIntent);
    }

    private static void showNotificationWithId(Context _context, String title, String _message, int _id, Intent srcIntent) {
        // Caller-chosen id with no custom sound; reusing an id replaces that notification.
        showNotificationWithSoundAndId(_context, title, _message, null, _id, srcIntent);
    }

    private static void showNotificationWithSoundAndId(Context _context, String title, String _message, Uri uri, int _id, Intent srcIntent) {

        // 1. Create a PendingIntento to launch the Activity
        NotificationCompat.Builder builder = createActivityBuilder(_context, _id, srcIntent);

        builder.setContentTitle(title);
        builder.setContentText(_message);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(_message);
        // BigTextStyle shows the full message when expanded; collapsed views show the single
        // content line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(_message));

        Notification nc = builder.build();

        // prepare sound etc
        boolean appVibrateSetting = GlobalSettings.read("KEY_VIBRATE", true);
        // Truth table for the defaults: in vibrate mode with the app setting on, no URI adds
        // DEFAULT_VIBRATE while a URI is set as the sound instead. With the ringer on, the URI or
        // DEFAULT_SOUND is used, plus DEFAULT_VIBRATE when the app setting is on. Example: ringer
        // on, setting true, no URI gives SOUND and VIBRATE.
        if (AndroidUtils.isVibrateOn(_context) && appVibrateSetting) {
            if (uri == null)
                nc.defaults |= Notification.DEFAULT_VIBRATE;
            else
                nc.sound = uri;
        }

        // Ringer with sound
        if (AndroidUtils.isRingerOn(_context)) {
            if (uri == null) {
                nc.defaults |= Notification.DEFAULT_SOUND;
            } else
                nc.sound = uri;

            if (appVibrateSetting) {
                nc.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already shown replaces that notification in place.
        nm.notify(_id, nc);
    }

    /**
     * Uses boardName as the title and the fixed new-message text as the body; the push text is not
     * shown.
     */
    private static void showBinderMessageNotification(Context _context, int _id, String binderId, String boardName, Bitmap icon, int unreadMessages) {

        // 1. Create a PendingIntento to launch the Activity
        NotificationCompat.Builder builder = createBinderBuilder(_context, _id, binderId, boardName, null, icon);
        String text = ApplicationDelegate.getString(R.string.you_ve_got_a_new_message);
        builder.setContentText(text);
        notifyBuilder(builder, _id, _context);
    }

    private static void showBinderInboxNotification(Context _context, int _id, String binderId, String boardName, Bitmap icon, List<String> contents, int unreadMessages) {
        showBinderFeedInboxNotification(_context, _id, binderId, boardName, icon, contents, unreadMessages, null);
    }

    /**
     * contents is read oldest first: the last entry becomes the ticker and the top line of the
     * expanded inbox. The unread-count branches below read contents directly, so they require a
     * non-empty list.
     */
    private static void showBinderFeedInboxNotification(Context _context, int _id, String binderId, String boardName, Bitmap icon, List<String> contents, int unreadMessages, String feedSequence) {
        // set the ticker text to the last notification
        String ticker = null;
        if (contents.size() > 0) {
            ticker = contents.get(contents.size() - 1);
        }
        NotificationCompat.Builder builder;

        if (TextUtils.isEmpty(feedSequence))
            builder = createBinderBuilder(_context, _id, binderId, boardName, ticker, icon);
        else
            builder = createBinderFeedBuilder(_context, _id, binderId, boardName, ticker, icon, feedSequence);

        // Zero unread marks the newest line with "[*]" and still lists every line in the expanded
        // inbox.
        if (unreadMessages == 0) {
            String content = "[*] " + contents.get(contents.size() - 1);
            builder.setContentText(content);

            // Add contents to the InboxStyle notification
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(boardName);

            // Iterating backwards from the end puts the newest line first in the inbox.
            ListIterator<String> iterator = contents.listIterator(contents.size());
            while (iterator.hasPrevious()) {
                inboxStyle.addLine(iterator.previous());
            }
            builder.setStyle(inboxStyle);
        } else {
            // Above one unread, the count prefixes the newest line, e.g. 3 unread gives "[3] "
            // plus the newest text; a count of 1, or a negative one, shows only the first stored
            // line with no inbox style.
            if (unreadMessages > 1) {
                String content = "[" + unreadMessages + "] " + contents.get(contents.size() - 1);
                builder.setContentText(content);

                // Add contents to the InboxStyle notification
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(boardName);

                ListIterator<String> iterator = contents.listIterator(contents.size());
                while (iterator.hasPrevious()) {
                    inboxStyle.addLine(iterator.previous());
                }

                // Counts unread items that have no line of their own. Example: 7 unread with 5
                // stored lines gives the summary "+2"; 5 unread with 5 lines adds no summary.
                int size = unreadMessages - contents.size();
                if (size > 0)
                    inboxStyle.setSummaryText("+" + size);

                builder.setStyle(inboxStyle);

            } else {
                //Use default display logic
                builder.setContentText(contents.get(0));
            }
        }

        notifyBuilder(builder, _id, _context);
    }

    private static NotificationCompat.Builder createBinderBuilder(Context _context, int _id, String binderId, String boardName, String ticker, Bitmap icon) {
        return createBinderFeedBuilder(_context, _id, binderId, boardName, ticker, icon, null);
    }

    /**
     * Builder for per-binder notifications. A tap opens IntegrationActivity with only binder_id,
     * feed_sequence and auto_launch, not the push extras. The Reply action opens
     * DirectReplyActivity; its pending intent shares the request code _id but targets another
     * component, so the two pending intents stay separate.
     */
    private static NotificationCompat.Builder createBinderFeedBuilder(Context _context, int _id, String binderId, String boardName, String ticker, Bitmap icon, String feedSequence) {
        // 1. Create a PendingIntent to launch the Activity
        Intent notificationIntent = new Intent(_context, IntegrationActivity.class);
        notificationIntent.putExtra("binder_id", binderId);
        notificationIntent.putExtra("auto_launch", false);
        if (!TextUtils.isEmpty(feedSequence))
            notificationIntent.putExtra("feed_sequence", feedSequence);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, _id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 2. Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);

        // The stored branding color is parsed as a signed decimal ARGB int, such as the decimal
        // form of 0xFF0000FF; an empty value uses the app's primary color.
        String branding_color = ApplicationDelegate.getInstance().readOrgBrandingFromLocal("PREF_KEY_BRANDING_COLOR");
        if (TextUtils.isEmpty(branding_color))
            builder.setColor(ContextCompat.getColor(_context, R.color.mxColorPrimary));
        else
            builder.setColor(Integer.parseInt(branding_color));

        builder.setContentIntent(pendingIntent);
        // the direct reply action: DirectReplyActivity posts the text typed under KEY_TEXT_REPLY
        Intent replyIntent = new Intent(_context, DirectReplyActivity.class).putExtra("binder_id", binderId);
        // The same localized string serves as the action label and the remote-input hint.
        String reply = _context.getString(R.string.Reply);
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.mx_notification_small_icon, reply,
                PendingIntent.getActivity(_context, _id, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(reply).build()).build());
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        if (ticker != null) {
            builder.setTicker(ticker);
        }
        if (icon != null) {
            builder.setLargeIcon(icon);
        }

        builder.setLights(0xFF00FF00, 1000, 1000);

        // The title is whatever boardName the caller passes, which is the default title for GMA
        // pushes and the board_name extra, possibly null, for the inbox branches.
        builder.setContentTitle(boardName);

        return builder;
    }

    /**
     * Applies the same vibrate and ringer rules as showNotificationWithSoundAndId, but with no
     * custom URI, so the default sound is used whenever the ringer is on.
     */
    private static void notifyBuilder(NotificationCompat.Builder builder, int _id, Context _context) {
        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification nc = builder.build();

        // prepare sound etc
        boolean appVibrateSetting = GlobalSettings.read("KEY_VIBRATE", true);

        if (AndroidUtils.isVibrateOn(_context) && appVibrateSetting) {
            nc.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (AndroidUtils.isRingerOn(_context)) {
            nc.defaults |= Notification.DEFAULT_SOUND; // use the default "beep"
            if (appVibrateSetting) {
                nc.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // build
        notificationManager.notify(_id, nc);
    }

    private static boolean hasArg1Extra(Intent intent) {
        // true when the key exists, even when its value is null or not a string.
        return intent != null && intent.hasExtra("arg1");
    }
}
