/*
 * The main signed-in screen. It first confirms that the SDK is ready and the user is signed in,
 * then builds a drawer and four hidden-tab fragments that are switched only from code. It routes
 * incoming intents, event-bus events and local user-state broadcasts to binder creation, chat,
 * meet, logout and navigation actions. onCreate registers with the event bus and a broadcast
 * receiver, and onDestroy undoes both; the initialized flag guards the bus side, so an activity
 * that left onCreate early is never unregistered. Binder opening goes through intentToOpenBinder,
 * which picks a target view; on tablets showing the Timeline tab, the binder is handed to the
 * BindersFragment instead of a conversation activity.
 */
package com.belrazo.binder.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BoardInviteDialogActivity;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.contacts.ContactCache;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.event.TaskEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.landingpage.SplashActivity;
import com.belrazo.binder.landingpage.UpdateNoticeFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.meet.MeetListFragment;
import com.belrazo.binder.notification.ExtraIntentHandler;
import com.belrazo.binder.notification.SchemeHandler;
import com.belrazo.binder.notification.ShareReceiveHelper;
import com.belrazo.binder.notification.ViewIntentLauncher;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.CreateChatModel;
import com.belrazo.binder.board.MeetBoardHolder;
import com.belrazo.binder.board.MeetListViewModel;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.board.XeAgentViewModel;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.OpenChatEventListener;
import com.belrazo.binder.service.ContextCallback;
import com.belrazo.binder.service.UserStateBroadcasts;
import com.belrazo.binder.sliding.BaseSlidingFragment;
import android.support.v4.app.FragmentTabHost;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.account.SettingsActivity;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

/**
 * The main Activity. A drawer menu is located at the left side of the page,
 * the tabs hold the binders, the shelf, the meets and the todos.
 *
 */
public class MainActivity extends BoardInviteDialogActivity implements DrawerLayout.DrawerListener, View.OnClickListener, TabHost.OnTabChangeListener, OpenChatEventListener, BaseSlidingFragment.SelectionListener {
    private static final String LOG_TAG = MainActivity.class.getName();
    private FragmentTabHost tabHost;
    /**
     * Cancelled with interruption and cleared in onDestroy when it is non-null.
     */
    private AsyncTask<Void, Void, Void> backgroundTask;
    private DrawerLayout drawerLayout;
    private BaseSlidingFragment slidingPanel;
    /**
     * Set by the first back press in debuggable builds when no meet is running. It is reset two
     * seconds later by uiHandler, or on resume. A second press while it is true ends the process.
     */
    private boolean exitPending;
    /**
     * Created lazily in handleFragmentModeIntent on a tablet showing Timeline. It carries that
     * request's extras to the next onResume, which applies them once and then clears the bundle.
     */
    private Bundle pendingExtras;
    /**
     * Created with the activity, so it posts to the thread that constructed it. It runs the
     * two-second exit reset and the MeetStarter.
     */
    private Handler uiHandler = new Handler();
    /**
     * Becomes true only after onCreate passes the login check and registers with the event bus.
     * onDestroy unregisters from the bus only while this is true, then resets it.
     */
    private boolean initialized;

    /**
     * Restarts at the splash screen and finishes this activity. When there is a current intent, it
     * is copied so the splash activity receives the same action, data and extras. CLEAR_TOP drops
     * any activities above an existing splash instance in the task.
     */
    public void onDismiss2() {
        Intent intent = getIntent();
        Intent splashIntent;
        if (intent == null)
            splashIntent = new Intent(this, SplashActivity.class);
        else {
            // The copy keeps everything from the original intent; only the target component is
            // replaced.
            splashIntent = new Intent(intent);
            splashIntent.setClass(this, SplashActivity.class);
        }
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
        finish();
    }

