/*
 * Runs the full-screen live meeting screen. A ViewFlipper shows one of three panels, each backed
 * by a fragment: 0 is meet control, 1 is live sharing and 2 is video. On a fresh start the
 * fragments are created and added; after re-creation they are looked up by container id. The first
 * panel comes from the saved state or the launch intent, then is corrected against the session's
 * sharing and video state. Session events arrive through @Subscribe handlers registered at the end
 * of onCreate and unregistered in onDestroy; most of them switch panels, refresh footer icons or
 * open menus. Footer and header clicks all go through onClick. Menus use a popup on tablets and an
 * action sheet on handsets, and both feed action ids back to a dispatch method for that menu.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BoardInviteDialogActivity;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.LiveMeetUtil;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.apps.AddAppFragment;
import com.belrazo.binder.board.MeetConstants.ConfStatus;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BinderTypes.RecordingState;
import com.belrazo.binder.board.BoardItem2;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.browser2.AddViewDialog;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.pageview.PageViewFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.ElapsedTimer;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.ViewAnimationUtils;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.d;

/**
 * Implements the callback interfaces of its own chat, video and sharing fragments and of the
 * add-page dialog, so those pieces report back here rather than to each other. onCreate wires each
 * fragment's listener to this instance.
 */
public class LiveMeetActivity extends BoardInviteDialogActivity implements View.OnClickListener, AddViewDialog.AddItemListener, MeetVideoFragment.OnVideoFragmentEventListener, LiveChatFragment.ChatListener, PageViewFragment.PageCallback {

    private static final String TAG = LiveMeetActivity.class.getSimpleName();
    /**
     * Shared by every instance and public, so other code can read whether the screen was last
     * resumed or paused; it holds one of the ActivityState constants set in onResume and onPause.
     */
    public static int activityState;

    private View actionBarHeader;
    private TextView callIdView;
    private TextView badgeView;
    /**
     * True while the chat panel is shown. onBoardEvent skips badge updates while it is true, and
     * toggleLiveChat flips it.
     */
    private boolean liveChatOpen;
    private LiveChatFragment liveChatFragment;

    private ViewFlipper panelFlipper;

    private View actionBarFooter;
    private ImageButton liveChatButton;
    private ImageButton participantListButton;
    private ImageButton sharingButton;
    private ImageButton voiceButton;
    private ImageButton videoButton;

    private MeetControlFragment controlFragment;
    private AbsLiveSharingFragment sharingFragment;
    private MeetVideoFragment videoFragment;

    private boolean initialized;

    private Animation recIndicationAnim;

    private View meetInfoPanel;
    /**
     * Created on the first showMeetInfo call and reused afterwards, so the panel's click listeners
     * are wired only once.
     */
    private d meetInfoPopup;
    /**
     * Reused buffer handed to ElapsedTimer.formatHms on every timer tick, so ticks do not allocate
     * a new builder each time.
     */
    private StringBuilder timeBuilder = new StringBuilder(8);
    /**
     * Read from the launch intent. When true, finishing the screen in onPause navigates up to the
     * parent activity instead of just closing.
     */
    private boolean foregroundNotification;

    private AddViewDialog addPageDialog;

    /**
     * Index 0 to 7 that picks the zoom animation used when shrinking to the floating view; it
     * defaults to 0 when the intent has no such extra.
     */
    private int floatingOrientation = 0;
    /**
     * Must be set before the first onCreate with no saved state, because onCreate calls getName()
     * on it to instantiate the sharing fragment, and a null value there throws.
     */
    private static Class<? extends AbsLiveSharingFragment> sharingFragmentClass;

    public static Class<? extends AbsLiveSharingFragment> getSharingFragmentClass() {
        return sharingFragmentClass;
    }

    public static void setSharingFragmentClass(Class<? extends AbsLiveSharingFragment> clazz) {
        sharingFragmentClass = clazz;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate savedInstanceState=" + savedInstanceState);
        // Cleared before anything else so that onDestroy, which also runs after the early finish
        // below, does not unregister handlers that were never registered.
        this.initialized = false;
        super.onCreate(savedInstanceState);

        // Without a live session there is nothing to show. The screen finishes before any layout
        // is inflated, and onResume repeats the null check for the same reason.
        LiveMeetPresenter presenter = MeetManager.getMeetSession();
        if (presenter == null) {
            super.finish();
            return;
        }

        // The meet service is started only on a fresh launch, not when the activity is re-created
        // after a configuration change.
        if (savedInstanceState == null) {
            ApplicationDelegate.startMeetService2();
        }

        super.setContentView(R.layout.activity_live_meet);

        // Inflated with no parent; it is later handed to the info popup in showMeetInfo rather
        // than added to this layout.
        meetInfoPanel = super.getLayoutInflater().inflate(R.layout.meet_info_panel, null);
        recIndicationAnim = AnimationUtils.loadAnimation(this, R.anim.rec_indication_anim);
        contentView = super.findViewById(R.id.MX_RootView);
        // The header and footer must be ready before showPanelForId runs, because switching panels
        // calls onAnnotationToggled, which reads their heights, and updateVideoButtonIcon, which
        // uses videoButton.
        initActionBarHeader();
        setupActionBarFooter();

        panelFlipper = (ViewFlipper) super.findViewById(R.id.flipper);

        // Resolved before the fragments are created, since the result decides whether the sharing
        // fragment starts annotating and whether the video fragment starts showing video.
        int currentPanelId = resolvePanelId(getIntent(), savedInstanceState);

        if (savedInstanceState == null) {
            controlFragment = new MeetControlFragment();
            FragmentUtils.addFragment(getSupportFragmentManager(), controlFragment, null, R.id.meet_control_container);

            // The concrete sharing fragment is instantiated reflectively from the class set
            // through setSharingFragmentClass, so the sharing implementation can be swapped
            // without changing this activity.
            sharingFragment = (AbsLiveSharingFragment) Fragment.instantiate(this, getSharingFragmentClass().getName());
            if (currentPanelId == 1) {
                sharingFragment.setAnnotating(true);
            }
            FragmentUtils.addFragment(getSupportFragmentManager(), sharingFragment, null, R.id.sharing_container);

            liveChatFragment = new LiveChatFragment();
            FragmentUtils.addFragment(getSupportFragmentManager(), liveChatFragment, null, R.id.livechat_container);

            videoFragment = new MeetVideoFragment();
            // && binds tighter than ||, so this reads as panel 2, or panel 0 with an active video
            // session. For example, panel 0 with video active shows video, and panel 1 never does.
            if (currentPanelId == 2 || currentPanelId == 0 && MeetManager.getMeetSession().isVideoSessionActive()) {
                videoFragment.setShowVideo(true);
            }
            FragmentUtils.addFragment(getSupportFragmentManager(), videoFragment, null, R.id.video_container);
        } else {
            // The FragmentManager has restored the fragments, so they are found by container id
            // rather than added again, which would stack duplicates in each container.
            controlFragment = (MeetControlFragment) FragmentUtils.findFragment(getSupportFragmentManager(), R.id.meet_control_container);

            sharingFragment = (AbsLiveSharingFragment) FragmentUtils.findFragment(getSupportFragmentManager(), R.id.sharing_container);

            liveChatFragment = (LiveChatFragment) FragmentUtils.findFragment(getSupportFragmentManager(), R.id.livechat_container);

            videoFragment = (MeetVideoFragment) FragmentUtils.findFragment(getSupportFragmentManager(), R.id.video_container);

            // in case of re-creation do necessary staff
            if (currentPanelId == 1) {
                sharingFragment.setAnnotating(true);
            } else if (currentPanelId == 2) {
                videoFragment.setShowVideo(true);
            }

            // find and bind with add page dialog
            addPageDialog = (AddViewDialog) FragmentUtils.findFragmentByTag(super.getSupportFragmentManager(), "add_page_dialog");
            if (addPageDialog != null)
                addPageDialog.setListener(this);
        }

        // Runs for both the fresh and the restored branch, so chat callbacks always reach this
        // activity.
        if (liveChatFragment != null)
            liveChatFragment.setListener(this);

        if (sharingFragment != null)
            sharingFragment.setPageCallback(this);

        // Shows the resolved panel and refreshes the video icon.
        showPanelForId(currentPanelId);

        // register event handlers
        MeetEventBus.register(this);
        EventBus.getInstance().register(this);

        // On re-creation getIntent still returns the original launch intent, so the orientation
        // and notification flag survive a rotation.
        Intent intent = super.getIntent();
        if (intent != null) {
            this.floatingOrientation = intent.getIntExtra("floating_orientation", 0);
            this.foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
        }


        // Marks that both buses are registered; onDestroy unregisters only when this is set.
        initialized = true;

        // Tapping the chat holder area outside the chat closes the chat through onClick.
        super.findViewById(R.id.livechat_holder).setOnClickListener(this);
    }

