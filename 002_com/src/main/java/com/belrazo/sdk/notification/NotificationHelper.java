/*
 * Checks whether an incoming push Intent is one this app should show, and builds the text to
 * display from its extras. isValidRemoteNotification runs three checks in a fixed order: the
 * marker extra is present, the action_loc_key is set and the push is not for the binder already
 * open, and the push belongs to the last logged-in user. getNotificationMessageText reaches
 * generateNotificationMessage, which turns action_loc_key and the arg1..arg4 extras into a
 * localized string. For incoming calls it can fall back to a name parsed from a JSON "request"
 * extra. The class keeps no state of its own and reads the opened binder, last user id and
 * application context from ApplicationDelegate.
 */
package com.belrazo.sdk.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXContextWrapper;
import com.belrazo.binder.ui.notification.NotificationStorage;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.SipUri;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Static helpers only; every method reads its inputs from the Intent passed in or from
 * ApplicationDelegate.
 */
public class NotificationHelper {
    private static final String LOG_TAG = "NotificationHelper";

    /**
     * Extra key whose value is compared with the id of the currently opened binder in
     * isValidBelrazoMessage.
     */
    public static final String BINDER_ID = "board_id";
    public static final String SESSION_KEY = "session_key";
    /**
     * Extra key whose value selects both the message template in generateNotificationMessage and
     * the type code in getValidNotificationType.
     */
    public static final String ACTION_LOC_KEY = "action_loc_key";

    /**
     * Returns true only when all three checks in preProcessMXNotification pass; a null intent
     * gives false.
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(LOG_TAG, "isValidRemoteNotification called.");
        return preProcessMXNotification(intent);
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        Log.d(LOG_TAG, "getNotificationMessageText called.");
        return getMXNotificationText(context, intent);
    }

    /**
     * Classifies by the first letter of action_loc_key only, without checking that the key is one
     * generateNotificationMessage knows. The check is case-sensitive. Example: "MAA" gives 200,
     * "GIA" gives 100, "maa" gives 100. A missing bundle or key gives 0.
     */
    public static int getValidNotificationType(Intent intent) {
        Log.d(LOG_TAG, "getValidNotificationType() called.");
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return 0;
        }
        String locKey = bundle.getString(ACTION_LOC_KEY);
        if (locKey == null) {
            return 0;
        }

