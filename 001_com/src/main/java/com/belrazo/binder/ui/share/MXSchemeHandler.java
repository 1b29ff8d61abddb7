/*
 * Classifies incoming intents by their data URI's query parameters into a URIAction, but process
 * acts only on meet-join links and reports whether it consumed the intent. Joining shows a
 * progress HUD. A logged-in user joins once the SDK reports them online, and otherwise the join is
 * anonymous under the name from the intent extra. While the user is logged in but not yet online,
 * joinMeet reschedules itself once per second on a shared Handler and counts tries in a static
 * counter shared by all calls.
 */
package com.belrazo.binder.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

public class MXSchemeHandler {
    private static final String TAG = MXSchemeHandler.class.getSimpleName();

    /**
     * Result of getUriAction; NONE means the intent had no data or the URI matched no rule.
     */
    public enum URIAction {
        NONE,
        VIEW,
        JOIN_BINDER,
        JOIN_MEET,
        ADD_CONTACT,
        VIEW_FROM_DIGEST_EMAIL,
        MEET_SCHEDULE
    }

    public static String scheme = "belrazo";

    public static final String EXTRA_USER_NAME = "username";
    public static final String EXTRA_SRC_INTENT = "srcIntent";

    /**
     * Created at class initialization with the no-argument constructor, so it posts to the looper
     * of whichever thread first loads this class.
     */
    private static Handler handler = new Handler();
    /**
     * Counts consecutive offline retries across calls; reset to zero on giving up or once the user
     * is online.
     */
    private static int joinAttempts = 0;
    private MXSchemeHandler() {

    }

    public static boolean process(final Context context, final Intent i) {
        if (i == null) {
            Log.w(TAG, "process(), intent is empty");
            return false;
        }

        URIAction action = getUriAction(i);

        switch (action) {
            case JOIN_MEET: {
                // The HUD is posted rather than shown directly, while joinMeet starts right away
                // in this call; the join callbacks dismiss the HUD.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MXProgressHUD.show(context, ApplicationDelegate.getString(R.string.Joining));
                    }
                });
                joinMeet(context, i.getStringExtra(EXTRA_USER_NAME), i);
                // True tells the caller the intent was consumed; every other action, including
                // VIEW and JOIN_BINDER, falls through to false.
                return true;
            }
            default:
                break;
        }

        return false;
    }

    private static void joinMeet(final Context context, final String username, final Intent intent) {

        if (context == null || intent == null) {
            Log.w(TAG, "joinMeet(), <context> or <intent> cannot be null!");
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // Read again from the URI rather than passed in; null if the link has no sessioncode
        // parameter.
        final String session_key = uri.getQueryParameter("sessioncode");
        Log.i(TAG, "joinMeet(), session_key = {}", session_key);

        if (ApplicationDelegate.isLoggedIn()) {
            if (SdkFactory.getBinderSdk().getUserState() != MxBinderSdk.UserState.ONLINE) {
                ++joinAttempts;
                // With the 1000 ms delay, tries 1 to 5 each schedule another call and the sixth
                // offline check gives up, so the user waits about five seconds before the alert.
                if (joinAttempts > 5) {
                    Log.w(TAG, "joinMeet: try 5 times, failed!");
                    joinAttempts = 0;
                    MXProgressHUD.dismiss();
                    MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Err_User_Not_Online), null);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            joinMeet(context, username, intent);
                        }
                    }, 1000);
                }
            } else {
                joinAttempts = 0;
                LiveMeetManager.OnMeetJoinCallback cb = new LiveMeetManager.OnMeetJoinCallback() {

                    @Override
                    public void onMeetJoined(String meetId) {
                        Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                        MXProgressHUD.dismiss();
                        Navigator.navigateToMeet(context, null);
                    }

                    @Override
                    public void onMeetJoinFailed(int errCode, String errMsg) {
                        Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                        MXProgressHUD.dismiss();
                        MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                    }
                };
                LiveMeetManager.getInst().joinMeet(session_key, cb, null);
            }
        } else {
            // Not logged in: joins under the intent's username; on failure only the HUD is
            // dismissed, with no alert as in the logged-in path.
            LiveMeetManager.getInst().joinSessionAsAnonymousForApp(session_key, username, new LiveMeetManager.OnMeetJoinCallback() {
                @Override
                public void onMeetJoined(String meetId) {
                    Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                    MXProgressHUD.dismiss();
                    Navigator.navigateToMeet(context, null);
                }

                @Override
                public void onMeetJoinFailed(int errCode, String errMsg) {
                    Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                    MXProgressHUD.dismiss();
                }
            });
        }
    }

    public static URIAction getUriAction(Intent i) {
        Uri uri = i.getData();
        if (uri == null) {
            return URIAction.NONE;
        }
        // Rules are checked in order and the first match wins; view and join compare
        // case-insensitively, while add_contact and meetschedule must match exactly.
        String action = uri.getQueryParameter("action");
        Log.i(TAG, "getUriAction(), action = " + action);
        if ("view".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return URIAction.VIEW;
            }
        }

        if ("join".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return URIAction.JOIN_BINDER;
            }
        }

        if ("add_contact".equals(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return URIAction.ADD_CONTACT;
            }
        }

        if ("meetschedule".equals(action)) {
            return URIAction.MEET_SCHEDULE;
        }

        // Reached when no action rule matched; e.g. "?action=view&sessioncode=abc" has no token,
        // so it falls through and yields JOIN_MEET.
        String sessioncode = uri.getQueryParameter("sessioncode");
        if (!TextUtils.isEmpty(sessioncode)) {
            return URIAction.JOIN_MEET;
        }

        // Checked last, so a URI with both sessioncode and binderid is treated as JOIN_MEET.
        String binderid = uri.getQueryParameter("binderid");
        if (!TextUtils.isEmpty(binderid)) {
            return URIAction.VIEW_FROM_DIGEST_EMAIL;
        }

        return URIAction.NONE;
    }
}
