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
 * Static helpers that screen incoming push intents and turn their action_loc_key and argN extras
 * into display text. Opened-binder, last-user and context lookups all go through
 * ApplicationDelegate.
 */
public class NotificationHelper {
    private static final String LOG_TAG = "NotificationHelper";

    public static final String BINDER_ID = "board_id";
    public static final String SESSION_KEY = "session_key";
    public static final String ACTION_LOC_KEY = "action_loc_key";

    /**
     * True only when the intent passes all three checks in preProcessMXNotification.
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(LOG_TAG, "isValidRemoteNotification called.");
        return preProcessMXNotification(intent);
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        Log.d(LOG_TAG, "getNotificationMessageText called.");
        return getMXNotificationText(context, intent);
    }

    public static int getValidNotificationType(Intent intent) {
        Log.d(LOG_TAG, "getValidNotificationType() called.");
        // Returns 0 when there are no extras or no loc key. Otherwise it returns 200 when the key
        // starts with an upper-case "M" and 100 for every other key, including an empty one. For
        // example, "MIA" gives 200 and "SFA" gives 100.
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

    public static void clearNotificationByBinderId(String binderId) {
        // -1 means no notification id is stored for this binder, and then nothing is cancelled.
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
     * The checks run in this order and stop at the first failure. The first check rejects a null
     * intent, which matters because isMyMessage reads from the intent without a null check of its
     * own.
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
        // This logs the whole extras bundle, including user_id and any message text.
        Log.d(LOG_TAG, "isBelrazoMessage extras=" + bundle);

        // Only the presence of a String value under this key counts. Any value, even an empty one,
        // passes, and a non-String value reads as null.
        String isMXPush = bundle.getString("belrazo", null);
        if (isMXPush == null) {
            Log.d(LOG_TAG,
                    "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + isMXPush);
            return false;
        }

        return true;
    }

    public static boolean isValidBelrazoMessage(Intent intent) {
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        String locKey = bundle.getString(ACTION_LOC_KEY);
        String binderId = intent.getStringExtra(BINDER_ID);
        // An empty or absent loc key is rejected before the opened binder is looked at.
        if (TextUtils.isEmpty(locKey)) {
            return false;
        }

        // A push for the binder that is currently open is rejected. An empty or missing board_id
        // never matches, so such a push passes this check.
        UserBinder openedBinder = ApplicationDelegate.getInstance().getOpenedBinder();
        if (!TextUtils.isEmpty(binderId) && openedBinder != null && TextUtils.equals(binderId,
                openedBinder.getBinderId())) {
            return false;
        }

        return true;
    }

    // Checks that the message is addressed to the last logged in user.
    public static boolean isMyMessage(Intent intent) {
        // A missing or empty user_id is accepted. Only a non-empty id that differs from the last
        // logged-in user is rejected. The intent must not be null.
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
     * Builds the display text for a push. It returns null for a null intent, for a loc key that
     * matches no branch, and when a dated branch cannot format its date. The branches are separate
     * if statements and else-if chains, but every key literal is distinct, so at most one of them
     * sets msg. Only GIA and ACA return early.
     */
    public static String generateNotificationMessage(Context context, Intent data) {
        String msg = null;
        // Every template below is resolved through this wrapper rather than through the passed
        // context.
        ContextWrapper contextForRes = new MXContextWrapper(context, null);

        if (data == null) {
            return null;
        }

        // A non-empty body extra takes precedence over every loc key. The templates below are used
        // only when the push carries no ready text.
        String body = data.getStringExtra("body");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }

