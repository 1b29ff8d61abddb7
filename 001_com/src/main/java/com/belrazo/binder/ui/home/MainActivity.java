/*
 * Hosts the signed-in user's tabbed home screen. It combines a ViewPager of tab fragments driven
 * by bottom radio buttons, toolbar shortcuts, and routing of incoming intents to binders, chats,
 * calls and meets. Tab clicks go through selectTab2 to onCheckedChanged, which turns a button id
 * into a tab code for HomePresenter, and setCurrentTab turns such codes back into pager positions.
 * Launch and new intents are checked for login, then dispatched by action or handed to the
 * notification, open-in, share and scheme handlers. The activity registers with MXUICustomizer in
 * onCreate and unregisters in onDestroy, and it compares the server version with the installed one
 * to offer normal or forced upgrades.
 */
package com.belrazo.binder.ui.home;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUserActionExceededCallback;
import com.belrazo.binder.sdk.OpenChatEventListener;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.ForceUpgradingDialog;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.calendar.CalendarFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXNotificationHandler;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.search.FavoritesFragment;
import com.belrazo.binder.ui.search.MentionsFragment;
import com.belrazo.binder.ui.settings.EmailVerificationActivity;
import com.belrazo.binder.ui.settings.ProfileActivity;
import com.belrazo.binder.ui.settings.SettingsFragment;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.share.OpenInHelper;
import com.belrazo.binder.ui.share.ShareReceiveHelper;
import com.belrazo.binder.ui.todo.MyTodoActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.c;
import org.parceler.Parcels;

/**
 * The Binder main UI
 */
