/*
 * Hosts the signed-in main screen: a DrawerLayout with a sliding panel that switches five tab
 * pages by tag, with the tab strip itself hidden. onCreate first sends signed-out users to the
 * landing page and stops. On a fresh start it registers push, refreshes contacts, clears selection
 * state and routes the launch intent; onNewIntent repeats the sign-in check and the routing. Event
 * handler methods, a local user-state broadcast receiver and dialog callbacks drive navigation,
 * progress dialogs and chat actions. What onCreate registers is released in onDestroy, and shared
 * board and sync state is released in onPause only when finishing.
 */
package com.belrazo.binder.library;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteDialogActivity;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.binderlist.CreateBinderFragment;
import com.belrazo.binder.board.Binder;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardRegistry;
import com.belrazo.binder.board.BoardSelection;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.CategorySelection;
import com.belrazo.binder.board.ItemRegistry;
import com.belrazo.binder.board.SessionManager;
import com.belrazo.binder.board.SyncManager;
import com.belrazo.binder.board.UserManager;
import com.belrazo.binder.contacts.ContactManager;
import com.belrazo.binder.contacts.ContactsFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.events.BoardEvent;
import com.belrazo.binder.events.BoardListEvent;
import com.belrazo.binder.events.UserContactEvent;
import com.belrazo.binder.events.UserProfileEvent;
import com.belrazo.binder.intents.IntentRouter;
import com.belrazo.binder.intents.NotificationHandler;
import com.belrazo.binder.intents.OpenInHelper;
import com.belrazo.binder.landingpage.LandingActivity;
import com.belrazo.binder.landingpage.LandingFragment;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.meet.MeetFragment;
import com.belrazo.binder.service.BroadcastActions;
import com.belrazo.binder.service.PushNotificationHandler;
import com.belrazo.binder.settings.SettingsActivity;
import com.belrazo.binder.sliding.SlidingPanelFragment;
import com.belrazo.binder.support.v4.FragmentTabHost;
import com.belrazo.binder.timeline.TimelineFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressDialogs;

public class MainActivity extends InviteDialogActivity implements View.OnClickListener, TabHost.OnTabChangeListener, SlidingPanelFragment.OnItemSelectedListener {

    private static final String TAG = MainActivity.class.getName();

    /**
     * These tags both create the tabs in onCreate and select them in the sliding-menu and event
     * handlers, so each pair must match exactly.
     */
    private static final String TAG_TIMELINE = "Timeline";
    private static final String TAG_BINDER_SHELF = "BinderShelf";
    private static final String TAG_MEET = "Meet";
    private static final String TAG_TODO = "Todo";
    private static final String TAG_BUSINESS_LIBRARY = "BusinessLibrary";

    /**
     * Extra key that carries a conversation id from the launch intent into TimelineFragment's
     * arguments.
     */
    private static final String MAINACTIVITY_CONVERSATION_ID = "@mainactivity_conversation_id@";

    private FragmentTabHost tabHost;
    private SlidingPanelFragment slidingPanel;
    /**
     * Runs the delayed reset of backPressedOnce on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * True only once onCreate got past the sign-in check and registered on the bus. An early
     * return leaves it false, so onDestroy skips unregistering.
     */
    private boolean eventsRegistered;

    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Marks the first back press of the two-press exit on tablets. It is cleared after two seconds
     * and on every resume.
     */
    private boolean backPressedOnce;
    private DrawerLayout drawerLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // If we are just launched then check if user is already logged in, and all credentials
        // are available and valid
        if (!createInviteDialog()) {
            // createInviteDialog has already launched the landing page and finished this activity,
            // so no view, receiver or bus setup may run.
            return;
        }