    /**
     * On create.
     *
     * @param savedInstanceState
     *                the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Registers this activity as the global open-chat listener before the login check. The
        // registration therefore happens even when onCreate returns early.
        MXUICustomizer.setOpenChatEventListener(this);

        // On false, checkLoginState has already started another screen. Returning here skips bus
        // registration and layout setup, which leaves initialized false.
        if (!checkLoginState())
            return;

        // Phones are locked to portrait; tablets keep their default orientation handling.
        if (AndroidUtils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //check to run the services
        if (savedInstanceState == null) {
            //start push notification service
            final ContextCallback notifyService = (ContextCallback) AppUtils.getSystemServiceByName(ApplicationDelegate.getContext(), "com.belrazo.binder.service.PushNotificationService");
            // The setup in this block runs only on a fresh start, not on recreation from saved
            // state. The push service is looked up by class name and is notified only if the
            // lookup finds it.
            if (notifyService != null)
                notifyService.onStarted(ApplicationDelegate.getContext());

            // Resets the contact cache and initializes the singleton create models.
            // CreateBinderModel is used later by createBinder and by the code 17 and 18 page
            // events.
            ContactCache.getInstance().reset();

            CreateBinderModel.getInstance().initialize();
            CreateChatModel.getInstance().initialize();

            // The watermark path is only logged here; the flags are then loaded in full.
            FeatureFlags featureFlags = FeatureFlags.getInstance();
            if (featureFlags.hasClipWatermark2()) {
                String path = featureFlags.getClipWatermarkImagePath2();
                Log.d(LOG_TAG, "onCreate(), clip watermark image path:" + path);
            }

            //load feature flags
            FeatureFlags.getInstance().loadFlags();
        }
        //register all events
        EventBus.getInstance().register(this);

        // Set immediately after the bus registration, so the flag tracks exactly whether onDestroy
        // must unregister.
        initialized = true;

        // The layout must provide the root view, drawer, tabs, tabhost, realtabcontent and
        // left_sliding_panel ids that are looked up below. contentView is an inherited field.
        setContentView(R.layout.older_activity_belrazo_main);
        contentView = super.findViewById(R.id.MX_RootView);
        //setup sliding view layout
        drawerLayout = (DrawerLayout) super.findViewById(R.id.drawer);
        drawerLayout.setFocusableInTouchMode(false);
        drawerLayout.setDrawerListener(this);

        //hide the tab bar
        TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        // The tab bar stays hidden; tabs change only through drawer selections, events and intents
        // handled in this class.
        tabWidget.setVisibility(View.GONE);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // FragmentTabHost.setup must run before any addTab call, since it supplies the fragment
        // manager and the content container.
        tabHost.setOnTabChangedListener(this);
        //set the tab content
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        //check the conversation ID is passed from outside or not.
        String conversationId = getIntent().getStringExtra("@mainactivity_conversation_id@");
        // The conversation id is removed from the activity intent once read. The intent handlers
        // further down in onCreate therefore no longer find it.
        if (conversationId != null) {
            getIntent().removeExtra("@mainactivity_conversation_id@");
        }

        // These are the arguments for BindersFragment. The id may be null when the launching
        // intent did not carry one.
        Bundle extras = new Bundle();
        extras.putString("@mainactivity_conversation_id@", conversationId);
        //add conversation list
        tabHost.addTab(tabHost.newTabSpec("Timeline").setIndicator("Timeline"), BindersFragment.class, extras);
        //add shelf list
        tabHost.addTab(tabHost.newTabSpec("BinderShelf").setIndicator("BinderShelf"), ShelfFragment.class, null);
        //add live meet list
        tabHost.addTab(tabHost.newTabSpec("Meet").setIndicator("Meet"), MeetListFragment.class, null);
        //add to do list
        tabHost.addTab(tabHost.newTabSpec("Todo").setIndicator("Todo"), ShelfActivity.class, null);
      
        // On two-pane devices, the panel's view width is set from AppUtils.getSlidingPaneWidth.
        slidingPanel = (BaseSlidingFragment) super.findFragmentById(R.id.left_sliding_panel);
        if(AndroidUtils.isTwoPane(this)){
            slidingPanel.getView().getLayoutParams().width= AppUtils.getSlidingPaneWidth(this);
        }

        if (slidingPanel != null) {
            // Selections made in the panel come back through onItemSelected.
            slidingPanel.setListener(this);
        }

        //register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateReceiver, UserStateBroadcasts.createUserStateFilter());
        // On a fresh start with meet enabled, an update notice opens in a stack activity above
        // this one.
        if (savedInstanceState == null && isMeetEnabled()) {
            AppUtils.startStackActivity(this, MXStackActivity.class, UpdateNoticeFragment.class.getName(), null);
        }

        // Launch intents are processed only on first creation, in a fixed order: viewed file,
        // extras, scheme, then share. onNewIntent repeats the same order for later intents.
        if (savedInstanceState == null) {
            //check if there is a intent for launching the viewed file
            ViewIntentLauncher.openViewedFile(this, 9, getIntent());

            ExtraIntentHandler.process(this, getIntent());

            //handle share intent
            SchemeHandler.process2(this, getIntent());
            ShareReceiveHelper.handleShareIntent(this, 9, getIntent());
        }
        Log.d(LOG_TAG, "onCreate() done");
    }

    /**
     * Returns true only when the SDK is ready and the user is signed in. If the SDK is not ready,
     * it goes to splash through onDismiss2, which also finishes. If the user is not signed in, it
     * opens the signed-out screen and finishes. Callers must stop their work when it returns
     * false.
     */
    private boolean checkLoginState() {
        //try to check login state
        if (!ApplicationDelegate.isSdkReady()) {
            //directly enter to splash page to resume SDK
            onDismiss2();
            return false;
        }

        boolean logined = ApplicationDelegate.isSignedIn();
        if (!logined) {
            navigateToLogin();
            super.finish();
            return logined;
        }
        return logined;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu key toggles the drawer instead of building a menu. Returning false means no
        // options menu is ever shown.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            else
                drawerLayout.openDrawer(Gravity.START);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // Clears any pending exit so that an earlier back press cannot combine with one made after
        // returning to the screen.
        exitPending = false;
        clearPendingRequest();

        // On tablets, this applies a request stored by handleFragmentModeIntent. onNewIntent runs
        // before onResume when the activity comes back to the front. If the extras name a target
        // binder, they go to the Timeline fragment, and the tab switches to Timeline when needed.
        // The bundle is cleared whether or not it named a binder, so each request is applied once.
        if (AndroidUtils.isTablet(this)) {
            if (pendingExtras != null && !pendingExtras.isEmpty()) {
                String board_id = pendingExtras.getString("@BELRAZO_BINDER_TARGET_BINDER_ID@");
                if (board_id != null) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                    if (f != null) {
                        ((BindersFragment) f).setPendingState(pendingExtras);
                    }
                    if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                        tabHost.setCurrentTabByTag("Timeline");
                        if (slidingPanel != null) {
                            // Marks row 0 of the panel list as checked to match the tab switch.
                            slidingPanel.getListView().setItemChecked(0, true);
                        }
                    }
                }
                pendingExtras.clear();
            }
        }
        Log.d(LOG_TAG, "onResume done");
    }

    private boolean isDrawerOpen() {
        // Reports false when no drawer layout exists.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    /*
    * (non-Javadoc)
    * @see android.app.Activity#onBackPressed()
    */
    @Override
    public void onBackPressed() {
        // Back presses are handled in this order. On a tablet showing Timeline,
        // BindersFragment.handleBack may consume the press. Otherwise a closed drawer is opened.
        // With the drawer open, debuggable builds with no meet running require two presses to
        // exit; all other cases use default back behavior.
        if (AndroidUtils.isTablet(this)) {
            if (tabHost.getCurrentTabTag().equals("Timeline")) {
                boolean ret = false;
                Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                if (f != null) {
                    ret = ((BindersFragment) f).handleBack();
                }
                if (ret) {
                    return;
                }
            }
        }

        // The first unconsumed back press opens the drawer instead of leaving the screen.
        if (!isDrawerOpen()) {
            drawerLayout.openDrawer(Gravity.START);
            return;
        }

        if (AppUtils.isDebuggable() && !MeetManager.isMeetInProgress()) {
            // Example: a press at 0 s sets the flag and shows a toast. A press at 1.5 s exits. A
            // press at 2.5 s finds the flag already reset by the runnable and starts over with the
            // toast.
            if (exitPending) {
                super.onBackPressed();
                // The client is released before the process is killed, because nothing after
                // killProcess runs.
                ApplicationDelegate.getClient().release(this);
                Process.killProcess(Process.myPid());
            } else {
                exitPending = true;
                AppUtils.showToast(this, R.string.Please_click_BACK_again_to_exit);
                // This runnable is posted on uiHandler and clears the flag after 2 * 1000 ms.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2 * 1000);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * @category helper
     * clear pending request
     */
    private void clearPendingRequest() {
        // Runs on every resume. While the profile model is flagged ready, it notifies the app
        // delegate with a null group status and then drops the flag. The call repeats only after
        // something sets the flag again.
        if (UserProfileModel.getInstance().isReady()) {
            ApplicationDelegate.getInstance().onGroupStatusChanged(null);
            UserProfileModel.getInstance().setReady(false);
        }

    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog id 1 is the logout confirmation: the positive button calls logout and the
        // negative button only dismisses. Every other id is left to the superclass.
        switch (id) {
        case 1:
            //confirm to logout account
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
            builder.setPositiveButton(R.string.Logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    logout();
                }
            });
            builder.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            return builder.create();
        default:
            return super.onCreateDialog(id, args);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Uses the same login guard as onCreate. Each of the four custom actions below returns
        // early, which skips the shared intent handlers and super.onNewIntent.
        if (!checkLoginState())
            return; //don't process new intent if not logined in

        String action = intent.getAction();
        if ("com.belrazo.action.CREATE_BINDER".equals(action)) {
            createBinder();
            return;
        }

        if ("com.belrazo.action.CREATE_PRIVATE_CHAT".equals(action)) {
            createPrivateChat(intent);
            return;
        }

        if ("com.belrazo.action.START_CALL".equals(action)) {
            startMeet(intent);
            return;
        }

        if ("com.belrazo.action.OPEN_BINDER".equals(action)) {
            // Opens the board held by MeetSessionState at target view 0, through whatever
            // open-chat listener is registered; after onCreate, that listener is this activity.
            // Nothing happens when no board is held.
            BoardItem3 bi = MeetSessionState.getInstance().getBoard();
            if (bi == null) {
                return;
            }
            String board_id = bi.getBoardKey();
            final OpenChatEventListener listener = MXUICustomizer.getOpenChatEventListener();
            if (listener != null) {
                Bundle extras = new Bundle();
                extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                listener.intentToOpenBinder(board_id, extras);
            }
            return;
        }

        // On tablets, the fragment-mode intent replaces the activity's intent and is then either
        // forwarded or stored for onResume. Unlike the custom actions, it still falls through to
        // the shared handlers below.
        if ("action_switch_to_fragment_mode".equals(action)
                && AndroidUtils.isTablet(this)) {
            setIntent(intent);
            handleFragmentModeIntent(intent);
        }

        //check if there is a intent for launching the viewed file
        ViewIntentLauncher.openViewedFile(this, 9, intent);

        // These handlers run in the same order as on first creation in onCreate.
        ExtraIntentHandler.process(this, intent);

        //handle share intent
        SchemeHandler.process2(this, intent);
        ShareReceiveHelper.handleShareIntent(this, 9, intent);

        super.onNewIntent(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Model cleanup happens only when the activity is really finishing, not on ordinary
        // pauses. It runs before super.onPause.
        if (super.isFinishing()) {
            MeetListViewModel.getInstance().cleanup();
            XeAgentViewModel.getInstance().cleanup();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Bus unregistration depends on the initialized flag. The broadcast receiver below is
        // unregistered unconditionally.
        if (initialized) {
            //unregister all events
            EventBus.getInstance().unregister(this);
            initialized = false;
        }

        //unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateReceiver);

        if (backgroundTask != null) {
            // The task is cancelled with interruption allowed, then the reference is dropped.
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        //stop the push notification service.
        final ContextCallback notifyService = (ContextCallback) AppUtils.getSystemServiceByName(ApplicationDelegate.getContext(), "com.belrazo.binder.service.PushNotificationService");
        // The push service is told to stop only when the activity is finishing, not when it is
        // destroyed for a configuration change.
        if (notifyService != null && isFinishing())
            notifyService.onStopped(ApplicationDelegate.getContext());
    }

    /**
     * Register event to invite contact
     *
     * @param event
     *            the event trigered by invite contact
     */
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(UserEvent event) {
        // This is an Otto subscriber. Code 20 with any label other than invite_contacts dismisses
        // the progress HUD and opens the binder carried as the payload. Code 21 only dismisses the
        // HUD. All other codes are ignored.
        switch (event.getCode()) {
        case 20:
            String label = event.getLabel();
            if (!"invite_contacts".equals(label)) {
                ProgressHud.dismiss2();
                final BoardItem3 item = (BoardItem3) event.getPayload();
                intentToOpenBinder(item.getBoardKey(), null);
            }
            break;
        case 21:
            ProgressHud.dismiss2();
            break;
        }
    }

    /**
     * Handle the events of the binder list: page copy, meet start and binder creation.
     *
     * @param event
     *            the event
     */
    @com.squareup.otto.Subscribe
    public void onBoardListViewModelEvent(PageEvent event) {
        // Codes 0 and 1 show the copy result as a centered toast and dismiss the progress HUD,
        // such as the Copying one shown for message 202. Code 11 opens the payload binder only
        // when it is present and its session is not active.
        switch (event.getCode()) {
        case 0:
            AppUtils.showCenteredToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString((R.string.Copy_Done)));
            ProgressHud.dismiss2();
            break;
        case 1:
            AppUtils.showCenteredToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString((R.string.Copy_Failed)));
            ProgressHud.dismiss2();
            break;
        case 11:
            BoardItem3 bi = (BoardItem3) event.getPayload();
            if (bi != null && !bi.isSessionActive()) {
                ProgressHud.dismiss2();
                intentToOpenBinder(bi.getBoardKey(), null);
            }
            break;

        // A createBinder-labelled success finishes the creation started by createBinder: it
        // invites members, applies the description and assigns a category, then dismisses the HUD
        // and opens the binder. The model is cleaned up last, after all those steps.
        case 17:
            BoardItem3 binder = (BoardItem3) event.getPayload();
            if ("com.belrazo.binder.createBinder".equals(event.getLabel())) {
                //invite members
                CreateBinderModel.getInstance().inviteMembers(binder, true);
                //apply the description
                CreateBinderModel.getInstance().applyDescription(binder);
                //assign the created binder to category
                CreateBinderModel.getInstance().assignCategory(binder);
                ProgressHud.dismiss2();

                //switch the Pane for the created binder
                intentToOpenBinder(binder.getBoardKey(), null);
                //end the binder creation
                CreateBinderModel.getInstance().cleanup();
            }
            break;
        case 18:
            // A createBinder-labelled code 18 ends the creation without opening anything. It
            // dismisses the HUD that createBinder left showing.
            if ("com.belrazo.binder.createBinder".equals(event.getLabel())) {
                ProgressHud.dismiss2();
                CreateBinderModel.getInstance().cleanup();
            }
            break;
        }
    }

    /**
     * Process the UI command events.
     *
     * @param msg
     *            the event
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Message msg) {
        // Dispatches command codes. 104 logs out without confirmation, 163 sends a contact invite,
        // 199 and 200 ask for binder and chat leave-or-delete confirmation, 168 opens the drawer,
        // 158 shows Timeline, and 202 shows the Copying HUD. Unknown codes are ignored.
        switch (msg.getWhat()) {
        case 104:
            logout();
            break;
        case 163:
            handleContactInvite(msg);
            break;
        case 199:
            confirmLeaveOrDelete(msg);
            break;
        case 200:
            confirmLeaveChat(msg);
            break;
        case 168:
            openDrawer();
            break;
        case 158:
            tabHost.setCurrentTabByTag("Timeline");
            break;
        case 202:
            ProgressHud.show(MainActivity.this, ApplicationDelegate.getString(R.string.Copying));
            break;
        default:
            break;
        }
    }

    private void confirmLeaveChat(Message msg) {
        // A missing board in the message ends the method before any dialog is shown.
        final BoardItem3 bi = (BoardItem3) msg.getObj();
        if (bi == null)
            return;
        // The board is kept in the MeetBoardHolder singleton, and the confirm callback reads it
        // back from there rather than from this local.
        MeetBoardHolder.getInstance().setBoard(bi);
        String message;
        int leaveOrDeleteId;
        // Owners are asked to end the chat for all members, with a Delete button; other users are
        // asked to leave, with a Leave button. Both choices end in the same BinderStore.deleteItem
        // call.
        if (bi.isCurrentUserOwner()) {
            message = ApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            leaveOrDeleteId = R.string.Delete;
        } else {
            message = ApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            leaveOrDeleteId = R.string.Leave;
        }

        MXAlertDialog.ConfirmCallback callback = new MXAlertDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                // Reads the shared holder when the user confirms, so the board acted on is
                // whichever one was stored last. The holder is cleared after the delete.
                final BoardItem3 bi = MeetBoardHolder.getInstance().getBoard();
                if (bi != null) {
                    BinderStore m = CategoryManager.getInstance().getManager();
                    if (m != null)
                        m.deleteItem(bi);
                    MeetBoardHolder.getInstance().setBoard(null);
                }
            }

            @Override
            public void onCancel() {
            }
        };

        // The confirmation has no title; cancelling changes nothing and leaves the holder set.
        MXAlertDialog.showConfirm(this, null, message, leaveOrDeleteId, callback);
    }

    /**
     * Follows the same holder-based flow as confirmLeaveChat. Here the message is a format string
     * filled with the binder's name. It defaults to leave and switches to delete for the owner.
     */
    private void confirmLeaveOrDelete(Message msg) {
        final BoardItem3 bi = (BoardItem3) msg.getObj();
        if (bi == null)
            return;
        MeetBoardHolder.getInstance().setBoard(bi);
        int messageId = R.string.Do_you_want_to_leave;
        int leaveOrDeleteId = R.string.Leave;
        if (bi.isCurrentUserOwner()) {
            messageId = R.string.Do_you_want_to_delete_permanently;
            leaveOrDeleteId = R.string.Delete;
        }

        MXAlertDialog.ConfirmCallback callback = new MXAlertDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                final BoardItem3 bi = MeetBoardHolder.getInstance().getBoard();
                if (bi != null) {
                    BinderStore m = CategoryManager.getInstance().getManager();
                    if (m != null)
                        m.deleteItem(bi);
                    MeetBoardHolder.getInstance().setBoard(null);
                }
            }

            @Override
            public void onCancel() {
            }
        };

        // getString formats the chosen resource with the board name as its single argument.
        MXAlertDialog.showConfirm(this, null, getString(messageId, bi.getBoardName()), leaveOrDeleteId, callback);
    }

    /**
     * Handle user profile events
     *
     * @param event
     *            the event to handle the profile.
     */
    @com.squareup.otto.Subscribe
    public void onUserProfileEvent(TaskEvent event) {
        // Code 1 dismisses the HUD shown by logout. Code 2 dismisses it and reports the logout
        // failure. Other codes are ignored.
        switch (event.getCode()) {
        case 1:
            ProgressHud.dismiss2();
            break;
        case 2:
            ProgressHud.dismiss2();
            MXAlertDialog.showSimpleMessage(this, getString(R.string.Failed_to_Logout), null);
            break;
        }
    }

    /**
     * Sends the logout request and shows the sign-out progress when it is accepted.
     */
    protected void logout() {
        // Only result 10001 shows the sign-out progress; other results do nothing here.
        final int result = UserProfileModel.getInstance().logout();
        if (result == 10001)
            ProgressHud.showCancelable(this, getString(R.string.Sign_Out), false);
    }

    private void openContacts() {
        // Opens the people list fragment inside a stack activity.
        AppUtils.startStackActivity(this, MXStackActivity.class, PeopleListFragment.class.getName(), null);
    }

    private void openDrawer() {
        // Does nothing when the drawer is already open or there is no drawer layout.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Reads the email, facebookID, firstName and lastName strings from the message bundle. Email
     * takes priority, and the Facebook id is used only when the email is empty. Example: a bundle
     * with both set calls only sendText. With neither set, or with no bundle, nothing is sent.
     */
    private void handleContactInvite(Message msg) {
        Bundle args = msg.getBundle();
        if (args == null)
            return;

        final String email = args.getString("email");
        final String facebookId = args.getString("facebookID");
        final String firstName = args.getString("firstName");
        final String lastName = args.getString("lastName");

        if (!TextUtils.isEmpty(email)) {
            //invite via email
            UserContactModel.getInstance().sendText(email, firstName, lastName);
        } else if (!TextUtils.isEmpty(facebookId)) {
            //invite via facebook id
            UserContactModel.getInstance().sendMessage(facebookId, firstName, lastName);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
     */
    @Override
    public void onTabChanged(String tabId) {

    }

    /**
     * Listens for local user-state broadcasts. The online action calls onUserStateOnline; the none
     * action sends the user to the signed-out screen. Any other action is ignored. The field is
     * built with the activity, before onCreate registers it.
     */
    private BroadcastReceiver userStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrazo.binder.service.user_state_online".equals(action)) {
                onUserStateOnline();
            } else if ("com.belrazo.binder.service.user_state_none".equals(action)) {
                onUserStateNone();
            }
        }
    };

    private void onUserStateOnline() {
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.sliding.BaseSlidingFragment.SelectionListener#onItemSelected(int)
     */
    @Override
    public void onItemSelected(int position) {
        //1:binder
        //2:todo
        //3:shelf
        //4:meet
        //5:settings
        //6:contact
        switch (position) {
            case 1:
                tabHost.setCurrentTabByTag("Timeline");
                break;
            case 2:
                tabHost.setCurrentTabByTag("Todo");
                break;
            case 3:
                tabHost.setCurrentTabByTag("BinderShelf");
                break;
            case 4:
                tabHost.setCurrentTabByTag("Meet");
                break;
            case 5:
                AppUtils.startStackActivity(this, SettingsActivity.class);
                break;
            case 6:
                openContacts();
                break;
            default:
                break;
        }
        // The drawer closes after every selection, including unknown positions and those that open
        // another activity.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.START);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.DrawerLayout.DrawerListener#onDrawerSlide(
     * android.view.View, float)
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.DrawerLayout.DrawerListener#onDrawerOpened(android.view.View)
     */
    @Override
    public void onDrawerOpened(View drawerView) {

    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.DrawerLayout.DrawerListener#onDrawerClosed(android.view.View)
     */
    @Override
    public void onDrawerClosed(View drawerView) {

    }

    private void onUserStateNone() {
        // A broadcast reporting no user state leads to the same signed-out navigation as a failed
        // login check.
        navigateToLogin();
    }

    private void navigateToLogin() {
        // Called both from checkLoginState, which also finishes the activity itself, and from the
        // user-state receiver.
        Intent intent = new Intent(this, SignedOutActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this task's activities, so
        // this activity is not finished explicitly here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Acts only on tablets, and only for the fragment-mode action with extras. When Timeline is
     * not showing, the same intent goes to the conversation activity with switchToNewBinder set to
     * true. When Timeline is showing, the action is stored under open_binders_mode along with all
     * the extras, so onResume can apply them.
     */
    private void handleFragmentModeIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        if (AndroidUtils.isTablet(this) && (intent.getExtras() != null)) {
            if ("action_switch_to_fragment_mode".equals(action)) {
                if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                    intent.putExtra("switchToNewBinder", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(this, MXConversationActivity.class);
                    startActivity(intent);
                } else {
                    if (pendingExtras == null) {
                        pendingExtras = new Bundle();
                    }
                    pendingExtras.putString("open_binders_mode", action);
                    // putAll merges into the existing bundle, so keys from an earlier unconsumed
                    // request stay unless this intent overwrites them.
                    pendingExtras.putAll(intent.getExtras());
                }
            }
        }
    }

    private void createBinder() {
        // The HUD stays up after a successful request. It is dismissed by the code 17 or 18 page
        // event for the createBinder label, or right here on a recoverable error, which also shows
        // a toast.
        ProgressHud.show(MainActivity.this, null);
        if (ResultChecker.isRecoverableError(CreateBinderModel.getInstance().createBinder(null))) {
            ProgressHud.dismiss2();
            AppUtils.showLongToast(MainActivity.this, R.string.Created_binder_failed);
        }
    }

    /*
     * DrawerLayout.DrawerListener#onDrawerStateChanged(int)
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        // On tablets showing Timeline, every drawer state change calls BindersFragment.handleBack
        // and ignores its result.
        if (AndroidUtils.isTablet(this)) {
            if (tabHost.getCurrentTabTag().equals("Timeline")) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                if (f != null)
                    ((BindersFragment) f).handleBack();
            }
        }
    }

    /**
     * create private chat.
     *
     * @param intent Intent
     */
    private void createPrivateChat(Intent intent) {
        // Shows an empty progress HUD, then builds participant lists: the peer by email or else by
        // user id, and the current user by account email or else by id. Example: a peer email and
        // an account email give two emails and no ids. With no existing match, a conversation is
        // created; a recoverable error dismisses the HUD and shows a toast.
        if (intent == null)
            return;
        ProgressHud.showEmpty(MainActivity.this);
        BinderListModel binderListModel = UserContactModel.getInstance().getRepository();
        if (binderListModel != null) {

            List<String> userEmails = new ArrayList<>();
            List<String> userUniqueIds = new ArrayList<>();

            String peerEmail = intent.getStringExtra("peer_email");
            String peerUserId = intent.getStringExtra("peer_user_id");
            if (!TextUtils.isEmpty(peerEmail)) {
                //user email
                userEmails.add(peerEmail);
            } else if (!TextUtils.isEmpty(peerUserId)) {
                //user uniqueID
                userUniqueIds.add(peerUserId);
            }

            String currentEmail = UserProfileModel.getInstance().getAccountEmail();
            String currentUserId = UserProfileModel.getInstance().getCurrentUserId();
            if (!TextUtils.isEmpty(currentEmail)) {
                userEmails.add(currentEmail);
            } else if (!TextUtils.isEmpty(currentUserId)) {
                userUniqueIds.add(currentUserId);
            }

            // Looks up existing boards for the same participants before creating one, so repeated
            // requests can reuse a chat.
            List<BoardItem3> list = binderListModel.findBoardsByEmails(userEmails, userUniqueIds);
            if(list==null || list.isEmpty()) {
                //need create a chat
                int nRet = binderListModel.createConversation(userEmails, userUniqueIds, null, null);
                if(ResultChecker.isRecoverableError(nRet)){
                    ProgressHud.dismiss2();
                    AppUtils.showLongToast(MainActivity.this, R.string.Created_binder_failed);
                }
            }else{
                // Only the first matching board is used; it is passed to onBinderRenamed with a
                // null name.
                BoardItem3 boardItem3 = list.get(0);
                UserContactModel.getInstance().onBinderRenamed(boardItem3, null);
            }
        }
    }

    /**
     * start meet
     *
     * @param intent Intent
     */
    private void startMeet(Intent intent) {
        // The topic is the _Meet string formatted with the current user's name. The peer is added
        // by email or else by id, and unlike createPrivateChat, the current user is not added.
        if (intent == null)
            return;

        String peerEmail = intent.getStringExtra("peer_email");
        String peerUserId = intent.getStringExtra("peer_user_id");
        String topic = ApplicationDelegate.getFormattedString(R.string._Meet, UserProfileModel.getInstance().getUserName());

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        if (!TextUtils.isEmpty(peerEmail)) {
            //user email
            emails.add(peerEmail);
        } else if (!TextUtils.isEmpty(peerUserId)) {
            //user uniqueID
            userIds.add(peerUserId);
        }

        // The start is posted to uiHandler, so it runs after the current intent handling has
        // returned.
        uiHandler.post(new MeetStarter(this, topic, emails, userIds));
    }

    public void setDrawerLocked(boolean locked) {
        if (drawerLayout == null)
            return;
        // Locking keeps the drawer closed, which blocks user gestures from opening it; unlocking
        // restores normal behavior.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void intentToOpenBinder(String boardKey, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
            extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            openBinder(boardKey, extras);
        } else {
            int target_view = extras.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
            switch (target_view) {
                case 0:
                    openBinder(boardKey, extras);
                    break;
                case 2:
                    long sequence = extras.getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
                    openBinderAtTodo(boardKey, sequence, extras);
                    break;
                case 1:
                    openBinderAtView(boardKey, extras);
                    break;
                default:
                    openBinder(boardKey, extras);
                    break;
            }
        }
    }

    /**
     * Only a tablet showing Timeline swaps the binder inside the BindersFragment; a missing
     * fragment means nothing opens. Phones, and other tabs, start the conversation activity with
     * the extras.
     */
    private void openBinder(String boardKey, Bundle extras) {
        if (AndroidUtils.isTablet(this)) {
            if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                MXConversationActivity.openChatWithExtras(this, boardKey, extras);
            } else {
                Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                if (f != null) {
                    ((BindersFragment) f).switchToBinder(boardKey, extras);
                }
            }
        } else
            MXConversationActivity.openChatWithExtras(this, boardKey, extras);
    }

    /**
     * open binder at TODO tab.
     *
     * @param boardKey String
     * @param sequence long
     */
    private void openBinderAtTodo(String boardKey, long sequence, Bundle extras) {
        if (AndroidUtils.isTablet(this)) {
            if (tabHost.getCurrentTabTag().equals("Timeline")) {
                Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                if (f != null) {
                    ((BindersFragment) f).switchToBinder(boardKey, extras);
                }
                return;
            }
        }
        MXConversationActivity.openTodoDetail2(this, boardKey, sequence);
    }

    /**
     * Mirrors openBinder, but the activity path opens the pages screen with only the board key;
     * the extras are not passed.
     */
    private void openBinderAtView(String boardKey, Bundle extras) {
        if (AndroidUtils.isTablet(this)) {
            if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                MXConversationActivity.openPages2(this, boardKey);
            } else {
                Fragment f = getSupportFragmentManager().findFragmentByTag("Timeline");
                if (f != null) {
                    ((BindersFragment) f).switchToBinder(boardKey, extras);
                }
            }
        } else
            MXConversationActivity.openPages2(this, boardKey);
    }

}