public class MainActivity extends MXActivity implements
    View.OnClickListener,
    RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener,
    OpenChatEventListener, ForceUpgradingDialog.OnForceUpgradingListener, HomeView {
    /**
     * Tag used for all log output of this activity.
     */
    private static String logTag = MainActivity.class.getSimpleName();
    private boolean paused = false;
    private Handler handler = new Handler();
    private ViewPager tabPager;
    private TabContentAdapter tabAdapter;
    private HomePresenter presenter;

    // toolbar UI
    private MXAvatarImageView avatarView;

    // tabs in bottom
    private RadioButton timelineTab; // timeline
    private RadioButton callTab;
    private RadioButton meetTab;
    private RadioButton contactsTab; // contacts
    private RadioButton categoriesTab;
    private RadioButton settingsTab; // settings.
    private RadioButton portalTab; // portal.
    /**
     * Registered tab buttons keyed by their view id. selectTab2 walks this map to check one
     * button, and only buttons actually found in the layout are added.
     */
    private SparseArray<RadioButton> tabButtons = new SparseArray<>();

    /**
     * Apk file name kept between offering an upgrade and downloading it, so both the dialog's
     * positive button and the permission result for request 131 can hand it to downloadApk.
     */
    private String pendingApkName;
    /**
     * Reruns checkForceUpgrade when the local update-check broadcast arrives. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Intent actions dispatched by onNewIntent. Each has a matching getStartIntentFor... factory
     * below.
     */
    public static final String ACTION_CREATE_BINDER = "com.belrazo.action.CREATE_BINDER";
    public static final String ACTION_CREATE_PRIVATE_CHAT = "com.belrazo.action.CREATE_PRIVATE_CHAT";
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.OPEN_BINDER";
    public static final String ACTION_OPEN_SEARCHED_BINDER = "com.belrazo.action.OPEN_SEARCHED_BINDER";
    public static final String EXTRA_PEER_EMAIL = "peer_email";
    public static final String EXTRA_PEER_USER_ID = "peer_user_id";
    public static final String EXTRA_CATEGORY_SEQUENCE = "category_sequence";

    /**
     * Extra keys written by getStartIntentForSearch and read back by openSearchedBinder.
     */
    public static final String EXTRA_SEARCHED_BINDER_VO = "searched_binder_vo";
    public static final String EXTRA_SEARCHED_BINDER_ID = "searched_binder_id";
    public static final String EXTRA_SEARCHED_BINDER_TAB = "searched_binder_tab";
    public static final String EXTRA_SEARCHED_FEED_VO = "searched_feed_vo";
    public static final String EXTRA_SEARCHED_TODO_VO = "searched_todo_vo";
    public static final String EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER = "show_invite_contacts_for_first_user";
    public static final String EXTRA_TOPIC_FOR_CREATE_BINDER = "topic_for_create_binder";
    public static final String EXTRA_COVER_PATH_FOR_CREATE_BINDER = "cover_path_create_binder";
    public static final String EXTRA_INVITEE_VO = "invitee_vo";
    public static final String EXTRA_IS_AUDIO_CALL = "isAudioCall";
    public static final String EXTRA_ORG_MEMBER_ONLY = "org_member_only";

    /**
     * Unseen-task count bubble looked up in initTabs. It stays null if the layout lacks it, hence
     * the check in onBadgeChanged.
     */
    private TextView badgeView;

    /**
     * Fragment tag of the force-upgrade dialog, used to find and replace an earlier instance
     * before a new one is shown.
     */
    public static final String FORCE_UPGRADING_DLG = "force_upgrading_dlg";
    /**
     * Set to true the first time the forced upgrade dialog is shown and never reset here, so
     * checkForceUpgrade shows that dialog at most once per activity instance.
     */
    private boolean forceUpgradeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate() begin");
        super.onCreate(savedInstanceState);
        super.getWindow().setFormat(PixelFormat.RGBA_8888);
        super.setContentView(R.layout.activity_belrazo_main);

        // Registered before the login check, so it is set even on the early-return path; onDestroy
        // clears it.
        MXUICustomizer.setOpenChatEventListener(this);
        // When no user is logged in, checkLoginState has already opened login and finished.
        // Returning here leaves tabPager, presenter and updateReceiver null, which is why later
        // presenter calls are null-checked.
        if (!checkLoginState()) {
            return;
        }
        tabPager = (ViewPager) super.findViewById(R.id.tabContent);
        // Keeps up to four pages on each side of the current one instantiated instead of
        // destroying them when the user switches tabs.
        tabPager.setOffscreenPageLimit(4);
        tabAdapter = new TabContentAdapter(getSupportFragmentManager());
        tabPager.setAdapter(tabAdapter);

        // Tabs are set up before the presenter exists. The initial selectTab2 call inside initTabs
        // therefore only checks the timeline button, and onCheckedChanged sees a null presenter
        // and opens nothing.
        initTabs();

        //Toolbar
        initToolbarButtons();

        // The presenter is created after the views because onViewCreate receives this activity as
        // its HomeView.
        presenter = new HomePresenterImpl();
        presenter.initialize(null);
        presenter.onViewCreate(this);

        // Only the first creation processes the launch intent. After a recreation
        // (savedInstanceState non-null) the same intent would otherwise be handled a second time.
        if (savedInstanceState == null) {
            MXNotificationHandler.process(this, getIntent());
            // Request code 9 is the one onActivityResult checks, reading the chosen binder from
            // the extra_open_in_binder extra.
            OpenInHelper.selectBinder(this, 9, getIntent());
            ShareReceiveHelper.selectBinder(this, 9, getIntent());
            // When the scheme handler consumes the intent, it is cleared so later getIntent calls,
            // such as the one in checkLoginState, do not see it again.
            if (MXSchemeHandler.process(this, super.getIntent())) {
                super.setIntent(null); // reset the intent.
            }
        }

        // Turns plan-limit events into dialogs through showPlanUpgradeDialog; onDestroy clears
        // this callback.
        MXUICustomizer.setUserActionExceededCallback(new MXUserActionExceededCallback() {
            @Override
            public void onMeetExpired(String sessKey, long maxDuration) {
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.your_has_ended_to_remove_limitations_upgrade_your_plan));
            }

            @Override
            public void onMeetWillExpired(String sessKey, long remainTime, long maxDuration) {
                // The remaining time is wrapped in a Date and turned into the text desc, which
                // fills the message placeholder.
                c prettyTime = new c(new Date(0), false);
                String desc = prettyTime.b(new Date(remainTime));
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.your_will_end_in_to_continue_your_upgrade_your_plan, desc));
            }

            @Override
            public void onNumberOfMeetMemberExceeded(long maxNumber) {
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.to_invite_more_than_x_participants_upgrade_your_plan, maxNumber));
            }

            // Chat member and storage limits show no dialog.
            @Override
            public void onNumberOfChatMemberExceeded() {
            }

            @Override
            public void onStorageExceeded() {

            }

            @Override
            public void onSizeOfFileExceeded(String fileName, long maxSize) {
                // maxSize is in bytes and is shown in whole megabytes, truncated: 104857600 gives
                // 100, and 1572864 (1.5 MB) gives 1.
                int size = (int) (maxSize / (1024 * 1024));
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.to_upload_a_file_larger_than_upgrade_your_plan, size + ""));
            }

            @Override
            public void onChatHistoryExceeded(long endTime) {
                // endTime is divided by the milliseconds in a day, computed as a long because of
                // the 24L factor. For example, 2592000000 ms gives 30 days, and any remainder is
                // dropped.
                int days = (int) (endTime / (1000 * 60 * 60 * 24L));
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.to_view_history_older_than_x_days_upgrade_your_plan, days));
            }

            @Override
            public void onSessionDurationExceededWhenSchedule(long maxDuration) {
                // Same text conversion as in onMeetWillExpired, here applied to the maximum
                // duration.
                c prettyTime = new c(new Date(0), false);
                String desc = prettyTime.b(new Date(maxDuration));
                showPlanUpgradeDialog(ApplicationDelegate.getString(R.string.to_schedule_longer_than_upgrade_your_plan, desc));
            }

            @Override
            public void onNumberOfMeetMemberExceededWhenJoinMeet(String sessKey, long maxNumber) {
                // Fetches the meet's binder by session key. onError is empty, so no dialog appears
                // when the lookup fails.
                LiveMeetManager.getInst().retrieveMeetBinder(sessKey, new Interactor.Callback<UserBinder>() {
                    void showMeetLimitDialog(UserBinder response) {
                        MXAlertDialog.showConfirmDialog(getApplicationContext(), null,
                                ApplicationDelegate.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo, maxNumber),
                                R.string.Send_Message_To_Host, new MXAlertDialog.OnConfirmDialogListener() {
                                    @Override
                                    public void onConfirmed() {
                                        // The host is taken as the binder owner, and the new
                                        // private chat invites only that single user id.
                                        BinderMember host = response.getInnerBinder().getOwner();
                                        String uid = host.getUserId();
                                        InviteesVO invitees = new InviteesVO();
                                        List<String> uids = new ArrayList<>();
                                        uids.add(uid);
                                        invitees.setUserIds(uids);
                                        Navigator.navigateToNewPrivateChat(MainActivity.this, invitees);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                });
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onCompleted(UserBinder response) {
                        showMeetLimitDialog(response);
                    }
                });
            }
        });

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkForceUpgrade();
            }
        };
        if (presenter != null) {
            // Asks for the server version of the current domain. The reply arrives in
            // getServerVersion(String, String), which may offer a normal upgrade.
            presenter.getServerVersion(ApplicationDelegate.getInstance().getDomainUrl());
        }
        LocalBroadcastManager.getInstance(this).
                registerReceiver(updateReceiver, new IntentFilter("com.belrazo.action.ACTION_CHECK_UPDATE"));

        // With this feature flag on, all permissions are requested at start, and results return
        // through onRequestPermissionsResult.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_all_permissions)) {
            AndroidUtils.requestAllPermissions(this);
        }
        Log.i(logTag, "onCreate() end");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Request code 131 comes from downloadApk. Codes other than 4096 and 131 go to the
        // superclass.
        switch (requestCode) {
            case 4096: {
                // Only logs each permission's outcome; grantResults is indexed in step with
                // permissions.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(logTag, "onRequestPermissionsResult: {} granted!", permissions[i]);
                    } else {
                        Log.i(logTag, "onRequestPermissionsResult: {} denied!", permissions[i]);
                    }
                }
                break;
            }
            case 131: {
                // An empty grantResults, as delivered when the request is cancelled, counts as
                // denied, so nothing is downloaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the download with the apk name stored before the permission request.
                    downloadApk(pendingApkName);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Sign-up takes precedence: email verification opens once and the flag is cleared so the
        // next resume does not reopen it.
        if (ApplicationDelegate.isFromSingUp()) {
            openEmailVerification();
            ApplicationDelegate.setFromSingUp(false);
        } else if (ApplicationDelegate.isOnUserGroupStatesChanged()) { // Show invitation info
            String organizationId = ApplicationDelegate.getInvitedOrgId();
            String organizationName = ApplicationDelegate.getInvitedOrgName();
            // Without both org id and name, onResume returns here. This skips checkForceUpgrade
            // and leaves the state flag set, so the check repeats on the next resume.
            if (TextUtils.isEmpty(organizationId) || TextUtils.isEmpty(organizationName)) {
                return;
            }
            BinderUtil.showBizGroupInvitationIfNeeded(this,
                    ApplicationDelegate.getInstance().getInvitedOrgId(),
                    ApplicationDelegate.getInstance().getInvitedOrgName());
            // The flag and stored org data are cleared after the invitation is shown, so it is
            // offered only once.
            ApplicationDelegate.setOnUserGroupStatesChanged(false);
            ApplicationDelegate.setInvitedOrgId(null);
            ApplicationDelegate.setInvitedOrgName(null);
        }
        // Runs on every resume because checkForceUpgrade does nothing while the activity is
        // paused.
        checkForceUpgrade();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener and callback set in onCreate so MXUICustomizer no longer calls into
        // this destroyed activity.
        MXUICustomizer.setOpenChatEventListener(null);
        MXUICustomizer.setUserActionExceededCallback(null);
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Turns the checked button id into the presenter's tab code; for example, btn_meet becomes
        // 4. An unknown id leaves -1, which is still passed to openTab.
        int tab = -1;
        if (checkedId == R.id.btn_timeline) { // tab timeline
            tab = 1;
        } else if (checkedId == R.id.btn_call) { // call tab
            tab = 7;
        } else if (checkedId == R.id.btn_meet) { // meet tab
            tab = 4;
        } else if (checkedId == R.id.btn_contacts) { // contacts
            tab = 6;
        } else if (checkedId == R.id.btn_categories) { // categories tab
            tab = 3;
        } else if (checkedId == R.id.btn_settings) { // settings tab
            tab = 5;
        } else if (checkedId == R.id.btn_portal) { // portal tab
            tab = 8;
        }
        if (presenter != null) {
            presenter.openTab(tab);
        }
    }

    @Override
    public void setCurrentTab(int tab, Bundle bundle) {
        // Inverse of onCheckedChanged: maps a tab code to a TabContentAdapter page without
        // animation. Codes not listed, such as -1, change nothing, and bundle is not used.
        switch (tab) {
            case 7:
                tabPager.setCurrentItem(TabContentAdapter.TAB_CALL, false);
                break;
            case 3:
                tabPager.setCurrentItem(TabContentAdapter.TAB_CATEGORIES, false);
                break;
            case 6:
                tabPager.setCurrentItem(TabContentAdapter.TAB_CONTACTS, false);
                break;
            case 1:
                tabPager.setCurrentItem(TabContentAdapter.TAB_TIMELINE, false);
                break;
            case 4:
                tabPager.setCurrentItem(TabContentAdapter.TAB_MEET, false);
                // Opening the meet tab also moves the calendar back to today. The cast assumes the
                // TAB_MEET page is a CalendarFragment.
                if (tabAdapter != null) {
                    CalendarFragment fragment = (CalendarFragment) tabAdapter.getFragment(TabContentAdapter.TAB_MEET);
                    fragment.switchToToday();
                }
                break;
            case 8:
                tabPager.setCurrentItem(TabContentAdapter.TAB_PORTAL, false);
                break;
            case 5:
                tabPager.setCurrentItem(TabContentAdapter.TAB_SETTINGS, false);
                break;
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment d) {
        // Both dialogs use this activity as their positive listener, so the tag tells them apart:
        // logout confirm comes from showLogoutConfirm, normal upgrade from
        // showNormalUpgradeDialog.
        String tag = d.getTag();
        if ("logout_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                presenter.logoutConfirmed();
            }
        } else if ("normal_upgrading_dlg".equals(tag)) {
            downloadApk(pendingApkName);
        }
    }

    @Override
    public void showLogoutConfirm() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
        builder.setPositiveButton(R.string.Logout, this);
        builder.setNegativeButton(R.string.Cancel);
        // This tag must match the one checked in onClickPositive.
        super.showDialog(builder.create(), "logout_confirm_fragment");
    }

    @Override
    public void showLoginView() {
        // The partner login provider, if present, is told about the logout before the login screen
        // opens.
        PartnerServiceFactory factory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (factory != null) {
            LoginServiceProvider loginProvider = factory.getLoginProvider();
            if (loginProvider != null) {
                loginProvider.onLogout();
            }
        }

        Navigator.navigateToLoginAfterSignedOut(this, null);
    }

    /**
     * Builds the ACTION_CREATE_PRIVATE_CHAT intent, which onNewIntent passes to
     * presenter.startPrivateChat; invitees and the direct-start flag travel in the extras.
     */
    public static Intent getStartIntentForPrivateChat(Context context, InviteesVO invitees, Long categorySeq, boolean startDirectly) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_CREATE_PRIVATE_CHAT);

        // CLEAR_TOP removes activities stacked above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putParcelable(InviteesVO.KEY, invitees);
        bundle.putBoolean("key_start_conversation_directly", startDirectly);

        intent.putExtras(bundle);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // categorySeq is unboxed here. Only positive sequences are added, so 0 sends no category
        // extra.
        if (categorySeq > 0) {
            intent.putExtra(MainActivity.EXTRA_CATEGORY_SEQUENCE, categorySeq);
        }
        return intent;
    }

    public static Intent getStartIntentForSearch(Context context, UserBinder binder, String binderId, int tab, BinderFeed feed, BinderTodo todo) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(ACTION_OPEN_SEARCHED_BINDER);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_SEARCHED_BINDER_ID, binderId);
        // openSearchedBinder forwards this tab as the target-view code for intentToOpenBinder.
        i.putExtra(EXTRA_SEARCHED_BINDER_TAB, tab);

        Bundle args = new Bundle();
        if (binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            args.putParcelable(EXTRA_SEARCHED_BINDER_VO, Parcels.wrap(vo));
        }
        if (feed != null) {
            BinderFeedVO vo = new BinderFeedVO();
            vo.copyFrom(feed);
            args.putParcelable(EXTRA_SEARCHED_FEED_VO, Parcels.wrap(vo));
        }
        if (todo != null) {
            BinderTodoVO vo = new BinderTodoVO();
            vo.copyFrom(todo);
            args.putParcelable(EXTRA_SEARCHED_TODO_VO, Parcels.wrap(vo));
        }
        i.putExtras(args);
        return i;
    }

    public static Intent getStartIntentForOpenBinder(Context context, UserBinder userBinder) {
        Intent intent = new Intent(context, MainActivity.class);
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);

        intent.setAction(ACTION_OPEN_BINDER);
        // The key "UserBinderVO" is the one onNewIntent unwraps for ACTION_OPEN_BINDER.
        intent.putExtra("UserBinderVO", Parcels.wrap(vo));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getStartIntentForCreateBinder(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_CREATE_BINDER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Unlike the other factories, this one sets no action and no CLEAR_TOP flag.
     */
    public static Intent getStartIntentForFirstUserExperience(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER, true);
        return intent;
    }

    public static Intent getStartIntentForTimeline(Context context, Intent dittoIntent) {
        Intent intent;
        if (dittoIntent == null) {
            intent = new Intent(context, MainActivity.class);
        } else {
            // The copy keeps the ditto intent's action, data, extras and flags; only the target
            // class changes. addFlags below then adds to those flags rather than replacing them.
            intent = new Intent(dittoIntent);
            intent.setClass(context, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Does nothing; tab switching is handled by the radio buttons and selectTab2.
     */
    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Login is checked again for each new intent; when logged out, the activity has already
        // finished and nothing else runs.
        if (!checkLoginState()) {
            return;
        }
        String action = intent.getAction();
        // Open-binder intents do not return after opening, so they also pass through the generic
        // handlers below. The other three actions stop after their own handling.
        if (ACTION_OPEN_BINDER.equals(action)) {
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
            if (vo != null) {
                intentToOpenBinder(vo.toUserBinder(), intent.getExtras());
            }
        } else if (ACTION_CREATE_PRIVATE_CHAT.equals(action)) {
            startPrivateChatFromIntent(intent);
            return;
        } else if (ACTION_CREATE_BINDER.equals(action)) {
            if (presenter != null) {
                presenter.createBinder(intent.getExtras());
            }
            return;
        } else if (ACTION_OPEN_SEARCHED_BINDER.equals(action)) {
            openSearchedBinder(intent);
            return;
        }

        // Intents without a matching action go to each handler in turn. Unlike onCreate, the
        // scheme handler's result does not clear the intent here.
        MXNotificationHandler.process(this, intent);
        OpenInHelper.selectBinder(this, 9, intent);
        ShareReceiveHelper.selectBinder(this, 9, intent);
        MXSchemeHandler.process(this, intent);
    }

    public void hideDrawLayout(boolean bHide) {
    }

    @Override
    public void intentToOpenBinder(String binderId, Bundle extra) {
        UserBinderVO vo = null;
        // The VO is removed from extra before extra is passed on, so downstream views receive only
        // the remaining arguments.
        if (extra.containsKey("UserBinderVO")) {
            vo = (UserBinderVO) Parcels.unwrap(extra.getParcelable("UserBinderVO"));
            extra.remove("UserBinderVO");
        }
        if (vo != null) {
            UserBinder userBinder = vo.toUserBinder();
            if (userBinder != null) {
                intentToOpenBinder(userBinder, extra);
                return;
            }
        }
        // With no usable VO, the binder is loaded by id through the presenter.
        if (presenter != null) {
            presenter.loadUserBinder(binderId, extra);
        }
    }

    @Override
    public void intentToOpenBinder(UserBinder userBinder, Bundle extra) {
        // A missing bundle means target view 0, which shows the binder the timeline way.
        if (null == extra) {
            extra = new Bundle();
            extra.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            showBinderOnTimelineTab(userBinder, extra);
            return;
        }

        // getInt returns 0 when the key is absent. Codes 1 and 0 both put the binder on the
        // timeline on tablets, while code 2 prefers chat when the timeline is already showing.
        int targetView = extra.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
        switch (targetView) {
            case 1:
                showBinderOnTimelineTabOrChat(userBinder, extra);
                break;
            case 2:
                showBinderInChatOrTimeline(userBinder, extra);
                break;
            default:
                showBinderOnTimelineTab(userBinder, extra);
                break;
        }
    }

    private void showBinderOnTimelineTab(UserBinder userBinder, Bundle extra) {
        // On tablets the binder is shown inside the timeline fragment, switching to that tab
        // first; phones open the chat screen instead.
        if (AndroidUtils.isTablet(this)) {
            if (tabPager.getCurrentItem() != TabContentAdapter.TAB_TIMELINE) {
                selectTab2(R.id.btn_timeline);
            }
            Fragment f = tabAdapter.getFragment(TabContentAdapter.TAB_TIMELINE);
            if (f != null) {
                ((BindersFragment) f).switchToView(userBinder, extra);
            }
        } else {
            openBinderInChat(userBinder, extra);
        }
    }

    private void openBinderInChat(UserBinder userBinder, Bundle extra) {
        // Navigator receives a VO copy of the binder, not the entity itself.
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        Navigator.navigateToChat(this, vo, extra);
    }

    private void showBinderInChatOrTimeline(UserBinder userBinder, Bundle extra) {
        if (AndroidUtils.isTablet(this)) {
            // On a tablet already showing the timeline, the binder opens as a separate chat. On
            // any other tab it is loaded into the timeline fragment without switching tabs.
            if (tabPager.getCurrentItem() == TabContentAdapter.TAB_TIMELINE) {
                openBinderInChat(userBinder, extra);
            } else {
                Fragment f = tabAdapter.getFragment(TabContentAdapter.TAB_TIMELINE);
                if (f != null) {
                    ((BindersFragment) f).switchToView(userBinder, extra);
                }
            }
        } else {
            openBinderInChat(userBinder, extra);
        }
    }

    private void showBinderOnTimelineTabOrChat(UserBinder userBinder, Bundle extra) {
        // Same steps as showBinderOnTimelineTab.
        if (AndroidUtils.isTablet(this)) {
            if (tabPager.getCurrentItem() != TabContentAdapter.TAB_TIMELINE) {
                selectTab2(R.id.btn_timeline);
            }
            Fragment f = tabAdapter.getFragment(TabContentAdapter.TAB_TIMELINE);
            if (f != null) {
                ((BindersFragment) f).switchToView(userBinder, extra);
            }
        } else {
            openBinderInChat(userBinder, extra);
        }
    }

    @Override
    public void onBackPressed() {
        // On tablets showing the timeline, the timeline fragment gets Back first; the activity
        // handles it only when onBack returns false.
        if (AndroidUtils.isTablet(this) && (tabPager.getCurrentItem() == TabContentAdapter.TAB_TIMELINE)) {
            boolean handled = false;
            Fragment f = tabAdapter.getFragment(TabContentAdapter.TAB_TIMELINE);
            if (f != null) {
                handled = ((BindersFragment) f).onBack();
            }
            if (handled) {
                return;
            }
        }
        super.onBackPressed();
    }

    private void startPrivateChatFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (presenter != null) {
            presenter.startPrivateChat(intent);
        }
    }

    @Override
    public void startConversation(final UserBinder b) {
        // The binder is copied into a VO and converted back before navigating.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(b);
        Navigator.navigateToBinder(this, userBinderVO.toUserBinder());
    }

    @Override
    public void openBinder(UserBinder userBinder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        Navigator.navigateToBinder(this, userBinderVO.toUserBinder());
    }

    @Override
    public void onClick(View v) {
        // Shared by the toolbar buttons registered in initToolbarButtons; tab buttons use their
        // own listeners.
        int id = v.getId();
        if (id == R.id.global_search_button) {
            Navigator.navigateToGlobalSearch(this); // global search
        } else if (id == R.id.btn_mentionme) {
            openMentions(); // mentions
        } else if (id == R.id.avatar) {
            openProfile(); // open profile
        } else if (id == R.id.btn_favorite) {
            openFavorites(); // open favorites
        } else if (id == R.id.btn_todo) {
            openMyTodo(); // open My Todo.
        }
    }

    private void openSearchedBinder(Intent intent) {
        // The listener is this activity from onCreate until onDestroy. When it is null, the search
        // intent is dropped.
        if (MXUICustomizer.getOpenChatEventListener() == null) {
            return;
        }
        String searchBinderId = intent.getStringExtra(EXTRA_SEARCHED_BINDER_ID);
        // tab defaults to 0 and becomes the target-view code. The search VOs are renamed to the
        // keys the binder views read, such as "UserBinderVO", which intentToOpenBinder unwraps.
        int tab = intent.getIntExtra(EXTRA_SEARCHED_BINDER_TAB, 0);
        Bundle args = new Bundle();
        args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", tab);
        // Intents built by getStartIntentForSearch always have extras, because binder id and tab
        // are always put.
        Bundle extlas = intent.getExtras();
        if (extlas.containsKey(EXTRA_SEARCHED_FEED_VO)) {
            args.putParcelable("BinderFeedVO", extlas.getParcelable(EXTRA_SEARCHED_FEED_VO));
        }
        if (extlas.containsKey(EXTRA_SEARCHED_TODO_VO)) {
            args.putParcelable("BinderTodoVO", extlas.getParcelable(EXTRA_SEARCHED_TODO_VO));
        }
        if (extlas.containsKey(EXTRA_SEARCHED_BINDER_VO)) {
            args.putParcelable("UserBinderVO", extlas.getParcelable(EXTRA_SEARCHED_BINDER_VO));
        }
        MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(searchBinderId, args);
    }

    /**
     * Static, so any context can offer to leave a message. It returns null without showing
     * anything when message is null or empty, and otherwise returns the shown dialog. YES opens a
     * new private chat with invitees; NO just closes.
     */
    public static AlertDialog showLeaveMessageDialog(final Context context, String message, final InviteesVO invitees) {
        if (!TextUtils.isEmpty(message)) {
            AlertDialog alertDialog = new AlertDialog
                    .Builder(context, R.style.MXAlertDialog)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.YES),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Navigator.navigateToNewPrivateChat(context, invitees);
                                }
                            })
                    .setNegativeButton(context.getString(R.string.NO),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                    .show();
            return alertDialog;
        }

        return null;
    }

    @Override
    public void navigateToMeet(Call call) {
        // A known call opens the call screen; without one, the meet screen opens with no
        // arguments.
        if (call != null) {
            Navigator.navigateToCall(this, call, null);
        } else {
            Navigator.navigateToMeet(this, null);
        }
    }

    @Override
    public void showAvatar(final UserObject current) {
        if (current != null && avatarView != null) {
            // Both outcomes pass the user's initials, so the avatar shows initials when the
            // download fails (path null).
            current.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String uniqueId, long current, long total) {
                }

                @Override
                public void onError(String uniqueId, int errorCode, String errorString) {
                    avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(current));
                }

                @Override
                public void onComplete(String uniqueId, String path) {
                    avatarView.setAvatarPicture2x(path, UserNameUtil.getInitials(current));
                }
            });
        }
    }

    @Override
    public void onBadgeChanged(final int numberOfUnseenTask) {
        if (badgeView != null) {
            // Shows the count as given, including 0.
            badgeView.setText(String.valueOf(numberOfUnseenTask));
        }
    }

    @Override
    public void onIncomingCall(final Call call) {
        Log.i(logTag, "onIncomingCall: received a call");
        Navigator.navigateToIncomingCall(this, call, null);
    }

    // init all tabs
    private void initTabs() {
        // Each button found in the layout is registered in tabButtons and selects itself through
        // selectTab2 on click; missing buttons are skipped.
        timelineTab = (RadioButton) super.findViewById(R.id.btn_timeline);
        if (timelineTab != null) {
            tabButtons.put(R.id.btn_timeline, timelineTab);
            timelineTab.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   selectTab2(R.id.btn_timeline);
                                               }
                                           }
            );
        }
        // bubbles
        badgeView = (TextView) super.findViewById(R.id.tv_badge);
        meetTab = (RadioButton) super.findViewById(R.id.btn_meet);
        if (meetTab != null) {
            tabButtons.put(R.id.btn_meet, meetTab);
            meetTab.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               selectTab2(R.id.btn_meet);
                                           }
                                       }
            );
        }
        callTab = (RadioButton) super.findViewById(R.id.btn_call);
        if (callTab != null) {
            // The call tab is visible only when SIP is configured for the current profile.
            callTab.setVisibility(MyProfileInteractorImpl.getInstance().isSIPConfigured() ? View.VISIBLE : View.GONE);
            tabButtons.put(R.id.btn_call, callTab);
            callTab.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               selectTab2(R.id.btn_call);
                                           }
                                       }
            );
        }
        contactsTab = (RadioButton) super.findViewById(R.id.btn_contacts);
        if (contactsTab != null) {
            tabButtons.put(R.id.btn_contacts, contactsTab);
            contactsTab.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   selectTab2(R.id.btn_contacts);
                                               }
                                           }
            );
        }
        categoriesTab = (RadioButton) super.findViewById(R.id.btn_categories);
        if (categoriesTab != null) {
            // On phones with SIP configured, categories is always hidden; otherwise the
            // enable_categories flag decides. For example, a tablet with SIP and the flag on shows
            // it.
            boolean isTablet = AndroidUtils.isTablet(this);
            categoriesTab.setVisibility(!isTablet && MyProfileInteractorImpl.getInstance().isSIPConfigured()
                                                        ? View.GONE
                                                        : Flaggr.getInstance().isEnabled(R.bool.enable_categories)
                                                                     ? View.VISIBLE
                                                                     : View.GONE);
            tabButtons.put(R.id.btn_categories, categoriesTab);
            categoriesTab.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     selectTab2(R.id.btn_categories);
                                                 }
                                             }
            );
        }
        portalTab = (RadioButton) super.findViewById(R.id.btn_portal);
        if (portalTab != null) {
            // The portal button never selects a page. Its click opens the locally stored portal
            // URL in a browser and does nothing when that URL is empty.
            portalTab.setVisibility(Flaggr.getInstance().isEnabled(R.bool.enable_portal) ? View.VISIBLE : View.GONE);
            tabButtons.put(R.id.btn_portal, portalTab);
            portalTab.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 String url = ApplicationDelegate.getInstance().readPortalURLFromLocal(MainActivity.this);
                                                 if (!TextUtils.isEmpty(url)) {
                                                     Navigator.navigateToWebBrowser(MainActivity.this, url);
                                                 }
                                             }
                                         }
            );
        }
        settingsTab = (RadioButton) super.findViewById(R.id.btn_settings);
        if (settingsTab != null) {
            tabButtons.put(R.id.btn_settings, settingsTab);
            settingsTab.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   selectTab2(R.id.btn_settings);
                                               }
                                           }
            );
        }
        // Timeline is the starting tab.
        selectTab2(R.id.btn_timeline);
    }

    /**
     * the actual operation for select the new tab
     *
     * @param tabViewId
     */
    private void selectTab2(int tabViewId) {
        if (tabButtons == null) {
            Log.w(logTag, "selectTab(), tabs are not initialized!!");
            return;
        }
        int count = tabButtons.size();
        // Checks the button whose key matches tabViewId and unchecks every other registered
        // button.
        for (int i = 0; i < count; i++) {
            RadioButton tab = tabButtons.valueAt(i);
            if (tab == null) {
                continue;
            }
            int id = tabButtons.keyAt(i);
            if (id == tabViewId) {
                tab.setChecked(true);
            } else {
                tab.setChecked(false);
            }
        }
        // onCheckedChanged is called directly with a null group, and only for a registered id. An
        // unknown id unchecks every button without opening any tab.
        RadioButton v = tabButtons.get(tabViewId);
        if (v != null) {
            onCheckedChanged(null, tabViewId);
        }
    }

    private void initToolbarButtons() {
        // Each toolbar view is optional; those present send their clicks to onClick.
        Button globalSearch = (Button) super.findViewById(R.id.global_search_button);
        if (globalSearch != null) {
            globalSearch.setOnClickListener(this);
        }

        ImageButton mentionButton = (ImageButton) super.findViewById(R.id.btn_mentionme);
        if (mentionButton != null) {
            mentionButton.setOnClickListener(this);
        }

        ImageButton favoriteBtn = (ImageButton) super.findViewById(R.id.btn_favorite);
        if (favoriteBtn != null) {
            favoriteBtn.setOnClickListener(this);
        }

        ImageButton myTodoBtn = (ImageButton) super.findViewById(R.id.btn_todo);
        if (myTodoBtn != null) {
            myTodoBtn.setOnClickListener(this);
        }

        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar);
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }
    }

    private void openMentions() { //open mention fragment base on UserObject Data
        // The current user is passed as a wrapped UserObjectVO under "entity".
        Bundle args = buildUserArgs();
        Navigator.navigateToStack(this, MentionsFragment.class, args);
    }

    private void openFavorites() { //open favorites fragment base on UserObject Data
        Bundle args = buildUserArgs();
        Navigator.navigateToStack(this, FavoritesFragment.class, args);
    }

    private void openMyTodo() { //open My To-Do fragment.
        UIDevice.showAdaptiveUI(this, MyTodoActivity.class, null, null, true);
    }

    private void openProfile() {
        UIDevice.showAdaptiveUI(this, ProfileActivity.class);
    }

    private Bundle buildUserArgs() {
        // The VO carries only the current user's item id and object id.
        UserObject userObject = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Bundle bundle = new Bundle();
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setItemId(userObject.getId());
        userObjectVO.setObjectId(userObject.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(userObjectVO));
        return bundle;
    }

    private void openEmailVerification() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_email_verify_from", 102);
        EmailVerificationActivity.open(this, bundle);
    }

    private void showPlanUpgradeDialog(String msg) {
        // With plan information enabled, the dialog offers UPGRADE, which leads to billing.
        // Otherwise only an OK alert with the same text is shown.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_plan_information)) {
            MXAlertDialog.showConfirmDialog(getApplicationContext(), null, msg, R.string.UPGRADE, new MXAlertDialog.OnConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    Navigator.navigateToBilling(getApplicationContext());
                }

                @Override
                public void onCancelled() {
                }
            });
        } else {
            MXAlertDialog.showAlert(this, msg, R.string.OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 is the one passed to OpenInHelper and ShareReceiveHelper. Only a
        // successful result with a binder VO is routed through the listener.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                UserBinderVO vo = Parcels.unwrap(data.getExtras().getParcelable("extra_open_in_binder"));
                if (vo != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // Putting target view 0 and the VO in the same bundle lets
                    // intentToOpenBinder(String, Bundle) take the VO path instead of loading by
                    // id.
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
                    MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(vo.toUserBinder().getBinderId(), bundle);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkLoginState() {
        // When logged out, the login screen receives the current intent and this activity
        // finishes, returning false.
        boolean isLoggedIn = ApplicationDelegate.isLoggedIn();
        Log.d(logTag, "checkUserState(), logged in: " + isLoggedIn);
        if (!isLoggedIn) {
            Navigator.navigateToLoginAfterSignedOut(this, getIntent());
            super.finish();
            return false;
        }
        return true;
    }

    /**
     * Returns the pager position (a TabContentAdapter index), not the tab code used by
     * onCheckedChanged and setCurrentTab.
     */
    public int getCurrentTab() {
        return tabPager.getCurrentItem();
    }


    @Override
    public void onVersionUpgradeNow() {
        SettingsFragment.reviewOnMarket(this);
    }

    @Override
    public void onVersionUpgradeLater() {

    }

    private void checkForceUpgrade() {
        Log.i(logTag, "checkUpdate: activity paused={}", mIsPaused);
        boolean forceUpgrading = ApplicationDelegate.getInstance().isForceUpgrading();
        Log.i(logTag, "checkUpdate: force upgrading, new={}, old={}", forceUpgrading, forceUpgradeShown);
        // Shows the dialog only when the activity is not paused, the app reports a forced upgrade,
        // and the dialog has not been shown yet. For example, forceUpgrading true with
        // forceUpgradeShown false shows it and sets the flag, after which repeated calls do
        // nothing.
        if (!mIsPaused && forceUpgrading && (forceUpgrading != forceUpgradeShown)) {
            forceUpgradeShown = forceUpgrading;
            showForceUpgradingDialog(1, "");
        }
    }

    private void showForceUpgradingDialog(int type, String apkName) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Any previous dialog with the same tag is removed in the same transaction, so only one
        // copy is shown. addToBackStack lets Back undo the transaction.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FORCE_UPGRADING_DLG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = ForceUpgradingDialog.newInstance(type, apkName);
        newFragment.show(ft, FORCE_UPGRADING_DLG);
    }

    @Override
    public void getServerVersion(String versionName, String apkName) {
        Log.d(logTag, "versionName= " + versionName + " ,apkName=" + apkName);
        String localName = AndroidUtils.getLocalVersionName(this);
        // Offers an upgrade only when the server version is strictly newer; equal or older
        // versions do nothing. The apk name is stored first so the dialog's positive button can
        // download it.
        if (compareVersionNames(versionName, localName) > 0) {
            pendingApkName = apkName;
            showNormalUpgradeDialog(versionName);
        }
    }

    /**
     * Compares dot-separated version names segment by segment and returns the first non-zero
     * result, positive when a is newer. Missing segments count as "0", so "1.2" equals "1.2.0".
     */
    private static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            // Segments of 1 to 18 digits always fit in a long and compare numerically, so "1.10"
            // beats "1.9" (10 > 9). Other segments, such as "2-beta", fall back to
            // String.compareTo.
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public void onNormalVersionUpgradeNow(String apkName) {
        // Stored as well, so a permission grant for request 131 can resume this download.
        pendingApkName = apkName;
        downloadApk(pendingApkName);
    }

    private void downloadApk(String apkName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndroidUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request code 131 comes back to onRequestPermissionsResult, which calls
                // downloadApk again when the permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 131);
            } else {
                // The download URL is the domain URL followed by /client/android/ and the apk
                // name.
                String url = ApplicationDelegate.getInstance().getDomainUrl() + "/client/android/" + apkName;
                Uri uri = Uri.parse(url);
                DownloadUtils.download(this, uri, apkName);
            }
        }
    }

    private void showNormalUpgradeDialog(String versionName) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        // The server version name fills the message placeholder. The positive button reaches
        // onClickPositive under the "normal_upgrading_dlg" tag.
        builder.setMessage(String.format(getResources().getString(R.string.new_version_is_now_available), versionName));
        builder.setPositiveButton(R.string.update, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), "normal_upgrading_dlg");
    }

}