        // Belrazo message starts with "M"
        if (locKey.startsWith("M")) {
            return 200;
        } else {
            // Other message as built-in message.
            return 100;
        }
    }

    public static String getMXNotificationText(Context context, Intent intent) {
        return generateNotificationMessage(context, intent);
    }

    public static void cleanup() {

    }

    /**
     * The notification id comes from NotificationStorage for this binder; -1 is taken to mean no
     * id is stored, so nothing is cancelled. The application context is used, so no Activity is
     * needed.
     */
    public static void clearNotificationByBinderId(String binderId) {
        int nNotificationID = NotificationStorage
                .getExistingNotificationID(ApplicationDelegate.getContext(), binderId);
        if (nNotificationID != -1) {
            NotificationManager nm =
                    (NotificationManager) ApplicationDelegate.getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nNotificationID);
        }
    }

    /**
     * The order matters. isMyMessage reads the intent without a null check, so it relies on
     * isBelrazoMessage having already rejected a null intent. Each failed step logs a warning and
     * returns false at once, so later checks don't run.
     */
    public static boolean preProcessMXNotification(Intent intent) {
        Log.d(LOG_TAG, "preProcessMXNotification called.");
        boolean isMXRemotePush = isBelrazoMessage(intent);
        if (!isMXRemotePush) {
            Log.w(LOG_TAG, "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }

        boolean validPush = isValidBelrazoMessage(intent);
        if (!validPush) {
            Log.w(LOG_TAG, "preProcessMXNotification, not a valid Belrazo Notification");
            return false;
        }

        boolean isMyPush = isMyMessage(intent);
        if (!isMyPush) {
            Log.w(LOG_TAG, "preProcessMXNotification, not a my Belrazo Notification");
            return false;
        }

        return true;
    }

    /**
     * Only the presence of the "belrazo" extra as a String is tested; any value, even an empty
     * string, is accepted.
     */
    public static boolean isBelrazoMessage(Intent intent) {
        if (intent == null) {
            Log.d(LOG_TAG, "isBelrazoMessage, intent is null");
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.d(LOG_TAG, "isBelrazoMessage, no extras");
            return false;
        }
        Log.d(LOG_TAG, "isBelrazoMessage extras=" + bundle);

        // Bundle.getString returns the given default, null here, both when the key is missing and
        // when its value is not a String.
        String isMXPush = bundle.getString("belrazo", null);
        if (isMXPush == null) {
            Log.d(LOG_TAG,
                    "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + isMXPush);
            return false;
        }

        return true;
    }

    /**
     * Rejects a push with a null or empty action_loc_key. It also rejects one whose board_id
     * equals the opened binder's id. Example: board_id "b1" while binder "b1" is open gives false.
     * If board_id is empty or no binder is open, that comparison is skipped.
     */
    public static boolean isValidBelrazoMessage(Intent intent) {
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        String locKey = bundle.getString(ACTION_LOC_KEY);
        // Read through the Intent rather than the bundle; both read the same extras.
        String binderId = intent.getStringExtra(BINDER_ID);
        if (TextUtils.isEmpty(locKey)) {
            return false;
        }

        UserBinder openedBinder = ApplicationDelegate.getInstance().getOpenedBinder();
        if (!TextUtils.isEmpty(binderId) && openedBinder != null && TextUtils.equals(binderId,
                openedBinder.getBinderId())) {
            return false;
        }

        return true;
    }

    // Checks that the message is addressed to the last logged in user.
    public static boolean isMyMessage(Intent intent) {
        // A missing or empty user_id passes. Only a non-empty id that differs from
        // ApplicationDelegate.getLastUserId() is rejected. If the last user id is null, any
        // non-empty user_id is rejected, since equals(null) is false.
        String userId = intent.getStringExtra("user_id");
        if (!TextUtils.isEmpty(userId)) {
            if (!userId.equals(ApplicationDelegate.getLastUserId())) {
                Log.w(LOG_TAG, "Get message didn't belong to current logged in user.");
                return false;
            }
        }
        return true;
    }
    /**
     * A null intent gives null, and a non-empty "body" extra is returned as is. Otherwise
     * action_loc_key picks a template. "GIA" and "ACA" return at once. Every other key falls
     * through a run of separate if and else-if blocks. The keys are all distinct, so at most one
     * block assigns msg, and a key that matches none gives null.
     */
    public static String generateNotificationMessage(Context context, Intent data) {
        String msg = null;
        // Every template string below is resolved through this wrapper rather than the raw context
        // passed in.
        ContextWrapper contextForRes = new MXContextWrapper(context, null);

        if (data == null) {
            return null;
        }

        String body = data.getStringExtra("body");
        // "body" takes priority over action_loc_key. Example: body "Hi" with action_loc_key "MAA"
        // returns "Hi" without touching any template.
        if (!TextUtils.isEmpty(body)) {
            return body;
        }

        String locKey = data.getStringExtra(ACTION_LOC_KEY);
        // Returns straight away, so none of the later blocks are evaluated for this key.
        if ("GIA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String teamname = data.getStringExtra("arg2");
            // A missing arg extra is passed to the format as null, which String.format prints as
            // the text "null".
            msg = contextForRes.getString(R.string.Msg_Team_Invitation, username, teamname);
            return msg;
        } else if ("MIA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String topic = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.MIM, username);
        } else if ("MAA".equals(locKey)) {
            String attendeename = data.getStringExtra("arg1");
            String topic = data.getStringExtra("arg2");
            String time = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MAM, attendeename, topic, time);
        } else if ("MCA".equals(locKey)) {
            String topic = data.getStringExtra("arg2");
            String time = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MCM, topic);
        } else if ("MDA".equals(locKey)) {
            String attendeename = data.getStringExtra("arg1");
            String topic = data.getStringExtra("arg2");
            String time = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MDM, attendeename, topic, time);
        } else if ("MUA".equals(locKey)) {
            String topic = data.getStringExtra("arg2");
            String time = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MUM, topic, time);
		} else if ("MVA".equals(locKey) || "MHA".equals(locKey)) {
			String hostname = data.getStringExtra("arg1");
			String topic = data.getStringExtra("arg2");
			String time = data.getStringExtra("arg3");
			msg = contextForRes.getString(R.string.MVM, hostname, topic, time);
		}

		else if ("SFA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.SFM, host);
        } else if ("SAA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SAM, host, doc);
        } else if ("SHA".equals(locKey)) {
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SHM, doc);
        } else if ("SSA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SSM, host, doc);
        } else if ("SCA".equals(locKey)) {
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SCM, doc);
        } else if ("SDA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SDM, host, doc);
        } else if ("SEA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            String doc = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SEM, host, doc);
        } else if ("SGA".equals(locKey)) {
            String host = data.getStringExtra("arg1");
            String rec = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SGM, host);
        }

        // incoming call message
        if ("ACA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            if (StringUtils.isEmpty(username)) {
                username = getNameFromSipRequest(data);
            }
            if (StringUtils.isEmpty(username)) {
                username = contextForRes.getString(R.string.Unknown);
            }
            msg = contextForRes.getString(R.string.Call_from, username);
            return msg;
        }

        if("BEA".equals(locKey)){
            String username = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BEM,username);
        }

        if ("TCRA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCRM, username);
        } else if ("TUPA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String boardname = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TUPM, username, boardname);
        } else if ("TDLA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String boardname = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TDLM, username, boardname);
        } else if ("TASA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FASM, username);
        } else if ("TDDA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String boardname = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TDDM, username, boardname);
        } else if ("TCPA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCPM, username);
        } else if ("TCMA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String boardname = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TCMM, username, boardname);
        } else if ("TATA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TATM, username);
        } else if ("TRMA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRMM, todoName);
        } else if ("TRPA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRPM, username);
        } else if ("TDAA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            // msg is set only when arg4 parses to a non-null Date. Otherwise msg stays null and,
            // since no other block matches "TDAA", the method returns null. The template receives
            // only the to-do name from arg2.
            Date date = DateFormatUtil.formatDate(data.getStringExtra("arg4"));
            if (date != null) {
                msg = contextForRes.getString(R.string.FDAM, todoName);
            }
        }

        // From here on each key has its own if block rather than an else-if. This works only
        // because the keys are distinct and no two blocks can both assign msg.
        if ("BIA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BIM, username);
        }

        if ("BDA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BDM, msg_from, msg_body);
        }

        if ("BJA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BJM, msg_from, msg_body);
        }

        if ("BLA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BLM, msg_from, msg_body);
        }

        if ("CIA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CIM, msg_from);
        }

        if ("BCA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BCM, msg_from, msg_body);
        }

        if ("BAA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BAM, msg_from);
        }

        if ("BFA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BFM, msg_from);
        }

        if ("BFDA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BFDM, msg_from, msg_body);
        }

        if ("BPA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BPM, msg_from);
        }

        if ("BVA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BVM, msg_from);
        }

        if ("BMA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BMM, msg_from);
        }

        if ("BNA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BNM, msg_from);
        }

        if ("PA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.PM, msg_from);
        }

        if ("PDA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PDM, msg_from, msg_body);
        }

        if ("PCA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            String msg_body = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PCM, msg_from, msg_body);
        }
        if ("PAA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.PAM, msg_from);
        }

        if ("TIA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TIM, msg_from);
        }

        if ("TAA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TAM, msg_from);
        }

        if ("CJA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CJM, msg_from);
        }

        if ("CLA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CLM, msg_from);
        }

        if ("CDA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CDM, msg_from);
        }

        if ("LSA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.LSM, msg_from);
        }

        if ("PPA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            String text = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PPM, name, text);
        } else if ("FRA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            String text = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRM, name, text);
        } else if ("FRAA".equals(locKey)) {
            String msg_from = data.getStringExtra("arg1");
            // This key reuses the same template and argument as "BAA".
            msg = contextForRes.getString(R.string.BAM, msg_from);
        } else if ("FAA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FAM, name);
        } else if ("FPA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FPM, name);
        } else if ("FCA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FCM, name);
        } else if ("FDDA".equals(locKey)) {
            String name = data.getStringExtra("arg1");
            String boardname = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.FDDM, name, boardname);
        } else if ("FDAA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            // Same rule as "TDAA": the text is produced only when arg4 parses to a Date, and null
            // is returned otherwise.
            Date date = DateFormatUtil.formatDate(data.getStringExtra("arg4"));
            if (date != null) {
                msg = contextForRes.getString(R.string.FDAM, todoName);
            }
        }

        if ("FCRA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCRM, username);
        } else if ("FASA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FASM, username);
        } else if ("FRMA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRMM, todoName);
        } else if ("FCPA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCPM, username);
        } else if ("FRPA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRPM, username);
        } else if ("FTDA".equals(locKey)) {
            String username = data.getStringExtra("arg1");
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FTDM, username);
        }

        if ("PMA".equals(locKey)) {
            // Takes no arguments from the Intent.
            msg = contextForRes.getString(R.string.PMM);
        }

        if ("MRA".equals(locKey)) {
            String invitorName = data.getStringExtra("arg1");
            String meetName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.MRM, meetName);
        }

        if ("BOA".equals(locKey)) {
            String actor = data.getStringExtra("arg1");
            String binderName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.x_made_you_the_owner_of_x, actor, binderName);
        }

        if ("TRAA".equals(locKey)) {
            msg = contextForRes.getString(R.string.TRAM);
        }

        if ("TRSA".equals(locKey)) {
            String organizerName = data.getStringExtra("arg1");
            String timestamp = data.getStringExtra("arg4");
            // arg4 goes into the template as the raw extra string; it is not parsed as it is for
            // "TDAA" and "FDAA".
            msg = contextForRes.getString(R.string.TRSM, organizerName, timestamp);
        }

        if ("TRUA".equals(locKey)) {
            String timestamp = data.getStringExtra("arg4");
            msg = contextForRes.getString(R.string.TRUM, timestamp);
        }

        if ("TREA".equals(locKey)) {
            msg = contextForRes.getString(R.string.TREA);
        }
        // Null when data had no body and action_loc_key matched no block, including a null or
        // empty key.
        return msg;
    }

    /**
     * Reads the "request" extra as JSON and follows object.user.call_logs[0].peer.sip_address. The
     * address goes to SipUri.parseSipContact, and its displayName is preferred, then its userName.
     * Any missing step gives "". Example: a request whose peer has an empty display name and user
     * name "alice" returns "alice".
     */
    private static String getNameFromSipRequest(Intent data) {
        String name = "";
        String request = data.getStringExtra("request");
        Log.i(LOG_TAG, "getNameFromSipAddress: request={}", request);
        if (StringUtils.isEmpty(request)) {
            return name;
        }

        try {
            // In org.json, getJSONObject, getJSONArray and getString throw JSONException when a
            // key is missing or has the wrong type. That exception, not a null return, is what
            // ends the walk on malformed input.
            JSONObject json = new JSONObject(request);
            JSONObject object = json.getJSONObject("object");
            if (object == null) {
                return name;
            }
            JSONObject user = object.getJSONObject("user");
            if (user == null) {
                return name;
            }
            JSONArray callLogs = user.getJSONArray("call_logs");
            if (callLogs == null) {
                return name;
            }
            // Checked before index 0 is read, so an empty call_logs array returns "" instead of
            // throwing.
            if (callLogs.length() <= 0) {
                return name;
            }
            JSONObject log = callLogs.getJSONObject(0);
            if (log == null) {
                return name;
            }
            JSONObject peer = log.getJSONObject("peer");
            if (peer == null) {
                return name;
            }
            String sipAddress = peer.getString("sip_address");
            if (StringUtils.isEmpty(sipAddress)) {
                return name;
            }
            SipUri.ParsedSipContactInfos sipInfo = SipUri.parseSipContact(sipAddress);
            name = sipInfo.displayName;
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
            // Reached only when the display name was null or empty.
            name = sipInfo.userName;
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
            // Both names were empty, so "" is returned and generateNotificationMessage falls back
            // to the Unknown string.
            name = "";
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A parse or lookup failure is logged and turned into "", so the caller's fallback
            // still applies.
            name = "";
        }
        return name;
    }
}
