/*
 * Runs the full-screen meeting screen. It hosts three fragments: meeting controls, a sharing panel
 * whose class is set statically, and a chat panel. A ViewFlipper switches between a controls panel
 * (child 0) and a sharing panel (child 1), and the header and footer buttons call into the
 * LiveMeetPresenter returned by LiveMeetManager. Methods annotated with k react to share, self,
 * roster, record, board-change and BoardEvent messages by switching panels, updating indicators or
 * finishing. Static helpers start or reopen the activity from other contexts, and
 * switchToFloating2 hands the meeting to LiveMeetManager's floating view when this screen closes
 * during a meeting.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.InviteDialogActivity;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.LiveStatus;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.Participant;
import com.belrazo.binder.board.recording.RecordingState;
import com.belrazo.binder.events.BoardEvent;
import com.belrazo.binder.pagecopy.BasePageCopyFragment;
import com.belrazo.binder.pageview.PageViewFragment;
import com.belrazo.binder.util.AnimationHelper;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.Chronometer;
import com.belrazo.binder.util.ClipboardUtils;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.FilePicker;
import com.belrazo.binder.util.FragmentHelper;
import com.belrazo.binder.util.SmsHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.Indicator;
import com.belrazo.binder.widget.OptionsDialog;

import java.util.ArrayList;
import java.util.List;

import net.a.a.a_2;
import net.a.a.d;

public class LiveMeetActivity extends InviteDialogActivity implements View.OnClickListener,
        CommentsFragment.ChatWindowListener, PageViewFragment.PageSelectionListener {
    private static final String logTag = LiveMeetActivity.class.getSimpleName();

    private MeetControlFragment meetControlFragment;
    private AbsLiveSharingFragment sharingFragment;

    /**
     * Static, so one value serves every instance. onCreate instantiates this class by name on a
     * fresh start, so setSharingPanelClass must have been called before then.
     */
    private static Class<? extends AbsLiveSharingFragment> sharingPanelClass;

    /**
     * Only returns the stored sharing-panel class and creates nothing. onCreate passes its name to
     * Fragment.instantiate.
     */
    public static Class<? extends AbsLiveSharingFragment> createMeetDialog() {
        return sharingPanelClass;
    }

    public static void setSharingPanelClass(Class<? extends AbsLiveSharingFragment> mClass) {
        sharingPanelClass = mClass;
    }

    // UI components
    private ViewFlipper panelFlipper;
    // action bars
    private View actionBarHeader;
    private View actionBarFooter;
    // live chat
    private boolean liveChatShown;
    private CommentsFragment liveChatFragment;

    private ImageButton participantListButton;
    private ImageButton sharingButton;
    private ImageButton voiceButton;

    /**
     * Filled from the "floating_orientation" extra. The values 0 to 7 pick the direction of the
     * exit animation in switchToFloating2, and any other value leaves the default transition.
     */
    private int floatingOrientation = 0;

    private Indicator liveChatIndicator;
    // call ID
    private TextView callIdView;
    // recording related
    private View infoPanelView;
    /**
     * Built on the first showRecordingPopup call and reused afterwards, so the click listeners
     * attached at that point stay in place for later openings.
     */
    private d recordPopup;
    /**
     * Shared buffer passed to Chronometer.formatTime on every tick while the recording popup has a
     * tick listener installed.
     */
    private StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * Becomes true only when onCreate reaches its end. onCreate can finish early when no presenter
     * exists, so onDestroy uses this flag to undo registration only if it actually happened.
     */
    private boolean createdOk;

    /**
     * Static and shared across instances: set to 1000 in onResume and 1001 in onPause, and never
     * reset here.
     */
    public static int lifecycleState;

    private Animation recIndicationAnim;

    /**
     * Read from the intent. When true, finishing this screen in onPause navigates to the parent
     * activity instead of simply dropping back.
     */
    private boolean meetForegroundNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate savedInstanceState=" + savedInstanceState);
        // Cleared before anything else so that an early return below leaves onDestroy with nothing
        // to unregister.
        createdOk = false;
        super.onCreate(savedInstanceState);
        LiveMeetPresenter mi = LiveMeetManager.getPresenter();
        // Without a presenter there is no meeting to show, so the activity finishes before any
        // layout or fragment is created. The rest of the class calls getPresenter() assuming a
        // non-null result.
        if (mi == null) {
            super.finish();
            return;
        }

        if (savedInstanceState == null) {
            // Runs only on a fresh start, not when the activity is recreated with saved state.
            AppContext.prepareForMeet();
        }
        super.setContentView(R.layout.activity_live_meet);
        // Inflated without a parent and kept aside; showRecordingPopup later hands this view to
        // recordPopup as its content.
        infoPanelView = super.getLayoutInflater().inflate(R.layout.meet_info_panel, null);
        recIndicationAnim = AnimationUtils.loadAnimation(this, R.anim.rec_indication_anim);
        mRootView = super.findViewById(R.id.MX_RootView);

        // setup action bars
        setupActionBar();
        setupFooter();

        panelFlipper = (ViewFlipper) super.findViewById(R.id.flipper);

        // On a fresh start the fragments are created and added to their containers. After
        // recreation the fragment manager has already restored them, so only references are looked
        // up; adding new ones would create second instances.
        if (savedInstanceState == null) {
            // Create fragments
            meetControlFragment = new MeetControlFragment();
            FragmentHelper.addFragment(getSupportFragmentManager(), meetControlFragment, null, R.id.meet_control_container);
            // Fragment.instantiate builds the fragment reflectively from the class name, so the
            // configured class needs a public no-argument constructor.
            sharingFragment = (AbsLiveSharingFragment) Fragment.instantiate(this,
                    createMeetDialog().getName());
            FragmentHelper.addFragment(getSupportFragmentManager(), sharingFragment, null, R.id.sharing_container);
            liveChatFragment = new CommentsFragment();
            FragmentHelper.addFragment(getSupportFragmentManager(), liveChatFragment, null, R.id.livechat_container);
        } else {
            // Fragments restored, just obtain references
            meetControlFragment = (MeetControlFragment) FragmentHelper
                    .findFragment(getSupportFragmentManager(), R.id.meet_control_container);
            sharingFragment = (AbsLiveSharingFragment) FragmentHelper
                    .findFragment(getSupportFragmentManager(), R.id.sharing_container);
            liveChatFragment = (CommentsFragment) FragmentHelper.findFragment(getSupportFragmentManager(), R.id.livechat_container);
        }

        // Set listener
        if (liveChatFragment != null) {
            liveChatFragment.setChatWindowListener(this);
        }

        // Set listener
        if (sharingFragment != null) {
            sharingFragment.setPageListener(this);
        }

        // restore panel id
        restorePanel(getIntent(), savedInstanceState);

        // register for events
        LiveMeetEvents.register(this);
        EventBusHolder.getBus().a(this);

        // Extras are read after registration. A missing intent leaves floatingOrientation at 0 and
        // meetForegroundNotification false.
        Intent intent = super.getIntent();
        if (intent != null) {
            // get floating orientation
            floatingOrientation = intent.getIntExtra("floating_orientation", 0);
            meetForegroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
        }

        createdOk = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 1000 marks the resumed state for any code that reads the static field; onPause writes
        // 1001.
        lifecycleState = 1000;
        keepScreenOn();
        // With VoIP enabled, the hardware volume keys control the voice-call stream while this
        // screen is visible.
        if (LiveMeetManager.getAudioSession() != null) {
            if (LiveMeetManager.getAudioSession().isVoipEnabled()) {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
        }
        LiveMeetPresenter mi = LiveMeetManager.getPresenter();
        // Audio is joined on every resume if it is not already joined, and any action the
        // presenter queued runs after that.
        if (!mi.isAudioJoined()) {
            mi.joinAudio(true);
        }
        if (mi.hasPendingAction()) {
            mi.runPendingAction();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = 1001;
        allowScreenOff();
        // Acts only when the activity is really finishing and was opened from the foreground
        // notification. If Up would need a new task, or this is the task root, the parent's back
        // stack is rebuilt and started; otherwise navigateUpTo returns to the existing parent.
        if (super.isFinishing() && meetForegroundNotification) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || super.isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean interupted = false;
        // The sharing fragment gets the first chance at the Back press. A true return consumes it
        // and the activity stays open.
        if (sharingFragment != null) {
            interupted = sharingFragment.handleBackPressed();
        }
        if (interupted) {
            return;
        }

        LiveMeetManager.log("onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the displayed flipper child (0 controls, 1 sharing) under the same "panel_id" key
        // that restorePanel reads.
        outState.putInt("panel_id", panelFlipper.getDisplayedChild());
    }

    @Override
    protected void onDestroy() {
        LiveMeetManager.log("onDestroy()");
        // Hands off to the floating view only on a real finish while a meeting is still in
        // progress, and without asking for permission. A configuration-change destroy keeps the
        // meeting in this screen.
        if (super.isFinishing()) {
            if (LiveMeetManager.isMeetInProgress()) {
                switchToFloating2(false);
            }
        }
        super.onDestroy();
        // Unregisters only if onCreate got past registration; the flag is then cleared so a second
        // pass does nothing.
        if (createdOk) {
            LiveMeetEvents.unregister(this);
            EventBusHolder.getBus().b(this);
            createdOk = false;
        }
        DeviceUtils.hideKeyboard(this, getWindow().getDecorView());
    }

    @Override
    public void onChatWindowClosed(View parentView) {
        // The chat fragment closed itself, so the flag is reset; otherwise the next chat-button
        // press in toggleLiveChat would try to close it again.
        liveChatShown = false;
        View liveChatContainer = super.findViewById(R.id.livechat_container);
        if (liveChatContainer != null) {
            liveChatContainer.setVisibility(View.GONE);
            DeviceUtils.hideKeyboard(this, liveChatContainer);
        }
        // The action bars are shown again, since opening the chat may have slid them away.
        animateActionBars(true);
    }

    @Override
    public void selectPicture() {
        // Delegates to FilePicker with the sharing fragment as the host and the value 8, rather
        // than this activity.
        FilePicker.pick(sharingFragment, 8);
    }

    // -------------------------------------------------------------------------
    // handling events
    // -------------------------------------------------------------------------

    @k
    public void onProcessMeetShareEvent(final LiveMeetEvents.ShareEvent event) {
        LiveMeetPresenter mi = LiveMeetManager.getPresenter();
        // Events can arrive after the meeting has ended; with no presenter they are ignored.
        if (mi == null)
            return;

        int eventId = event.getType();
        switch (eventId) {
        case 517: {
            // Type 517: a participant who is not presenting and is not already on the sharing
            // panel is moved to it. A presenter stays on the current panel.
            if (!mi.isPresenter() && !isSharingPanelShown()) {
                // switch to live sharing screen
                switchToLiveSharing2();
            }
            break;
        }

        case 518: {
            switchToMeetControl2();
            break;
        }

        case 519: {
            // Type 519 carries a Boolean in data. True moves the meeting to the floating view,
            // with permission requests allowed, and closes this screen; false shows the sharing
            // panel. The cast expects a non-null Boolean.
            if ((Boolean) event.data) {
                switchToFloating2(true);
                finish();
            } else {
                switchToLiveSharing2();
            }
            break;
        }

        case 520: {
            // Type 520 returns to the controls panel only when nothing is still being shared, but
            // the "You stopped sharing" message is shown in both cases.
            if (!mi.isSharing()) {
                switchToMeetControl2();
            }
            UiUtils.showMessage(this, getString(R.string.You_stopped_sharing));
            break;
        }
        default:
            break;
        }
    }

    @k
    public void onMeetSelfEvent(final LiveMeetEvents.SelfEvent event) {
        int eventId = event.getType();
        switch (eventId) {
        case 257:
            // Type 257 closes this screen. Type 261 opens the page-copy screen, and any other type
            // is ignored.
            onMeetEnded2();
            break;

        case 261: {
            openPageCopyScreen();
            break;
        }

        default:
            break;
        }
    }

    @k
    public void onRosterEvent(LiveMeetEvents.RosterEvent rosterEvent) {
        int eventId = rosterEvent.getType();
        switch (eventId) {
        case 1028:
            // Type 1028 re-checks the presenter role. A presenter gets the sharing button and is
            // switched to controls; anyone else loses the button.
            if (LiveMeetManager.getPresenter().isPresenter()) {
                sharingButton.setVisibility(View.VISIBLE);
                switchToMeetControl2();
            } else {
                sharingButton.setVisibility(View.GONE);
            }
            break;
        case 1029:
            // Type 1029 carries the new audio status in extra, which drives the voice button icon.
            LiveStatus.AudioStatus newStatus = (LiveStatus.AudioStatus) rosterEvent.extra;
            onMyAudioStatusChange2(newStatus);
            break;
        default:
            break;
        }
    }

    @k
    public void onRecordEvent(LiveMeetEvents.RecordEvent recordEvent) {
        int eventId = recordEvent.getType();
        switch (eventId) {
        case 1281:
            // Type 1281 carries a RecordingState as its data.
            updateRecIndication((RecordingState) recordEvent.getData());
            break;
        default:
            break;
        }
    }

    private void updateRecIndication(RecordingState state) {
        // Called from setupActionBar and from record events, and does nothing until the header has
        // been looked up.
        if (actionBarHeader == null) {
            return;
        }
        View recIndicator = actionBarHeader.findViewById(R.id.iv_rec_indication);
        // Hidden first, so only a started or resumed recording ends up visible. Paused, stopped or
        // a null state all leave it hidden; for example, RECORDING_PAUSED results in GONE.
        recIndicator.setVisibility(View.GONE);

        if (state == RecordingState.RECORDING_STARTED || state == RecordingState.RECORDING_RESUMED) {
            recIndicator.setVisibility(View.VISIBLE);
        } else if (state == RecordingState.RECORDING_PAUSED) {
            recIndicator.setVisibility(View.GONE);
        }
    }

    @k
    public void onBoardEvent(LiveMeetEvents.BoardChangeEvent boardChangeEvent) {
        int eventId = boardChangeEvent.getType();
        switch (eventId) {
        case 778:
            // Type 778 refreshes the chat badge with the presenter's current unread count.
            liveChatIndicator.setNumber(LiveMeetManager.getPresenter().getUnreadChatCount());
            break;
        default:
            break;
        }
    }

    // -------------------------------------------------------------------------
    // UI events
    // -------------------------------------------------------------------------

    // open page copy screen for live meet
    private void openPageCopyScreen() {
        // No new screen is started while this activity is on its way out.
        if (super.isFinishing()) {
            return;
        }

        Bundle args = new Bundle();
        // The page-copy fragment receives the copy flag, the board id, a caller value of 1 and the
        // ids of the shared pages.
        args.putBoolean("copy", true);
        args.putString("board", LiveMeetManager.getPresenter().getBoard().getId());
        args.putInt("caller", 1);

        ArrayList<String> pageIds = new ArrayList<String>();
        List<Page> pages = LiveMeetManager.getPresenter().getSharedPages();
        // A null page list starts nothing. An empty list still opens the screen, with an empty
        // "pages" list.
        if (pages != null) {
            for (Page page : pages) {
                pageIds.add(page.getId());
            }
            args.putStringArrayList("pages", pageIds);
            UiUtils.startFragment(this, MXStackActivity.class, BasePageCopyFragment.class, args);
        }
    }

    public static void startLiveMeet2(Context context) {
        LiveMeetManager.log("LiveMeetActivity::startLiveMeet()");
        // A null context is ignored. FLAG_ACTIVITY_NEW_TASK is needed so that a context that is
        // not an activity can start this screen.
        if (context == null)
            return;
        Intent intent = new Intent(context, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        LiveMeetManager.log("LiveMeetActivity::startLiveMeet() end");
    }

    /**
     * Same as startLiveMeet2, but also sets "liveshare_mode" to false and reports the outcome. It
     * returns false only for a null context.
     */
    public static boolean joinLiveMeet2(Context context) {
        LiveMeetManager.log("LiveMeetActivity::joinLiveMeet()");
        if (context == null)
            return false;

        Intent intent = new Intent(context, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("liveshare_mode", false);
        context.startActivity(intent);
        LiveMeetManager.log("LiveMeetActivity::joinLiveMeet() end");
        return true;
    }

    /**
     * Reopens this screen with the panel to restore and the orientation that switchToFloating2
     * later uses for its exit. Orientation 0 to 7 selects a matching zoom-in entry; for example, 2
     * plays zoom_in_from_west. Any other value keeps the default transition.
     */
    public static void backToMeet2(Activity activity, int prevPanelID, int orientation) {
        if (activity == null)
            return;
        LiveMeetManager.log("LiveMeetActivity::backToMeet(), prevPanelID = " + prevPanelID
                + ", orientation = " +
                orientation);
        Intent intent = new Intent(activity, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("panel_id", prevPanelID);
        intent.putExtra("floating_orientation", orientation);
        activity.startActivity(intent);
        switch (orientation) {
        case 0:
            activity.overridePendingTransition(R.anim.zoom_in_from_north_east, 0);
            break;
        case 1:
            activity.overridePendingTransition(R.anim.zoom_in_from_north_west, 0);
            break;
        case 2:
            activity.overridePendingTransition(R.anim.zoom_in_from_west, 0);
            break;
        case 3:
            activity.overridePendingTransition(R.anim.zoom_in_from_south_west, 0);
            break;
        case 4:
            activity.overridePendingTransition(R.anim.zoom_in_from_south_east, 0);
            break;
        case 5:
            activity.overridePendingTransition(R.anim.zoom_in_from_east, 0);
            break;
        case 6:
            activity.overridePendingTransition(R.anim.zoom_in_from_south, 0);
            break;
        case 7:
            activity.overridePendingTransition(R.anim.zoom_in_from_north, 0);
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; ids that do not match any branch are ignored.
        int id = view.getId();
        if (R.id.btn_exit == id) {
            // Leaves the meeting with no exit listener; closing this screen is left to later
            // events.
            LiveMeetManager.leaveMeet((LiveMeetManager.ExitListener) null);
        } else if (R.id.btn_sharing == id) {
            // The sharing button works as a toggle: when selected, sharing is on and a tap stops
            // it; otherwise the share choices are offered.
            if (sharingButton.isSelected()) {
                stopSharing2();
            } else {
                showShareOptions2(view);
            }
        } else if (R.id.btn_plist == id) {
            openParticipantList();
        } else if (R.id.btn_livechat == id) {
            // The unread count is cleared in the presenter and on the badge before the chat panel
            // is toggled.
            LiveMeetManager.getPresenter().clearUnreadChatCount();
            liveChatIndicator.setNumber(0);
            toggleLiveChat();
        } else if (R.id.btn_switch_to_floating == id) {
            // finish comes first because overridePendingTransition, called inside
            // switchToFloating2, affects the transition of the most recent finish or
            // startActivity.
            super.finish();
            switchToFloating2(false);
        } else if (R.id.btn_voice == id) {
            showAudioOptions(view);
        } else if (R.id.tv_call_id == id) {
            // Tapping the call id opens the meeting info and recording popup.
            showRecordingPopup(view);
        }
    }

    /**
     * Only updates this screen: the button is deselected, and the controls panel is shown when the
     * presenter reports shared type 10000.
     */
    private void stopSharing2() {
        LiveMeetManager.log("LiveMeetActivity::stopSharing()");
        sharingButton.setSelected(false);
        if (LiveMeetManager.getPresenter().getSharedType() == 10000) {
            // switch to meet control
            switchToMeetControl2();
        }
    }

    private boolean isSharingPanelShown() {
        // Child 1 of the flipper is the sharing panel and child 0 is the controls panel.
        return panelFlipper.getDisplayedChild() == 1;
    }

    private void showShareOptions2(View view) {
        // Item ids 3 (pages) and 4 (screen) are the action ids that onShareOptionSelected switches
        // on.
        List<a_2> items = new ArrayList<a_2>();
        items.add(new a_2(3, R.string.Share_Pages));
        items.add(new a_2(4, R.string.Share_Screen));

        // Tablets get a d object with the tapped view passed to its c method; other devices get an
        // OptionsDialog. Both routes end in onShareOptionSelected.
        if (DeviceUtils.isTablet(AppContext.getContext())) {
            LiveMeetManager.log("LiveMeetActivity::showShareOptions(), on tablet");
            d actionPopup = new d(this, 1);
            actionPopup.a(items);
            actionPopup.a(new d.a_2() {
                @Override
                public void a(d source, int position, int actionId) {
                    onShareOptionSelected(actionId);
                }
            });
            actionPopup.c(view);
        } else {
            LiveMeetManager.log("LiveMeetActivity::showShareOptions(), on handset");
            OptionsDialog dialog = new OptionsDialog(this);
            dialog.setItems(items);
            dialog.setOptionListener(new OptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int position, int actionId) {
                    onShareOptionSelected(actionId);
                }
            });
            dialog.show();
        }
    }

    private void onShareOptionSelected(int actionId) {
        LiveMeetManager.log("LiveMeetActivity::onShareOptionItemClick(), actionId = " + actionId);
        switch (actionId) {
        // Screen sharing marks the button only when startScreenShare succeeds and leaves the
        // current panel as it is.
        case 4: {
            if (LiveMeetManager.getPresenter().startScreenShare(true)) {
                sharingButton.setSelected(true);
            }
            break;
        }
        case 3: {
            // Document sharing shows an error on failure. On success it marks the button, shows
            // the sharing panel and notifies the sharing fragment, in that order.
            if (!LiveMeetManager.getPresenter().startDocumentShare()) {
                Log.w(logTag, "Failed to Start DocumentShare");
                UiUtils.showError(this, "Failed to Start DocumentShare");
            } else {
                sharingButton.setSelected(true);
                // switch to live sharing screen
                switchToLiveSharing2();
                if (sharingFragment != null) {
                    sharingFragment.onDocumentShareStarted();
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private void restorePanel(Intent intent, Bundle savedInstanceState) {
        // Starts at 0. Saved state is read first, and the intent's "panel_id" extra only when
        // there is no saved state.
        int targetPanelID = 0;
        if (savedInstanceState != null) {
            targetPanelID = savedInstanceState.getInt("panel_id");
        } else if (intent != null) {
            targetPanelID = intent.getIntExtra("panel_id", 0);
        }

        // Live state overrides the requested panel. While sharing, the sharing panel is shown,
        // except for a presenter sharing their own screen, who gets controls. When nothing is
        // shared, controls are always shown; for example, a saved 1 becomes 0 if sharing has
        // ended.
        if (LiveMeetManager.getPresenter().isSharing()) {
            targetPanelID = 1;

            if (LiveMeetManager.getPresenter().isSharingScreen() && LiveMeetManager.getPresenter().isPresenter()) {
                targetPanelID = 0;
            }
        } else if (targetPanelID != 0) {
            targetPanelID = 0;
        }
        LiveMeetManager.log("LiveMeetActivity::showPanelAccordingTo(), panelID = " + targetPanelID);
        switch (targetPanelID) {
        case 0: {
            panelFlipper.setDisplayedChild(0);
            break;
        }
        case 1: {
            panelFlipper.setDisplayedChild(1);
            // Restoring the sharing panel also selects the sharing button so the toggle in onClick
            // reads as "on".
            sharingButton.setSelected(true);
            break;
        }
        default:
            break;
        }
    }

    private void switchToLiveSharing2() {
        LiveMeetManager.log("LiveMeetActivity::switchToLiveSharing()");
        // The participant-list and sharing buttons act as tabs mirroring the flipper: controls
        // select the former and sharing selects the latter. The null checks allow calls before the
        // views are bound.
        if (participantListButton != null) {
            participantListButton.setSelected(false);
        }
        if (sharingButton != null) {
            sharingButton.setSelected(true);
        }
        if (panelFlipper != null) {
            panelFlipper.setDisplayedChild(1);
        }
    }

    // -------------------------------------------------------------------------
    // action bars
    // -------------------------------------------------------------------------

    private void setupActionBar() {
        LiveMeetPresenter mi = LiveMeetManager.getPresenter();
        // Without a presenter the header stays unbound, and updateRecIndication then returns
        // early.
        if (mi == null)
            return;

        actionBarHeader = super.findViewById(R.id.action_bar_header);
        Button exitButton = (Button) super.findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);
        // Anyone who is not the meeting owner sees "Leave" on the exit button instead of its
        // default text.
        if (!LiveMeetManager.getPresenter().isMeetOwner()) {
            exitButton.setText(getString(R.string.Leave));
        }
        // flip button
        ImageButton floatingBtn = (ImageButton) super.findViewById(R.id.btn_switch_to_floating);
        floatingBtn.setOnClickListener(this);
        // call ID
        callIdView = (TextView) super.findViewById(R.id.tv_call_id);
        callIdView.setOnClickListener(this);
        // The meet key is shown in display format; tapping it opens the recording popup.
        String callId = BoardTitleFormatter.formatMeetKey(mi.getMeetKey());
        callIdView.setText(callId);

        // Sets the indicator from the current state, since record events only report later
        // changes.
        updateRecIndication(mi.getRecordingStatus());
    }

    private void setupFooter() {
        actionBarFooter = super.findViewById(R.id.action_bar_footer);
        // voice button
        voiceButton = (ImageButton) super.findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
        // The voice icon is set from the current audio status right after the button is bound,
        // because onMyAudioStatusChange2 does nothing while voiceButton is null.
        onMyAudioStatusChange2(LiveMeetManager.getPresenter().getAudioStatus());

        // participant list
        participantListButton = (ImageButton) super.findViewById(R.id.btn_plist);
        participantListButton.setOnClickListener(this);

        // sharing button
        sharingButton = (ImageButton) super.findViewById(R.id.btn_sharing);
        sharingButton.setOnClickListener(this);
        // The sharing button is shown only to the presenter, and it starts selected if the
        // presenter is already sharing.
        if (!LiveMeetManager.getPresenter().isPresenter()) {
            sharingButton.setVisibility(View.GONE);
        } else {
            sharingButton.setSelected(LiveMeetManager.getPresenter().isSharing());
        }

        // live chat
        liveChatIndicator = (Indicator) super.findViewById(R.id.btn_livechat);
        // The badge starts with the unread count that built up before this screen opened.
        liveChatIndicator.setup(R.drawable.liveshare_chat, LiveMeetManager.getPresenter().getUnreadChatCount());
        liveChatIndicator.setOnClickListener(this);
    }

    private void openParticipantList() {
        LiveMeetManager.log("LiveMeetActivity::onOpenPariticipantList()");
        UiUtils.startFragmentByName(this, MXStackActivity.class, ParticipantListFragment.class.getName(), null);
    }

    private void switchToMeetControl2() {
        LiveMeetManager.log("LiveMeetActivity::switchToMeetControl()");
        if (participantListButton != null) {
            participantListButton.setSelected(true);
        }
        if (sharingButton != null) {
            sharingButton.setSelected(false);
        }

        // The flipper is only moved when it is not already on controls. The bars are then shown,
        // because they may have been hidden on the sharing panel.
        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 0) {
            panelFlipper.setDisplayedChild(0);
        }
        animateActionBars(true);
    }

    private void switchToFloating2(boolean requestPermIfNeeded) {
        LiveMeetManager.log("LiveMeetActivity::switchToFloating(), isFirstTime = " + requestPermIfNeeded);
        // Passes the current panel (0 or 1) to the floating view so it shows matching content; any
        // other child index shows nothing.
        if (panelFlipper != null) {
            int curPanelID = panelFlipper.getDisplayedChild();
            if (curPanelID == 0) {
                LiveMeetManager.getInstance().showFloating(0, requestPermIfNeeded);
            } else if (curPanelID == 1) {
                LiveMeetManager.getInstance().showFloating(1, requestPermIfNeeded);
            }
        }

        LiveMeetManager.log("LiveMeetActivity::switchToFloating(), mFloatingOrientation = " + floatingOrientation);
        // The exit animation direction follows the same 0 to 7 orientation index that backToMeet2
        // uses for entry, and any other value keeps the default.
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
        }
    }

    private void toggleLiveChat() {
        LiveMeetManager.log("LiveMeetActivity::openLiveChat()");
        // The flag alone tracks visibility. Opening asks for the action bars to hide, which
        // animateActionBars allows only on the sharing panel; closing also hides the keyboard.
        liveChatShown = !liveChatShown;

        View liveChatContainer = super.findViewById(R.id.livechat_container);
        LiveMeetManager.log("LiveMeetActivity::openLiveChat(), shown? " + liveChatShown);
        if (liveChatShown) {
            animateActionBars(false);
            liveChatContainer.setVisibility(View.VISIBLE);
        } else {
            liveChatContainer.setVisibility(View.GONE);
            DeviceUtils.hideKeyboard(this, liveChatContainer);
        }
    }

    private void showAudioOptions(View view) {
        Participant me = LiveMeetManager.getPresenter().getMyself();
        // Nothing is offered when the presenter has no entry for the local participant.
        if (me == null)
            return;

        List<a_2> items = new ArrayList<a_2>();

        // On a phone, only a host or presenter gets Mute All (7). In a VoIP conference the menu
        // adds Unmute (5) or Mute (6) and Leave Audio (8). When not in audio at all, the
        // conference is joined directly and no menu is shown.
        if (me.isOnPhone()) {
            if (me.isHost() || me.isPresenter()) {
                items.add(new a_2(7, R.string.Mute_All));
            }
        } else {
            if (me.isInAudioConf()) {
                if (me.isHost() || me.isPresenter()) {
                    items.add(new a_2(7, R.string.Mute_All));
                }
                if (me.isMuted()) {
                    items.add(new a_2(5, R.string.Unmute));
                } else {
                    items.add(new a_2(6, R.string.Mute));
                }
                items.add(new a_2(8, R.string.Leave_Audio));
            } else {
                LiveMeetManager.getPresenter().joinAudioConference();
            }
        }

        // An empty list shows nothing; for example, a participant on a phone who is neither host
        // nor presenter gets no menu.
        if (items.size() > 0) {
            if (DeviceUtils.isTablet(this)) {
                d actionPopup = new d(this, 1);
                actionPopup.a(items);
                actionPopup.a(new d.a_2() {
                    @Override
                    public void a(d source, int position, int actionId) {
                        onAudioOptionSelected(actionId);
                    }
                });
                actionPopup.c(view);
            } else {
                // assume this is a handset
                OptionsDialog dialog = new OptionsDialog(this);
                dialog.setItems(items);
                dialog.setOptionListener(new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int position, int actionId) {
                        onAudioOptionSelected(actionId);
                    }
                });
                dialog.show();
            }
        }
    }

    private void onAudioOptionSelected(int actionId) {
        if (LiveMeetManager.getPresenter() == null)
            return;

        // Maps each action id from showAudioOptions to the matching presenter call; unknown ids
        // are ignored.
        switch (actionId) {
        case 5: {
            LiveMeetManager.getPresenter().unmuteMe();
            break;
        }
        case 6: {
            LiveMeetManager.getPresenter().muteMe();
            break;
        }
        case 7: {
            LiveMeetManager.getPresenter().muteAll();
            break;
        }
        case 8: {
            LiveMeetManager.getPresenter().leaveAudio();
            break;
        }
        case 9: {
            LiveMeetManager.getPresenter().joinAudio(false);
            break;
        }
        default:
            break;
        }
    }

    private void onMeetEnded2() {
        LiveMeetManager.log("LiveMeetActivity::onMeetEnded()");
        super.finish();
    }

    private void onMyAudioStatusChange2(LiveStatus.AudioStatus newStatus) {
        LiveMeetManager.log("LiveMeetActivity::onMyAudioStatusChange(), new status: " + newStatus);

        // Returns while the footer is not yet bound. A null status shows the audio-off icon.
        if (voiceButton == null)
            return;

        if (newStatus == null) {
            voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            return;
        }

        switch (newStatus) {
        case kAudioConfStatusNone:
            voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            break;
        case kAudioConfStatusOnlined:
            // The online and muted icons change only when VoIP is enabled; otherwise the previous
            // icon stays.
            if (LiveMeetManager.getAudioSession().isVoipEnabled()) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_on);
            }
            break;
        case kAudioConfStatusMuted:
            if (LiveMeetManager.getAudioSession().isVoipEnabled()) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
            }
            break;
        case kAudioConfStatusOfflined:
            voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            break;
        case kTelephonyConfStatusOnlined:
            // Phone audio shows the phone icon and also posts a Command with value 1796.
            voiceButton.setImageResource(R.drawable.liveshare_phone_on);
            LiveMeetEvents.post(new LiveMeetEvents.Command(1796));
            break;
        default:
            break;
        }
    }

    private void animateActionBars(boolean show) {
        // Hiding is allowed only on the sharing panel, so on the controls panel the bars always
        // stay in place. Showing is never blocked.
        if (!show && !isSharingPanelShown()) {
            return;
        }

        if (show) {
            AnimationHelper.slide(actionBarHeader, 0, View.VISIBLE);
            AnimationHelper.slide(actionBarFooter, 0, View.VISIBLE);
        } else {
            // Each bar slides off its own edge by its own height; for example, a 56-pixel header
            // moves to -56 and a 48-pixel footer moves to 48 before becoming GONE.
            int height = actionBarHeader.getHeight();
            int bottom = actionBarFooter.getHeight();
            AnimationHelper.slide(actionBarHeader, -height, View.GONE);
            AnimationHelper.slide(actionBarFooter, bottom, View.GONE);
        }
    }

    // -------------------------------------------------------------------------
    // recording
    // -------------------------------------------------------------------------

    private void showRecordingPopup(View parentView) {
        if (infoPanelView == null)
            return;

        final LiveMeetPresenter liveMeetPresenter = LiveMeetManager.getPresenter();
        if (liveMeetPresenter == null)
            return;

        // The meeting id serves as the link text and as the value copied or sent by SMS.
        String URL = liveMeetPresenter.getMeetId();
        boolean isHost = LiveMeetManager.isHost();

        final CheckableImageButton recButton = (CheckableImageButton) infoPanelView.findViewById(R.id.btn_rec);
        final TextView recStatus = (TextView) infoPanelView.findViewById(R.id.tv_rec_status);
        final View recPanel = infoPanelView.findViewById(R.id.rec_panel);
        final TextView recTime = (TextView) infoPanelView.findViewById(R.id.tv_rec_time);

        final Chronometer chronometer = liveMeetPresenter.getChronometer();
        if (chronometer != null) {
            // A new tick listener is installed on every opening and cleared when recordPopup calls
            // back through d.b.
            chronometer.setTickListener(new Chronometer.TickListener() {
                @Override
                public void onTick(long hours, long minutes, long seconds) {
                    // Black is reset on every tick, so the red colour lasts only while recording
                    // is started or resumed. Paused shows "Paused" followed by the time in black;
                    // any other state shows the time with the start label.
                    recTime.setTextColor(0xff000000);
                    String text = Chronometer.formatTime(timeBuilder, hours, minutes, seconds);
                    // update current reording time
                    RecordingState status = liveMeetPresenter.getRecordingStatus();
                    if (status == RecordingState.RECORDING_PAUSED || status == RecordingState.RECORDING_RESUMED || status == RecordingState.RECORDING_STARTED) {
                        if (status == RecordingState.RECORDING_PAUSED) {
                            recStatus.setText(R.string.Resume_Record);
                            recTime.setText(String.format("%s\u30fb%s", AppContext.getString(R.string.Paused), text));
                        } else {
                            recStatus.setText(R.string.Recording);
                            recTime.setTextColor(0xffff0000);
                            recTime.setText(text);
                        }
                    } else {
                        recStatus.setText(R.string.Start_Record);
                        recTime.setText(text);
                    }
                }
            });
        }

        // Listeners and the link text are attached only when the popup is first built. The copy
        // and SMS listeners use the meeting id read in that first call.
        if (recordPopup == null) {
            recordPopup = new d(this, 1);
            recordPopup.a(new d.b() {
                @Override
                public void a() {
                    if (chronometer != null) {
                        chronometer.setTickListener(null);
                    }
                }
            });

            // URL
            TextView urlTextView = (TextView) infoPanelView.findViewById(R.id.tv_meet_link);
            if (!TextUtils.isEmpty(URL))
                urlTextView.setText(URL);

            recButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPopup.c();
                    // The button's checked state at click time decides the action: checked starts
                    // or resumes recording, and unchecked calls onRecResumePressed, which sets the
                    // paused state.
                    if (recButton.isChecked()) {
                        onRecStartPressed(v);
                    } else {
                        onRecResumePressed(v);
                    }
                }
            });

            Button copyButton = (Button) infoPanelView.findViewById(R.id.btn_copy);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPopup.c();
                    // An empty meeting id copies nothing and shows no toast.
                    if (!TextUtils.isEmpty(URL)) {
                        ClipboardUtils.copyText(AppContext.getContext(), URL);
                        UiUtils.showToast(AppContext.getContext(), R.string.Copy_successfully);
                    }
                }
            });

            Button smsButton = (Button) infoPanelView.findViewById(R.id.btn_sms);
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordPopup.c();
                    if (!TextUtils.isEmpty(URL)) {
                        SmsHelper.sendText(LiveMeetActivity.this, URL);
                    }
                }
            });

            recordPopup.b(infoPanelView);
        }

        // Only the host sees the recording controls. The button is checked for started or resumed,
        // and unchecked for paused or any other state.
        if (isHost) {
            // recording manager
            recPanel.setVisibility(View.VISIBLE);
            RecordingState status = liveMeetPresenter.getRecordingStatus();
            if (status == RecordingState.RECORDING_PAUSED || status == RecordingState.RECORDING_RESUMED || status == RecordingState.RECORDING_STARTED) {
                if (status == RecordingState.RECORDING_PAUSED) {
                    recStatus.setText(R.string.Resume_Record);
                    recButton.setChecked(false);
                } else {
                    recStatus.setText(R.string.Recording);
                    recButton.setChecked(true);
                }
            } else {
                recStatus.setText(R.string.Start_Record);
                recButton.setChecked(false);
            }
        } else {
            recPanel.setVisibility(View.GONE);
        }

        // On large screens and in landscape the header is passed to the popup; in portrait on
        // smaller screens the tapped view is passed instead.
        if (DeviceUtils.isLargeScreen(this)) {
            recordPopup.c(actionBarHeader);
        } else if (DeviceUtils.isLandscape(this)) {
            recordPopup.c(actionBarHeader);
        } else {
            recordPopup.c(parentView);
        }
    }

    private void onRecStartPressed(View view) {
        LiveMeetManager.log("LiveMeetActivity::recStartButtonPressed()");
        LiveMeetPresenter liveMeetPresenter = LiveMeetManager.getPresenter();
        if (liveMeetPresenter == null)
            return;
        // Only the host may change recording; others return after logging.
        if (!LiveMeetManager.isHost()) {
            LiveMeetManager.log("LiveMeetActivity::recStartButtonPressed(), not host");
            return;
        }

        RecordingState status = liveMeetPresenter.getRecordingStatus();
        // A paused recording becomes resumed, and any other state, including null, becomes
        // started.
        if (status == RecordingState.RECORDING_PAUSED) {
            liveMeetPresenter.setRecordingStatus2(RecordingState.RECORDING_RESUMED);
        } else {
            liveMeetPresenter.setRecordingStatus2(RecordingState.RECORDING_STARTED);
        }
        LiveMeetManager.log("LiveMeetActivity::recStartButtonPressed() end");
    }

    private void onRecResumePressed(View view) {
        LiveMeetManager.log("LiveMeetActivity::recResumeButtonPressed()");
        LiveMeetPresenter liveMeetPresenter = LiveMeetManager.getPresenter();
        if (liveMeetPresenter == null)
            return;
        if (!LiveMeetManager.isHost()) {
            LiveMeetManager.log("LiveMeetActivity::recResumeButtonPressed(), not host");
            return;
        }
        // Sets the paused state whatever the current state is; onRecStartPressed later turns
        // paused into resumed.
        liveMeetPresenter.setRecordingStatus2(RecordingState.RECORDING_PAUSED);
        LiveMeetManager.log("LiveMeetActivity::recResumeButtonPressed() end");
    }

    @k
    public void onBelrazoEvent(BoardEvent belrazoEvent) {
        // Only type 184 with Integer data equal to 1 is handled, and only while a presenter
        // exists; other data is ignored.
        if (belrazoEvent.getType() == 184) {
            Object obj = belrazoEvent.getData();
            if (obj instanceof Integer) {
                int errorCode = (Integer) obj;
                if (errorCode == 1
                        && LiveMeetManager.getPresenter() != null) {
                    LiveMeetManager.getPresenter().handleSessionError();
                }
            }
        }
    }

    @Override
    public void onPageSelected(Page page, int position, boolean fromPlayer, boolean fromFullscreenViewer) {

    }

    @Override
    public void onPageRemoved() {
        // Removing the last page ends sharing on this screen through stopSharing2.
        if (LiveMeetManager.getPresenter().getPageCount() == 0) {
            stopSharing2();
        }
    }

    @Override
    public void onPageListChanged() {
        // Same rule as onPageRemoved: an empty page list ends sharing on this screen.
        if (LiveMeetManager.getPresenter().getPageCount() == 0) {
            stopSharing2();
        }
    }

    @Override
    public void onPageTapped(boolean userhit) {
        if(actionBarHeader != null) {
            // A user tap only brings hidden bars back. Any other tap flips the current visibility,
            // but animateActionBars refuses to hide them on the controls panel.
            boolean toggle = actionBarHeader.getVisibility() == View.VISIBLE;
            if (userhit) {
                if (!toggle) {
                    animateActionBars(true);
                }
            } else {
                animateActionBars(!toggle);
            }
        }
    }

    private void keepScreenOn() {
        // Set in onResume and cleared in onPause, so the screen stays awake only while this
        // activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