    /**
     * A saved bundle takes priority over the intent. A missing saved key gives 0, and a missing
     * intent extra gives -1, so both fall into the auto-select branch below. Values other than 0,
     * -1 and 2 are returned unchanged.
     */
    private int resolvePanelId(Intent intent, Bundle savedInstanceState) {
        int panelId = 0;
        if (savedInstanceState != null)
            panelId = savedInstanceState.getInt("panel_id");
        else if (intent != null)
            panelId = intent.getIntExtra("panel_id", -1);

        // invalid panel ID
        if (panelId == 2 && !MeetManager.getMeetSession().isVideoSessionActive())
            panelId = 0;

        // Auto-selection: page sharing shows panel 1; a desktop-share page shows 1 to viewers, and
        // shows 2 or 0 to the presenter depending on video. For example, intent panel 2 with video
        // off and page sharing on goes 2 to 0 to 1.
        if (panelId == 0 || panelId == -1) {
            if (MeetManager.getMeetSession().isPageSharing())
                panelId = 1;
            else if (MeetManager.getMeetSession().isCurrentPageDesktopShare()) {
                if (!MeetManager.getMeetSession().isPresenter())
                    panelId = 1;
                else if (MeetManager.getMeetSession().isVideoSessionActive())
                    panelId = 2;
                else
                    panelId = 0;
            } else
                panelId = 0;
        }
        return panelId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finishing screen or a vanished session stops the resume work, so no session calls are
        // made on a meeting that is gone.
        if (this.isFinishing() || MeetManager.getMeetSession() == null)
            return;

        activityState = ActivityState.STATE_RESUME;
        // The screen is kept awake only while resumed; onPause clears the flag.
        keepScreenOn();

        // While the local attendee is muted, the hardware volume keys are pointed at the
        // voice-call stream.
        if (MeetManager.getLocalAttendee() != null && MeetManager.getLocalAttendee().isMuted()) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // Audio is joined on every resume unless a join is already flagged on the session.
        if (!MeetManager.getMeetSession().isJoiningAudioFlag())
            MeetManager.getMeetSession().joinAudioSession2(true);

        if (MeetManager.getMeetSession().isMeetEndedFlag())
            MeetManager.getMeetSession().showMeetEndAlert();

        // If another participant's video is running, video is started, and the video panel is
        // shown unless a share is running.
        if (MeetManager.getMeetSession().isOtherVideoStarted()) {
            if (videoFragment != null)
                videoFragment.startVideo();
            if (!MeetManager.getMeetSession().isShareStarted2())
                switchToVideoPanel();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        activityState = ActivityState.STATE_PAUSE;

        // Pairs with keepScreenOn in onResume.
        allowScreenSleep();

        // This work only runs when the activity is really closing, not when it is just paused.
        if (super.isFinishing()) {

            // When launched from the meeting's foreground notification there may be no back stack,
            // so the parent task is rebuilt, or the app navigates up to it.
            if (foregroundNotification) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || super.isTaskRoot())
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                else
                    NavUtils.navigateUpTo(this, upIntent);
            }

            // Per-meeting state such as a pending page is dropped once the screen closes.
            MeetStateHolder.getInstance().clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The displayed child index is the panel id, because each switchTo method sets children 0,
        // 1 and 2. resolvePanelId reads this value back.
        outState.putInt("panel_id", panelFlipper.getDisplayedChild());
    }

    @Override
    protected void onDestroy() {
        MeetManager.logMeet("onDestroy()");
        // Closing the screen while a meeting is still running hands off to the floating view. This
        // happens before super.onDestroy, while the flipper still reports the shown panel.
        if (super.isFinishing() && MeetManager.isMeetInProgress())
            switchToFloating2(false);

        super.onDestroy();
        // Unregisters only if onCreate got far enough to register.
        if (this.initialized) {
            MeetEventBus.unregister(this);
            EventBus.getInstance().unregister(this);
            this.initialized = false;
        }

        AndroidUtils.hideKeyboard(this, getWindow().getDecorView());
    }

    /**
     * Besides hiding the chat, this restores the header and footer, which toggleLiveChat hid when
     * the chat opened.
     */
    public void onChatWindowClosed(View view) {
        this.liveChatOpen = false;
        View chatPanel = super.findViewById(R.id.livechat_holder);
        if (chatPanel != null) {
            chatPanel.setVisibility(View.GONE);
            AndroidUtils.hideKeyboard(this, chatPanel);
        }
        onAnnotationToggled(true);
    }

    @Override
    public void selectPicture() {
        // Request code 8 is used, and the picker's result goes to the sharing fragment rather than
        // to this activity.
        MediaUtil.startImagePicker(sharingFragment, 8);
    }

    @Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        LiveMeetPresenter meet = MeetManager.getMeetSession();

        if (meet == null)
            return;

