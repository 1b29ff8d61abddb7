/*
 * Routes push-notification intents to the screen or action that fits their action_loc_key extra:
 * opening a binder's chat, to-do view or a to-do or flow feed, showing a team invitation or meet
 * knock dialog, bringing up an incoming call, or retrieving a meet and starting its ring. process
 * reads the key from the intent extras, runs the matching private handler and reports whether one
 * ran, while processCallingUI reacts only to the MIA key. Handlers that need server data call
 * interactors asynchronously and navigate or alert from their callbacks. Meet joins share the
 * static messageHandler and joinRetryCount, which hold a pending join while the SDK is not online
 * and recheck it every three seconds.
 */
package com.belrazo.binder.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Notification handler for the client app after receiving a push notification.
 * Clients should call process(Context context, Intent intent) to handle a notification.
 */
public class MXNotificationHandler {

    private final static String logTag = MXNotificationHandler.class.getSimpleName();
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private MXNotificationHandler() {
    }

    /**
     * Counts offline checks for the pending meet join; it is reset to zero whenever a new join
     * starts or a deferred join succeeds, and is shared between handleMiaNotification and
     * messageHandler.
     */
    private static int joinRetryCount = 0;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first loads this class; handleMiaNotification uses it to defer joins.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message code 1 is the only one acted on; its obj holds the session key set by
            // handleMiaNotification.
            switch (msg.what) {
                case 1:
                    // Only the ONLINE state triggers the join here, while handleMiaNotification
                    // defers only on OFFLINE, so any other state keeps being retried.
                    if (SdkFactory.getBinderSdk().getUserState() == MxBinderSdk.UserState.ONLINE) {
                        joinRetryCount = 0;
                        // Drops any other queued join so the meet is not joined twice.
                        removeMessages(1);
                        joinMeet((String) msg.obj);
                    } else {
                        // Example: the first deferred check runs 3 seconds after the notification;
                        // each offline check raises the count and reposts while it is 10 or less,
                        // so the eleventh offline check, about 33 seconds in, shows the
                        // Join_Failed toast and stops retrying.
                        joinRetryCount++;
                        if (joinRetryCount <= 10) {
                            // Posts a copy because the looper recycles msg after handleMessage
                            // returns, so the same instance cannot be queued again.
                            sendMessageDelayed(Message.obtain(msg), 3000);
                        } else {
                            UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only the presence of the is_notification extra counts; its value is not read.
     */
    public static boolean isPushNotification(Intent intent) {
        if (intent == null) {
            return false;
        }

        return intent.hasExtra("is_notification");
    }

    /**
     * Reacts only to the MIA key; any other key, or an intent without extras, leaves nothing done.
     */
    public static void processCallingUI(Context context, Intent intent) {
        Log.d(logTag, "processCallingUI");
        Bundle extra = intent.getExtras();
        if (extra == null) {
            return;
        }
        String action_key = extra.getString(ACTION_LOC_KEY);
        if ("MIA".equals(action_key)) {
            handleMiaNotification(context, extra);
        }    }

    /**
     * @param context
     * @param intent  the notification intent
     */
    public static boolean process(Context context, Intent intent) {
        // Each key string matches at most one branch across the separate if-chains, so at most one
        // handler runs per call. Returns true when a handler ran, and false for a null intent,
        // missing extras, an unmatched key, or a key whose discard flag is enabled in Flaggr.
        Log.d(logTag, "process(), intent: " + intent);
        if (intent == null) {
            Log.e(logTag, "process() invalid intent!");
            return false;
        }
        Bundle payload = intent.getExtras();
        Log.d(logTag, "process(), extras = " + payload);
        if (payload == null) {
            Log.e(logTag, "process(), extras = null");
            return false;
        }
        boolean handled = false;
        // A missing key yields null, which matches no branch because every comparison calls equals
        // on the literal.
        String action_key = payload.getString(ACTION_LOC_KEY);
        if ("MIA".equals(action_key)) {
            /* To join meet */
            handleMiaNotification(context, payload);
            handled = true;
        } else if ("MVA".equals(action_key) || "MHA".equals(action_key)) {
            // An enabled discard flag returns false at once, so the notification is reported as
            // not handled; the BIA, CIA and TIA checks below work the same way.
            if (Flaggr.getInstance().isEnabled(R.bool.discard_notificaion_MVA)) {
                Log.d(logTag, "process(), should not have MVA");
                return false;
            }
            handleMvaNotification(context, payload);
            handled = true;
        }
        if ("ACA".equals(action_key)) {
            handleAcaNotification(context, payload);
            handled = true;
        }
        if ("BIA".equals(action_key)) {
            if (Flaggr.getInstance().isEnabled(R.bool.discard_notification_BIA)) {
                Log.d(logTag, "process(), should not have BIA");
                return false;
            }
            handleBiaNotification(context, payload);
            handled = true;
        } else if ("CIA".equals(action_key)) {
            if (Flaggr.getInstance().isEnabled(R.bool.discard_notification_CIA)) {
                Log.d(logTag, "process(), should not have CIA");
                return false;
            }
            handleCiaNotification(context, payload);
            handled = true;
        }
        if ("TIA".equals(action_key)) {
            if (Flaggr.getInstance().isEnabled(R.bool.discard_notification_TIA)) {
                Log.d(logTag, "process(), should not have TIA");
                return false;
            }
            handleTiaNotification(context, payload);
            handled = true;
        }
		/* Binder chat messages */

        if ("BDA".equals(action_key)) {
        } else if ("CDA".equals(action_key)) {
            // CDA reuses the BIA handler, checking that the binder still exists, but is not
            // subject to the BIA discard flag.
            handleBiaNotification(context, payload);
            handled = true;
        } else if ("BJA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BLA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("CLA".equals(action_key)) {
        }

        // These keys, like the post keys below, all open the binder's chat through openChat.
        if ("BCA".equals(action_key) || "BAA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BFA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BFDA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BPA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BVA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BMA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BNA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("BEA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        }

		/* Other Posts notification */
        if ("PA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("PDA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("PCA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        } else if ("PAA".equals(action_key)) {
            openChat(context, payload);
            handled = true;
        }

		/* Todos notification */
        if ("TCRA".equals(action_key)) {
            // Most to-do keys open the binder on its to-do view; only FRMA and TRMA go to a
            // specific feed through openTodoOrFlowFeed.
            openTodoBoard(context, payload);
            handled = true;
        } else if ("FRMA".equals(action_key)) {
            openTodoOrFlowFeed(context, payload);
            handled = true;
        } else if ("TUPA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TDLA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TASA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TDDA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TCPA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TCMA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TATA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        } else if ("TRMA".equals(action_key)) {
            openTodoOrFlowFeed(context, payload);
            handled = true;
        } else if ("TRPA".equals(action_key)) {
            openTodoBoard(context, payload);
            handled = true;
        }
        // GIA shows a team invitation dialog and PMA below shows a meet knock dialog, both on the
        // given context.
        if ("GIA".equals(action_key)) {
            handleTeamInvitation(context, payload);
            handled = true;
        }
        if ("PMA".equals(action_key)) {
            handleMeetKnock(context, payload);
            handled = true;
        }
        return handled;
    }

    private static void handleAcaNotification(final Context context, Bundle payload) {
        if (payload == null) {
            Log.w(logTag, "onACA: no extras");
            return;
        }
        // The request extra is a JSON string, and the call id is read from
        // object.user.call_logs[0].call_id; for example a request whose call_logs holds one entry
        // with call_id c1 gives c1.
        String request = payload.getString("request");
        Log.i(logTag, "onACA: request={}", request);
        if (StringUtils.isEmpty(request)) {
            return;
        }
        try {
            // getJSONObject and getJSONArray throw JSONException when a key is absent, so a
            // missing level ends in the catch below.
            JSONObject jsonObj = new JSONObject(request);
            if (jsonObj == null) {
                return;
            }
            JSONObject objObject = jsonObj.getJSONObject("object");
            if (objObject == null) {
                return;
            }
            JSONObject userObject = objObject.getJSONObject("user");
            if (userObject == null) {
                return;
            }

            // An empty call_logs array returns without any lookup; only the first entry is used.
            JSONArray callArray = userObject.getJSONArray("call_logs");
            if (callArray == null || callArray.length() <= 0) {
                return;
            }
            JSONObject callObject = callArray.getJSONObject(0);
            if (callObject == null) {
                return;
            }
            final String callId = callObject.getString("call_id");
            UserCallLogsInteractor interactor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            if (interactor != null) {
                // Fetches all call logs and scans them for the one whose id matches callId.
                interactor.retrieveCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                    public void handleCallLogs(List<UserCallLog> logs) {
                        if (logs != null) {
                            for (UserCallLog log : logs) {
                                // Stops at the first matching log whether or not it is ringing;
                                // only a RINGING call opens the incoming call screen.
                                if (StringUtils.equals(callId, log.getCallId())) {
                                    Call call = new Call(log);
                                    if (call.getCallState() == CallState.RINGING) {
                                        Navigator.navigateToIncomingCall(context, call, null);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "onACA: errorCode={}, message={}", errorCode, errorMessage);
                    }

                    @Override
                    public void onCompleted(List<UserCallLog> userCallLogs) {
                        // onCompleted forwards to handleCallLogs, which also accepts a null list.
                        handleCallLogs(userCallLogs);
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed or incomplete request JSON only prints the stack trace, and the
            // notification is dropped.
            e.printStackTrace();
        }
    }


    private static void handleMeetKnock(final Context context, final Bundle payload) {
        // arg1 is substituted into the format string of the is_waiting_for_you_to_join_the_meet
        // resource to build the dialog message.
        String msg = String.format(ApplicationDelegate.getString(R.string.is_waiting_for_you_to_join_the_meet), payload.getString("arg1"));
        MXAlertDialog.OnConfirmDialogListener listener = new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                // On Join, opens MeetJoinFragment with meet type 2, the meet id field not editable
                // and prefilled from the session_key extra, the same key that SESSION_KEY names.
                Bundle bd = new Bundle();
                bd.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
                bd.putBoolean(MeetJoinFragment.ARG_MEET_ID_EDIT_ENALBE, false);
                bd.putString(MeetJoinFragment.ARG_JOIN_MEET_ID, payload.getString("session_key"));
                UIDevice.showAdaptiveUI(context, Navigator.getActivity(Navigator.STACK_ACTIVITY), MeetJoinFragment.class.getName(), bd, MeetJoinFragment.TAG);
            }

            @Override
            public void onCancelled() {
            }
        };

        // The dialog offers Join and Decline; only Join leads anywhere, since the cancel callback
        // does nothing.
        MXAlertDialog.showConfirmDialog(context, ApplicationDelegate.getString(R.string.knock), msg, R.string.Join, R.string.Decline, listener);

    }



    private static void handleTeamInvitation(final Context context, final Bundle payload) {
        if (payload == null) {
            return;
        }
        // arg1 and arg2 fill the member and team placeholders of Msg_Team_Invitation, and id names
        // the team to open.
        Log.i(logTag, "openTeam(), extras={}", payload);
        final String memberName = payload.getString("arg1");
        final String teamName = payload.getString("arg2");
        final String teamId = payload.getString("id");

        MXAlertDialog.OnConfirmDialogListener listener = new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                // launch team profile
                if (!TextUtils.isEmpty(teamId)) {
                    // A bare UserTeam carrying only the object id is enough to open the profile;
                    // the team name from the payload goes along with it. An invitation without an
                    // id still shows the dialog, but confirming opens nothing.
                    UserTeam team = new UserTeam();
                    team.setObjectId(teamId);
                    showTeamProfile(context, team, teamName);
                }
            }

            @Override
            public void onCancelled() {

            }
        };
        // Single-button dialog labelled View_Team; dismissing it has no effect.
        MXAlertDialog.showConfirmDialog(context, null, ApplicationDelegate.getString(R.string.Msg_Team_Invitation,
                memberName, teamName), R.string.View_Team, listener);
    }



    private static void showTeamProfile(Context context, UserTeam team, String teamName) {
        // Logs a warning and returns when either argument is null.
        if (context == null || team == null) {
            Log.w(logTag, "showTeamProfile(), <context> or <team> cannot be empty!");
            return;
        }
        EntityVO vo = new EntityVO();
        vo.setObjectId(team.getObjectId());
        vo.setItemId(team.getId());
        Bundle bd = new Bundle();
        // The entity is wrapped with Parceler so it can travel in the Bundle under the vo key.
        bd.putParcelable("vo", Parcels.wrap(vo));
        bd.putBoolean("is_team_owner", team.isOwner());
        // The payload's team name wins; team.getName() is used only when that name is null or
        // empty.
        bd.putString("team_name", !TextUtils.isEmpty(teamName) ? teamName : team.getName());
        bd.putBoolean("start_direct_message", false);
        UIDevice.showAdaptiveUI(context, Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(),
                bd, "team_profile_fragment", false);
    }

    /**
     * Opens the binder of the notification on its to-do view.
     */
    private static void openTodoBoard(Context context, Bundle payload) {
        Log.d(logTag, "openTodo(), extras = " + payload);
        // With an open-chat listener registered in MXUICustomizer, the listener is asked to open
        // the binder with target view 2; otherwise the binder is loaded here and opened on its
        // chat with no target view passed.
        String binder_id = payload.getString(BOARD_ID);
        if (!TextUtils.isEmpty(binder_id)) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle bd = new Bundle();
                bd.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binder_id, bd);
            } else {
                openBinder(context, binder_id, null);
            }
        } else {
            // An empty or null board id only logs an error.
            Log.e(logTag, "openTodo, boardId = " + binder_id);
        }
    }

    /**
     * Opens the binder at the feed of the first to-do (TRMA) or flow found in the request.
     */
    private static void openTodoOrFlowFeed(Context context, Bundle payload) {
        // Unlike openChat and openTodoBoard, it always loads the binder itself and never consults
        // the open-chat listener.
        Log.d(logTag, "openTodo(), extras = " + payload);
        String binder_id = payload.getString(BOARD_ID);
        String request = payload.getString("request");
        String actionLocKey = payload.getString("action_loc_key");
        long feed_sequence = -1L;
        final Bundle bd = new Bundle();
        // Without a request extra there is no sequence to open, so nothing is shown.
        if (request == null) {
            Log.e(logTag, "openTodo, request is null");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(request);
            JSONObject objObject = jsonObj.getJSONObject("object");
            JSONObject boardObject = objObject.getJSONObject("board");
            if (actionLocKey.equals("TRMA")) {
                JSONArray todosArray = boardObject.getJSONArray("todos");
                feed_sequence = todosArray.getJSONObject(0).optLong("sequence");
                bd.putString("type", "todo");
            } else {
                JSONArray flowArray = boardObject.getJSONArray("flows");
                feed_sequence = flowArray.getJSONObject(0).optLong("sequence");
                bd.putString("type", "flow");
            }

            // The binder id is checked only after parsing, so malformed JSON aborts even when the
            // id is valid.
            if (!TextUtils.isEmpty(binder_id)) {
                bd.putLong("feed_sequence", feed_sequence);
                openBinder(context, binder_id, bd);
            } else {
                Log.e(logTag, "openTodo, boardId = " + binder_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the binder and navigates to its chat, passing the given arguments.
     */
    private static void openBinder(Context context, String binder_id, Bundle bundle) {
        // Returns before creating the interactor or showing the progress HUD when there is no
        // context.
        if (context == null) {
            return;
        }

        BinderInteractor bi = new BinderInteractorImpl();
        // Only the load success and failure callbacks act: both dismiss the HUD shown before load
        // and release the interactor with cleanup, and only success navigates.
        BinderInteractor.OnBinderCallback callback = new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
                MXProgressHUD.dismiss();
                UserBinderVO userBinder = new UserBinderVO();
                // Copies the loaded binder into a view object for navigation; bundle is passed on
                // unchanged and may be null.
                userBinder.copyFrom(bi.getUserBinder());
                Navigator.navigateToChat(context, userBinder, bundle);
                if (bi != null) {
                    bi.cleanup();
                }
            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMessage) {
                // Load errors take the same path as load failures.
                onBinderLoadFailed(errorCode, errorMessage);
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {
                MXProgressHUD.dismiss();
                if (bi != null) {
                    bi.cleanup();
                }
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long timestamp) {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderDeleted() {
            }

            @Override
            public void onBinderThumbnailUpdated() {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
            }
        };
        // init runs before load so the callback is registered when the result arrives, and the HUD
        // is shown before load so either outcome can dismiss it.
        bi.init(callback);
        MXProgressHUD.show(context);
        bi.load(binder_id, null);
    }

    private static void handleTiaNotification(Context context, Bundle payload) {
        Log.d(logTag, "onTIA(), " + payload);
    }

    private static void handleCiaNotification(Context context, Bundle payload) {

    }

    private static void handleBiaNotification(final Context context, Bundle payload) {
        Log.d(logTag, "onBIA(), " + payload);
        // Looks up the binder of the board id; a null result or an error shows the expired
        // invitation alert, and a found binder leads to nothing more here.
        BinderUtil.getUserBinderFromBinderId(payload.getString(BOARD_ID), new Interactor.Callback<UserBinder>() {

            public void handleUserBinder(UserBinder userBinder) {
                if (userBinder == null) {
                    MXAlertDialog.showAlert(context, context.getResources().getString(
                            R.string.The_invitation_has_expired),
                            R.string.OK, null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                MXAlertDialog.showAlert(context, context.getResources().getString(
                        R.string.The_invitation_has_expired),
                        R.string.OK, null);
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                // onCompleted forwards to handleUserBinder, which covers the null case.
                handleUserBinder(userBinder);
            }
        });

    }

    /**
     * Joins the meet of the session key, retrying every 3 seconds while the SDK is offline.
     */
    private static void handleMiaNotification(Context context, Bundle payload) {
        Log.d(logTag, "onMIA(), " + payload);
        // Starting a new join resets the retry count and drops any queued join, so only the latest
        // session key stays pending.
        joinRetryCount = 0;
        messageHandler.removeMessages(1);
        String session_key = payload.getString(SESSION_KEY);
        // Only the OFFLINE state defers: the join is posted as message code 1 with the session key
        // and rechecked by messageHandler after 3 seconds.
        if (SdkFactory.getBinderSdk().getUserState() == MxBinderSdk.UserState.OFFLINE) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = session_key;
            messageHandler.sendMessageDelayed(msg, 3000);
        } else {
            joinMeet(session_key);
        }
    }

    private static void handleMvaNotification(Context context, Bundle payload) {
        Log.d(logTag, "onMVA(), " + payload);
        String binder_id = payload.getString(BOARD_ID);
        if (TextUtils.isEmpty(binder_id)) {
            return;
        }
    }

    private static void openChat(Context context, Bundle payload) {
        Log.d(logTag, "openChat(), " + payload);
        String binder_id = payload.getString(BOARD_ID);
        // An empty board id logs an error and opens nothing.
        if (TextUtils.isEmpty(binder_id)) {
            Log.e(logTag, "openChat(), binder id is empty");
            return;
        }
        // A registered open-chat listener is asked to open the binder with target view 0;
        // otherwise the binder is loaded and opened here.
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle bd = new Bundle();
            bd.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binder_id, bd);
        } else {
            Log.w(logTag, "openChat(), callback listener is null!");
            openBinder(context, binder_id, null);
        }
    }

    private static void joinMeet(String session_key) {
        // Called directly from handleMiaNotification, or later from messageHandler once the SDK is
        // online.
        Log.w(logTag, "joinMeet session_key=" + session_key);
        LiveMeetManager.getInst().retrieveMeetBinder(session_key, true, new Interactor.Callback<UserBinder>() {

            public void handleUserBinder(UserBinder liveMeet) {
                Log.i(logTag, "joinMeet(), onCompleted");
                // The ring starts only when the retrieved meet has not ended; an ended meet is
                // ignored with no message.
                if (!liveMeet.isMeetEnded()) {
                    RingManager.getInstance().startRing(liveMeet);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "joinMeet(), errorCode={}, message={}", errorCode, errorMessage);
                // A retrieval failure shows the same Join_Failed toast as running out of offline
                // retries.
                UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
            }

            @Override
            public void onCompleted(UserBinder userBinder) {
                handleUserBinder(userBinder);
            }
        });
    }

    /**
     * Extra key holding the action code that process and processCallingUI dispatch on.
     */
    public static final String ACTION_LOC_KEY = "action_loc_key";
    /**
     * Extra key of the binder id read by the chat, to-do and binder-invitation handlers.
     */
    public static final String BOARD_ID = "board_id";
    public static final String BOARD_FEED_UNREAD_COUNT = "board_feed_unread_count";
    /**
     * Extra key of the meet session key read by handleMiaNotification.
     */
    public static final String SESSION_KEY = "session_key";
    public static final String BOARD_NAME = "board_name";
}