        if (DeviceUtils.shouldLockPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // In case we were created for the first time:
        boolean reinit = savedInstanceState == null;
        if (reinit) {
            // 1. Register for push notifications
            PushNotificationHandler pushHandler = (PushNotificationHandler) UiUtils
                    .findService(AppContext.getContext(), "com.belrazo.binder.service.PushNotificationService");
            // The service lookup can return null, in which case push registration is skipped.
            if (pushHandler != null) {
                pushHandler.register(AppContext.getContext());
            }

            // 2. Init contact's
            ContactManager.getInstance().refresh();

            // 3. Clear category selections
            CategorySelection.getInstance().clear();

            // 4. Clear item registry
            ItemRegistry.getInstance().clear();
            if (BrandingConfig.getInstance().hasClipWatermark2()) {
                String clipPath2 = BrandingConfig.getInstance()
                        .getClipWatermarkImagePath2();
                Log.d(TAG, "onCreate(), clip watermark image path:" + clipPath2);
            }
        }
        // Registered only after the sign-in check has passed, so event handlers never run for a
        // finished, signed-out instance.
        EventBusHolder.getBus().register(this);
        eventsRegistered = true;

        setContentView(R.layout.activity_belrazo_main);
        mRootView = super.findViewById(R.id.MX_RootView);

        DrawerLayout drawer = (DrawerLayout) super.findViewById(R.id.drawer);
        drawerLayout = drawer;
        drawer.setFocusableInTouchMode(false);

        TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
        // The tab strip stays hidden; pages are switched from the sliding panel and from events
        // instead.
        tw.setVisibility(View.GONE);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        // setup must run before addTab, because the host needs the fragment manager and content
        // container to attach tab fragments.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        String chat_id = getIntent().getStringExtra(MAINACTIVITY_CONVERSATION_ID);
        if (chat_id != null) {
            // The extra is removed from the activity's intent so a later recreation does not
            // reopen the same conversation. The value is still passed once below, even if it is
            // null.
            getIntent().removeExtra(MAINACTIVITY_CONVERSATION_ID);
        }
        Bundle args = new Bundle();
        args.putString(MAINACTIVITY_CONVERSATION_ID, chat_id);
        tabHost.addTab(
                tabHost.newTabSpec(TAG_TIMELINE).setIndicator(TAG_TIMELINE),
                TimelineFragment.class, args);

        tabHost.addTab(
                tabHost.newTabSpec(TAG_BINDER_SHELF).setIndicator(TAG_BINDER_SHELF),
                BinderListFragment.class, null);
        tabHost.addTab(
                tabHost.newTabSpec(TAG_BUSINESS_LIBRARY).setIndicator(TAG_BUSINESS_LIBRARY),
                LibraryFragment.class, null);
        tabHost.addTab(
                tabHost.newTabSpec(TAG_MEET).setIndicator(TAG_MEET),
                MeetFragment.class, null);
        tabHost.addTab(
                tabHost.newTabSpec(TAG_TODO).setIndicator(TAG_TODO),
                TodoFragment.class, null);

        slidingPanel = (SlidingPanelFragment) super.findFragmentById(R.id.left_sliding_panel);
        // The panel fragment may be missing from the layout, in which case no menu listener is
        // attached.
        if (slidingPanel != null) {
            slidingPanel.setOnItemSelectedListener(this);
        }

        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(userStateReceiver,
                BroadcastActions.getFilter());

        // Check whether we should show the landing-page
        if (needsLandingPage()) {
            UiUtils.launchStackFragment(this, MXStackActivity.class, LandingFragment.class.getName(), null);
        }

        // Are we required to open the file?
        if (savedInstanceState == null) {
            OpenInHelper.handleOpenInIntent(this, getIntent());
            NotificationHandler.handleNotificationIntent(this, getIntent());
            IntentRouter.route(this, getIntent());
        }
        Log.d(TAG, "onCreate() done");
    }

    /**
     * Check if we are signed-in
     *
     * @return true or false
     */
    private boolean createInviteDialog() {
        // Returns the sign-in state. When it is false, it also launches the landing page and
        // finishes this activity, so callers must return at once.
        boolean loggedIn = AppContext.isLoggedIn();
        if (!loggedIn) {
            goToLandingPage();
            super.finish();
        }
        return loggedIn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options-menu request is used to toggle the drawer. Returning false means no options
        // menu is shown.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Clears a half-finished double press so a back press before pausing cannot count toward
        // an exit after resuming.
        backPressedOnce = false;
        resetPendingSession();
        Log.d(TAG, "onResume done");
    }

