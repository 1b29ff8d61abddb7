package com.belrazo.binder.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.BoardInviteDialogActivity;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.MeetListener;
import com.belrazo.binder.board.MeetListenerAdapter;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

/**
 * A handler to handle push notification
 *
 */
public class NotificationHandler {
    /**
     * Counts failed readiness checks for the pending meet join. It is shared by the static handler
     * and onMeetInvite, which resets it to zero before each new invite.
     */
    private static int retryCount;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initialises this
     * class, so retries run on that thread. Message code 1 carries the session key in obj.
     */
    private static Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (ApplicationDelegate.isSdkReady()) {
                        retryCount = 0;
                        retryHandler.removeMessages(1);
                        // Once the SDK is ready, the counter is reset and any other queued retry
                        // is dropped, so the meet is joined only once.
                        joinMeet((String) msg.obj);
                    } else {
                        retryCount++;
                        // Checks happen 10, 20, 30 and 40 seconds after the invite. Counts 1 to 3
                        // reschedule the check; the fourth failure, count 4, shows the join-failed
                        // toast and stops retrying.
                        if (retryCount > 3) {
                            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                        } else {
                            // Message.obtain(msg) copies the message because the Looper recycles
                            // msg once handleMessage returns, so msg itself cannot be queued
                            // again.
                            retryHandler.sendMessageDelayed(Message.obtain(msg), 1000 * 10);
                        }
                    }

                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    public static void handleNotificationIntent(Context context, Intent intent) {
        Logger.debug("MXNotificationHandler", "process(), intent: " + intent);
        if (!hasNotificationExtra(intent)) {
            return;
        }

        Bundle extras = intent.getExtras();
        Logger.debug("MXNotificationHandler", "process(), extras = " + extras);
        if (null == extras) {
            return;
        }

        // A missing key gives null, which matches none of the codes below, so nothing happens.
        String actionCode = extras.getString("action_loc_key");
        /**
         * When open special meet in notification
         */
        if ("MIA".equals(actionCode)) {
            onMeetInvite(context, extras);
        } else if ("MVA".equals(actionCode)) {
            onMeetAccept(context, extras);
        }

        /**
         * The action code for board
         */
        if ("BIA".equals(actionCode)) {
            onBoardInvite(context, extras);
        } else if ("CIA".equals(actionCode)) {
            onChatInvite(context, extras);
        }

        if ("TIA".equals(actionCode)) {
            onTeamInvite(context, extras);
        }

        /**
         * The action code for board open if is accepted
         */
        if ("BDA".equals(actionCode) || "CDA".equals(actionCode)) {
        } else if ("BJA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BLA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("CLA".equals(actionCode)) {
        }

        /**
         * System Message will open the Chat3
         */
        if ("BCA".equals(actionCode) || "BAA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BFA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BFDA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BPA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BVA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BMA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("BNA".equals(actionCode)) {
            openChat(context, extras);
        }

        if ("PA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("PDA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("PCA".equals(actionCode)) {
            openChat(context, extras);
        } else if ("PAA".equals(actionCode)) {
            openChat(context, extras);
        }

        if ("TCRA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TUPA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TDLA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TASA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TDDA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TCPA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TCMA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TATA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TRMA".equals(actionCode)) {
            openTodo(context, extras);
        } else if ("TRPA".equals(actionCode)) {
            openTodo(context, extras);
        }
    }

    /**
     * Do open a todo from the notification
     *
     * @param context:
     *            The current context
     * @param extras:
     *            The extras from notification
     */
    private static void openTodo(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "openTodo(), extras = " + extras);
        // An empty or missing id is ignored without any feedback to the user.
        String todoId = extras.getString("id");
        if (!TextUtils.isEmpty(todoId)) {
            MXConversationActivity.openTodo(context, todoId);
        }
    }

    private static void openChat(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "openChat(), " + extras);

