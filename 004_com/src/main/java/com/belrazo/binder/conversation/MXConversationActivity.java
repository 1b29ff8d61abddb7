/*
 * Hosts one BoardConversationFragment for a board and offers static openers that find a board,
 * mostly record it in MeetSessionState, and start this activity with boardID, viewIndex and often
 * switchToNewBinder extras. onCreate creates the fragment from the static fragmentClass and
 * replaces the container's fragment when switchToNewBinder is present, adds one on first start, or
 * looks up the restored one. onNewIntent with switchToNewBinder installs the new intent and
 * recreates, which sends control back through onCreate. While on the app bus it finishes for a
 * contact event about its own binder and shows progress dialogs and meet toasts; currentBoardId
 * tracks the board in the foreground.
 */
package com.belrazo.binder.conversation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteDialogActivity;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.g.MeetListViewEvent;
import com.belrazo.binder.g.UserContactEvent;
import com.belrazo.binder.task.TaskDetailsFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressDialogs;

public class MXConversationActivity extends InviteDialogActivity {

    private static final String TAG = "MXConversationActivity";

    /**
     * Set in onCreate and read by back handling, the task buttons and the open-in import, each of
     * which checks it for null first.
     */
    private BoardConversationFragment fragment;

    public static Class<? extends BoardConversationFragment> getFragmentClass() {
        return fragmentClass;
    }

    public static void setFragmentClass(Class<? extends BoardConversationFragment> fragmentClass) {
        MXConversationActivity.fragmentClass = fragmentClass;
    }

    /**
     * Shared by all instances; it must be set before onCreate needs a new fragment, since a null
     * class makes getName throw NullPointerException.
     */
    private static Class<? extends BoardConversationFragment> fragmentClass;
    /** The id of the board shown while this activity is in the foreground, else null. */
    private static String currentBoardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getBus().register(this);

        // Phones are locked to portrait; other devices may rotate.
        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.setContentView(R.layout.activity_conversation);

        FragmentManager fm = getSupportFragmentManager();
        Intent intent = getIntent();

        // The extra is removed before its extras are copied, so the fragment never sees it and a
        // later recreate from a saved state takes the lookup path instead of replacing the
        // fragment again.
        if (intent != null && intent.hasExtra("switchToNewBinder")) {
            intent.removeExtra("switchToNewBinder");
            fragment = (BoardConversationFragment) Fragment.instantiate(this, getFragmentClass()
                    .getName());
            Bundle bundle = new Bundle();
            bundle.putAll(intent.getExtras());
            FragmentUtils
                    .replaceFragment(fm, fragment, bundle, R.id.layout_content_container);
        } else {
            // On first start a new fragment is added; after a restore the framework has already
            // put the fragment back, so it is only looked up to avoid adding a second one.
            if (savedInstanceState == null) {
                fragment = (BoardConversationFragment) Fragment.instantiate(this,
                        getFragmentClass().getName());
                Bundle bundle = new Bundle();
                if (intent != null) {
                    bundle.putAll(intent.getExtras());
                }
                FragmentUtils.addFragment(getSupportFragmentManager(),
                        fragment, bundle, R.id.layout_content_container);
            } else {
                fragment = (BoardConversationFragment) FragmentUtils.findFragment
                        (fm, R.id.layout_content_container);
            }
        }

