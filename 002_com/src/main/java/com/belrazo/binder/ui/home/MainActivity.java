/*
 * Runs the signed-in home screen: a ViewPager of tab fragments tied to a vertical tab layout on
 * tablets or a bottom bar on phones, with badges, a search button and an avatar. The activity is
 * the view for a HomePresenter. It forwards user decisions to the presenter, and the presenter
 * answers through the HomeView show* and navigation methods. Launch intents, later intents in
 * onNewIntent, activity results and search results all funnel into intentToOpenBinder, which
 * either shows the binder inside BindersFragment on tablets or navigates to the chat screen.
 * Confirmation dialogs are identified by string tags, and onClickPositive/onClickNegative use the
 * same tags to decide what to do. onCreate must pass the login check before tabs, presenter,
 * callbacks and the update receiver are set up, and onDestroy tears these down again.
 */
package com.belrazo.binder.ui.home;

import android.Manifest;
import android.app.Activity;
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
import android.support.annotation.RequiresApi;
import android.support.design.widget.HorizontalTabLayout;
import android.support.design.widget.VerticalTabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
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
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXUserUpgradDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.highlights.HighLightsFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXNotificationHandler;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.settings.EmailVerificationActivity;
import com.belrazo.binder.ui.settings.ProfileActivity;
import com.belrazo.binder.ui.settings.SettingsFragment;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.share.OpenInHelper;
import com.belrazo.binder.ui.share.ShareReceiveHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.BadgeView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.ocpsoft.prettytime.c;
import org.parceler.Parcels;

/**
 * Serves several roles at once. It is the HomeView the presenter drives, the OpenChatEventListener
 * registered globally in onCreate, the listener for tab changes and for the search and avatar
 * buttons, and the positive-button target of the tagged AlertDialogFragments it builds.
 */
public class MainActivity extends MXActivity implements View.OnClickListener, TabHost.OnTabChangeListener, OpenChatEventListener, ForceUpgradingDialog.OnForceUpgradingListener, HomeView {

    public static final String EXTRA_IS_AUDIO_CALL = "isAudioCall";

    private static String logTag = MainActivity.class.getSimpleName();

    /**
     * Action strings set by the static getStartIntentFor* builders and compared in onNewIntent to
     * choose which handler runs.
     */
    public static final String ACTION_CREATE_BINDER = "com.belrazo.action.CREATE_BINDER";
    public static final String ACTION_CREATE_PRIVATE_CHAT = "com.belrazo.action.CREATE_PRIVATE_CHAT";
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.OPEN_BINDER";
    public static final String ACTION_OPEN_SEARCHED_BINDER = "com.belrazo.action.OPEN_SEARCHED_BINDER";
    public static final String EXTRA_PEER_EMAIL = "peer_email";
    public static final String EXTRA_PEER_USER_ID = "peer_user_id";
    /**
     * Added by getStartIntentForPrivateChat only when the category sequence is greater than zero.
     */
    public static final String EXTRA_CATEGORY_SEQUENCE = "category_sequence";
    /**
     * The EXTRA_SEARCHED_* keys are written by getStartIntentForSearch and read back by
     * openSearchedBinder, which re-keys the value objects under the names the binder view expects.
     */
    public static final String EXTRA_SEARCHED_BINDER_VO = "searched_binder_vo";
    public static final String EXTRA_SEARCHED_BINDER_ID = "searched_binder_id";
    public static final String EXTRA_SEARCHED_BINDER_TAB = "searched_binder_tab";
    public static final String EXTRA_SEARCHED_FEED_VO = "searched_feed_vo";
    public static final String EXTRA_SEARCHED_TODO_VO = "searched_todo_vo";
    /**
     * Set to true by getStartIntentForFirstUserExperience.
     */
    public static final String EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER = "show_invite_contacts_for_first_user";
    public static final String EXTRA_TOPIC_FOR_CREATE_BINDER = "topic_for_create_binder";
    public static final String EXTRA_COVER_PATH_FOR_CREATE_BINDER = "cover_path_create_binder";
    public static final String EXTRA_INVITEE_VO = "invitee_vo";
    public static final String EXTRA_ORG_MEMBER_ONLY = "org_member_only";

    /**
     * Passed to setOffscreenPageLimit so up to six tab pages on each side of the current one stay
     * alive rather than being destroyed and recreated when the user switches tabs.
     */
    public static final int OFFSCREEN_PAGE_LIMIT = 6;

    /**
     * The pager and its adapter are created only after the login check succeeds, so they stay null
     * on the early-return path of onCreate.
     */
    private ViewPager tabPager;
    private TabContentAdapter tabAdapter;

    /**
     * Stays null when onCreate returns early for a signed-out user, which is why most uses below
     * check it first.
     */
    private HomePresenter presenter;

    private MXAvatarImageView avatarView;

    /**
     * Both badges are assigned in setupTabs. binderBadge comes from tab position 0 and
     * highlightsBadge from tab position 1.
     */
    private BadgeView binderBadge;
    private BadgeView highlightsBadge;

    /**
     * Saved and restored by Icepick, so a recreated activity remembers that the force-upgrade
     * dialog was already shown and checkForceUpgrade does not show it again.
     */
    @State
    boolean mIsForceUpgrading;

    /**
     * Listens for the local "ACTION_CHECK_UPDATE" broadcast. It is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;

    public final static String FORCE_UPGRADING_DLG = "force_upgrading_dlg";
    /**
     * Remembered from the server version reply or the normal-upgrade callback, so a later positive
     * click or permission grant can start the download of the same file.
     */
    private String upgradeApkName;

    private boolean isPaused = false;
    private Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Completes the two-state base setup first and then checks login, so a signed-out user is
        // redirected before any tabs, presenter or callbacks exist.
        Log.i(logTag, "onCreate() begin");
        super.onCreate(savedInstanceState);

        super.getWindow().setFormat(PixelFormat.RGBA_8888);
        super.setContentView(R.layout.activity_belrazo_main);
        MXUICustomizer.setOpenChatEventListener(this);
        if (!checkUserLoggedIn()) {
            return;
        }

        // Restores the @State fields before any code reads mIsForceUpgrading.
        Icepick.restoreInstanceState(this, savedInstanceState);

        tabPager = (ViewPager) super.findViewById(R.id.tabContent);
        tabPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