        switch (event.getType()) {
            case 514:
            case 517: {
                // Presenters are left on their chosen panel, and viewers already on panel 1 are
                // not switched again.
                if (!meet.isPresenter() && !isSharingPanelDisplayed()) {
                    switchToLiveSharing2();
                }
                break;
            }
            case 518: {
                // With video active the video panel takes over. Otherwise any open action panel in
                // the sharing fragment is dismissed before returning to meet control.
                if (meet.isVideoSessionActive()) {
                    switchToVideoPanel();
                    break;
                }
                if (sharingFragment != null) {
                    sharingFragment.dismissActionPanel();
                }
                switchToMeetControl2();
                break;
            }
            case 519:
                // first is expected to carry a non-null Boolean. True shrinks to the floating view
                // and closes this screen. False shows the sharing panel.
                if ((Boolean) event.first) {
                    // The floating view is built first, then the screen closes.
                    switchToFloating2(true);
                    finish();
                    break;
                }
                switchToLiveSharing2();
                break;
            case 520:
                // The panel only changes if no share is still running. Video wins over meet
                // control, and presenters also get a toast.
                if (!meet.isShareStarted2()) {
                    if (meet.isVideoSessionActive())
                        switchToVideoPanel();
                    else
                        switchToMeetControl2();
                }
                if (meet.isPresenter())
                    AppUtils.showCenteredToast(this, getString(R.string.You_stopped_sharing));
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onMeetSelfEvent(MeetEventBus.PairEvent event) {
        // Type 257 ends the meeting screen, and 261 opens the save-to-binder picker; other types
        // are ignored.
        switch (event.getType()) {
            case 257:
                onMeetEnded2();
                break;
            case 261:
                showSaveToBinder();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.RosterEvent event) {
        int type = event.getType();
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        switch (type) {
            case 1026:
                setupExitButton();
                break;
            case 1028:
                // When neither document nor screen sharing is allowed, the sharing button is left
                // as it is.
                if (!LiveMeetUtil.canShareDocument() && !LiveMeetUtil.canShareScreen())
                    return;

                // Only the presenter sees the sharing button.
                if (meet.isPresenter())
                    sharingButton.setVisibility(View.VISIBLE);
                else
                    sharingButton.setVisibility(View.GONE);

                break;
            case 1029:
                // For this type the event's extra carries the new ConfStatus.
                updateAudioStatusIcon((ConfStatus) event.extra);
                break;
            case 1030:
                // Video started: with no share running the video panel shows. While sharing, a
                // presenter capturing the screen gets the full video panel and returns early,
                // skipping the icon refresh; others get a video window inside the sharing panel.
                if (videoFragment != null) {
                    videoFragment.startVideo();
                    if (!meet.isShareStarted2())
                        switchToVideoPanel();
                    else {
                        if (meet.isScreenCaptureActive() && MeetManager.isPresenter()) {
                            switchToVideoPanel();
                            return;
                        }
                        sharingFragment.updateVideoWindow(true);
                    }
                    updateVideoButtonIcon();
                }
                break;
            case 1031:
                // Video stopped: meet control is shown only when no share is running; otherwise
                // the sharing panel stays.
                if (videoFragment != null) {
                    videoFragment.stopVideo();
                    if (!meet.isShareStarted2())
                        switchToMeetControl2();
                    updateVideoButtonIcon();
                }
                break;
            case 1032:
                if (videoButton != null) {
                    updateVideoButtonIcon();
                }
                break;
            case 1033:
                // The extra is a Boolean. Only when it is false is a panel picked again, using the
                // same page-sharing and desktop-share rules as resolvePanelId, without the video
                // option.
                if (!(Boolean) event.extra) {
                    if (meet.isPageSharing())
                        switchToLiveSharing2();
                    else if (meet.isCurrentPageDesktopShare()) {
                        if (meet.isPresenter())
                            switchToMeetControl2();
                        else
                            switchToLiveSharing2();
                    } else
                        switchToMeetControl2();
                }

                // The icon is refreshed whatever the extra was.
                updateVideoButtonIcon();
                break;
            case 1034:
                setupExitButton();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onRecordEvent(MeetEventBus.SimpleEvent event) {
        // Only type 1281 is handled, and its data is the new RecordingState.
        if (event.getType() == 1281) {
            updateRecordIndication((RecordingState) event.getData());
        }
    }

    /**
     * The indicator is hidden first and shown only for started or resumed. Paused, any other state
     * and null all leave it hidden. A missing header means the layout is not ready yet.
     */
    private void updateRecordIndication(RecordingState state) {
        if (actionBarHeader == null)
            return;

        View recIndicationView = actionBarHeader.findViewById(R.id.iv_rec_indication);
        recIndicationView.setVisibility(View.GONE);

        if (state == RecordingState.RECORDING_STARTED || state == RecordingState.RECORDING_RESUMED) {
            recIndicationView.setVisibility(View.VISIBLE);
        } else if (state == RecordingState.RECORDING_PAUSED) {
            recIndicationView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onBoardEvent(MeetEventBus.ChannelEvent event) {
        // The unread badge only counts while the chat is closed. Opening the chat resets the
        // counter in toggleLiveChat.
        if (event.getType() == 778 && !liveChatOpen)
            updateBadge(MeetManager.getMeetSession().getCounter());
    }

    private void showSaveToBinder() {
        // The picker is not started from a screen that is already closing.
        if (super.isFinishing())
            return;

        // The arguments tell SelectBinderFragment to offer creating a binder, hide the current
        // one, list folders only, and treat the pick as a save.
        Bundle args = new Bundle();
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_save");
        // The live session is cast to TeamGroupApi and stored as the page selection before the
        // picker starts, so the picker can read what to save.
        BoardActionManager.getInstance().setPageSelection((TeamGroupApi) MeetManager.getMeetSession().getLiveSession());
        AppUtils.startStackActivity(this, MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * Opens the meeting screen with no panel extra, so resolvePanelId auto-selects the panel. A
     * null context does nothing.
     */
    public static void startLiveMeet2(Context context) {
        MeetManager.logMeet("LiveMeetActivity::startLiveMeet()");

        if (context == null)
            return;

        Intent intent = new Intent(context, LiveMeetActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass a non-Activity context, and
        // Android requires a new task for those.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        MeetManager.logMeet("LiveMeetActivity::startLiveMeet() end");
    }

    /**
     * Like startLiveMeet2, but returns false for a null context and true once the start is
     * requested. It also adds the liveshare_mode extra as false.
     */
    public static boolean joinLiveMeet2(Context context) {
        MeetManager.logMeet("LiveMeetActivity::joinLiveMeet()");

        if (context == null)
            return false;

        Intent intent = new Intent(context, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("liveshare_mode", false);
        context.startActivity(intent);
        MeetManager.logMeet("LiveMeetActivity::joinLiveMeet() end");
        return true;
    }

    /**
     * Returns from the floating view. The previous panel id and the floating window's orientation
     * go in the intent, so switchToFloating2 can later play the matching zoom-out.
     */
    public static void backToMeet2(Activity from, int prevPanelID, int orientation) {
        if (from == null) {
            return;
        }

        MeetManager.logMeet("LiveMeetActivity::backToMeet(), prevPanelID = " + prevPanelID + ", orientation = " + orientation);
        Intent intent = new Intent(from, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("panel_id", prevPanelID);
        intent.putExtra("floating_orientation", orientation);
        from.startActivity(intent);

        // The orientation picks the zoom-in animation for the incoming screen. Any value outside 0
        // to 7 keeps the default transition.
        switch (orientation) {
            case 0:
                from.overridePendingTransition(R.anim.zoom_in_from_north_east, 0);
                break;
            case 1:
                from.overridePendingTransition(R.anim.zoom_in_from_north_west, 0);
                break;
            case 2:
                from.overridePendingTransition(R.anim.zoom_in_from_west, 0);
                break;
            case 3:
                from.overridePendingTransition(R.anim.zoom_in_from_south_west, 0);
                break;
            case 4:
                from.overridePendingTransition(R.anim.zoom_in_from_south_east, 0);
                break;
            case 5:
                from.overridePendingTransition(R.anim.zoom_in_from_east, 0);
                break;
            case 6:
                from.overridePendingTransition(R.anim.zoom_in_from_south, 0);
                break;
            case 7:
                from.overridePendingTransition(R.anim.zoom_in_from_north, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_exit == id) {
            // The exit button delegates to MeetManager.isMeetBusy with a null argument and ignores
            // its result.
            MeetManager.isMeetBusy(null);
        } else if (R.id.btn_sharing == id) {
            // A selected sharing button means a share is running, because switchToLiveSharing2 and
            // onShareOptionSelected select it. In that case the manage menu opens; otherwise the
            // start options appear.
            if (sharingButton.isSelected()) {
                handleSharingClick(sharingButton);
            } else {
                showShareOptions2(view);
            }
        } else if (R.id.btn_plist == id) {
            openParticipantList();
        } else if (R.id.btn_livechat == id) {
            toggleLiveChat();
        } else if (R.id.btn_switch_to_floating == id) {
            // finish runs first so that the overridePendingTransition call inside
            // switchToFloating2 applies to this close.
            super.finish();
            switchToFloating2(false);
        } else if (R.id.btn_voice == id) {
            showVoiceMenu(view);
        } else if (R.id.tv_call_id == id) {
            showMeetInfo(view);
        } else if (R.id.btn_video == id) {
            onVideoButtonClick(view);
        } else if (R.id.livechat_holder == id) {
            onChatWindowClosed(view);
        }
    }

    /**
     * Page sharing offers Add File and Stop Sharing, and screen capture offers only Stop Sharing.
     * With neither running, or no session, nothing opens.
     */
    private void handleSharingClick(View anchor) {
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet != null) {
            if (meet.isPageSharing()) {
                showActiveSharingMenu(anchor);
            } else if (meet.isScreenCaptureActive()) {
                showStopSharingMenu(anchor);
            }
        }
    }

    /**
     * On tablets the popup uses each action id as its menu item id. On handsets the action sheet
     * passes its index argument on. Both end in onStopSharingMenuItem.
     */
    private void showStopSharingMenu(final View anchor) {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(15, R.string.Stop_Sharing));

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem action = actions.get(i);
                popupMenu.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onStopSharingMenuItem(anchor, item.getItemId());
                    return false;
                }
            });
            popupMenu.show();
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder actionSheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this, getSupportFragmentManager());
            actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {

                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean apperaed) {

                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int index) {
                    onStopSharingMenuItem(anchor, index);
                }
            });

            actionSheet.setActionItems(actions);
            actionSheet.show();
        }
    }

    /**
     * Same tablet and handset split as showStopSharingMenu, with ids 14 for adding a file and 13
     * for stopping, dispatched by onActiveSharingMenuItem.
     */
    private void showActiveSharingMenu(final View anchor) {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(14, R.string.Add_File));
        actions.add(new ActionItem(13, R.string.Stop_Sharing));

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem action = actions.get(i);
                popupMenu.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onActiveSharingMenuItem(anchor, item.getItemId());
                    return false;
                }
            });
            popupMenu.show();
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder actionSheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this, getSupportFragmentManager());
            actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {

                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean apperaed) {

                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int index) {
                    onActiveSharingMenuItem(anchor, index);
                }
            });

            actionSheet.setActionItems(actions);
            actionSheet.show();
        }
    }

    /**
     * Only id 15, stop sharing, does anything.
     */
    private void onStopSharingMenuItem(View anchor, int item) {
        switch (item) {
            case 15:
                stopSharing2();
                break;
            default:
                break;
        }
    }

    /**
     * Id 13 stops the share and 14 opens the add-page dialog; anything else is ignored.
     */
    private void onActiveSharingMenuItem(View anchor, int item) {
        switch (item) {
            case 13:
                stopSharing2();
                break;
            case 14:
                showAddPageDialog();
                break;
            default:
                break;
        }
    }

    private void stopSharing2() {
        MeetManager.logMeet("LiveMeetActivity::stopSharing()");

        // The button is deselected before the stop request, whatever the outcome.
        sharingButton.setSelected(false);
        // The panel changes to meet control only when stopShare2 returns 10000; any other result
        // leaves the current panel shown.
        if (MeetManager.getMeetSession().stopShare2() == 10000)
            switchToMeetControl2();
    }

    private boolean isSharingPanelDisplayed() {
        // Child 1 of the flipper is the sharing panel.
        return panelFlipper.getDisplayedChild() == 1;
    }

    /**
     * On tablets, Share Pages also requires canAddFile, which the handset branch does not check.
     * Both branches add Share Screen when screen sharing is allowed.
     */
    private void showShareOptions2(View anchor) {
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            MeetManager.logMeet("LiveMeetActivity::showShareOptions(), on tablet");
            List<ActionItem> options = new ArrayList<>();
            if (LiveMeetUtil.canShareDocument() && LiveMeetUtil.canAddFile()) {
                options.add(new ActionItem(3, R.string.Share_Pages));
            }
            if (LiveMeetUtil.canShareScreen()) {
                options.add(new ActionItem(4, R.string.Share_Screen));
            }

            // Passes the options to the `d` class and sends each picked action id to
            // onShareOptionSelected.
            d menu = new d(this, 1);
            menu.a(options);
            menu.a(new d.a() {
                @Override
                public void a(d source, int pos, int actionId) {
                    onShareOptionSelected(actionId);
                }
            });
            menu.c(anchor);
        } else {
            MeetManager.logMeet("LiveMeetActivity::showShareOptions(), on handset");
            ArrayList<ActionItem> items = new ArrayList<>();
            if (LiveMeetUtil.canShareDocument())
                items.add(new ActionItem(3, R.string.Share_Pages));
            if (LiveMeetUtil.canShareScreen())
                items.add(new ActionItem(4, R.string.Share_Screen));

            com.actionsheet.widget.ActionSheetFragment.Builder actionSheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this, getSupportFragmentManager());
            actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {

                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean apperaed) {

                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int index) {
                    onShareOptionSelected(index);
                }
            });

            actionSheet.setActionItems(items);
            actionSheet.show();
        }
    }

    private void shareBoardPage(PageItem pageItem) {
        // Starts the document share on the session and then shows the sharing panel.
        MeetManager.getMeetSession().startDocumentShare2(pageItem);
        switchToLiveSharing2();
    }

    /**
     * Id 3 shares any pending page and then always continues to the file-adding step. Id 4 starts
     * a screen share.
     */
    private void onShareOptionSelected(int actionId) {
        MeetManager.logMeet("LiveMeetActivity::onShareOptionItemClick(), actionId = " + actionId);
        switch (actionId) {
            case 3: {
                // share pending page if any
                PageItem pageItem = MeetStateHolder.getInstance().getPendingPage();
                if (pageItem != null)
                    shareBoardPage(pageItem);

                // check whether custom upload file handler
                View.OnClickListener click = SDKFeatureConfig.getInstance().getAddFileBtnClickedListener();
                // If the SDK configuration provides its own add-file listener, the uploader is
                // tagged LIVE_SHARE and the listener is called with a throwaway View. Only without
                // it does the built-in dialog open.
                if (click != null) {
                    SDKFeatureConfig.getInstance().setResourceUploader("LIVE_SHARE");
                    click.onClick(new View(this));
                } else
                    showAddPageDialog();
                break;
            }
            case 4: {
                // The button is selected only when the screen share session reports that it
                // started.
                if (MeetManager.getMeetSession().startScreenShareSession2(true)) {
                    sharingButton.setSelected(true);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showAddPageDialog() {
        FragmentManager fm = super.getSupportFragmentManager();
        // Any earlier dialog is removed by tag first, so only one dialog lives under
        // add_page_dialog, the tag onCreate uses to find it again.
        if (addPageDialog != null) {
            FragmentUtils.removeFragment(fm, "add_page_dialog");
            addPageDialog = null;
        }

        addPageDialog = AddViewDialog.newInstance(this, true);
        addPageDialog.show(fm, "add_page_dialog");
    }

    @Override
    public void onItemSelected(int itemId, View view, Bundle extra) {
        if (sharingFragment == null)
            return;

        if (addPageDialog != null)
            addPageDialog.dismiss();

        switch (itemId) {
            case 14:
                sharingFragment.takePhoto();
                break;
            case 15:
                sharingFragment.takeVideo();
                break;
            case 12:
                sharingFragment.pickPhotos();
                break;
            case 2:
                sharingFragment.importDocuments();
                break;
            case 7:
                sharingFragment.openBinderPicker();
                break;
            case 0:
                sharingFragment.createWebNote();
                break;
            case 5:
                sharingFragment.createWebClip();
                break;
            case 9:
                sharingFragment.clearPendingFileNames();
                break;
            case 10:
                sharingFragment.importFromOtherSource();
                break;
            // If the SDK configuration provides its own "more" listener it takes over and the
            // method returns; otherwise AddAppFragment opens in a stack activity.
            case 11: {
                View.OnClickListener more = SDKFeatureConfig.getInstance().getMoreButtonClickListener();
                // check whether custom more handler
                if (more != null) {
                    more.onClick(new View(this));
                    return;
                }
                AppUtils.startStackActivity(this, MXStackActivity.class, AddAppFragment.class.getName(), null);
                break;
            }
            case 13:
                sharingFragment.pickVideo();
                break;
            case 1:
                sharingFragment.openWhiteboard();
                break;
            default:
                break;
        }
    }

    /**
     * Maps a panel id to its switch method. Ids outside 0 to 2 leave the flipper as it is, but the
     * video icon is still refreshed.
     */
    private void showPanelForId(int panelId) {
        MeetManager.logMeet("LiveMeetActivity::showPanelAccordingTo(), panelID = " + panelId);
        switch (panelId) {
            case 0:
                switchToMeetControl2();
                break;
            case 1:
                switchToLiveSharing2();
                break;
            case 2:
                switchToVideoPanel();
                break;
            default:
                break;
        }
        updateVideoButtonIcon();
    }

    private void updateVideoButtonIcon() {
        // The icon shows the enabled state only while this user's own video is started.
        if (MeetManager.getMeetSession().isMyVideoStarted())
            videoButton.setImageResource(R.drawable.meet_video_enabled);
        else
            videoButton.setImageResource(R.drawable.meet_video);
    }

    /**
     * Finds the footer buttons, hides each one whose capability is off, and sets their starting
     * state. A missing session skips all of it.
     */
    private void setupActionBarFooter() {
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet == null)
            return;

        actionBarFooter = super.findViewById(R.id.action_bar_footer);

        voiceButton = (ImageButton) super.findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
        // The voice button stays visible if either VoIP or telephony is allowed.
        if (!(LiveMeetUtil.canUseVoiceIP() || LiveMeetUtil.canUseTelephony()))
            voiceButton.setVisibility(View.GONE);
        updateAudioStatusIcon(meet.getAudioStatus());

        videoButton = (ImageButton) super.findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        if (!LiveMeetUtil.canUseVideo())
            videoButton.setVisibility(View.GONE);

        participantListButton = (ImageButton) super.findViewById(R.id.btn_plist);
        participantListButton.setOnClickListener(this);
        if (!LiveMeetUtil.canShowParticipantsList())
            participantListButton.setVisibility(View.GONE);

        sharingButton = (ImageButton) super.findViewById(R.id.btn_sharing);
        sharingButton.setOnClickListener(this);
        // Sharing is shown only to the presenter with at least one share capability. It starts
        // selected if a share is already running.
        if (!(LiveMeetUtil.canShareScreen() || LiveMeetUtil.canShareDocument())) {
            sharingButton.setVisibility(View.GONE);
        } else if (!meet.isPresenter()) {
            sharingButton.setVisibility(View.GONE);
        } else {
            sharingButton.setSelected(meet.isShareStarted2());
        }

        liveChatButton = (ImageButton) super.findViewById(R.id.btn_livechat);
        liveChatButton.setOnClickListener(this);

        badgeView = (TextView) super.findViewById(R.id.tv_badge);
        updateBadge(meet.getCounter());
    }

    private void updateBadge(int count) {
        // A count of zero or less hides the badge. Counts above 99 show "...", so 150 shows "..."
        // and 7 shows "7".
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count > 99) {
            badgeView.setText("...");
        } else {
            badgeView.setText(String.valueOf(count));
        }
    }

    /**
     * Maps voice menu action ids to session calls: 5 unmute, 6 mute, 7 mute all, 8 leave audio, 9
     * join audio. A missing session ignores the pick.
     */
    private void onVoiceMenuItem(int item) {
        if (MeetManager.getMeetSession() == null)
            return;

        switch (item) {
            case 5:
                MeetManager.getMeetSession().unmuteMyself2();
                break;
            case 6:
                MeetManager.getMeetSession().muteMyself2();
                break;
            case 7:
                MeetManager.getMeetSession().muteAll();
                break;
            case 8:
                MeetManager.getMeetSession().leaveAudioSession2();
                break;
            case 9:
                MeetManager.getMeetSession().joinAudioSession2(false);
                break;
            default:
                break;
        }
    }

    private void openParticipantList() {
        MeetManager.logMeet("LiveMeetActivity::onOpenPariticipantList()");
        AppUtils.startStackActivity(this, MXStackActivity.class, ParticipantListFragment.class.getName(), null);
    }

    private void toggleLiveChat() {
        MeetManager.logMeet("LiveMeetActivity::openLiveChat()");

        // Flips the open flag first, so the branch below acts on the new state.
        liveChatOpen = !liveChatOpen;

        View chatPanel = super.findViewById(R.id.livechat_holder);
        MeetManager.logMeet("LiveMeetActivity::openLiveChat(), shown? " + liveChatOpen);
        // Opening resets the unread counter, clears the badge and hides the header and footer so
        // the chat has more room. Closing also hides the keyboard.
        if (liveChatOpen) {
            MeetManager.getMeetSession().resetCounter();
            updateBadge(0);
            onAnnotationToggled(false);
            chatPanel.setVisibility(View.VISIBLE);
        } else {
            chatPanel.setVisibility(View.GONE);
            AndroidUtils.hideKeyboard(this, chatPanel);
        }
    }

    /**
     * Hands the displayed panel id, 0 to 2, to MeetManager so the floating view matches it. The
     * stored orientation then picks the exit animation, and the sharing fragment's video window is
     * shrunk.
     */
    private void switchToFloating2(boolean isFirstTime) {
        MeetManager.logMeet("LiveMeetActivity::switchToFloating(), isFirstTime = " + isFirstTime);
        if (panelFlipper != null) {
            int panelId = panelFlipper.getDisplayedChild();
            if (panelId == 0) {
                MeetManager.getInstance().switchToFloatingView2(0, isFirstTime);
            } else if (panelId == 1) {
                MeetManager.getInstance().switchToFloatingView2(1, isFirstTime);
            } else if (panelId == 2) {
                MeetManager.getInstance().switchToFloatingView2(2, isFirstTime);
            }
        }

        MeetManager.logMeet("LiveMeetActivity::switchToFloating(), mFloatingOrientation = " + floatingOrientation);
        // The same 0 to 7 orientation that backToMeet2 used for the zoom-in picks the exit
        // animation here; other values keep the default.
        switch (floatingOrientation) {
            case 0:
                super.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                break;
            case 1:
                super.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                break;
            case 2:
                super.overridePendingTransition(0, R.anim.zoom_out_to_west);
                break;
            case 3:
                super.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                break;
            case 4:
                super.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                break;
            case 5:
                super.overridePendingTransition(0, R.anim.zoom_out_to_east);
                break;
            case 6:
                super.overridePendingTransition(0, R.anim.zoom_in_from_south);
                break;
            case 7:
                super.overridePendingTransition(0, R.anim.zoom_in_from_north);
                break;
            default:
                break;
        }

        sharingFragment.updateVideoWindow(false);
    }

    /**
     * Switch to Meet Control panel
     */
    private void switchToMeetControl2() {
        MeetManager.logMeet("LiveMeetActivity::switchToMeetControl()");
        // The sharing button stays selected while screen capture runs, since a screen share
        // continues after leaving the sharing panel.
        if (sharingButton != null) {
            if (MeetManager.getMeetSession().isScreenCaptureActive())
                sharingButton.setSelected(true);
            else
                sharingButton.setSelected(false);
        }
        if (panelFlipper != null) {
            if (panelFlipper.getDisplayedChild() != 0) {
                panelFlipper.setDisplayedChild(0);
            }
        }

        // Meet control always shows the header and footer, and the sharing fragment's video window
        // is shrunk.
        this.onAnnotationToggled(true);
        sharingFragment.updateVideoWindow(false);
    }

    private void switchToVideoPanel() {
        MeetManager.logMeet("LiveMeetActivity::switchToVideoPanel");
        // The small video window inside sharing is shrunk first, so video is not drawn in both
        // places.
        if (sharingFragment != null)
            sharingFragment.updateVideoWindow(false);
        if (panelFlipper != null) {
            if (panelFlipper.getDisplayedChild() != 2) {
                panelFlipper.setDisplayedChild(2);
            }
            // The video is detached if active, and the header and footer are hidden for a
            // full-screen view. Both steps only run when the flipper exists.
            if (videoFragment != null)
                videoFragment.detachVideoIfActive();
            onAnnotationToggled(false);
        }
        // The session is told to use the normal window mode for the full panel.
        MeetManager.getMeetSession().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
    }

    /**
     * Show sharing panel
     */
    private void switchToLiveSharing2() {
        MeetManager.logMeet("LiveMeetActivity::switchToLiveSharing()");
        // The participant list button is deselected and the sharing button selected. The header
        // and footer state is left unchanged here.
        if (participantListButton != null) {
            participantListButton.setSelected(false);
        }
        if (sharingButton != null) {
            sharingButton.setSelected(true);
        }
        if (panelFlipper != null) {
            if (panelFlipper.getDisplayedChild() != 1) {
                panelFlipper.setDisplayedChild(1);
            }
        }

        // The sharing panel shows video in its own window.
        sharingFragment.updateVideoWindow(true);
    }

    /**
     * Wires the exit, floating and call-id controls. A missing session skips all of it.
     */
    private void initActionBarHeader() {
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet == null)
            return;

        actionBarHeader = super.findViewById(R.id.action_bar_header);

        setupExitButton();

        ((ImageButton) super.findViewById(R.id.btn_switch_to_floating)).setOnClickListener(this);

        callIdView = (TextView) super.findViewById(R.id.tv_call_id);
        callIdView.setOnClickListener(this);
        // The session key is shown formatted like a phone number.
        callIdView.setText(BinderDisplayUtils.formatPhoneNumber(meet.getSessionKey()));

        boolean isHost = MeetManager.isHost();
        // The tap icon is removed when the info popup would show nothing, which is the same test
        // that makes showMeetInfo return early. With the meet link disabled, that holds unless
        // isHost() is true and recording is enabled.
        if (!LiveMeetUtil.canUseMeetLink() && (isHost && !LiveMeetUtil.canRecordMeeting() || !isHost))
            callIdView.setCompoundDrawables(null, null, null, null);

        // The record indicator starts in line with the session's current recording state.
        updateRecordIndication(meet.getRecordingStatus());
    }

    /**
     * Also called again for roster events 1026 and 1034, so the label follows host changes: hosts
     * see End, everyone else sees Leave.
     */
    private void setupExitButton() {
        Button exitButton = (Button) super.findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);

        if (!MeetManager.getMeetSession().isHost()) {
            exitButton.setText(getString(R.string.Leave));
        } else {
            exitButton.setText(getString(R.string.End));
        }
    }

    /**
     * Starts this activity again with FLAG_ACTIVITY_CLEAR_TOP and then finishes the current
     * instance.
     */
    private void onMeetEnded2() {
        MeetManager.logMeet("LiveMeetActivity::onMeetEnded()");
        Intent intent = new Intent();
        intent.setClass(this, LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.finish();
    }

    private void updateAudioStatusIcon(ConfStatus status) {
        MeetManager.logMeet("LiveMeetActivity::onMyAudioStatusChange(), new status: " + status);
        if (voiceButton == null) {
            return;
        }

        // A null status is drawn as audio off.
        if (status == null) {
            voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            return;
        }

        switch (status) {
            case kAudioConfStatusNone:
            case kAudioConfStatusOfflined: {
                voiceButton.setImageResource(R.drawable.liveshare_audio_off);
                break;
            }
            // The muted and online statuses change the icon only when getLocalAttendee().isMuted()
            // is true; otherwise the icon is left unchanged.
            case kAudioConfStatusMuted: {
                if (MeetManager.getLocalAttendee().isMuted()) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                }
                break;
            }
            case kAudioConfStatusOnlined: {
                if (MeetManager.getLocalAttendee().isMuted()) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_on);
                }
                break;
            }
            // Telephony online also posts audio event 1796 on MeetEventBus.
            case kTelephonyConfStatusOnlined: {
                voiceButton.setImageResource(R.drawable.liveshare_phone_on);
                MeetEventBus.post(new MeetEventBus.AudioEvent(1796));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAnnotationToggled(boolean annotating) {
        if (annotating) { // show action bar header
            ViewAnimationUtils.slideOutView(actionBarHeader, 0, View.VISIBLE);
            ViewAnimationUtils.slideOutView(actionBarFooter, 0, View.VISIBLE);
            setSharingTopOffset(actionBarFooter.getHeight());
        } else { // hide action bar header
            // The heights are read before the views slide out, so each moves by its full size.
            int headerHeight = actionBarHeader.getHeight();
            int footerHeight = actionBarFooter.getHeight();

            ViewAnimationUtils.slideOutView(actionBarHeader, -headerHeight, View.GONE);
            ViewAnimationUtils.slideOutView(actionBarFooter, footerHeight, View.GONE);
            setSharingTopOffset(0);
        }
    }

    /**
     * Adds 10 px of padding before passing the offset to the session and to the sharing fragment.
     * For example, a 120 px footer gives 130, and a hidden footer gives 10. A missing session
     * skips both.
     */
    private void setSharingTopOffset(int offset) {
        if (MeetManager.getMeetSession() != null) {
            // add more space for padding
            MeetManager.getMeetSession().onUiContainerChanged(offset + 10);
            if (sharingFragment != null)
                sharingFragment.onActionSelected(offset + 10);
        }
    }

    /**
     * Builds the voice menu from this user's roster entry. Locked entries can only get Mute All,
     * when pinned or hidden. Muted entries may get Mute All, then Unmute if joined or Mute if not,
     * and always Leave Audio.
     */
    private void showVoiceMenu(View anchor) {
        BoardItem2 me = MeetManager.getMeetSession().getMyRoster2();
        if (me == null)
            return;

        ArrayList<ActionItem> items = new ArrayList<>();
        if (me.isLocked()) {
            if (me.isPinned() || me.isHidden()) {
                items.add(new ActionItem(7, R.string.Mute_All));
            }
        } else if (me.isMuted()) {
            if (me.isPinned() || me.isHidden()) {
                items.add(new ActionItem(7, R.string.Mute_All));
            }
            if (me.isJoined())
                items.add(new ActionItem(5, R.string.Unmute));
            else
                items.add(new ActionItem(6, R.string.Mute));

            items.add(new ActionItem(8, R.string.Leave_Audio));
        } else {
            MeetManager.getMeetSession().showJoinAudioOptions();
        }

        if (items.size() > 0) {
            if (AndroidUtils.isTablet(this)) {
                d menu = new d(this, 1);
                menu.a(items);
                menu.a(new d.a() {
                    @Override
                    public final void a(d source, int pos, int actionId) {
                        onVoiceMenuItem(actionId);
                    }
                });
                menu.c(anchor);
            } else {
                com.actionsheet.widget.ActionSheetFragment.Builder actionSheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this, getSupportFragmentManager());
                actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
                actionSheet.setCancelableOnTouchOutside(true);
                actionSheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {
                    @Override
                    public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean apperaed) {

                    }

                    @Override
                    public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int pos) {
                        onVoiceMenuItem(pos);
                    }
                });

                actionSheet.setActionItems(items);
                actionSheet.show();
            }
        }
    }

    /**
     * With an active video session and own video running, the menu offers the other camera when
     * there is more than one, plus Close Camera. Otherwise it offers Front Camera, plus Back
     * Camera when there is more than one.
     */
    private void showVideoMenu(View anchor) {
        if (MeetManager.getMeetSession().getMyRoster2() == null)
            return;

        List<ActionItem> items = new ArrayList<>();
        if (MeetManager.getMeetSession().isVideoSessionActive()) {
            if (MeetManager.getMeetSession().isMyVideoStarted()) {
                if (MXCamerasUtil.getCameraCount() > 1) {
                    if (MeetManager.getMeetSession().isFrontCamera())
                        items.add(new ActionItem(11, R.string.Back_Camera));
                    else
                        items.add(new ActionItem(10, R.string.Front_Camera));
                }
                items.add(new ActionItem(12, R.string.Close_Camera));
            } else {
                items.add(new ActionItem(10, R.string.Front_Camera));
                if (MXCamerasUtil.getCameraCount() > 1)
                    items.add(new ActionItem(11, R.string.Back_Camera));
            }
        } else {
            items.add(new ActionItem(10, R.string.Front_Camera));
            if (MXCamerasUtil.getCameraCount() > 1)
                items.add(new ActionItem(11, R.string.Back_Camera));
        }

        if (AndroidUtils.isTablet(this)) {
            d menu = new d(this, 1);
            menu.a(items);
            menu.a(new d.a() {
                @Override
                public final void a(d source, int pos, int actionId) {
                    onVideoMenuItem(actionId);
                }
            });
            menu.c(anchor);
        } else {
            com.actionsheet.widget.ActionSheetFragment.Builder actionSheet = com.actionsheet.widget.ActionSheetFragment.createBuilder(this, getSupportFragmentManager());
            actionSheet.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new com.actionsheet.widget.ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean apperaed) {

                }

                @Override
                public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int pos) {
                    onVideoMenuItem(pos);
                }
            });

            actionSheet.setActionItems(items);
            actionSheet.show();
        }
    }

    /**
     * Ids 10 and 11 switch camera and then refresh the panel. Id 12 closes the camera.
     */
    private void onVideoMenuItem(int item) {
        if (videoFragment == null && MeetManager.getMeetSession() != null)
            return;

        switch (item) {
            case 10: {
                switchCamera(MXCamerasUtil.getFrontCameraId());
                refreshVideoPanel();
                break;
            }
            case 11:
                switchCamera(MXCamerasUtil.getBackCameraId());
                refreshVideoPanel();
                break;
            case 12:
                // While someone else's video runs, only this user's video stops and the video
                // session is kept.
                if (MeetManager.getMeetSession().isOtherVideoStarted()) {
                    MeetManager.getMeetSession().stopMyVideo();
                    videoButton.setImageResource(R.drawable.meet_video);
                    break;
                }
                // Otherwise a panel is chosen first: the sharing panel during page sharing, meet
                // control in every other case. Then the video session is left.
                if (!MeetManager.getMeetSession().isShareStarted2()) {
                    switchToMeetControl2();
                } else if (MeetManager.getMeetSession().isPageSharing())
                    switchToLiveSharing2();
                else
                    switchToMeetControl2();
                MeetManager.getMeetSession().leaveVideoSession();
                videoButton.setImageResource(R.drawable.meet_video);
                break;
            default:
                break;
        }
    }

    /**
     * Presenters who are page sharing get video in the sharing window. Other presenters get the
     * full video panel, plus an icon refresh during screen capture. Viewers get the sharing window
     * while a share runs, and the video panel otherwise.
     */
    private void refreshVideoPanel() {
        if (MeetManager.getMeetSession().isPresenter()) {
            if (MeetManager.getMeetSession().isPageSharing()) {
                if (sharingFragment != null) {
                    sharingFragment.updateVideoWindow(true);
                }
            } else {
                switchToVideoPanel();
                if (MeetManager.getMeetSession().isScreenCaptureActive())
                    updateVideoButtonIcon();
            }
        } else {
            if (MeetManager.getMeetSession().isShareStarted2()) {
                if (sharingFragment != null)
                    sharingFragment.updateVideoWindow(true);
            } else {
                switchToVideoPanel();
            }
        }
    }

    /**
     * With own video running, the camera id goes to the session's handleErrorCode. Otherwise it
     * goes to the video fragment's setLayoutMode.
     */
    private void switchCamera(int newCameraID) {
        if (MeetManager.getMeetSession().isMyVideoStarted())
            MeetManager.getMeetSession().handleErrorCode(newCameraID);
        else
            videoFragment.setLayoutMode(newCameraID);
    }

    private void onVideoButtonClick(View anchor) {
        if (MeetManager.getMeetSession() == null) {
            return;
        }
        showVideoMenu(anchor);
    }

    /**
     * Opens the meeting info popup with the meet link, copy and SMS buttons, and for hosts a
     * recording row. Nothing opens without the panel, the session, or anything to show.
     */
    private void showMeetInfo(View anchor) {
        if (meetInfoPanel == null)
            return;

        final LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet == null)
            return;

        boolean isHost = MeetManager.isHost();
        // Same test as in initActionBarHeader. Nothing is shown when neither the meet link nor,
        // for isHost(), recording is available.
        if (!LiveMeetUtil.canUseMeetLink() && (isHost && !LiveMeetUtil.canRecordMeeting() || !isHost))
            return;

        View meetLinkPanel = meetInfoPanel.findViewById(R.id.meet_link_layout);
        // The link section is hidden when meet links are disabled, even if the recording row is
        // shown.
        if (!LiveMeetUtil.canUseMeetLink())
            meetLinkPanel.setVisibility(View.GONE);

        final String meetLink = meet.getMeetId();
        final CheckableImageButton recStartButton = (CheckableImageButton) meetInfoPanel.findViewById(R.id.btn_rec);
        final TextView recStatusView = (TextView) meetInfoPanel.findViewById(R.id.tv_rec_status);
        View recPanel = meetInfoPanel.findViewById(R.id.rec_panel);
        final TextView recTimeView = (TextView) meetInfoPanel.findViewById(R.id.tv_rec_time);

        // A new tick listener is set on every call, so the row text follows the recording state
        // live. The popup callback below clears it.
        final ElapsedTimer timer = meet.getRecordingTimer();
        if (timer != null) {
            timer.setListener(new ElapsedTimer.TimeListener() {
                @Override
                public void onTimeChanged(long hours, long minutes, long seconds) {
                    // Black is the default colour. Only a running recording switches to red, and
                    // paused shows the Paused label, a separator and the time.
                    recTimeView.setTextColor(Color.BLACK);
                    final String timeText = ElapsedTimer.formatHms(timeBuilder, hours, minutes, seconds);
                    RecordingState recordState = meet.getRecordingStatus();
                    if (recordState != RecordingState.RECORDING_PAUSED && recordState != RecordingState.RECORDING_RESUMED && recordState != RecordingState.RECORDING_STARTED) {
                        recStatusView.setText(R.string.Start_Record);
                        recTimeView.setText(timeText);
                    } else {
                        if (recordState == RecordingState.RECORDING_PAUSED) {
                            recStatusView.setText(R.string.Resume_Record);
                            recTimeView.setText(String.format("%s\u30fb%s", ApplicationDelegate.getString(R.string.Paused), timeText));
                        } else {
                            recStatusView.setText(R.string.Recording);
                            recTimeView.setTextColor(Color.RED);
                            recTimeView.setText(timeText);
                        }
                    }
                }
            });
        }

        // Built only once. The copy, SMS and clear-listener callbacks capture the meetLink and
        // timer of this first call.
        if (meetInfoPopup == null) {
            meetInfoPopup = new d(this, 1);
            meetInfoPopup.a(new d.b() {
                @Override
                public void a() {
                    if (timer != null)
                        timer.setListener(null);
                }
            });

            TextView meetLinkText = (TextView) meetInfoPanel.findViewById(R.id.tv_meet_link);
            // An empty link leaves the layout's text in place.
            if (!TextUtils.isEmpty(meetLink))
                meetLinkText.setText(meetLink);

            recStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    meetInfoPopup.c();
                    // The checked state read when the click arrives decides the action: checked
                    // starts or resumes recording, unchecked pauses it.
                    if (recStartButton.isChecked())
                        startRecording(v);
                    else
                        pauseRecording(v);
                }
            });

            Button btnCopyLink = (Button) meetInfoPanel.findViewById(R.id.btn_copy);
            btnCopyLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    meetInfoPopup.c();

                    // Copy does nothing for an empty link.
                    if (TextUtils.isEmpty(meetLink))
                        return;

                    ClipboardUtils.copyText(ApplicationDelegate.getContext(), meetLink);
                    AppUtils.showLongToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
                }
            });

            Button smsButton = (Button) meetInfoPanel.findViewById(R.id.btn_sms);
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    meetInfoPopup.c();

                    // SMS does nothing for an empty link.
                    if (TextUtils.isEmpty(meetLink))
                        return;

                    SmsUtils.sendSms(LiveMeetActivity.this, meetLink);
                }
            });

            // Hides both the SMS button and its separator when SMS invites are off.
            if (!LiveMeetUtil.canInviteViaSms()) {
                meetInfoPanel.findViewById(R.id.separate_space).setVisibility(View.GONE);
                smsButton.setVisibility(View.GONE);
            }

            meetInfoPopup.b(meetInfoPanel);
        }

        // Only when isHost() is true is the recording row shown, and then only if recording
        // is enabled. The button is checked only while recording runs, paused counting as
        // unchecked.
        if (isHost) {
            if (!LiveMeetUtil.canRecordMeeting()) {
                recPanel.setVisibility(View.GONE);
            } else {
                recPanel.setVisibility(View.VISIBLE);
            }
            BinderTypes.RecordingState recordingStatus = meet.getRecordingStatus();
            if (recordingStatus != RecordingState.RECORDING_PAUSED && recordingStatus != RecordingState.RECORDING_RESUMED && recordingStatus != RecordingState.RECORDING_STARTED) {
                recStatusView.setText(R.string.Start_Record);
                recStartButton.setChecked(false);

            } else {
                if (recordingStatus == RecordingState.RECORDING_PAUSED) {
                    recStatusView.setText(R.string.Resume_Record);
                    recStartButton.setChecked(false);
                } else {
                    recStatusView.setText(R.string.Recording);
                    recStartButton.setChecked(true);
                }
            }
        } else {
            recPanel.setVisibility(View.GONE);
        }

        // Phones always anchor the popup to the header. Tablets anchor to the header in portrait
        // and to the tapped view in landscape.
        if (AndroidUtils.isPhone((Context) this)) {
            meetInfoPopup.c(actionBarHeader);
        } else {
            if (AndroidUtils.isPortrait(this))
                meetInfoPopup.c(actionBarHeader);
            else
                meetInfoPopup.c(anchor);
        }
    }

    private void startRecording(View v) {
        MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed()");
        // A missing session ignores the request.
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet == null)
            return;

        // Only when isHost() is true can recording be changed. A paused recording is
        // resumed rather than restarted.
        if (!MeetManager.isHost()) {
            MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed(), not host");
            return;
        }

        if (meet.getRecordingStatus() == RecordingState.RECORDING_PAUSED)
            meet.setRecordingStatus2(RecordingState.RECORDING_RESUMED);
        else
            meet.setRecordingStatus2(RecordingState.RECORDING_STARTED);

        MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed() end");
    }

    /**
     * Only the host can pause. Any current state, even one that is not recording, is set to
     * paused.
     */
    private void pauseRecording(View v) {
        MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed()");
        LiveMeetPresenter meet = MeetManager.getMeetSession();
        if (meet == null)
            return;

        if (!MeetManager.isHost()) {
            MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed(), not host");
            return;
        }
        meet.setRecordingStatus2(RecordingState.RECORDING_PAUSED);
        MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed() end");
    }

    @Subscribe
    public void onBelrazoEvent(Message msg) {
        // Type 117 closes the progress HUD, shows a saved toast and then ends the live session if
        // one exists.
        if (msg.getWhat() == 117) {
            ProgressHud.dismiss2();
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Saved_successfully);

            LiveMeetPresenter meet = MeetManager.getMeetSession();
            if (meet != null)
                meet.endLiveSession2();
        }
    }

    @Override
    public void onPageDisplayed(PageItem item, boolean zoomOut, boolean restored) {

    }

    /**
     * Only the presenter reacts, and only for pages that are not desktop shares. If page sharing
     * is already running, the sharing panel is shown; otherwise sharing of this page starts.
     */
    @Override
    public void onPageFocused(PageItem item) {
        Log.d(TAG, "boardPageCreatedBySelf() begin");
        if (MeetManager.isPresenter() && item != null) {

            boolean isDeskTop = (item.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);

            LiveMeetPresenter meet = MeetManager.getMeetSession();
            if (meet != null && isDeskTop == false) {
                if (meet.isPageSharing())
                    switchToLiveSharing2();
                else {
                    Log.d(TAG, "boardPageCreatedBySelf(), start document sharing...");
                    shareBoardPage(item);
                }
            }
        }
        Log.d(TAG, "boardPageCreatedBySelf() end");
    }

    @Override
    public void onNoPages() {
        // stop sharing once no page is left
        if (sharingFragment != null && !sharingFragment.hasPages()) {
            stopSharing2();
        }
    }

    @Override
    public void onVideoTapped() {
        // Each tap flips the header and footer between shown and hidden.
        onAnnotationToggled(!isHeaderVisible());
    }

    @Override
    public void onPagesReset() {
        // A pages reset toggles the header and footer the same way a video tap does.
        onVideoTapped();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenSleep() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean isHeaderVisible() {
        // A null header counts as not visible, so the next toggle shows it.
        return actionBarHeader != null && actionBarHeader.getVisibility() == View.VISIBLE;
    }

    /**
     * Values stored in the static activityState field by onResume and onPause.
     */
    private static class ActivityState {
        private static final int STATE_RESUME = 1000;

        private static final int STATE_PAUSE = 1001;
    }
}