        // Runs after fragment is assigned, because showBinderInvite reads the board model from it.
        handleOpenInIntent(intent);

    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            // The fragment decides first; if handleBack returns true the activity stays open.
            boolean intercept = fragment.handleBack();
            if (intercept) {
                return;
            }
        }
        super.onBackPressed();

    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(UserContactEvent event) {
        switch (event.getCode()) {
            // Code 2 carries a BoardItem3; the activity finishes only when the fragment reports
            // that item as part of its binder. A null payload or other codes do nothing.
            case 2: {
                BoardItem3 vo = (BoardItem3) event.getPayload();
                if (null != vo) {
                    if (null != fragment && fragment.isInBinder(vo)) {
                        super.finish();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
            // Code 105 shows a Copying progress dialog; other codes are ignored here.
            case 105:
                ProgressDialogs.show(this, ApplicationDelegate.getString(R.string.Copying));
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onMeetListViewEvent(MeetListViewEvent event) {
        switch (event.getCode()) {
            // Code 4 shows the failed-to-schedule toast and 7 the success toast, both on the
            // application context.
            case 4:
                AppUtils.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Failed_to_schedule_this_Meet_please_try_again));
                break;
            case 7:
                AppUtils.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Schedule_Meet_successfully));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // An intent without boardID leaves currentBoardId as onPause left it, that is null.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("boardID")) {
            String boardId = intent.getStringExtra("boardID");
            currentBoardId = boardId;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so currentBoardId is set only between onResume and onPause. The
        // MeetSessionState board is dropped only when the activity is finishing, not when it just
        // goes to the background.
        currentBoardId = null;
        if (super.isFinishing()) {
            MeetSessionState.getInstance().setBoard(null);
        }
    }

    /**
     * Passes the checked state of the clicked CheckBox to the open task details as its completed
     * flag; v must be a CheckBox or the cast throws. Without a fragment or task details nothing
     * happens.
     */
    public void taskDetailsDoneClicked(View v) {
        if (fragment == null) {
            return;
        }
        TaskDetailsFragment todoDetail = fragment.getTodoDetails();
        if (todoDetail != null) {
            CheckBox cb = (CheckBox) v;
            todoDetail.setCompleted(cb.isChecked());
        }
    }

    /**
     * Same pattern as the done button, but the checked state goes to refresh.
     */
    public void taskDetailsStarClicked(View v) {
        if (fragment == null) {
            return;
        }
        TaskDetailsFragment todoDetail = fragment.getTodoDetails();
        if (todoDetail != null) {
            CheckBox cb = (CheckBox) v;
            todoDetail.refresh(cb.isChecked());
        }
    }

    /**
     * Opens the reminder picker of the open task details, if any.
     */
    public void taskReminderClicked(View v) {
        if (fragment == null) {
            return;
        }
        TaskDetailsFragment todoDetail = fragment.getTodoDetails();
        if (todoDetail != null) {
            todoDetail.showReminderPicker();
        }
    }

    /**
     * Opens on viewIndex 1 without switchToNewBinder, so a running instance that gets it through
     * onNewIntent is not recreated. A null binder does nothing; a null context falls back to the
     * application context, which FLAG_ACTIVITY_NEW_TASK lets start an activity.
     */
    public static void startBinder(Context context, BoardItem3 binder) {

        if (binder == null) {
            return;
        }

        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        MeetSessionState.getInstance().setBoard(binder);
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Like startBinder but on viewIndex 0 with switchToNewBinder, so a running instance recreates
     * itself for this board; autoStartCall only travels as an extra into the fragment's arguments.
     */
    public static void startBinderWithCall(Context context, BoardItem3 binder, boolean autoStartCall) {

        if (binder == null) {
            return;
        }
        MeetSessionState.getInstance().setBoard(binder);

        if (context == null) {
            context = ApplicationDelegate.getContext();

        }
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", 0);
        intent.putExtra("autoStartCall", autoStartCall);
        intent.putExtra("switchToNewBinder", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openBinder(Context context, BoardItem3 binder) {
        startBinderWithCall(context, binder, false);
    }

    /**
     * Result codes given to openChatResult; USER_NOT_LOGIN and USER_OFFLINE only arise when the id
     * is not found.
     */
    public interface OpenChatResultCallback {
        static final int BINDER_ID_NULL = 1;
        static final int BINDER_ID_NOT_FOUND = 2;
        static final int BINDER_ID_OPEN_SUCCESS = 3;
        static final int USER_OFFLINE = 4;
        static final int USER_NOT_LOGIN = 5;

        void openChatResult(int openChatResult);
    }

    public static void openChat2(Context context, String binderId) {
        openChatWithCallback(context, binderId, null);
    }

    /**
     * An empty or null id reports BINDER_ID_NULL. A found binder opens on viewIndex 0 and reports
     * BINDER_ID_OPEN_SUCCESS right after the start request. An unknown id reports USER_NOT_LOGIN
     * if signed out, else USER_OFFLINE if offline, else BINDER_ID_NOT_FOUND, so a signed-out
     * offline user gets USER_NOT_LOGIN.
     */
    public static void openChatWithCallback(Context context, String binderId, OpenChatResultCallback callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "openChat(), binder id is empty");
            if (callback != null) {
                callback.openChatResult(OpenChatResultCallback.BINDER_ID_NULL);
            }
            return;
        }

        BoardItem3 vo = null;
        // UserContactModel is checked first; CategoryManager is the fallback.
        vo = UserContactModel.getInstance().getUserById(binderId);
        if (vo == null) {
            vo = CategoryManager.getInstance().findBinderById(binderId);
        }

        if (vo != null) {
            startBinderWithCall(context, vo, false);

            if (null != callback) {
                callback.openChatResult(OpenChatResultCallback.BINDER_ID_OPEN_SUCCESS);
            }

        } else {
            Log.e(TAG, "openChat(), binder not loaded");
            // With no callback the sign-in and network state are not queried at all.
            if (null == callback) {
                return;
            }

            if (ApplicationDelegate.isSignedOut()) {
                callback.openChatResult(OpenChatResultCallback.USER_NOT_LOGIN);
            } else {
                if (ApplicationDelegate.isOffline()) {
                    callback.openChatResult(OpenChatResultCallback.USER_OFFLINE);
                } else {
                    callback.openChatResult(OpenChatResultCallback.BINDER_ID_NOT_FOUND);
                }
            }
        }
    }

    /**
     * Opens the binder with this id on the chat view (viewIndex 0). Keys in extras, when given,
     * are added last. A binder that is not loaded opens nothing.
     */
    public static void openChatWithExtras(Context context, String binderId, Bundle extras) {
        openBinderById(context, binderId, 0, extras);
    }

    /**
     * Opens the binder with this id on the pages view (viewIndex 1).
     */
    public static void openPages2(Context context, String binderId) {
        openBinderById(context, binderId, 1, null);
    }

    /**
     * Opens the binder with this id on the to-do view (viewIndex 2). The fragment opens the to-do
     * of this sequence; 0 opens none.
     */
    public static void openTodoDetail2(Context context, String binderId, long todoSequence) {
        Bundle extras = new Bundle();
        extras.putLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@", todoSequence);
        openBinderById(context, binderId, 2, extras);
    }

    /**
     * Same lookup order as openChatWithCallback. Because extras are applied after the fixed keys,
     * a bundle holding boardID, viewIndex or switchToNewBinder replaces them. An unknown id is
     * only logged.
     */
    private static void openBinderById(Context context, String binderId, int viewIndex, Bundle extras) {
        BoardItem3 binder = UserContactModel.getInstance().getUserById(binderId);
        if (binder == null) {
            binder = CategoryManager.getInstance().findBinderById(binderId);
        }
        if (binder == null) {
            Log.e(TAG, "openChat(), binder not loaded");
            return;
        }
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        MeetSessionState.getInstance().setBoard(binder);
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", viewIndex);
        intent.putExtra("switchToNewBinder", true);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openBoardById(Context context, String boardId) {
        // The argument is a numeric sequence as text, not a board key; Long.parseLong throws
        // NumberFormatException for non-numeric input, and an unknown sequence is only logged.
        long nID = Long.parseLong(boardId);
        BoardItem3 binder = findBoardBySequence(nID);
        if (binder == null) {
            Log.w(TAG, "cannot find " + boardId);
            return;
        }
        openBoardView(context, binder);
    }

    /**
     * Opens on viewIndex 2 with switchToNewBinder but, unlike most openers, leaves
     * MeetSessionState unchanged.
     */
    public static void openBoardView(Context context, BoardItem3 binder) {
        if (binder == null) {
            return;
        }
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", 2);
        intent.putExtra("switchToNewBinder", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with switchToNewBinder replace the current one and recreate; onCreate then
        // sees the extra and replaces the fragment for the new board. Other intents leave
        // getIntent unchanged.
        if (intent != null && intent.hasExtra("switchToNewBinder")) {
            super.setIntent(intent);
            super.recreate();
        }
    }

    public static void switchToChatTab(Context ctx, BoardItem3 binder) {
        switchToTab(ctx, binder, 1);
    }

    public static void switchToBoardTab(Context ctx, BoardItem3 binder) {
        switchToTab(ctx, binder, 0);
    }

    /**
     * switchToChatTab passes viewIndex 1 and switchToBoardTab 0. No FLAG_ACTIVITY_NEW_TASK is
     * added and ctx is used as given, so it must be able to start an activity itself, such as an
     * Activity.
     */
    private static void switchToTab(Context ctx, BoardItem3 userBoard, int viewIndex) {
        if (userBoard == null) {
            Log.e(TAG, "switchToChat(), userBoard is null");
            return;
        }

        MeetSessionState.getInstance().setBoard(userBoard);
        Intent intent = new Intent(ctx, MXConversationActivity.class);
        intent.putExtra("boardID", userBoard.getBoardKey());
        intent.putExtra("viewIndex", viewIndex);
        intent.putExtra("switchToNewBinder", true);
        ctx.startActivity(intent);
    }

    /**
     * Opens on viewIndex 0 without switchToNewBinder or the new-task flag; binder, context and
     * extras must be non-null, and extras are applied last so they can override boardID and
     * viewIndex.
     */
    public static void startBinderWithExtras(Context context, BoardItem3 binder, Bundle extras) {

        MeetSessionState.getInstance().setBoard(binder);
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", 0);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    private void handleOpenInIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The path is handed over once and then removed from the intent.
        if (extras.containsKey("com.belrazo.binder.open_in_file_path")) {
            String filePath = extras.getString("com.belrazo.binder.open_in_file_path");
            showBinderInvite(filePath);
            intent.removeExtra("com.belrazo.binder.open_in_file_path");
        }
    }

    private void showBinderInvite(String filePath) {
        Log.d(TAG, "doOpenIn(), filePath = " + filePath);
        // An empty path does nothing. Otherwise, when the fragment has a board model, an Import
        // progress dialog is shown and the path goes to setPageProperty as first and last argument
        // with a null PageItem.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (fragment != null) {
            BoardBase boardViewModel = fragment.getBoardViewModel();
            if (boardViewModel != null) {
                ProgressDialogs.show(this, ApplicationDelegate.getString(R.string.Import_));

                boardViewModel.setPageProperty(filePath, (PageItem) null, (Object) filePath);
            }

        }
    }

    public static void openTodo(Context context, String todoID) {
        if (context == null) {
            return;
        }

        String[] parts = todoID.split("_");
        String boardStr = parts[0];
        long nID = Long.parseLong(boardStr);
        BoardItem3 binder = findBoardBySequence(nID);
        if (binder == null) {
            Log.w(TAG, "cannot find " + boardStr);
            return;
        }

        MeetSessionState.getInstance().setBoard(binder);
        Intent intent = new Intent(context, MXConversationActivity.class);
        intent.putExtra("boardID", binder.getBoardKey());
        intent.putExtra("viewIndex", 2);
        intent.putExtra("todoSequence", parts[2]);
        intent.putExtra("switchToNewBinder", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The board of the user's entry with this sequence (BoardItem3.getBoardId), among the boards
     * the binder list holds; null if none.
     */
    private static BoardItem3 findBoardBySequence(long sequence) {
        // Linear scan; the first board with a matching sequence wins.
        for (BoardItem3 binder : ApplicationDelegate.getClient().getBinderListModel().getBinders()) {
            if (binder.getBoardId() == sequence) {
                return binder;
            }
        }
        return null;
    }
}