        // Fragments are supplied through the support fragment manager. setupTabs then binds the
        // tab layout to this pager, so the adapter must be attached first.
        tabAdapter = new TabContentAdapter(this.getSupportFragmentManager());
        tabPager.setAdapter(tabAdapter);
        setupTabs();

        // When the profile data upgrade is already running at creation, the blocking upgrade
        // dialog appears at once. hideUserUpgrading dismisses it.
        if(MyProfileInteractorImpl.getInstance().getDataUpgradeStatus() == MyProfileInteractor.DataUpgradeStatus.UPGRADING) {
            showUserUpgrading();
        }
        // The presenter is built after setupTabs, so the badge and avatar fields are already
        // assigned when its view callbacks arrive.
        presenter = new HomePresenterImpl();
        presenter.initialize(null);
        presenter.onViewCreate(this);
        // Runs only on first creation. After a rotation or process restore the same launch intent
        // is not handled a second time.
        if (savedInstanceState == null) {
            MXNotificationHandler.process(this, this.getIntent());
            // The request code 9 passed here is the one onActivityResult checks before opening the
            // binder that was picked.
            OpenInHelper.selectBinder(this, 9, this.getIntent());
            ShareReceiveHelper.selectBinder(this, 9, this.getIntent());
            // When the scheme handler consumes the intent it is cleared, so later getIntent()
            // calls (for example in checkUserLoggedIn or the account-mismatch logout) do not
            // replay it.
            if (MXSchemeHandler.process(this, super.getIntent())) {
                super.setIntent(null);
            }
        }

        // Each limit callback that produces a message routes it through showPlanUpgradeAlert. The
        // callback is removed again in onDestroy.
        MXUICustomizer.setUserActionExceededCallback(new MXUserActionExceededCallback() {
            @Override
            public void onMeetExpired(String topic, long prettyMeetDurationLimit) {
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.your_has_ended_to_remove_limitations_upgrade_your_plan));
            }