    private boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        // The first back press with the drawer closed only opens it. With the drawer open, tablets
        // without an active live meeting need a second press; other devices take the default back
        // action.
        if (!isDrawerOpen()) {
            drawerLayout.openDrawer(Gravity.START);
            return;
        }
        if (UiUtils.isTabletDevice() && !LiveMeetManager.isActive()) {
            if (backPressedOnce) {
                super.onBackPressed();
                // Exiting also shuts down the application instance and kills this process, not
                // just the activity.
                AppContext.getAppInstance().shutdown();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                backPressedOnce = true;
                UiUtils.showToast(MainActivity.this, R.string.Please_click_BACK_again_to_exit);
                // The flag lasts two seconds. Presses at 0s and 1.5s exit; presses at 0s and 2.5s
                // find the flag cleared, so the second press only shows the toast again.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }

                }, 2000L);
            }
        } else {
            super.onBackPressed();
        }
    }

    private void resetPendingSession() {
        // The pending flag is set elsewhere. The session is refreshed once and the flag cleared,
        // so later resumes skip the refresh.
        boolean updated = UserManager.getInstance().hasPendingSession();
        if (updated) {
            AppContext.getAppComponent().refreshSession();
            UserManager.getInstance().setPendingSession(false);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle savedInstanceState) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 1 is the logout confirmation. Its positive button calls createMeetDialog, and
            // cancel does nothing beyond the AlertDialog's own dismissal.
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
                builder.setPositiveButton(R.string.Logout, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createMeetDialog();
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id, savedInstanceState);
                break;
        }

        return dialog;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // If we are resume created, then check if user is already logged in, and all credentials
        // are available and valid
        if (!createInviteDialog()) {
            // A new intent can arrive after sign-out, so the sign-in check runs again before any
            // routing.
            return;
        }

        // Call the parent-class
        super.onNewIntent(intent);

        // Are we required to open the file?
        OpenInHelper.handleOpenInIntent(this, intent);
        NotificationHandler.handleNotificationIntent(this, intent);
        IntentRouter.route(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Drop the main-activity reference while paused
        super.removeMainActivity();
        // Shared board and sync state is released only when the activity is going away, not on an
        // ordinary pause.
        if (super.isFinishing()) {
            BoardRegistry.getInstance().release();
            SyncManager.getInstance().stop();
        }
        super.onPause();
    }

    private BroadcastReceiver userStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The online action currently does nothing. The "none" action sends the user to the
            // landing page.
            String action = intent.getAction();

            if ("com.belrazo.binder.service.user_state_online".equals(action)) {
                onUserOnline();
            } else if ("com.belrazo.binder.service.user_state_none".equals(action)) {
                onUserOffline();
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration from onCreate; the flag prevents unregistering an object that
        // was never registered.
        if (eventsRegistered) {
            EventBusHolder.getBus().unregister(this);
            eventsRegistered = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateReceiver);

        if (loadTask != null) {
            // Cancels with interruption and drops the reference.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unregisters push only when finishing, so recreations keep the push registration made
        // in onCreate.
        PushNotificationHandler pushHandler = (PushNotificationHandler) UiUtils
                .findService(AppContext.getContext(), "com.belrazo.binder.service.PushNotificationService");
        if (pushHandler != null && isFinishing()) {
            pushHandler.unregister(AppContext.getContext());
        }
    }

    @k
    public void onUserContactEvent(final UserContactEvent event) {
        // Type 20 closes the spinner and opens the returned board, except when the tag is
        // "invite_contacts". Type 21 only closes the spinner.
        switch (event.getType()) {
        case 20:
            if (!"invite_contacts".equals(event.getTag())) {
                ProgressDialogs.dismiss();
                BoardItem chat = (BoardItem) event.getData();
                MXConversationActivity.openBinder(MainActivity.this, chat);
            }
            break;

        case 21:
            ProgressDialogs.dismiss();
            break;
        }
    }

    @k
    public void onBoardListViewModelEvent(final BoardListEvent event) {
        // Type 11 opens the item only when it exists and its session is not active. Types 17 and
        // 18 react only when the tag is the create-binder tag. Types 0 and 1 report the copy
        // result and close the spinner that type-202 board events show.
        switch (event.getType()) {
        case 11: {
            BoardItem item = (BoardItem) event.getData();
            if (item != null && !item.isSessionActive()) {
                ProgressDialogs.dismiss();
                MXConversationActivity.openBinder(MainActivity.this, item);
            }
            break;
        }
        case 17: {
            BoardItem item = (BoardItem) event.getData();
            if ("com.belrazo.binder.createBinder".equals(event.getTag())) {
                CategorySelection.getInstance().deselect(item);
                CategorySelection.getInstance().select(item);
                ProgressDialogs.dismiss();
                MXConversationActivity.openBinder(MainActivity.this, item);
                // The selection is finished only after the new binder has been opened.
                CategorySelection.getInstance().finish();
            }
            break;
        }
        case 18:
            if ("com.belrazo.binder.createBinder".equals(event.getTag())) {
                ProgressDialogs.dismiss();
                CategorySelection.getInstance().finish();
            }
            break;
        case 0: {
            UiUtils.showMessage(AppContext.getContext(), AppContext.getString(R.string.Copy_Done));
            ProgressDialogs.dismiss();
            break;
        }

        case 1: {
            UiUtils.showMessage(AppContext.getContext(), AppContext.getString(R.string.Copy_Failed));
            ProgressDialogs.dismiss();
            break;
        }

        }
    }

    @k
    public void processEvent(final BoardEvent event) {
        switch (event.getType()) {
        // Each case maps a board event type to a navigation or dialog action; types without a case
        // are ignored.
        case 104:
            createMeetDialog();
            break;

        case 107: {
            ProgressDialogs.show(this, null);
            // A retryable result code closes the spinner at once and shows an error. Otherwise the
            // spinner stays up; here only the type-17 and type-18 list events tagged for binder
            // creation close it.
            int code = CategorySelection.getInstance().createBinder(null);
            if (ErrorCodes.isRetryable(code)) {
                ProgressDialogs.dismiss();
                UiUtils.showErrorToast(this, R.string.Created_binder_failed);
            }
            break;
        }

        case 159: {
            MXConversationActivity.openChat2(MainActivity.this, (String) event.getData());
            break;
        }

        case 188: {
            String binderId = (String) event.getData();
            MXConversationActivity.openBoardById(MainActivity.this, binderId);
            break;
        }

        case 197: {
            MXConversationActivity.openTodo(MainActivity.this, (String) event.getData());
            break;
        }

        case 200: {
            showEndChatAlert(event);
            break;
        }

        case 199: {
            showLeaveChatAlert(event);
            break;
        }

        case 201: {
            // Reads the binder stored by showEndChatAlert or showLeaveChatAlert, whose alerts pass
            // 201 as their action code. It is removed from the session's binder when one exists,
            // and the selection is cleared either way.
            BoardItem binder = BoardSelection.getInstance().getSelected();
            if (binder != null) {
                Binder currentBinder = SessionManager.getInstance().getBinder();
                if (currentBinder != null) {
                    currentBinder.removeBoard(binder);
                }
                BoardSelection.getInstance().setSelected(null);
            }
            break;
        }

        case 202: {
            // Shows the copying spinner; the copy-result list events (types 0 and 1) close it.
            ProgressDialogs.show(this, AppContext.getString(R.string.Copying));
            break;
        }

        case 168: {
            openDrawer();
            break;
        }

        case 163: {
            handleContactInvite(event);
            break;
        }

        case 158: {
            tabHost.setCurrentTabByTag(TAG_TIMELINE);
            break;
        }
        }
    }

    private void showEndChatAlert(BoardEvent event) {
        // A null payload shows nothing. Otherwise the binder is stored for the type-201 handler;
        // owners get a delete-for-everyone prompt with a Delete button, others a leave prompt.
        BoardItem binder = (BoardItem) event.getData();
        if (binder == null) {
            return;
        }
        BoardSelection.getInstance().setSelected(binder);

        if (binder.isOwner()) {
            super.showAlertAction(
                    0,
                    AppContext.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue),
                    R.string.Delete, 201, null);
        } else {
            super.showAlertAction(0, AppContext.getString(R.string.Do_you_want_to_leave_chat), R.string.Leave,
                    201, null);
        }
    }

    private void showLeaveChatAlert(BoardEvent event) {
        BoardItem binder = (BoardItem) event.getData();
        if (binder == null) {
            return;
        }
        BoardSelection.getInstance().setSelected(binder);
        // Same flow as showEndChatAlert, but the board name is formatted into the prompt. Owners
        // are offered a permanent delete instead of leaving.
        int promptText = R.string.Do_you_want_to_leave;
        int text = R.string.Leave;

        if (binder.isOwner()) {
            promptText = R.string.Do_you_want_to_delete_permanently;
            text = R.string.Delete;
        }
        super.showAlertAction(0, getString(promptText, new Object[] { binder.getBoardName() }), text,
                201, null);
    }

    @k
    public void onUserProfileEvent(final UserProfileEvent event) {
        // Both handled profile event types only close the progress dialog.
        switch (event.getType()) {
        case 1:
            ProgressDialogs.dismiss();
            break;

        case 2:
            ProgressDialogs.dismiss();
            break;
        }
    }

    protected void createMeetDialog() {
        // Shows the sign-out progress dialog only when the user status equals 10001; for any other
        // status nothing happens.
        if (UserManager.getInstance().getStatus() == 10001) {
            ProgressDialogs.show(this, getString(R.string.Sign_Out), false);
        }
    }

    private void openContacts() {
        UiUtils.launchStackFragment(this, MXStackActivity.class, ContactsFragment.class.getName(), null);
    }

    private void openDrawer() {
        // Only opens the drawer when it is closed, so repeated events do not re-run the animation.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void handleContactInvite(BoardEvent event) {
        // Events without a bundle are ignored. A non-empty email takes priority over a Facebook
        // id, and when both are empty no invite is sent.
        Bundle data = event.getBundle();
        if (data == null) {
            return;
        }

        String email = data.getString("email");
        String facebookId = data.getString("facebookID");
        String firstName = data.getString("firstName");
        String lastName = data.getString("lastName");
        if (!TextUtils.isEmpty(email)) {
            BinderManager2.getInstance().inviteByEmail(email, firstName, lastName);
        } else if (!TextUtils.isEmpty(facebookId)) {
            BinderManager2.getInstance().inviteByFacebook(facebookId, firstName, lastName);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    private void onUserOnline() {

    }

    @Override
    public void onSlidingMenuItemSelected(int item) {
        // Panel items 1 to 7 map to tabs, settings or contacts. The drawer is closed after every
        // selection, including unknown items.
        switch (item) {
        case 1:
            tabHost.setCurrentTabByTag(TAG_TIMELINE);
            break;
        case 2:
            tabHost.setCurrentTabByTag(TAG_TODO);
            break;
        case 3:
            tabHost.setCurrentTabByTag(TAG_BINDER_SHELF);
            break;
        case 4:
            tabHost.setCurrentTabByTag(TAG_MEET);
            break;
        case 5:
            UiUtils.launchActivity(this, SettingsActivity.class);
            break;
        case 6:
            openContacts();
            break;
        case 7:
            tabHost.setCurrentTabByTag(TAG_BUSINESS_LIBRARY);
            break;
        default:
            break;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Opens the create-binder screen with empty arguments.
        case R.id.iv_add_binder: {
            Bundle arguments = new Bundle();
            UiUtils.launchStackFragment(MainActivity.this, MXStackActivity.class, CreateBinderFragment.class.getName(),
                    arguments);
            break;
        }
        }
    }

    /**
     * Handle user-offline event
     */
    private void onUserOffline() {
        // A user-state "none" broadcast returns the user to the landing page.
        goToLandingPage();
    }

    /**
     * Go to the landing-page
     */
    private void goToLandingPage() {
        // Remove the primary reference to this object: MainActivity
        super.removeMainActivity();

        // Launch the landing-page-activity:
        Intent intent = new Intent(this, LandingActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so the landing page becomes
        // its only activity and this one is removed without an explicit finish.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        // Bring the target to top, close all others on-top
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