        String locKey = data.getStringExtra(ACTION_LOC_KEY);
        // Keys are matched by exact, case-sensitive equality. A null loc key matches none of them
        // and gives a null result.
        if ("GIA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.Msg_Team_Invitation, arg1, arg2);
            return msg;
        } else if ("MIA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.MIM, arg1);
        } else if ("MAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MAM, arg1, arg2, arg3);
        } else if ("MCA".equals(locKey)) {
            // Here the local named arg1 holds the arg2 extra. The extra name, not the variable
            // name, decides which value fills the template; the same holds wherever argN is read
            // into a differently numbered local.
            String arg1 = data.getStringExtra("arg2");
            String arg2 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MCM, arg1);
        } else if ("MDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MDM, arg1, arg2, arg3);
        } else if ("MUA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg2");
            String arg2 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.MUM, arg1, arg2);
		} else if ("MVA".equals(locKey) || "MHA".equals(locKey)) {
			String arg1 = data.getStringExtra("arg1");
			String arg2 = data.getStringExtra("arg2");
			String arg3 = data.getStringExtra("arg3");
			msg = contextForRes.getString(R.string.MVM, arg1, arg2, arg3);
		}

		else if ("SFA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.SFM, arg1);
        } else if ("SAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SAM, arg1, arg2);
        } else if ("SHA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SHM, arg1);
        } else if ("SSA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SSM, arg1, arg2);
        } else if ("SCA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SCM, arg1);
        } else if ("SDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SDM, arg1, arg2);
        } else if ("SEA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SEM, arg1, arg2);
        } else if ("SGA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.SGM, arg1);
        }

        // incoming call message
        if ("ACA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            if (StringUtils.isEmpty(arg1)) {
                arg1 = getNameFromSipRequest(data);
            }
            if (StringUtils.isEmpty(arg1)) {
                arg1 = contextForRes.getString(R.string.Unknown);
            }
            msg = contextForRes.getString(R.string.Call_from, arg1);
            return msg;
        }

        if("BEA".equals(locKey)){
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BEM,arg1);
        }

        if ("TCRA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCRM, todoName);
        } else if ("TUPA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TUPM, arg1, arg3);
        } else if ("TDLA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TDLM, arg1, arg3);
        } else if ("TASA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FASM, todoName);
        } else if ("TDDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TDDM, arg1, arg3);
        } else if ("TCPA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCPM, todoName);
        } else if ("TCMA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg3 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.TCMM, arg1, arg3);
        } else if ("TATA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TATM, todoName);
        } else if ("TRMA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRMM, todoName);
        } else if ("TRPA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRPM, todoName);
        } else if ("TDAA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            Date date = DateFormatUtil.formatDate(data.getStringExtra("arg4"));
            // msg is set only when the arg4 date formats to non-null; otherwise this key leaves
            // msg null.
            if (date != null) {
                msg = contextForRes.getString(R.string.FDAM, todoName);
            }
        }

        if ("BIA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BIM, arg1);
        }

        if ("BDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BDM, arg1, arg2);
        }

        if ("BJA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BJM, arg1, arg2);
        }

        if ("BLA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BLM, arg1, arg2);
        }

        if ("CIA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CIM, arg1);
        }

        if ("BCA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BCM, arg1, arg2);
        }

        if ("BAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BAM, arg1);
        }

        if ("BFA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BFM, arg1);
        }

        if ("BFDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BFDM, arg1, arg2);
        }

        if ("BPA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BPM, arg1);
        }

        if ("BVA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BVM, arg1);
        }

        if ("BMA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BMM, arg1);
        }

        if ("BNA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.BNM, arg1);
        }

        if ("PA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.PM, arg1);
        }

        if ("PDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PDM, arg1, arg2);
        }

        if ("PCA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PCM, arg1, arg2);
        }
        if ("PAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.PAM, arg1);
        }

        if ("TIA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TIM, arg1);
        }

        if ("TAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.TAM, arg1);
        }

        if ("CJA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CJM, arg1);
        }

        if ("CLA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CLM, arg1);
        }

        if ("CDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.CDM, arg1);
        }

        if ("LSA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.LSM, arg1);
        }

        if ("PPA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.PPM, arg1, arg2);
        } else if ("FRA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRM, arg1, arg2);
        } else if ("FRAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.BAM, arg1);
        } else if ("FAA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FAM, arg1);
        } else if ("FPA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FPM, arg1);
        } else if ("FCA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            msg = contextForRes.getString(R.string.FCM, arg1);
        } else if ("FDDA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg3");
            msg = contextForRes.getString(R.string.FDDM, arg1, arg2);
        } else if ("FDAA".equals(locKey)) {
            // Follows the same rule as TDAA: arg2 fills the template, and a null formatted arg4
            // leaves msg null.
            String todoName = data.getStringExtra("arg2");
            Date date = DateFormatUtil.formatDate(data.getStringExtra("arg4"));
            if (date != null) {
                msg = contextForRes.getString(R.string.FDAM, todoName);
            }
        }

        if ("FCRA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCRM, todoName);
        } else if ("FASA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FASM, todoName);
        } else if ("FRMA".equals(locKey)) {
            String todoName = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRMM, todoName);
        } else if ("FCPA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FCPM, todoName);
        } else if ("FRPA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FRPM, todoName);
        } else if ("FTDA".equals(locKey)) {
            String todoName = data.getStringExtra("arg1");
            String executor = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.FTDM, todoName);
        }

        if ("PMA".equals(locKey)) {
            msg = contextForRes.getString(R.string.PMM);
        }

        if ("MRA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.MRM, arg2);
        }

        if ("BOA".equals(locKey)) {
            String arg1 = data.getStringExtra("arg1");
            String arg2 = data.getStringExtra("arg2");
            msg = contextForRes.getString(R.string.x_made_you_the_owner_of_x, arg1, arg2);
        }

        if ("TRAA".equals(locKey)) {
            msg = contextForRes.getString(R.string.TRAM);
        }

        if ("TRSA".equals(locKey)) {
            String organizerName = data.getStringExtra("arg1");
            String timestamp = data.getStringExtra("arg4");
            msg = contextForRes.getString(R.string.TRSM, organizerName, timestamp);
        }

        if ("TRUA".equals(locKey)) {
            String timestamp = data.getStringExtra("arg4");
            msg = contextForRes.getString(R.string.TRUM, timestamp);
        }

        if ("TREA".equals(locKey)) {
            msg = contextForRes.getString(R.string.TREA);
        }
        return msg;
    }

    /**
     * Pulls a caller name out of the JSON in the "request" extra, whose expected shape is
     * {"object":{"user":{"call_logs":[{"peer":{"sip_address":...}}]}}}. It never returns null:
     * every failure path, malformed JSON included, gives "".
     */
    private static String getNameFromSipRequest(Intent data) {
        String name = "";
        String request = data.getStringExtra("request");
        Log.i(LOG_TAG, "getNameFromSipAddress: request={}", request);
        if (StringUtils.isEmpty(request)) {
            return name;
        }

        try {
            JSONObject json = new JSONObject(request);
            // org.json's getJSONObject, getJSONArray and getString throw JSONException when a key
            // is missing or holds the wrong type. An absent object, user, call_logs, peer or
            // sip_address therefore lands in the catch below and yields an empty name.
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
            if (callLogs.length() <= 0) {
                return name;
            }
            // Only the first call log entry is read; any later entries are ignored.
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
            // The display name wins over the user name. If both are empty the method returns "",
            // so the caller moves on to its next fallback.
            SipUri.ParsedSipContactInfos sipInfo = SipUri.parseSipContact(sipAddress);
            name = sipInfo.displayName;
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
            name = sipInfo.userName;
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
            name = "";
        } catch (JSONException ex) {
            ex.printStackTrace();
            name = "";
        }
        return name;
    }
}