            @Override
            public void onMeetWillExpired(String s, long endTime, long maxDuration) {
                c timeAgo = new c(new Date(0), false);
                String left = timeAgo.b(new Date(endTime));
                // The string computed just above from endTime fills the placeholder in the "will
                // end in" message.
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.your_will_end_in_to_continue_your_upgrade_your_plan,left));
            }

            @Override
            public void onNumberOfChatMemberExceeded() {

            }

            @Override
            public void onNumberOfMeetMemberExceeded(long max) {
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.to_invite_more_than_x_participants_upgrade_your_plan, max));
            }

            @Override
            public void onStorageExceeded(){

            }

            @Override
            public void onSizeOfFileExceeded(String filename, long maxSize) {
                // Treats maxSize as bytes and whole megabytes are shown. For example, 104857600
                // gives 100, and a limit of 1572864 (1.5 MB) truncates to 1.
                int mb = (int)(maxSize / (1024 * 1024));
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.to_upload_a_file_larger_than_upgrade_your_plan, "" + mb));
            }


            @Override
            public void onChatHistoryExceeded(long chatHistoryLimit) {
                // For example, a limit of 2592000000 ms gives 30 days. Integer division drops any
                // partial day.
                int chatHistoryDays = (int)(chatHistoryLimit/86400000);// convert to days
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.to_view_history_older_than_x_days_upgrade_your_plan, chatHistoryDays));
            }

            @Override
            public void onSessionDurationExceededWhenSchedule(long maxDuration) {
                c timeAgo = new c(new Date(0), false);
                String left = timeAgo.b(new Date(maxDuration));
                showPlanUpgradeAlert(ApplicationDelegate.getString(R.string.to_schedule_longer_than_upgrade_your_plan, left));
            }

            @Override
            public void onNumberOfMeetMemberExceededWhenJoinMeet(String s, long maxNumber) {
                // The meet's binder is fetched first so the dialog can offer a private chat with
                // that binder's owner.
                LiveMeetManager.getInst().retrieveMeetBinder(s, false, new Interactor.Callback<UserBinder>(){

                    @Override
                    public void onCompleted(UserBinder response) {
                        handleRetrievedBinder(response);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {

                    }

                    void handleRetrievedBinder(@NonNull final UserBinder binder) {
                        // The confirm dialog is shown on the application context, not the
                        // activity. Confirming builds an InviteesVO holding just the owner's user
                        // id and opens a new private chat with it.
                        MXAlertDialog.showConfirmDialog(MainActivity.this.getApplicationContext(), null, ApplicationDelegate.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo,maxNumber), R.string.Send_Message_To_Host, new MXAlertDialog.OnConfirmDialogListener() {
                            @Override
                            public void onConfirmed() {
                                BinderMember host = binder.getInnerBinder().getOwner();
                                String userId = host.getUserId();
                                InviteesVO vo = new InviteesVO();
                                List<String> userIds = new ArrayList<String>();
                                userIds.add(userId);
                                vo.setUserIds(userIds);
                                Navigator.navigateToNewPrivateChat(MainActivity.this,vo);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });
                    }
                });
            }
        });

        // Every ACTION_CHECK_UPDATE broadcast re-runs checkForceUpgrade. That method shows the
        // dialog only when the state first changes to forcing.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkForceUpgrade();
            }
        };

        if(presenter!=null){
            // The server's answer arrives later through getServerVersion(String, String), which
            // compares it with the installed version.
            presenter.getServerVersion(ApplicationDelegate.getInstance().getDomainUrl());
        }
        LocalBroadcastManager.getInstance(this).registerReceiver((updateReceiver),
                new IntentFilter("com.belrazo.action.ACTION_CHECK_UPDATE"));

        // Permissions are requested up front only when the enable_all_permissions flag is on.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_all_permissions)) {
            AndroidUtils.requestAllPermissions(this);
        }

        // Recordings made through AudioRecorder are written to the app's temp folder.
        AudioRecorder.getInstance().setRecordPath(ApplicationDelegate.getTempFolder());
        Log.i(logTag, "onCreate() end");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the @State fields before the superclass state, matching the restore in onCreate.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests are handled by code. A grant for the APK download resumes downloadApk with the
        // remembered file name. Code 4096 only logs each permission's outcome. Any other code goes
        // to the superclass.
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_DOWNLOAD_APK:
                // An empty result array (a cancelled request) is treated as not granted, so no
                // download starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadApk(upgradeApkName);
                }
                break;
            case 4096: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(logTag, "onRequestPermissionsResult: {} granted!", permissions[i]);
                    } else {
                        Log.i(logTag, "onRequestPermissionsResult: {} denied!", permissions[i]);
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;

        // The sign-up flag is cleared right after opening email verification, so it shows only
        // once. The org-invitation branch runs only when no sign-up is pending.
        if (ApplicationDelegate.isFromSingUp()) {
            openEmailVerification();
            ApplicationDelegate.setFromSingUp(false);
        } else if (ApplicationDelegate.isOnUserGroupStatesChanged()) {
            String orgId = ApplicationDelegate.getInvitedOrgId();
            String orgName = ApplicationDelegate.getInvitedOrgName();
            // When either the invited org id or name is missing, this returns early. The
            // group-state flag stays set and checkForceUpgrade is skipped for this resume.
            if (TextUtils.isEmpty(orgId) || TextUtils.isEmpty(orgName)) {
                return;
            }
            // After the invitation is shown, the flag, id and name are all cleared, so the next
            // resume does not show it again.
            BinderUtil.showBizGroupInvitationIfNeeded(this, ApplicationDelegate.getInstance().getInvitedOrgId(), ApplicationDelegate.getInstance().getInvitedOrgName());
            ApplicationDelegate.setOnUserGroupStatesChanged(false);
            ApplicationDelegate.setInvitedOrgId(null);
            ApplicationDelegate.setInvitedOrgName(null);
        }

        // Re-checked on every resume as well as on broadcast, so a forced upgrade flagged while
        // the activity was in the background still surfaces.
        checkForceUpgrade();
    }


    @Override
    protected void onDestroy() {
        // Clears the global listeners first, so callbacks stop reaching this instance once it is
        // destroyed.
        MXUICustomizer.setOpenChatEventListener(null);
        MXUICustomizer.setUserActionExceededCallback(null);
        // The presenter is told the view is gone before it is cleaned up.
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onClickPositive(AlertDialogFragment dialog) {
        // The tag names the dialog that was clicked. Each branch matches the show* method that
        // created that tag and reads back the extras that method put into the dialog's arguments.
        String tag = dialog.getTag();
        if ("logout_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                presenter.logoutConfirmed(null);
            }
        } else if ("add_file_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    // add_file_confirm_fragment (from showAddFileConfirm): the wrapped binder plus
                    // the file identifiers go to the presenter, which copies that file into the
                    // binder.
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String binderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String sequence = bundle.getString("key_file_sequence");
                    String clientId = bundle.getString("key_client_id");

                    if (userBinderVO != null) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        presenter.copyFileToBinder(binderId, userBinder, viewToken, sequence, clientId);
                    }
                }
            }
        } else if ("create_binder_confirm_fragment".equals(tag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                // create_binder_confirm_fragment: the inviter's email becomes the sole invitee.
                // The presenter gets a private-chat start intent for it plus the file identifiers
                // to copy once the chat exists.
                String inviterEmail = bundle.getString("key_inviter_email");
                if (!TextUtils.isEmpty(inviterEmail)) {
                    InviteesVO inviteesVO = new InviteesVO();
                    List<String> inviteeIds = new ArrayList<>();
                    inviteeIds.add(inviterEmail);
                    inviteesVO.setUserIds(inviteeIds);
                    String binderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String sequence = bundle.getString("key_file_sequence");
                    String clientId = bundle.getString("key_client_id");
                    // A category sequence of 0 is not above zero, so the intent carries no
                    // EXTRA_CATEGORY_SEQUENCE. directly=false is stored under
                    // "key_start_conversation_directly".
                    Intent intent = getStartIntentForPrivateChat(MainActivity.this, inviteesVO, 0L, false);
                    presenter.createPrivateChatAndCopyFile(intent, binderId, viewToken, sequence, clientId);
                }
            }
        } else if ("accept_binder_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String binderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String sequence = bundle.getString("key_file_sequence");
                    String clientId = bundle.getString("key_client_id");
                    if (userBinderVO != null) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        presenter.acceptBinderAndCopy(binderId, userBinder, viewToken, sequence, clientId);
                    }
                }
            }
        } else if ("accept_binder_open_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    // accept_binder_open_confirm_fragment: unlike the accept-and-copy branch
                    // above, no binder id is read. The presenter accepts the binder and opens it
                    // at the given file.
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String viewToken = bundle.getString("key_view_token");
                    String sequence = bundle.getString("key_file_sequence");
                    String clientId = bundle.getString("key_client_id");
                    if (userBinderVO != null) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        presenter.acceptBinderAndOpen(userBinder, viewToken, sequence, clientId);
                    }
                }
            }
        } else if ("access_account_error".equals(tag)) {
            if (presenter != null) {
                // Account mismatch logs out with the current intent, so the login flow can carry
                // it forward. A plain logout passes null.
                presenter.logoutConfirmed(getIntent());
            }
        } else if ("access_join_binder".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    if (userBinderVO != null) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        // Accepting a join invitation sends the wrapped binder to
                        // presenter.joinBinder. onClickNegative declines the same binder.
                        presenter.joinBinder(userBinder);
                    }
                }
            }
        } else if ("normal_upgrading_dlg".equals(tag)){
            // Positive click on the normal upgrade dialog downloads the APK whose name
            // getServerVersion stored.
            downloadApk(upgradeApkName);
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        // The base class handles the negative click first. Only the join-binder invitation needs
        // extra work here.
        super.onClickNegative(dialog);
        String tag = dialog.getTag();
        if ("access_join_binder".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                if (bundle != null) {
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    if (userBinderVO != null) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        presenter.declineBinder(userBinder);
                    }
                }
            }
        }
    }

    @Override
    public void showLogoutConfirm() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
        builder.setPositiveButton(R.string.Logout, this);
        builder.setNegativeButton(R.string.Cancel);
        AlertDialogFragment dlg = builder.create();
        // The tag ties this dialog to the logout branch of onClickPositive.
        super.showDialog(dlg, "logout_confirm_fragment");

    }

    @Override
    public void showLoginView(Intent intent) {
        // Any partner login provider is told about the logout before the login screen opens.
        // Either the factory or the provider may be missing.
        PartnerServiceFactory partnerServiceFactory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (partnerServiceFactory != null) {
            LoginServiceProvider loginServiceProvider = partnerServiceFactory.getLoginProvider();
            if (loginServiceProvider != null) {
                loginServiceProvider.onLogout();
            }
        }
        Navigator.navigateToLoginAfterSignedOut(this, intent);
    }

    @Override
    public void onTabChanged(final String tabId) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent that arrives after sign-out is not processed. The user is sent to login and
        // the activity finishes.
        if (!checkUserLoggedIn()) {
            return;
        }

        String action = intent.getAction();
        // Opening a binder does not return afterwards. The same intent then also goes through
        // notification, open-in, share and scheme handling and becomes the current intent. The
        // other three actions return straight away.
        if (ACTION_OPEN_BINDER.equals(action)) {
            UserBinderVO binderVO = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
            if (binderVO != null) {
                intentToOpenBinder(binderVO.toUserBinder(), intent.getExtras());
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
        // Same handlers as the first-launch path in onCreate. setIntent comes before the scheme
        // handler so getIntent() reflects this intent while it is processed.
        MXNotificationHandler.process(this, intent);
        OpenInHelper.selectBinder(this, 9, intent);
        ShareReceiveHelper.selectBinder(this, 9, intent);
        this.setIntent(intent);
        MXSchemeHandler.process(this, intent);
    }

    public void hideDrawLayout(boolean hide) {

    }

    @Override
    public void intentToOpenBinder(String binderId, Bundle bundle) {
        // The bundle must be non-null. A binder value object inside it is used directly, with no
        // load. It is removed first, so the bundle forwarded to the binder view no longer carries
        // it.
        if (bundle.containsKey("UserBinderVO")) {
            UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
            bundle.remove("UserBinderVO");
            if (binderVO != null) {
                UserBinder userBinder = binderVO.toUserBinder();
                if (userBinder != null) {
                    intentToOpenBinder(userBinder, bundle);
                    return;
                }
            }
        }
        // Without a usable value object, the presenter loads the binder by id. Its result is
        // expected to come back through the UserBinder overload.
        if (presenter != null) {
            presenter.loadUserBinder(binderId, bundle);
        }
    }

    @Override
    public void intentToOpenBinder(UserBinder binder, Bundle bundle) {
        // A null bundle is replaced by one whose target view is 0, the default in-place display.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            showBinderInView(binder, bundle);
        } else {
            // The target-view value picks the route: 1 opens from the tab view, 2 shows on the
            // current tab, and 0, a missing key (getInt returns 0) or any other value shows the
            // binder in view.
            int targetView = bundle.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
            switch (targetView) {
                case 1:
                    openBinderFromTabView(binder, bundle);
                    break;
                case 2:
                    showBinderOnCurrentTab(binder, bundle);
                    break;
                case 0:
                default:
                    showBinderInView(binder, bundle);
                    break;
            }
        }
    }

    private void selectBindersTab() {
        if (tabPager != null) {
            int position = tabPager.getCurrentItem();
            // Jumps to position 0 without animation only when the current page is not already
            // BindersFragment. This relies on the binders tab being first in the adapter.
            if (tabAdapter.getTabClass(position) != BindersFragment.class) {
                // switch to the binders tab
                tabPager.setCurrentItem(0, false);
            }
        }
    }

    private Fragment getBindersFragment() {
        Fragment fragment = null;
        if (tabAdapter != null) {
            fragment = tabAdapter.getFragment(BindersFragment.class);
        }
        return fragment;
    }

    /**
     * On tablets the binder is shown inside BindersFragment after switching to its tab. On phones
     * it opens the separate chat screen. openBinderFromTabView currently follows the same steps.
     */
    private void showBinderInView(final UserBinder binder, final Bundle bundle) {
        if (AndroidUtils.isTablet(this)) {
            selectBindersTab();
            Fragment fragment = getBindersFragment();
            if (fragment != null) {
                ((BindersFragment) fragment).switchToView(binder, bundle);
            }
        } else {
            navigateToChat(binder, bundle);
        }
    }

    /**
     * The binder is copied into a UserBinderVO before it is handed to Navigator.
     */
    private void navigateToChat(final UserBinder binder, final Bundle bundle) {
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        Navigator.navigateToChat(this, binderVO, bundle);
    }

    private void showBinderOnCurrentTab(final UserBinder binder, final Bundle bundle) {
        // On a tablet that is not on tab 0, the binder is pushed into BindersFragment without
        // changing tabs. On tab 0, or on a phone, the chat screen opens instead.
        if (AndroidUtils.isTablet(this) && tabPager.getCurrentItem() != 0) {
            Fragment fragment = getBindersFragment();
            if (fragment != null) {
                ((BindersFragment) fragment).switchToView(binder, bundle);
            }
        } else {
            navigateToChat(binder, bundle);
        }
    }

    private void openBinderFromTabView(final UserBinder binder, final Bundle bundle) {
        if (AndroidUtils.isTablet(this)) {
            selectBindersTab();
            Fragment fragment = getBindersFragment();
            if (fragment != null) {
                ((BindersFragment) fragment).switchToView(binder, bundle);
            }
        } else {
            navigateToChat(binder, bundle);
        }
    }

    @Override
    public void onBackPressed() {
        // On tablets with the binders tab showing, BindersFragment may consume the back press, for
        // example to step back inside its own view. Only if it doesn't does the activity handle
        // it.
        if (AndroidUtils.isTablet(this) && tabPager.getCurrentItem() == 0) {
            Fragment fragment = getBindersFragment();
            boolean handled = fragment != null && ((BindersFragment) fragment).onBack();
            if (handled) {
                return;
            }
        }

        super.onBackPressed();
    }

    private void startPrivateChatFromIntent(Intent intent) {
        if (intent == null)
            return;

        // The presenter receives the whole intent, including the InviteesVO and
        // "key_start_conversation_directly" extras set by getStartIntentForPrivateChat.
        if (presenter != null) {
            presenter.startPrivateChat(intent);
        }
    }

    @Override
    public void startConversation(UserBinder binder) {
        // The binder is copied into a UserBinderVO and converted back before navigation, so the
        // navigator receives a fresh object built from the value object.
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        Navigator.navigateToBinder(this, binderVO.toUserBinder());
    }

    @Override
    public void openBinder(UserBinder binder) {
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        Navigator.navigateToBinder(this, binderVO.toUserBinder());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.global_search_button) {
            Navigator.navigateToGlobalSearch(this);
        } else if (id == R.id.avatar) {
            openProfile();
        }
    }

    private void openSearchedBinder(Intent intent) {
        // Routes through the globally registered listener. onCreate sets that to this activity,
        // and nothing opens when the listener has been cleared.
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            String id = intent.getStringExtra(EXTRA_SEARCHED_BINDER_ID);
            // The searched tab defaults to 0 and becomes the target view, so a search with tab 2
            // ends in showBinderOnCurrentTab.
            int tab = intent.getIntExtra(EXTRA_SEARCHED_BINDER_TAB, 0);
            Bundle args = new Bundle();
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", tab);
            Bundle prevBundle = intent.getExtras();
            // Each optional search value object is re-keyed from the EXTRA_SEARCHED_* names to the
            // names the binder view reads. "UserBinderVO" lets intentToOpenBinder skip the
            // presenter load.
            if (prevBundle.containsKey(EXTRA_SEARCHED_FEED_VO)) {
                args.putParcelable("BinderFeedVO", prevBundle.getParcelable(EXTRA_SEARCHED_FEED_VO));
            }
            if (prevBundle.containsKey(EXTRA_SEARCHED_TODO_VO)) {
                args.putParcelable("BinderTodoVO", prevBundle.getParcelable(EXTRA_SEARCHED_TODO_VO));
            }
            if (prevBundle.containsKey(EXTRA_SEARCHED_BINDER_VO)) {
                args.putParcelable("UserBinderVO", prevBundle.getParcelable(EXTRA_SEARCHED_BINDER_VO));
            }
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(id, args);
        }
    }

    /**
     * With an empty or null tip, no dialog is built and null is returned. YES opens a new private
     * chat with the invitees and NO just closes the dialog.
     */
    public static AlertDialog showLeaveMessageDialog(final Context context, String tip, final InviteesVO invitees) {
        AlertDialog alertDialog = null;
        if (!TextUtils.isEmpty(tip)) {
            alertDialog = new AlertDialog.Builder(context, R.style.MXAlertDialog)
                    .setMessage(tip)
                    .setPositiveButton(context.getString(R.string.YES), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigator.navigateToNewPrivateChat(context, invitees);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.NO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // don't do anything
                        }
                    }).show();
        }
        return alertDialog;
    }

    /**
     * Builds the intent that onNewIntent turns into presenter.startPrivateChat. The invitees
     * travel under InviteesVO.KEY, and "directly" is stored as key_start_conversation_directly.
     */
    public static Intent getStartIntentForPrivateChat(Context context, final InviteesVO invitees, Long categorySeq,
            boolean directly) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(ACTION_CREATE_PRIVATE_CHAT);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putParcelable(InviteesVO.KEY, invitees);
        bundle.putBoolean("key_start_conversation_directly", directly);
        i.putExtras(bundle);
        // An Application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is added.
        // Without it, Android refuses to start an activity from that context.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only positive sequences are attached. For example 0L adds nothing, while 42L puts 42
        // under EXTRA_CATEGORY_SEQUENCE.
        if (categorySeq > 0) {
            i.putExtra(EXTRA_CATEGORY_SEQUENCE, categorySeq);
        }
        return i;
    }

    public static Intent getStartIntentForSearch(Context context, UserBinder binder, String binderId,
            int targetView, BinderFeed feed, BinderTodo todo) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(ACTION_OPEN_SEARCHED_BINDER);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_SEARCHED_BINDER_ID, binderId);
        i.putExtra(EXTRA_SEARCHED_BINDER_TAB, targetView);
        Bundle bundle = new Bundle();
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable(EXTRA_SEARCHED_BINDER_VO, Parcels.wrap(binderVO));
        }
        if (feed != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            bundle.putParcelable(EXTRA_SEARCHED_FEED_VO, Parcels.wrap(feedVO));
        }
        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(todo);
            bundle.putParcelable(EXTRA_SEARCHED_TODO_VO, Parcels.wrap(todoVO));
        }
        i.putExtras(bundle);
        return i;
    }

    /**
     * The binder travels as a Parceler-wrapped UserBinderVO under "UserBinderVO", the key that
     * onNewIntent's ACTION_OPEN_BINDER branch reads.
     */
    public static Intent getStartIntentForOpenBinder(Context context, UserBinder binder) {
        Intent i = new Intent(context, MainActivity.class);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        i.setAction(ACTION_OPEN_BINDER);
        i.putExtra("UserBinderVO", Parcels.wrap(binderVO));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Also carries a wrapped flow under "BinderFlowVO". onNewIntent passes all extras on to
     * intentToOpenBinder, so the binder view can read it there.
     */
    public static Intent getStartIntentForOpenBinder(Context context, UserBinder binder, BinderFlow flow) {
        Intent i = new Intent(context, MainActivity.class);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        i.setAction(ACTION_OPEN_BINDER);
        i.putExtra("UserBinderVO", Parcels.wrap(binderVO));
        i.putExtra("BinderFlowVO", Parcels.wrap(flowVO));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Uses ACTION_OPEN_BINDER but puts only "BinderObjectVO" and "BinderFileVO" in the extras, not
     * the "UserBinderVO" that the onNewIntent branch unwraps.
     */
    public static Intent getStartIntentForOpenBinder2(Context context, BinderObject binderObject, BinderFile item) {
        Intent i = new Intent(context, MainActivity.class);
        BinderObjectVO objVO = new BinderObjectVO();
        objVO.copyFrom(binderObject);
        BinderFileVO itemVO = new BinderFileVO();
        itemVO.copyFrom(item);
        i.setAction(ACTION_OPEN_BINDER);
        i.putExtra("BinderObjectVO", Parcels.wrap(objVO));
        i.putExtra("BinderFileVO", Parcels.wrap(itemVO));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static Intent getStartIntentForCreateBinder(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(ACTION_CREATE_BINDER);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Unlike the other builders, no action and no CLEAR_TOP flag are set.
     */
    public static Intent getStartIntentForFirstUserExperience(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra(EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER, true);
        return i;
    }

    /**
     * A given intent is copied, keeping its action and extras, and redirected at this activity.
     * Without one, a plain intent is created. In both cases CLEAR_TOP is added to the existing
     * flags.
     */
    public static Intent getStartIntentForTimeline(Context context, Intent intent) {
        Intent i;
        if (intent == null) {
            i = new Intent(context, MainActivity.class);
        } else {
            i = new Intent(intent);
            i.setClass(context, MainActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    public void navigateToMeet(Call call) {
        // An existing call opens the PBX call screen. With no call, the meet screen opens with no
        // extra arguments.
        if (call != null) {
            Navigator.navigateToPBXCall(this, call, null);
        } else {
            Navigator.navigateToMeet(this, null);
        }
    }

    @Override
    public void showAvatar(final UserObject current) {
        if (current != null && avatarView != null) {
            // The 2x picture is downloaded asynchronously. On failure the avatar falls back to a
            // null path plus the user's initials, so something is always drawn.
            current.downloadPicture2x(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String action, long completed, long total) {

                }

                @Override
                public void onComplete(String action, String filePath) {
                    avatarView.setAvatarPicture2x(filePath, UserNameUtil.getInitials(current));
                }

                @Override
                public void onError(String action, int errorCode, String errorMsg) {
                    avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(current));
                }
            });
        }
    }

    @Override
    public void onBadgeChanged(int count) {
        // The in-app binders badge and the launcher icon badge are updated together. A count of 0
        // removes the launcher badge instead of showing zero.
        if (binderBadge != null) {
            binderBadge.setBadgeCount(count);
        }
        if (count == 0) {
            ShortcutBadger.removeCount(this);
        } else {
            ShortcutBadger.applyCount(this, count);
        }
    }

    @Override
    public void onIncomingCall(Call call) {
        Log.i(logTag, "onIncomingCall: received a call");
        Navigator.navigateToIncomingCall(this, call, null);
    }

    private void setupTabs() {
        // Tablets use the vertical tab layout (R.id.home_tabs) and phones the bottom bar
        // (R.id.bottom_bar). Each tab's view and icon come from the main tabs factory by position,
        // so the factory's order has to match the adapter's.
        if (AndroidUtils.isTablet(this)) {
            VerticalTabLayout tabLayout = (VerticalTabLayout) super.findViewById(
                    R.id.home_tabs);
            tabLayout.setupWithViewPager(tabPager);
            final int count = tabLayout.getTabCount();
            for (int i = 0; i < count; ++i) {
                tabLayout.a(i)
                        .a(ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs()
                                .getTabView(i));

                tabLayout.a(i).c(ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs()
                        .getTabIcon(i));
            }
            // The badges are found by R.id.tv_badge at positions 0 and 1. showHighlightsBadge's
            // check for tab 1 depends on this order.
            binderBadge = (BadgeView) tabLayout.a(0).a().findViewById(R.id.tv_badge);
            highlightsBadge = (BadgeView) tabLayout.a(1).a().findViewById(R.id.tv_badge);
            // The first callback resolves the fragment for the tab's position and passes it to
            // onTabSelected. On tablets it also posts ActionEvent 187 for every position other
            // than 0. The third callback runs showCalendarTodayForTab for that position.
            tabLayout.a(new VerticalTabLayout.b() {
                @Override
                public void a(VerticalTabLayout.e tab) {
                    Class<? extends Fragment> clazz = tabAdapter.getTabClass(tab.c());
                    Fragment fragment = tabAdapter.getFragment(clazz);
                    onTabSelected(fragment);

                    if (tab.c() != 0) {
                        ActionEvent event = new ActionEvent(187);
                        BusProvider.getInstance().post(event);
                    }
                }

                @Override
                public void b(VerticalTabLayout.e tab) {

                }

                @Override
                public void c(VerticalTabLayout.e tab) {
                    Class<? extends Fragment> clazz = tabAdapter.getTabClass(tab.c());
                    showCalendarTodayForTab(clazz);
                }
            });
        } else {
            HorizontalTabLayout tabLayout = (HorizontalTabLayout) super.findViewById(
                    R.id.bottom_bar);
            tabLayout.setupWithViewPager(tabPager);
            final int count = tabLayout.getTabCount();
            for (int i = 0; i < count; ++i) {
                tabLayout.a(i)
                        .a(ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs()
                                .getTabView(i));

                tabLayout.a(i).c(ApplicationDelegate.getInstance().getMainTabsFactory().getMainTabs()
                        .getTabIcon(i));
            }
            binderBadge = (BadgeView) tabLayout.a(0).a().findViewById(R.id.tv_badge);
            highlightsBadge = (BadgeView) tabLayout.a(1).a().findViewById(R.id.tv_badge);
            // Same wiring as the tablet branch, except that no ActionEvent is posted.
            tabLayout.a(new HorizontalTabLayout.b() {
                @Override
                public void a(HorizontalTabLayout.e tab) {
                    Class<? extends Fragment> clazz = tabAdapter.getTabClass(tab.c());
                    Fragment fragment = tabAdapter.getFragment(clazz);
                    onTabSelected(fragment);
                }

                @Override
                public void b(HorizontalTabLayout.e tab) {

                }

                @Override
                public void c(HorizontalTabLayout.e tab) {
                    Class<? extends Fragment> clazz = tabAdapter.getTabClass(tab.c());
                    showCalendarTodayForTab(clazz);
                }
            });
        }
        // The search button and avatar may be absent from a layout. When present, both route to
        // onClick.
        Button btnSearch = (Button) super.findViewById(R.id.global_search_button);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(this);
        }
        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar);
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }
    }

    /**
     * Only a CalendarFragment reacts, by switching to today. Any other fragment, or null, is
     * ignored.
     */
    private void showCalendarTodayForTab(Class<? extends Fragment> clazz) {
        Fragment fragment = tabAdapter.getFragment(clazz);
        if (fragment instanceof CalendarFragment) {
            CalendarFragment calendarFragment = (CalendarFragment) fragment;
            calendarFragment.switchToToday();
        }
    }

    /**
     * Selecting the highlights tab hides its red dot and refreshes its content. Selecting the
     * calendar jumps to today.
     */
    private void onTabSelected(Fragment fragment) {
        if (fragment instanceof CalendarFragment) {
            ((CalendarFragment) fragment).switchToToday();
        } else if (fragment instanceof HighLightsFragment) {
            showHighlightsBadge(false);
            ((HighLightsFragment) fragment).refreshCurrentFragment();
        }
    }


    private void openProfile() {
        UIDevice.showAdaptiveUI(this, ProfileActivity.class);
    }


    private void openEmailVerification() {
        final Bundle bundle = new Bundle();
        bundle.putInt("extra_email_verify_from", 102);
        EmailVerificationActivity.open(this, bundle);
    }

    private void showPlanUpgradeAlert(String msg) {
        // With the plan-information flag on, the alert offers UPGRADE, which opens billing.
        // Otherwise only an OK alert with the message is shown.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_plan_information)) {
            MXAlertDialog.showConfirmDialog(getApplicationContext(), null, msg, R.string.UPGRADE, new MXAlertDialog.OnConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    Navigator.navigateToBilling(MainActivity.this.getApplicationContext());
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
        // successful result opens the picked binder.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                UserBinderVO binderVO = Parcels.unwrap(data.getExtras().getParcelable("extra_open_in_binder"));
                if (binderVO != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // Rebuilds the extras with target view 0 and the binder under "UserBinderVO",
                    // so intentToOpenBinder(String, Bundle) uses it directly and the presenter
                    // does not load it again.
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                    MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binderVO.toUserBinder().getBinderId(), bundle);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by onCreate and onNewIntent. When signed out, it opens login with the current intent,
     * finishes this activity and returns false, so callers stop at once.
     */
    private boolean checkUserLoggedIn() {
        boolean isLoggedIn = ApplicationDelegate.isLoggedIn();
        Log.d(logTag, "checkUserState(), logged in: " + isLoggedIn);
        if (!isLoggedIn) {
            Navigator.navigateToLoginAfterSignedOut(this, getIntent());
            super.finish();
            return false;
        }
        return true;
    }

    public int getCurrentTab() {
        // Reads the pager directly, so it must not be called before onCreate has set up tabPager.
        return tabPager.getCurrentItem();
    }

    @Override
    public void showAddFileConfirm(Bundle bundle) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(R.string.Add_File);
        // key_inviter_name fills the message. The whole bundle becomes the dialog's extras, so
        // onClickPositive reads the same binder and file keys back.
        String message = String.format(getResources().getString(R.string.Do_you_want_to_add_the_file_to_you_existing_conversation_with_x), bundle.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(bundle);
        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "add_file_confirm_fragment");
    }

    @Override
    public void showCreateBinderConfirm(Bundle bundle) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(R.string.Start_a_conversation);
        // Shares its message text with showAcceptBinderConfirm. Only the tag differs, and it leads
        // onClickPositive to create a private chat instead of accepting a binder.
        String message = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), bundle.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(bundle);

        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "create_binder_confirm_fragment");
    }

    @Override
    public void showAccountMisMatch(Bundle bundle) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        // The title names the current user's account. Confirming logs out through the
        // access_account_error branch.
        String title = String.format(getResources().getString(R.string.Unable_to_access_using_account), MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        builder.setTitle(title);
        builder.setMessage(R.string.Would_you_like_to_log_out_and_try_another_account);
        builder.setPositiveButton(R.string.Log_Out, this);
        builder.setNegativeButton(R.string.Cancel);
        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "access_account_error");
    }

    @Override
    public void showFileNotExist(String message) {
        MXAlertDialog.showAlert(this, getResources().getString(R.string.Sorry_this_document_is_not_available_anymore), null);
    }

    @Override
    public void showAcceptBinderConfirm(Bundle bundle) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(R.string.Start_a_conversation);
        String message = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), bundle.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(bundle);

        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "accept_binder_confirm_fragment");
    }

    @Override
    public void showAcceptBinderOpen(Bundle bundle) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        // The bundle must hold a wrapped "UserBinderVO". The binder's name fills the message.
        UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
        UserBinder binder = binderVO.toUserBinder();

        // When key_inviter_name is absent, the current user's own name is used as the inviter.
        String message = String.format(getResources().getString(R.string.x_invited_you_to_join_x), bundle.getString("key_inviter_name", MyProfileInteractorImpl.getInstance().getCurrentUser().getName()), binder.getName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(bundle);
        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "accept_binder_open_confirm_fragment");
    }

    @Override
    public void onVersionUpgradeNow() {
        // "Upgrade now" on the force-upgrade dialog opens the store listing via SettingsFragment.
        SettingsFragment.reviewOnMarket(this);
    }

    @Override
    public void onVersionUpgradeLater() {

    }

    private void checkForceUpgrade(){
        Log.i(logTag, "checkUpdate: activity paused={}", mIsPaused);
        boolean forceUpgrading = ApplicationDelegate.getInstance().isForceUpgrading();
        Log.i(logTag, "checkUpdate: force upgrading, new={}, old={}", forceUpgrading, mIsForceUpgrading);
        // The dialog is shown only on the change from not-forcing to forcing while not paused. The
        // flag is then remembered, so later resumes and broadcasts do not stack dialogs.
        if (!mIsPaused && forceUpgrading && forceUpgrading != mIsForceUpgrading) {
            mIsForceUpgrading = forceUpgrading;
            showForceUpgradingDialog(1, "");
        }
    }

    private void showForceUpgradingDialog(int type, String url) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FORCE_UPGRADING_DLG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the transaction is added to the back stack, the removal of an earlier dialog is
        // undone when the user presses back.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = ForceUpgradingDialog.newInstance(type, url);
        newFragment.show(ft, FORCE_UPGRADING_DLG);
    }

    @Override
    public void openPageView(BinderObject binderObject, BinderFile binderFile) {
        // On tablets the binder is first shown in the binders tab. The page view is then opened on
        // top of it.
        Bundle bundle = new Bundle();
        bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        showBinderInView(binderObject.getUserBinder(), bundle);

        Navigator.navigateToPageView(this, binderObject, binderFile);
    }

    @Override
    public void showJoinOrg(UserObject userObject) {
        // While the org-invitation state is pending, onResume shows the invitation itself, so this
        // skips it to avoid a second dialog.
        if (!ApplicationDelegate.isOnUserGroupStatesChanged()) {
            BinderUtil.showBizGroupInvitationIfNeeded(this, userObject.getOrgId(), userObject.getOrgName());
        }
    }

    @Override
    public void showJoinBinderConfirm(UserBinder binder) {
        if (binder == null) {
            // A null binder gets a generic error alert.
            MXAlertDialog.showAlert(MainActivity.this, getResources().getString(R.string.Something_went_wrong_Please_try_again), R.string.OK, null);
        } else {
            // Status 0 gets an informational dialog with an OK button only and no extras, under
            // the same access_join_binder tag.
            if (binder.getStatus() == 0) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
                String message = String.format(getResources().getString(R.string.already_accepted_invitation));
                builder.setMessage(message);
                builder.setPositiveButton(R.string.OK);
                AlertDialogFragment dlg = builder.create();
                super.showDialog(dlg, "access_join_binder");
                return;
            }

            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);

            String message = "";
            // Conversations name the other party by first name. Other binders use the binder name.
            // Either is wrapped in double quotes, for example "Team Plan".
            if (binder.isConversation()) {
                message = String.format(getResources().getString(R.string.Your_are_invited_to_x), "\"" + BinderFeedUtil.getActorFirstName(binder) + "\"");
            } else {
                message = String.format(getResources().getString(R.string.Your_are_invited_to_x), "\"" + binder.getName() + "\"");
            }

            builder.setMessage(message);
            builder.setPositiveButton(R.string.Accept, this);
            builder.setNegativeButton(R.string.Decline, this);
            Bundle bundle = new Bundle();
            // The wrapped binder travels in the dialog's extras, so both onClickPositive and
            // onClickNegative can rebuild it for join or decline.
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            builder.setExtras(bundle);
            AlertDialogFragment dlg = builder.create();
            super.showDialog(dlg, "access_join_binder");
        }
    }

    @Override
    public void showTokenExpired() {
        MXAlertDialog.showAlert(this, getResources().getString(R.string.Invalid_or_expired_token), R.string.OK, null);
    }

    @Override
    public void getServerVersion(String versionName,String apkName) {
        Log.d(logTag,"versionName= "+ versionName+ " ,apkName="+apkName);
        // The dialog appears only when the server version is strictly newer. An equal or older
        // version, for example server 2.3 against local 2.3.0, shows nothing.
        String localVersion = AndroidUtils.getLocalVersionName(this);
        if(compareVersionNames(versionName, localVersion)>0){
            // Stored before the dialog is shown, so the positive click can download this file.
            this.upgradeApkName = apkName;
            showNormalUpgradeDialog(versionName);
        }
    }

    /**
     * Compares dot-separated parts one by one, and a missing part counts as "0". For example,
     * "1.10.2" against "1.9" is equal at 1, then 10 against 9 gives a positive result, and "2.0"
     * against "2" returns 0.
     */
    private static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                // Parts that are not plain numbers fall back to string comparison. For example,
                // "1b" against "1a" compares as text and is positive.
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onNormalVersionUpgradeNow(String apkName) {
        // Called from the upgrade dialog with the file to fetch. The name is saved first, so a
        // permission grant can resume the same download.
        this.upgradeApkName = apkName;
        downloadApk(upgradeApkName);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void downloadApk(String apkName){
        // When the storage permission check returns true, storage permission is requested with
        // REQUEST_CODE_DOWNLOAD_APK and onRequestPermissionsResult retries. Otherwise the download
        // starts at once.
        if(AndroidUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppDefs.REQUEST_CODE_DOWNLOAD_APK);
        }else {
            // The URL is the domain URL followed by "/client/android/" and the APK name. The file
            // is saved under the same name.
            String url = ApplicationDelegate.getInstance().getDomainUrl() + "/client/android/" + apkName;
            DownloadUtils.download(this, Uri.parse(url), apkName);
        }
    }

    private void showNormalUpgradeDialog(String apkVersion) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.new_version_is_now_available), apkVersion));
        builder.setPositiveButton(R.string.update, this);
        builder.setNegativeButton(R.string.Cancel);

        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "normal_upgrading_dlg");
    }

    @Override
    public void showJoinMeetingRoomDialog(final List<SessionRoster> sessionRosters){
        // An empty roster closes any MXAlertDialog activity still on top, which removes a knock
        // prompt that no longer applies.
        if(sessionRosters.size() == 0){
            if(ApplicationDelegate.getTopActivity() != null
                        && ApplicationDelegate.getTopActivity() instanceof MXAlertDialog){
                ApplicationDelegate.getTopActivity().finish();
            }
            return;
        }
        String message = "";
        // One waiting person is named. Two are both named. With more, for example four, the first
        // is named with "3 others".
        if(sessionRosters.size()==1){
            message = String.format(ApplicationDelegate.getString(R.string.x_is_waiting_for_you_in_your_Meet_Room), sessionRosters.get(0).getName());
        }else if(sessionRosters.size()==2){
            message = String.format(ApplicationDelegate.getString(R.string.x_and_x_are_waiting_for_you_in_your_Meet_Room), sessionRosters.get(0).getName(), sessionRosters.get(1).getName());
        }else {
            message = String.format(ApplicationDelegate.getString(R.string.x_and_x_others_are_waiting_for_you_in_your_Meet_Room), sessionRosters.get(0).getName(), sessionRosters.size()-1);
        }

        MXAlertDialog.showConfirmDialog(getApplicationContext(), ApplicationDelegate.getString(R.string.knock), message, R.string.Enter_Meet_Room, R.string.Decline, new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                if (presenter != null) {
                    // Entering starts a meet in the user's personal room, titled with the current
                    // user's name.
                    String topic = ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                    presenter.startPersonRoomMeet(topic);
                }
            }

            @Override
            public void onCancelled() {
                if (presenter != null) {
                    // Declining hands the same roster list back to the presenter.
                    presenter.onDenied(sessionRosters);
                }
            }
        });
    }

    @Override
    public void showHighlightsBadge(boolean show) {
        Log.i(logTag, "showHighlightsBadge: show = {}", show);
        // The red dot stays hidden while the highlights tab (position 1) is current, even when
        // asked to show, because the user is already looking at it.
        if (!show || getCurrentTab() == 1) {
            if (highlightsBadge != null)
                highlightsBadge.showRedDot(false);
        } else {
            if (highlightsBadge != null)
                highlightsBadge.showRedDot(true);
        }
    }

    @Override
    public void showUserUpgrading() {
        // Both the title and message come from resources. hideUserUpgrading dismisses the dialog
        // again.
        MXUserUpgradDialog.show(this,getString(R.string.updating_x),getString(R.string.This_may_take_a_while_Please_dont_quit_the_app));
    }

    @Override
    public void hideUserUpgrading() {
        MXUserUpgradDialog.dismiss();
    }

}
