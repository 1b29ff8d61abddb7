package com.belrazo.binder.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.MeetListener;
import com.belrazo.binder.board.MeetListenerAdapter;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.ProgressHud;

public class ExtraIntentHandler {

    /**
     * Counts offline checks for the current invite; reset when a new invite arrives and when a
     * join begins.
     */
    private static int retryCount;
    // Retries joining the meet every 3 seconds while offline, up to 10 times
    private static Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that first loads this class.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ApplicationDelegate.isOnline()) {
                        retryCount = 0;
                        // Drops any other pending retry so that only one join runs.
                        handler.removeMessages(1);
                        joinMeet((String) msg.obj);
                    } else {
                        // Trace: onMeetInvite schedules the first check at 3 s with the count at
                        // 0. Counts 1 to 10 each reschedule, and the check at count 11 gives up,
                        // so 11 checks run over about 33 seconds before the failure toast.
                        retryCount ++;
                        if (retryCount <= 10) {
                            // Message.obtain(msg) copies what and obj because the message being
                            // handled is recycled after dispatch and cannot be sent again.
                            handler.sendMessageDelayed(Message.obtain(msg), 3000);
                        } else {
                            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void processCallingUI(Context context, Intent newIntent) {
        Logger.debug("MXNotificationHandler", "processCallingUI");
        Bundle extras = newIntent.getExtras();
        if (extras == null) {
            return;
        }

        String actionLocKey = extras.getString("action_loc_key");
        // Every key other than MIA is ignored here.
        if ("MIA".equals(actionLocKey)) {
            onMeetInvite(context, extras);
        }
    }

    public static void process(Context context, Intent newIntent) {
        Logger.debug("MXNotificationHandler", "process(), intent: " + newIntent);
        if (newIntent == null) {
            Logger.error("MXNotificationHandler", "process() invalid intent!");
            return;
        }

        Bundle extras = newIntent.getExtras();
        Logger.debug("MXNotificationHandler", "process(), extras = " + extras);

        if (extras == null) {
            Logger.error("MXNotificationHandler", "process(), extras = null");
            return;
        }

        String actionLocKey = extras.getString("action_loc_key");
        if ("MIA".equals(actionLocKey))//推送会议邀请
        {
            onMeetInvite(context, extras);
        } else if ("MVA".equals(actionLocKey))
        {
            Logger.debug("MXNotificationHandler", "process(), should not have MVA");
            return;
        }

        // MIA falls through to here, but it matches none of the later keys. Every key in the
        // chains below is distinct, so at most one action runs per intent.
        if ("BIA".equals(actionLocKey)) {
            Logger.debug("MXNotificationHandler", "process(), should not have BIA");
            return;
        } else if ("CIA".equals(actionLocKey)) {
            Logger.debug("MXNotificationHandler", "process(), should not have CIA");
            return;
        } else if ("TIA".equals(actionLocKey)) {
            Logger.debug("MXNotificationHandler", "process(), should not have TIA");
            return;
        }

        // BDA, CDA and CLA are recognised but take no action.
        if ("BDA".equals(actionLocKey) || "CDA".equals(actionLocKey)) {
            // do nothing
        } else if ("BJA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BLA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("CLA".equals(actionLocKey)) {
        }

        // Each of these binder keys opens the chat view.
        if ("BCA".equals(actionLocKey) || "BAA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BFA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BFDA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BPA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BVA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BMA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BNA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("BEA".equals(actionLocKey)) {
            openChat(context, extras);
        }

        // These four keys also open the chat view.
        if ("PA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("PDA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("PCA".equals(actionLocKey)) {
            openChat(context, extras);
        } else if ("PAA".equals(actionLocKey)) {
            openChat(context, extras);
        }

        if ("TCRA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TUPA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TDLA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TASA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TDDA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TCPA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TCMA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TATA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TRMA".equals(actionLocKey)) {
            openTodo(context, extras);
        } else if ("TRPA".equals(actionLocKey)) {
            openTodo(context, extras);
        }
    }

    private static void openTodo(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "openTodo(), extras = " + extras);
        String boardId = extras.getString("board_id");
        // An empty or missing board_id only logs an error.
        if (!TextUtils.isEmpty(boardId)) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle b = new Bundle();
                b.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(boardId, b);
            } else {
                MXConversationActivity.openTodoDetail2(context, boardId, 0L);
            }
        } else {
            Logger.error("MXNotificationHandler", "openTodo, boardId = " + boardId);
        }
    }

    private static void openChat(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "openChat(), " + extras);
        String boardId = extras.getString("board_id");
        // Uses the same board_id guard as openTodo.
        if (TextUtils.isEmpty(boardId)) {
            Logger.error("MXNotificationHandler", "openChat(), binder id is empty");
            return;
        }

        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle b = new Bundle();
            b.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(boardId, b);
        } else {
            Logger.warn("MXNotificationHandler", "openChat(), callback listener is null!");
            MXConversationActivity.openChatWithCallback(context,
                boardId, null);
        }
    }

    private static void onMeetInvite(Context context, Bundle extras) {
        Logger.debug("MXNotificationHandler", "onMIA(), " + extras);

        // A new invite cancels any pending offline retry from an earlier one and restarts the
        // count.
        retryCount = 0;
        handler.removeMessages(1);

        String session_key = extras.getString("session_key");
        // When offline, the first online check runs after 3 seconds through the handler, with
        // session_key carried in msg.obj.
        if (ApplicationDelegate.isOffline()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = session_key;
            handler.sendMessageDelayed(msg, 3000);
        } else {
            joinMeet(session_key);
        }
    }

    private static void joinMeet(String session_key) {
        Logger.warn("MXNotificationHandler", "joinMeet session_key=" + session_key);

        // With no TeamGroupApi the invite is dropped without a message.
        final TeamGroupApi teamGroupApi = ApplicationDelegate.getClient().getTeamGroupApi();
        if (teamGroupApi != null) {
            // Both callbacks close the progress HUD and clean up the API. On success the queried
            // board is handed to the application.
            teamGroupApi.bindPresenter((BoardListener) null, (MeetListener) new MeetListenerAdapter() {
                @Override
                public void onMeetBoardQuerySuccess(BoardItem3 board) {
                    Logger.warn("MXNotificationHandler", "joinMeet onMeetBoardQuerySuccess");
                    ProgressHud.dismiss2();
                    ApplicationDelegate.getInstance().handleBinderUpdate(board);
                    teamGroupApi.cleanup();
                }

                @Override
                public void onMeetBoardQueryFailed(int errorCode, String msg) {
                    ProgressHud.dismiss2();
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                    teamGroupApi.cleanup();
                }
            });
            // A recoverable error from starting the query means no callback is awaited, so cleanup
            // and the failure toast happen here. Otherwise a HUD is shown until a callback
            // dismisses it.
            if (ResultChecker.isRecoverableError(teamGroupApi.queryMeetBoard(session_key))) {
                teamGroupApi.cleanup();
                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
            } else {
                ProgressHud.showNoMessage(MeetManager.getTopActivity(), false);
            }
        }
    }
}