        // Many board, system and PA codes route here; an empty or missing board_id is ignored
        // silently.
        String boardId = extras.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            MXConversationActivity.openChat2(context, boardId);
        }
    }

    /**
     * Shows a login alert if the user is not logged in
     *
     * @param context:
     *            The current context
     * @param extras:
     *            The extras from notification
     */
    private static void onTeamInvite(Context context, Bundle extras) {
        // Only the logged-out case acts. As in the other invite handlers, the alert appears only
        // when the context is a BoardInviteDialogActivity.
        Logger.debug("MXNotificationHandler", "onTIA(), " + extras);
        if (!ApplicationDelegate.isUserLoggedIn()) {
            if (context instanceof BoardInviteDialogActivity) {
                ((BoardInviteDialogActivity) context).showAlert(R.string.Failed,
                        ApplicationDelegate.getString(R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }

            return;
        }
    }


    /**
     * Posts a board event for the chat invitation once the user is logged in
     *
     * @param context:
     *            The current context
     * @param extras:
     *            The extras from notification
     */
    private static void onChatInvite(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "onCIA(), " + extras);
        // A logged-out user gets the alert only when the context is a BoardInviteDialogActivity;
        // the method returns either way, before any event is posted.
        if (!ApplicationDelegate.isUserLoggedIn()) {
            if (context instanceof BoardInviteDialogActivity) {
                ((BoardInviteDialogActivity) context).showAlert(R.string.Failed,
                        ApplicationDelegate.getString(R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }
            return;
        }

        // Bundle.getBoolean returns false when the extra is absent, so a missing flag takes the
        // branch that posts event 158.
        boolean isAppActive = extras.getBoolean("isAppActive");
        String boardId = extras.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            if (isAppActive) {
                BoardEvent event = new BoardEvent(210);
                EventBusHolder.getBus().post(event);
            } else {
                BoardEvent event = new BoardEvent(158);
                EventBusHolder.getBus().post(event);
            }
        }
    }

    /**
     * If the invitation code is notify, show the invite accept dialog.
     *
     * @param context:
     *            The current context
     * @param extras:
     *            The extras from notification
     */
    private static void onBoardInvite(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "onBIA(), " + extras);
        if (!ApplicationDelegate.isUserLoggedIn()) {
            if (context instanceof BoardInviteDialogActivity) {
                ((BoardInviteDialogActivity) context).showAlert(R.string.Failed,
                        ApplicationDelegate.getString(R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }
            return;
        }

        String fromName = extras.getString("arg2");
        String boardId = extras.getString("board_id");
        /**
         * Check the binder status, if it is already accepted.
         */
        BoardItem3 binder = ApplicationDelegate.getClient().getBinderListModel().getBinderById(boardId);
        if (binder != null) {
            BinderTypes.BoardMemberStatus status = binder.getMemberStatus();
            // Only the BOARD_INVITED status leads to the accept dialog. Every other status is
            // reported as already accepted, naming the sender from arg2.
            if (status == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
                /**
                 * Show invite accept dialog.
                 */
                if (context instanceof BoardInviteDialogActivity) {
                    ((BoardInviteDialogActivity) context).showAlertAction(111, extras);
                }
            } else {
                /**
                 * Already accepted.
                 */
                if (context instanceof BoardInviteDialogActivity) {
                    ((BoardInviteDialogActivity) context).showAlert(R.string.Accepted,
                            ApplicationDelegate.getFormattedString(R.string.You_already_accepted_the_Binder, fromName),
                            extras);
                }
            }
        }
    }

    /**
     * Joins the meet with the session key from the notification, delayed if the app is not ready
     * yet.
     *
     * @param context:
     *            The current context.
     * @param extras:
     *            The extras from notification
     */
    private static void onMeetInvite(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "onMIA(), " + extras);
        // Resetting the counter and removing queued code 1 messages cancels any earlier pending
        // join, so only the newest session key is retried.
        retryCount = 0;
        retryHandler.removeMessages(1);
        String sessionKey = extras.getString("session_key");
        // The join is delayed while the sdk is not ready, the same check each retry makes.
        if (!ApplicationDelegate.isSdkReady()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = sessionKey;
            // The first readiness check runs 10 seconds later in retryHandler, which then
            // reschedules itself up to the retry limit.
            retryHandler.sendMessageDelayed(msg, 1000 * 10);
        } else {
            joinMeet(sessionKey);
        }
    }

    /**
     * If the invitation accepted
     *
     * @param context:
     *            The current context
     * @param extras:
     *            The extras from notification
     */
    private static void onMeetAccept(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "onMVA(), " + extras);
        String boardId = extras.getString("board_id");
        if (TextUtils.isEmpty(boardId)) {
            return;
        }

        String fromName = extras.getString("arg2");
        BoardItem3 binder = ApplicationDelegate.getClient().getBinderListModel().getBinderById(boardId);
        // Nothing is shown for an unknown board or one that is not a meet, so meet-accept alerts
        // only concern meet boards.
        if (binder == null || !binder.isMeet()) {
            return;
        }
        BinderTypes.BoardMemberStatus status = binder.getMemberStatus();
        if (status == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
            /**
             * Show invite accept dialog.
             */
            if (context instanceof BoardInviteDialogActivity) {
                ((BoardInviteDialogActivity) context).showAlertAction(112, extras);
            }
        } else {
            /**
             * Already accepted.
             */
            if (context instanceof BoardInviteDialogActivity) {
                ((BoardInviteDialogActivity) context).showAlert(R.string.Done,
                        ApplicationDelegate.getFormattedString(R.string.You_already_accepted_the_meet_, fromName), extras);
            }
        }
    }

    /**
     * Queries the meet board by the session key and joins the meet.
     *
     * @param sessionKey the meet's session key
     */
    private static void joinMeet(String sessionKey) {
        // When the client has no TeamGroupApi, the join silently does nothing.
        final TeamGroupApi liveSessionModel = ApplicationDelegate.getClient().getTeamGroupApi();
        if (liveSessionModel != null) {
            // The listener receives the asynchronous query result. Each callback calls cleanup
            // after it acts, so the api is cleaned up once per query whichever way the query ends.
            liveSessionModel.bindPresenter((BoardListener) null, (MeetListener) new MeetListenerAdapter() {

                @Override
                public void onMeetBoardQuerySuccess(BoardItem3 boardItem) {
                    MeetManager.joinCall2(boardItem, null);
                    liveSessionModel.cleanup();
                }

                @Override
                public void onMeetBoardQueryFailed(int resCode, String string) {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                    liveSessionModel.cleanup();
                }
            });

            int code = liveSessionModel.queryMeetBoard(sessionKey);
            // When queryMeetBoard returns a code that ErrorCodes treats as retryable, the api is
            // cleaned up and the failure toast is shown right away. Other codes leave completion
            // to the listener callbacks.
            if (ErrorCodes.isRetryable(code)) {
                liveSessionModel.cleanup();
                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
            }
        }
    }

    private static boolean hasNotificationExtra(Intent intent) {
        // Only the presence of "is_notification" is checked, not its value.
        return null != intent && intent.hasExtra("is_notification");
    }
}
