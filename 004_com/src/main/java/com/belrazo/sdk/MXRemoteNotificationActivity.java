/*
 * Receives a notification tap and turns its extras into one action. The action is joining a meet,
 * opening a chat for a board, or posting a board event, and then the activity finishes itself. The
 * "action_loc_key" extra chooses the action. Nothing is dispatched when the system relaunches the
 * activity from recent history or while a meet is in progress. A static block sets the fragment
 * classes used by the screens this activity can open.
 */
package com.belrazo.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.BaseBinderActivity;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.MeetListener;
import com.belrazo.binder.board.MeetListenerAdapter;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.conversation.ChatFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.livemeet.LiveShareFragment;
import com.belrazo.binder.pageview.PageViewTouchHandler;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;

public class MXRemoteNotificationActivity extends BaseBinderActivity {

    private static final String TAG = "MXRemoteNotificationActivity";

    static {
        // Runs once when the class loads, so the page view, conversation and live meet screens
        // have their fragment classes set before this activity can start any of them.
        PageViewLauncher.setFragmentClass(PageViewTouchHandler.class);
        MXConversationActivity.setFragmentClass(ChatFragment.class);
        LiveMeetActivity.setSharingFragmentClass(LiveShareFragment.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        if (i != null)
            Logger.info(TAG, "extras = " + i);

        // getCallingActivity is non-null only for a start made with startActivityForResult, so the
        // literal "null" is logged for an ordinary notification launch.
        String calling_activity = getCallingActivity() == null ? "null" : getCallingActivity().flattenToString();
        Logger.info(TAG, "calling activity: " + calling_activity);

        // A relaunch from recents carries the original notification intent again, so without this
        // check an old notification would repeat its action; a running meet also suppresses every
        // action.
        if (!isLaunchedFromHistory() && !MeetManager.isMeetInProgress()) {
            this.launchFromNotification(i);
        }
        // Reached in every case, whether or not anything was launched, so this activity never
        // stays on screen.
        super.finish();
    }

    private void launchFromNotification(Intent i) {
        if (i == null) {
            Logger.error(TAG, "launchFromNotification(), intent is null");
            return;
        }
        Bundle extras = i.getExtras();
        Logger.debug(TAG, "launchFromNotification(), extras = " + extras);
        if (extras == null)
            return;
        // A missing key gives null, which matches none of the comparisons below, so nothing
        // happens. The same holds for any unknown key. Each if chain below is tested in turn, but
        // any given key matches at most one branch.
        String loc_key = extras.getString("action_loc_key");
        if ("MIA".equals(loc_key))
            onMIA(i);
        else if ("MVA".equals(loc_key)) {

        }
        if ("BIA".equals(loc_key))
            openChat(i);
        else if ("CIA".equals(loc_key))
            openChat(i);
        if ("TIA".equals(loc_key)) {
        }
        if ("BDA".equals(loc_key) || "CDA".equals(loc_key))
            ;
        if ("BJA".equals(loc_key))
            openChat(i);
        else if ("BLA".equals(loc_key))
            openChat(i);
        else if ("CLA".equals(loc_key)) {
        }
        if ("BCA".equals(loc_key) || "BAA".equals(loc_key))
            openChat(i);
        else if ("BFA".equals(loc_key))
            openChat(i);
        else if ("BFDA".equals(loc_key))
            openChat(i);
        else if ("BPA".equals(loc_key))
            openChat(i);
        else if ("BVA".equals(loc_key))
            openChat(i);
        else if ("BMA".equals(loc_key))
            openChat(i);
        else if ("BNA".equals(loc_key))
            openChat(i);
        if ("PA".equals(loc_key))
            openChat(i);
        else if ("PDA".equals(loc_key))
            openChat(i);
        else if ("PCA".equals(loc_key))
            openChat(i);
        else if ("PAA".equals(loc_key))
            openChat(i);
        // These keys hand over the whole extras bundle. openTodoWithBoardSequence reads "id" from
        // it, not "board_id" as openChat does.
        if ("TCRA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TUPA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TDLA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TASA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TDDA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TCPA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TCMA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TATA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TRMA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
        else if ("TRPA".equals(loc_key))
            openTodoWithBoardSequence(this, extras);
    }

    private void onMIA(Intent i) {
        Logger.debug(TAG, "onMeetInvitation(), " + i);
        if (i == null)
            return;
        Bundle extras = i.getExtras();
        if (extras == null)
            return;
        // A missing "session_key" extra gives null, which is passed on to the query unchanged.
        final String session_key = extras.getString("session_key");
        joinMeet(session_key);
    }

    /**
     * Binds a one-shot listener to the team group API and queries the meet board for the session
     * key. The result arrives through the listener: success hands the board to the application
     * delegate and failure shows a toast. Both callbacks call cleanup, so the binding lasts for
     * one answer. A null API leaves the call doing nothing.
     */
    private void joinMeet(final String session_key) {
        final TeamGroupApi model = ApplicationDelegate.getClient().getTeamGroupApi();
        if (model != null) {
            final MeetListener callback = new MeetListenerAdapter() {
                @Override
                public void onMeetBoardQuerySuccess(BoardItem3 bi) {
                    ApplicationDelegate.getInstance().handleBinderUpdate(bi);
                    model.cleanup();
                }

                @Override
                public void onMeetBoardQueryFailed(int error_code, String error_msg) {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                    model.cleanup();
                }
            };
            // The listener is bound before the query so that an answer to queryMeetBoard has
            // somewhere to go.
            model.bindPresenter((BoardListener) null, callback);
            int result = model.queryMeetBoard(session_key);
            // The query also returns a code at once. When isRetryable accepts that code, the
            // binding is cleaned up here and the user is told right away.
            if (ErrorCodes.isRetryable(result)) {
                model.cleanup();
                // Only this code gets the dialog with a Retry button; every other retryable code
                // just shows the Join_Failed toast.
                if (result == 10103) {
                    // Built on the application context because this activity finishes at the end
                    // of onCreate and cannot host the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ApplicationDelegate.getContext(), 16973939));
                    builder.setMessage(R.string.Network_connectivity_is_required_to_complete_the_task);
                    builder.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry runs the whole join again with the same key, binding a fresh
                            // listener. A repeated failure with the same code shows another
                            // dialog.
                            joinMeet(session_key);
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // A dialog built on a non-activity context has no activity window to attach
                    // to, so it is given its own window type here.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                } else
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
            }
        }
    }

    private void openChat(Intent i) {
        Logger.debug(TAG, "openChat(), " + i);
        if (i == null)
            return;
        Bundle extras = i.getExtras();
        String board_id = extras.getString("board_id");
        // An empty or missing board id opens nothing.
        if (!TextUtils.isEmpty(board_id)) {
            MXConversationActivity.openChat2(this, board_id);
        }
    }

    // True when the system brought this activity back from the recent-tasks history.
    private boolean isLaunchedFromHistory() {
        if (getIntent() == null)
            return false;

        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    private static void openTodoWithBoardSequence(Context context, Bundle b) {

        String b_id = b.getString("id");

        if (!TextUtils.isEmpty(b_id)) {
            // Opens no screen itself; it only posts a BoardEvent carrying the id on the shared
            // event bus. An empty or missing "id" posts nothing.
            BoardEvent event = new BoardEvent(197);
            event.setValue(b_id);
            EventBusHolder.getBus().post(event);
        }
    }
}
