/*
 * Runs the full-screen live meeting screen. It finds the header and footer controls, hosts child
 * fragments for the participant grid, shared content, video and chat, and moves a ViewFlipper
 * among three panels: 0 is meet control, 1 is sharing and 2 is video. Button and menu actions go
 * to a LiveMeetPresenter, which calls back through the LiveMeetView methods to update buttons,
 * switch panels and show errors. Most meeting state is read from the LiveMeetManager singleton,
 * and session events go through onSessionStateChanged to choose the panel. onCreate builds the
 * presenter before onViewCreated hands it the view, and onDestroy cleans up both the presenter and
 * the file helper.
 */
package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.coderhour.tooltip.TooltipPopupWindow;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.hardware.MXAudioManager;
import com.belrazo.binder.ui.meet.chat.LiveChatFragment;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.meet.participant.ParticipantGridFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.meet.telephony.DialInFragment;
import com.belrazo.binder.ui.meet.video.E_AVVideoWindowMode;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesEditFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.TagsEditFragment;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.AnimationHelper;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.LocalSMSClient;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class LiveMeetFragment extends MXFragment implements LiveMeetFragmentContainer.MotionEventListener, LiveMeetView,
        ShareFileHelper.OnShareFileCallback, VideoFragment.OnVideoFragmentActionListener,
        LiveChatFragment.OnLiveChatEventListener {
    /**
     * Icepick saves this in onSaveInstanceState from the flipper's displayed child. restorePanel
     * does not read it; it works out the panel again from the meeting state.
     */
    @State
    int mPanelId;
    /**
     * Set by the presenter through setMeetLink. copyMeetLink and sendMeetLinkSms do nothing while
     * it is null or empty, and Icepick keeps it across re-creation.
     */
    @State
    String mMeetLink;
    private static final String TAG = LiveMeetFragment.class.getSimpleName();

    // Activity request codes
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    /**
     * Request codes for startActivityForResult and showAdaptiveUIForResult. onActivityResult
     * matches them before passing every result on to shareFileHelper.
     */
    private static final int RESULT_LOAD_IMAGE = 201;
    private static final int RESULT_SIGNATURE = 202;
    private static final int RESULT_CUSTOM_BUBBLE = 203;

    // Permission request codes
    private static final int PERMISSION_REQUEST_STORAGE = 2;
    /**
     * Permission request codes matched in onRequestPermissionsResult. A grant for storage, audio
     * or camera re-runs the action that asked for it. The phone-state code is only logged.
     */
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 104;
    private static final int PERMISSION_REQUEST_CAMERA = 110;
    private static final int PERMISSION_REQUEST_PHONE_STATE = 116;

    // Share menu items
    private static final int SHARE_PAGES_ID = 3;
    private static final int SHARE_SCREEN_ID = 4;

    // Camera menu items
    private static final int ID_CAMERA_FRONT = 101;
    /**
     * Camera ids (101-103), audio ids (107-110) and voice dialog ids (101-102) share numbers with
     * each other and with the request codes. Each set goes to its own handler, so a value only has
     * to be unique within its own menu.
     */
    private static final int ID_CAMERA_BACK = 102;
    private static final int ID_STOP_MY_VIDEO = 103;

    // Sharing menu items
    private static final int ID_STOP_SHARING = 104;
    private static final int ID_ADD_FILE = 105;
    private static final int ID_STOP_SCREEN_SHARING = 106;

    // Audio option items
    private static final int ID_UNMUTE_MYSELF = 107;
    private static final int ID_MUTE_MYSELF = 108;
    private static final int ID_MUTE_ALL = 109;
    private static final int ID_LEAVE_AUDIO = 110;

    // Voice option dialog items
    private static final int OPTION_ID_START_VOIP = 101;
    private static final int OPTION_ID_START_TELEPHONY = 102;

    // More option menu items
    private static final int MORE_OPTION_PARTICIPANTS = 0;
    /**
     * Keys of the SparseIntArray built in showMoreOptions2. The adapter returns a key as the item
     * id of a row, and onMoreOptionSelected switches on that id.
     */
    private static final int MORE_OPTION_MUTE_ALL = 1;
    private static final int MORE_OPTION_START_RECORD = 2;
    private static final int MORE_OPTION_STOP_RECORD = 3;
    private static final int MORE_OPTION_RESUME_RECORD = 4;
    private static final int MORE_OPTION_COPY_MEET_LINK = 5;
    private static final int MORE_OPTION_SEND_MEET_LINK_SMS = 6;
    private static final int MORE_OPTION_LEAVE_AUDIO = 7;

    // Binder selection action ids
    private static final int ACT_SNAP_PAGE = 118;
    /**
     * Passed as "action_id" in the arguments for SelectBinderFragment to pick what it does with
     * the chosen binder: save the meet, snap a page, copy a file or add a screenshot.
     */
    private static final int ACT_COPY = 124;
    private static final int ACT_SAVE_MEET = 139;
    private static final int ACT_ADD_TO_BINDER = 142;

    /**
     * Computed once when the class is loaded, from the application context, so ApplicationDelegate
     * must already have a context by then. The bottom and top margins come from the same
     * dimension, and updateSpeakerButtonLayout applies them.
     */
    private final static int sideMarginPx = UIDevice.dip2px(ApplicationDelegate.getContext(), 10);
    private final static int bottomMarginPx = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.participants_grid_view_paddingTop);
    private final static int topMarginPx = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.participants_grid_view_paddingTop);

    private TextView meetIdView;

    private ImageButton voiceButton;
    private ProgressBar voiceProgress;

    private ImageButton videoButton;

    private ImageButton sharingButton;

    private ImageButton liveChatButton;
    private ImageButton moreButton;
    private TextView chatBadgeView;

    private View headerView;
    private View footerView;

    private CheckableImageButton speakerButton;

    /**
     * The last value passed to showToolbar. onSharingUISingleTapped toggles from this flag, while
     * toggleToolbar reads the header's visibility instead.
     */
    private boolean toolbarShown;

    /**
     * Child 0 is the meet control panel, child 1 the sharing panel and child 2 the video panel, as
     * used by switchToPanel and onSessionStateChanged.
     */
    private ViewFlipper panelFlipper;

    // The sub-fragments in meet control panel
    private ParticipantGridFragment participantGridFragment;

    private LiveSharingFragment sharingFragment;
    private VideoFragment videoFragment;

    private Button exitButton;

    private LiveMeetPresenter presenter;

    private View chatHolderView;
    /**
     * Flipped by toggleChat and cleared by onChatWindowClosed. While it is true, setChatBadge
     * throws for any positive unread count.
     */
    private boolean chatWindowShown;
    private LiveChatFragment liveChatFragment;
    private View recIndicationView;
    /**
     * Set when annotation starts or a tool is picked, and cleared when annotation ends. While it
     * is true, single taps on the sharing panel do not toggle the toolbar.
     */
    private boolean annotationInProgress;
    /**
     * Filled at most once by fetchRecordingUrl. quitMeet2 hands it to the customizer's
     * recording-URL callback when the meeting ends.
     */
    private String recordingUrl = null;
    /**
     * Set by onEditSignature when no signature path is stored yet. The next successful
     * RESULT_SIGNATURE then inserts the newly saved image once and clears the flag.
     */
    private boolean signaturePending;
    private AlertDialog moreOptionsDialog;
    /**
     * Kept so quitMeet2 can dismiss whichever of these dialogs is still showing when the meeting
     * ends.
     */
    private AlertDialog audioOptionDialog;

    /**
     * Events given to onSessionStateChanged, which chooses the panel from the event and the
     * currently displayed child.
     */
    private enum SessionStateChange{
        kSessionStateChangeVideoJoined(0),
        kSessionStateChangeVideoLeft(1),
        KSessionStateChangeSharingJoined(2),
        KSessionStateChangeSharingLeft(3);
        private int value;
        SessionStateChange(int i) {
            this.value = i;
        }
    }

    /**
     * The camera to open once the CAMERA permission is granted; onRequestPermissionsResult passes
     * it back to startCamera.
     */
    private int pendingCameraId = 0;
    private ShareFileHelper shareFileHelper;
    /**
     * Set once by quitMeet2 so the exit runs only once. It also stops onPause from switching to
     * the floating window after the meeting has ended.
     */
    private boolean meetEnded = false;

    //////////////////////////////////////////////////////////////////////////////
    //  Context Menu operations
    private Button bringToFrontButton;
    private Button editButton;
    private View bringToFrontSplitView;
    private View editSplitView;
    /**
     * The popup views below are created lazily in onShowAnnotContextMenu and
     * onShowBubblePlayIndicator, then reused.
     */
    private PopupWindow playIndicatorPopup;
    private TooltipPopupWindow selectContextTooltip;
    private View annotationContextMenuView;
    private ImageView playIndicatorView;

    /**
     * Looked up by meet id in onCreate and may be null. Each handler that uses it falls back to
     * its built-in behaviour when the controller, or the listener it asks for, is absent.
     */
    private MeetSessionControllerImpl sessionController;

    //////////////////////////////////////////////////////////////////////////////
    //  Implement Fragment methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new presenter is built for each fragment instance. onDestroy cleans it up and sets it
        // to null, and callbacks that null-check it then do nothing.
        presenter = new LiveMeetPresenterImpl();
        presenter.initialize(null);

        // Registered here and unregistered in onDestroy, so the registration lasts the whole
        // lifetime of the fragment rather than of its view.
        BusProvider.getInstance().register(this);

        Icepick.restoreInstanceState(this, savedInstanceState);

        // Only on a fresh creation: if this user is presenting an active screen share, it is
        // paused. onDestroy resumes it when the activity finishes.
        if(null == savedInstanceState){
            if(presenter.isPresenter() && presenter.isScreenShareStarted()){
                presenter.pauseScreenShare(true);
            }
        }

        shareFileHelper = new ShareFileHelper(this, this);

        // The controller is stored under the current meet id and the key "MeetSessionController".
        // It is cast to the implementation class so the config and action-listener getters can be
        // used.
        sessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().
                getObject(LiveMeetManager.getInst().getMeetId(),
                        "MeetSessionController");
    }

    @Override
    public void onShareWhiteboard() {
        if (presenter != null) {
            // The file name is the localized "Whiteboard" string, an underscore, then the local
            // date-time string, so each whiteboard started gets a distinct name.
            String whiteBoardFileName = ApplicationDelegate.getString(R.string.Whiteboard)+"_"+ DateFormatUtil.getLocalDateTimeString(getActivity());
            presenter.startWhiteBoard(whiteBoardFileName);
        }
    }

    @Override
    public void onShareFile(String path) {
        // This and the other ShareFileHelper callbacks below only forward to the presenter. After
        // onDestroy they become no-ops.
        if (presenter != null) {
            presenter.startShareFile(path);
        }
    }

    @Override
    public void onShareVideoFile(ImageProcessor.VideoInfo videoInfo) {
        if(presenter != null){
            presenter.startShareVideoFile(videoInfo);
        }
    }

    @Override
    public void onShareGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String name) {
        if (presenter != null) {
            presenter.startShareGeoLocation(bitmapInfo, name);
        }
    }

    @Override
    public void onShareWebUrl(String idFile, String title) {
        if (presenter != null) {
            presenter.startShareUrlFile(idFile, title);
        }
    }

    @Override
    public void onShareWebNote(String url, String name) {
        if (presenter != null) {
            presenter.startShareWebNote(url, name);
        }
    }

    @Override
    public void onShareBinderFiles(String binderId, List<BinderFile> files) {
        if (presenter != null) {
            presenter.startShareBinderFiles(binderId, files);
        }
    }

    @Override
    public void onShareRemoteDesktopFile(XeAgent agent, Entry folder, UserBinder userBinder) {
        if (presenter != null) {
            presenter.startShareAgentFiles(agent, folder, userBinder);
        }
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads panelFlipper, so this needs onViewCreated to have run. The value is copied before
        // Icepick saves the annotated fields.
        mPanelId = panelFlipper.getDisplayedChild();

        Icepick.saveInstanceState(this, outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored in the base class's mRootView so MXFragment helpers can reach the inflated
        // layout.
        mRootView = inflater.inflate(R.layout.fragment_live_meet, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header and footer views must be found before updateControlVisibility, which
        // null-checks them and reads the presenter created in onCreate.
        initActionBar(view);
        initFooter(view);
        updateControlVisibility();

        toolbarShown = true;

        panelFlipper = (ViewFlipper) view.findViewById(R.id.flipper);

        // The retained child manager keeps child fragments across re-creation. Each child is
        // looked up before it is added, so a re-created view reuses the existing fragment instead
        // of stacking a duplicate.
        final FragmentManager childFragmentManager = super.getRetainedChildFragmentManager();
        // Find or add the participant grid fragment
        participantGridFragment = (ParticipantGridFragment) FragmentUtil.findFragmentById(childFragmentManager,
                R.id.meet_control_container);
        if (participantGridFragment == null) {
            participantGridFragment = new ParticipantGridFragment();
            FragmentUtil.addFragmentById(childFragmentManager, participantGridFragment, null, R.id.meet_control_container);
        }

        // Find or add the sharing fragment
        sharingFragment = (LiveSharingFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.sharing_container);
        if (sharingFragment == null) {
            sharingFragment = new LiveSharingFragment();
            FragmentUtil.addFragmentById(childFragmentManager, sharingFragment, null, R.id.sharing_container);
        }
        // Both listeners are set again on every view creation and cleared in onDestroyView, so the
        // sharing fragment never calls back into a fragment without views.
        sharingFragment.setMotionEventListener(this);
        sharingFragment.setOnLiveSharingEventListener(new AbsLiveSharingFragment.OnLiveSharingEventListener() {
            @Override
            public void onAnnotationStarted() {
                // Annotation hides the toolbar and sets annotationInProgress, so taps on the
                // canvas are not taken as toolbar toggles until onAnnotationEnded.
                showToolbar(false);
                annotationInProgress = true;
            }

            @Override
            public void onAnnotationToolSelected() {
                showToolbar(false);
                annotationInProgress = true;
            }

            @Override
            public void onAnnotationEnded() {
                showToolbar(true);
                annotationInProgress = false;
            }

            @Override
            public void onSnapClick() {
                Log.d(TAG, "onSnapClick");
                // fl_pager_holder holds the page fragment added by onFileShareStarted or
                // startScreenSharingPage. The cast assumes it is a SharingPageFragment, and a snap
                // only starts when both the page and the presenter exist.
                SharingPageFragment pageFragment =
                        (SharingPageFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.fl_pager_holder);
                if (pageFragment != null) {
                    EntityBase page = pageFragment.getCurrentPage();
                    if (presenter != null && page != null) {
                        presenter.startSnap(page);
                    }
                }
            }

            @Override
            public BinderPage getCurrentPage() {
                SharingPageFragment fragment =
                        (SharingPageFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.fl_pager_holder);
                if(fragment != null){
                    return fragment.getSharingPage();
                }
                return null;
            }
        });

        // Init VideoFragment
        videoFragment = (VideoFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.video_container);
        if(videoFragment == null){
            videoFragment = new VideoFragment();
            FragmentUtil.addFragmentById(childFragmentManager, videoFragment, null, R.id.video_container);
        }

        // Init the LiveChat fragment.
        liveChatFragment = (LiveChatFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.livechat_container);
        if (liveChatFragment == null) {
            liveChatFragment = new LiveChatFragment();
            FragmentUtil.addFragmentById(childFragmentManager, liveChatFragment, null, R.id.livechat_container);
        }
        liveChatFragment.setOnLiveChatEventListener(this);

        chatHolderView = view.findViewById(R.id.livechat_holder);
        // Tapping the holder around the chat closes it the same way as the chat's own close event.
        chatHolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatWindowClosed(v);
            }
        });

        speakerButton = (CheckableImageButton) view.findViewById(R.id.toggle_speaker);
        // Starts from the audio manager's current routing, so the toggle matches reality after
        // re-creation.
        speakerButton.setChecked(MXAudioManager.getInstance().isSpeakerphoneOn());
        // Restore the current panel
        restorePanel(savedInstanceState);
        updateSpeakerButtonVisibility();
        speakerButton.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CheckableImageButton button, boolean checked) {
                // Speakerphone on turns auto screen-off off, and off turns it back on.
                LiveMeetManager.getInst().toggleAutoScreenOff(!checked);
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveMeetManager.postMeetLog("[UserAction]mSpeakerToggleBtn clicked");

                if (null != presenter) {
                    presenter.turnonSpeaker(speakerButton.isChecked());
                }
            }
        });


        // Called last, once every view and child fragment exists, because the presenter starts
        // calling the LiveMeetView methods that touch them.
        if(null != presenter){
            presenter.onViewCreate(this);
        }

        // "action_sheet" is the tag every menu builder in this class passes. A fragment left under
        // that tag from before re-creation is found here and, if it has that type, its b() is
        // called.
        Fragment fragment = getFragmentManager().findFragmentByTag("action_sheet");
        if (fragment instanceof com.a.a.a) {
            ((com.a.a.a) fragment).b();
        }
    }

    @Override
    public void onPause() {
        // Only when the activity is finishing: the meet UI is marked inactive and, unless the
        // meeting already ended, the current panel index is handed to the floating window manager
        // so the floating view can show the same panel.
        if(getActivity().isFinishing()) {
            LiveMeetManager.getInst().setMeetUIActive(false);

            if (!meetEnded) {
                // switch to the floating meet window
                MeetFloatingViewMgr.getInstance().switchToFloating(
                        panelFlipper.getDisplayedChild(), getActivity());
            }
        }
        super.onPause();

        // The keep-screen-on flag is cleared here and added in onResume, so the screen stays on
        // only while this screen is in the foreground.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        if(null != presenter){
            // The video status is checked and the UI marked active before the floating window is
            // destroyed, so the full screen takes over from it.
            presenter.checkVideoStatus();
        }

        LiveMeetManager.getInst().setMeetUIActive(true);
        super.onResume();

        // destroy the mini window ...
        MeetFloatingViewMgr.getInstance().destroyFloatView();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // request the system overlay permission
        AndroidUtils.requestSystemAlertPermission(this);

        // Only do this if the fragment is created from scratch ...
        if(savedInstanceState == null && null != presenter) {
            // A host auto-shares location only when nothing is being shared, no pages exist and
            // the session config asks for it. Otherwise auto screen sharing, auto file sharing and
            // auto whiteboard are each checked on their own, so more than one can start.
            if(LiveMeetManager.getInst().isHost() && !LiveMeetManager.getInst().isSharingInProgress()
                    && (LiveMeetManager.getInst().getAllPages() == null || LiveMeetManager.getInst().getAllPages().isEmpty())
                    && sessionController != null && sessionController.getMeetSessionConfig().isAutoShareHostLocation()) {
                shareFileHelper.autoShareLoction();
            } else {
                if (LiveMeetManager.getInst().dsNeedAutoStart()) {
                    Log.i(TAG, "auto start screen sharing.");
                    startScreenSharing();
                }

                if(MXUIFeatureConfig.hasAutoShareFile()){
                    onShareMenuAction(SHARE_PAGES_ID);
                }

                if(MXUIFeatureConfig.hasAutoShareWhiteboard()){
                    onShareWhiteboard();
                }
            }

            // When the provider's user agent equals this fixed string, only the voice dialog
            // decision is made. The early return skips VOIP auto-join, video auto-start, auto
            // recording and the host tag update.
            if ("Belrazo Android".equals(ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())) {
                if (!LiveMeetManager.getInst().audioNeedAutoJoin() && !presenter.isInAudio()) {
                    showVoiceOptionDialog(true);
                }

                return;
            }

            // If not in audio yet, joins VOIP directly when auto-join is configured and otherwise
            // offers the voice option dialog.
            if(!presenter.isInAudio()){
                if (MXUIFeatureConfig.hasAutoJoinVOIP()) {
                    startVoip();
                } else {
                    showVoiceOptionDialog(true);
                }
            }

            if (!LiveMeetManager.getInst().isVideoSessionJoined()) {
                if (MXUIFeatureConfig.hasAutoStartVideo()) {
                    startCamera(MXCamerasUtil.getFrontCameraId());
                }
            }

            // Auto recording starts only from the None state, so an existing or paused recording
            // is left alone.
            if (LiveMeetManager.getInst().getRecordingStatus() == MxSession.RecordingStatus.None &&
                    MXUIFeatureConfig.hasAutoRecording()) {
                LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED);
            }

            if(LiveMeetManager.getInst().isHost()){
                LiveMeetManager.getInst().updateMeetTags();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION:
                if(AndroidUtils.isAndroidM()){
                    if(Settings.canDrawOverlays(getContext())){
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    }else{
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    }
                }
                break;
            case RESULT_LOAD_IMAGE:
                // The picked content is turned into a file path. A null path is only logged and
                // nothing is added.
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    String imagePath = AndroidUtils.getPathForAnnotationImage(getContext(), data);
                    if (imagePath != null) {
                        sharingFragment.addImageAnnotation(imagePath);
                    } else {
                        Log.e(TAG, "The image path is null when add image annotation.");
                    }
                }
                break;
            case RESULT_SIGNATURE:
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    // The signature screen stores the image path in GlobalSettings. When the edit
                    // began without a stored signature, that new image is placed on the page;
                    // saveSignature runs on every OK result either way.
                    if (signaturePending) {
                        String imagePath = GlobalSettings.read("KEY_SIGNATURE_PATH", null);
                        if (imagePath != null) {
                            sharingFragment.addImageAnnotation(imagePath);
                            signaturePending = false;
                        }
                    }
                    sharingFragment.saveSignature();
                }
                break;
            case RESULT_CUSTOM_BUBBLE:
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    // On OK the bubble data comes back in the intent under the same
                    // "BubbleTagData" key that onCreateBubble and onEditBubble put in.
                    BubbleTagData tagData = data.getParcelableExtra("BubbleTagData");
                    sharingFragment.saveAudioBubble(tagData);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        // Every result reaches the helper, including the ones handled above.
        if(shareFileHelper != null){
            shareFileHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if(null != presenter){
            // The presenter is told before the views go away, and the sharing fragment's listeners
            // are then cleared so it cannot call into this fragment after the view is gone.
            presenter.onViewDestroy();
        }
        super.onDestroyView();

        if(sharingFragment != null){
            sharingFragment.setOnLiveSharingEventListener(null);
            sharingFragment.setMotionEventListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors onCreate: a screen share paused there is resumed when the activity is finishing
        // and this user still presents it.
        if(getActivity().isFinishing() && presenter.isPresenter() && presenter.isScreenShareStarted()){
            presenter.resumeScreenShare(true);
        }

        if(presenter != null){
            // Setting these to null makes every later presenter- or helper-guarded callback a
            // no-op.
            presenter.cleanup();
            presenter = null;
        }

        if(shareFileHelper != null){
            shareFileHelper.cleanup();
            shareFileHelper = null;
        }

        // Unregister from the event bus
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////
    //  Implement LiveMeetView methods
    @Override
    public void setMeetId(String id) {
        if (meetIdView != null) {
            // The raw id is formatted for display; nothing happens once the view is destroyed.
            meetIdView.setText(BinderUtil.formatSessionNumber(id));
        }
    }

    @Override
    public void setAudioButtonStatus(SessionRoster roster) {
        Log.d(TAG, "setAudioButtonStatus roster=" + roster);

        // Nothing changes when the view is gone or no roster is given.
        if (voiceButton == null || roster == null) {
            return;
        }

        updateSpeakerButtonVisibility();

        // VOIP Mute shows the muted icon and VOIP Unmute the "on" icon; any other VOIP status
        // leaves the icon as it is. Telephony shows muted or a phone icon. No audio channel shows
        // the audio-off icon.
        if (roster.isInVoipChannel()) {
            Participant.VoipStatus voipStatus = roster.getVoipStatus();
            if (voipStatus == Participant.VoipStatus.Mute) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                voiceButton.setContentDescription("muted");
            } else if (voipStatus == Participant.VoipStatus.Unmute) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_on);
                voiceButton.setContentDescription("unmuted");
            }

        } else if (roster.isInTelephonyChannel()) {
            if (roster.isTelephonyMuted()) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                voiceButton.setContentDescription("muted");
            } else {
                voiceButton.setImageResource(R.drawable.liveshare_phone_on);
                voiceButton.setContentDescription("unmuted");
            }

        } else {
            voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            voiceButton.setContentDescription("audio_off");
        }
    }

    @Override
    public void onMeetLeft() {
        quitMeet2();
    }

    @Override
    public void onMeetLeftFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void setLeaveButton(boolean asHost) {
        // The presenter can report host changes after onDestroyView, when exitButton still holds
        // the old view, so it is checked for null.
        if(exitButton == null){
            // View is destroyed...
            Log.e(TAG, "setLeaveButton(), view is destroyed!");
            return;
        }

        Log.e(TAG, "setLeaveButton(), host={}", asHost);
        if (asHost) {
            exitButton.setText(getString(R.string.End));
        } else {
            exitButton.setText(getString(R.string.Leave));
        }
    }

    @Override
    public void switchToPanel(int panelId) {
        // The speaker button is placed before the panel changes. An unknown id only updates the
        // video icon.
        updateSpeakerButtonLayout(panelId);

        switch (panelId) {
            case 0:
                switchToMeetControl2();
                break;
            case 1:
                // Panel 1 is shown only while sharing is in progress; otherwise the request falls
                // back to the meet control panel.
                if (LiveMeetManager.getInst().isSharingInProgress()) {
                    switchToSharingPanel();
                } else {
                    switchToMeetControl2();
                }
                break;
            case 2:
                switchToVideoPanel2();
                break;
            default:
                break;
        }

        updateVideoButtonIcon();
    }

    private void updateSpeakerButtonLayout(int panelId) {
        if (speakerButton == null) {
            return;
        }

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) speakerButton.getLayoutParams();
        // Panel 0 pins the speaker button bottom-left above the grid padding, and panels 1 and 2
        // pin it top-left. For example, if sideMarginPx is 20 and the padding dimension is 48px,
        // panel 0 gets margins (20, 0, 0, 48) and panel 1 gets (20, 48, 0, 0).
        switch (panelId) {

        case 0:
            flp.setMargins(sideMarginPx, 0, 0, bottomMarginPx);
            flp.gravity = Gravity.LEFT | Gravity.BOTTOM;

            speakerButton.setLayoutParams(flp);
            break;
        case 1:
        case 2:
            flp.setMargins(sideMarginPx, topMarginPx, 0, 0);
            flp.gravity = Gravity.LEFT | Gravity.TOP;

            speakerButton.setLayoutParams(flp);
            break;
        default:
            break;
        }
    }

    @Override
    public void onMeetEnded() {
        quitMeet2();
    }

    private void quitMeet2() {
        // Both onMeetLeft and onMeetEnded lead here, so the meetEnded flag makes the exit run only
        // once.
        if (meetEnded) {
            Log.w(TAG, "quitMeet: already ended!");
            return;
        }

        // The customizer's callback gets the recording URL only if fetchRecordingUrl has stored
        // one.
        if (!meetEnded && MXUICustomizer.getOnRequestMeetRecordingUrlCallback() != null && recordingUrl != null) {
            MXUICustomizer.getOnRequestMeetRecordingUrlCallback().onRequestUrlSuccess(recordingUrl);
        }
        meetEnded = true;

        if (moreOptionsDialog != null && moreOptionsDialog.isShowing()) {
            moreOptionsDialog.dismiss();
        }
        if (audioOptionDialog != null && audioOptionDialog.isShowing()) {
            audioOptionDialog.dismiss();
        }

        // When hosted by another activity this only logs and leaves that activity running. Inside
        // LiveMeetActivity it stops the meet service, clears activities above it in the meet, and
        // finishes, clearing the whole task when this activity is the task root.
        if(!(getActivity() instanceof LiveMeetActivity)){
            Log.i(TAG, "quitMeet(), callback to third party.");
        } else {
            Log.i(TAG, "quitMeet(), finishing...");
            LiveMeetManager.getInst().stopMeetService();

            Navigator.clearTopActivitiesInMeet();
            if(getActivity().isTaskRoot()){
                Navigator.finishAndClearTask(getActivity());
            }else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onPresenterChanged(SessionRoster roster) {
        if (sharingButton != null) {
            final boolean hasSharingFeature = MXUIFeatureConfig.hasShareDocument() || MXUIFeatureConfig.hasShareScreen();
            final boolean isPresenterSet = roster != null;
            final boolean isPresenterMyself = isPresenterSet && roster.isMyself();
            // Visible when a sharing feature is on and the meet is flexible, or, in a non-flexible
            // meet, when this user is presenter. For example, non-flexible with someone else
            // presenting gives GONE, and flexible gives VISIBLE whoever presents.
            final boolean btnVisible = hasSharingFeature && (!LiveMeetManager.getInst().isFlexible() && isPresenterMyself || LiveMeetManager.getInst().isFlexible());
            sharingButton.setVisibility(btnVisible ? View.VISIBLE : View.GONE);
            // Deselected when someone else presents. It is selected only when this user presents
            // with a share already running; otherwise the current state stays.
            if (!isPresenterMyself) {
                setSharingButtonSelected(false);
            } else if (presenter.isFileShareStarted() || presenter.isScreenShareStarted()) {
                setSharingButtonSelected(true);
            }
        }

        if (sharingFragment != null) {
            sharingFragment.refreshAnnotationToolbar();
        }

        showPresenterToast(roster);
    }

    @Override
    public void onHostChanged(boolean asHost) {
        if (null != presenter) {
            // Uses the presenter's own host state rather than the asHost argument.
            setLeaveButton(presenter.isHost());
        }
        updateControlVisibility();
    }

    @Override
    public void onReclaimHostSuccess() {
        setLeaveButton(true);
        updateControlVisibility();
    }

    @Override
    public void onReclaimHostFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onVideoSessionJoinSuccess() {
        // The state change can switch panels, so the icon is refreshed afterwards.
        onSessionStateChanged(SessionStateChange.kSessionStateChangeVideoJoined);
        updateVideoButtonIcon();
    }

    @Override
    public void onVideoSessionJoinFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onVideoSessionLeaveSuccess() {
        onSessionStateChanged(SessionStateChange.kSessionStateChangeVideoLeft);
        updateVideoButtonIcon();
    }

    @Override
    public void onCameraOpened() {
        updateVideoButtonIcon();
    }

    @Override
    public void onCameraClosed() {
        updateVideoButtonIcon();
    }

    @Override
    public void onScreenShareStarted() {
        startScreenSharingPage();
    }

    @Override
    public void onScreenShareEnded() {
        removeSharingPage();
    }

    private void removeSharingPage(){
        // The state change first moves off the sharing panel (to video if joined, else control).
        // Then the page fragment is removed and the button deselected, which can toast when this
        // user was not presenting.
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingLeft);

        Fragment fragment = FragmentUtil.findFragmentById(super.getRetainedChildFragmentManager(),
                R.id.fl_pager_holder);
        if(null != fragment){
            FragmentUtil.removeFragmentById(super.getRetainedChildFragmentManager(),
                    R.id.fl_pager_holder);
        }

        setSharingButtonSelected(false);
    }

    @Override
    public void onFileShareStarted() {
        // Switches to the sharing panel first, then replaces any page fragment with a new one from
        // the file presenting provider. Nothing is added when there is no provider.
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingJoined);

        if(LiveMeetManager.getInst().getFilePresentingProvider() != null){
            Fragment fragment = FragmentUtil.findFragmentById(super.getRetainedChildFragmentManager(),
                    R.id.fl_pager_holder);
            if(fragment != null){
                FragmentUtil.removeFragmentById(super.getRetainedChildFragmentManager(),
                        R.id.fl_pager_holder);
            }

            FragmentUtil.addFragmentById(super.getRetainedChildFragmentManager(),
                    LiveMeetManager.getInst().getFilePresentingProvider().createFilePresentingFragment(),
                    R.id.fl_pager_holder);

            if(sharingFragment != null){
                sharingFragment.refreshAnnotationToolbar();
            }
        }
    }

    @Override
    public void onFileShareEnded() {
        Log.d("LiveMeetFragment", "onFileShareEnded");
        removeSharingPage();
    }

    @Override
    public void onPickImage() {
        // Here a true result from checkSelfPermission leads to a permission request. A grant calls
        // onPickImage again through onRequestPermissionsResult, and the picker then opens for
        // RESULT_LOAD_IMAGE.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
            super.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, PERMISSION_REQUEST_STORAGE);
            return;
        }

        Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickImageIntent.setType("image/*");
        startActivityForResult(pickImageIntent, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onEditSignature() {
        String imagePath = GlobalSettings.read("KEY_SIGNATURE_PATH", null);
        // No stored signature means the signature screen will create one, so signaturePending asks
        // onActivityResult to place that new image.
        if (imagePath == null) {
            signaturePending = true;
        }
        UIDevice.showAdaptiveUIForResult(getActivity(), this, RESULT_SIGNATURE, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SignatureFragment.class.getName(), null);
    }

    @Override
    public void onShowAnnotContextMenu(RectF rectF, ShapeDrawStyle drawStyle, boolean isMultipleSelect) {

        // The context menu view and its four button listeners are built only once. The listeners
        // act on the sharing fragment's current selection at click time.
        if(null == annotationContextMenuView){
            annotationContextMenuView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.popup_annotation_select_context_control, null);

            annotationContextMenuView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharingFragment != null) {
                        sharingFragment.deleteSelectedElement();
                    }
                }
            });

            annotationContextMenuView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharingFragment != null) {
                        sharingFragment.doneSelectedElement();
                    }
                }
            });

            bringToFrontSplitView = annotationContextMenuView.findViewById(R.id.btnBringToFrontSplit);
            editSplitView = annotationContextMenuView.findViewById(R.id.btnEditSplit);
            bringToFrontButton = (Button) annotationContextMenuView.findViewById(R.id.btnBringToFront);
            editButton = (Button) annotationContextMenuView.findViewById(R.id.btnEdit);

            bringToFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharingFragment != null) {
                        sharingFragment.bringSelectedElementToFront();
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharingFragment != null) {
                        sharingFragment.editSelectedElement();
                    }
                }
            });
        }

        // While the tooltip is showing, repeated calls neither move it nor change its buttons.
        if(selectContextTooltip != null && selectContextTooltip.isShowing()){
            return;
        }

        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}",
                rectF, drawStyle, isMultipleSelect);

        // Signature, text and audio-bubble shapes show both bring-to-front and edit. Other shapes
        // never show edit, and hide bring-to-front when several elements are selected.
        if(drawStyle == ShapeDrawStyle.Signature ||
                drawStyle == ShapeDrawStyle.Text ||
                drawStyle == ShapeDrawStyle.AudioBubble){

            bringToFrontButton.setVisibility(View.VISIBLE);
            bringToFrontSplitView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editSplitView.setVisibility(View.VISIBLE);
        } else {
            bringToFrontButton.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            bringToFrontSplitView.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            editButton.setVisibility(View.GONE);
            editSplitView.setVisibility(View.GONE);
        }

        // The tooltip keeps the screen rect it was built with. onHideAnnotSelectContextMenu sets
        // it to null, so the next call builds one at the new selection.
        if(selectContextTooltip == null){
            selectContextTooltip = new TooltipPopupWindow(annotationContextMenuView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).
                    setWindowPosition(4).setRectF(adjustRectToScreen(rectF)).
                    setBackgroundColor(0xFF000000);
        }

        selectContextTooltip.show(getActivity().getWindow().getDecorView());
    }

    /**
     * Only the vertical offset of the sharing fragment is added; x stays the same. For example, a
     * canvas rect top of 100 with the fragment at screen y 200 becomes 300. If sharingFragment is
     * null the offset is 0.
     */
    private RectF adjustRectToScreen(RectF rectF) {
        // the coordinate is relative to annotation canvas, not full screen

        RectF newRect = new RectF(rectF);

        int[] location = new int[2];
        if(sharingFragment != null) {
            sharingFragment.getLocationOnScreen(location);
        }

        newRect.top += location[1];
        newRect.bottom +=  location[1];

        return newRect;
    }

    @Override
    public void onHideAnnotSelectContextMenu() {
        if(selectContextTooltip != null && selectContextTooltip.isShowing()){
            Log.d(TAG, "hideSelectContextMenu()");
            selectContextTooltip.dismiss();
            selectContextTooltip = null;
        }
    }

    @Override
    public void onCreateBubble(Object dataObj) {
        Bundle args = new Bundle();
        // The cast requires dataObj to be a BubbleTagData. The result comes back as
        // RESULT_CUSTOM_BUBBLE.
        args.putParcelable("BubbleTagData", (BubbleTagData) dataObj);
        UIDevice.showAdaptiveUIForResult(getActivity(), this, RESULT_CUSTOM_BUBBLE, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                BubblesFragment.class.getName(), args, BubblesFragment.class.getName());
    }

    @Override
    public void onEditBubble(Object dataObj) {
        Bundle args = new Bundle();
        args.putParcelable("BubbleTagData", (BubbleTagData) dataObj);
        // mIsBubble chooses the bubble editor; otherwise the tag editor opens. Both return through
        // RESULT_CUSTOM_BUBBLE.
        Class clz = ((BubbleTagData) dataObj).mIsBubble ? BubblesEditFragment.class : TagsEditFragment.class;
        UIDevice.showAdaptiveUIForResult(getActivity(), this, RESULT_CUSTOM_BUBBLE, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                clz.getName(), args, clz.getName());
    }

    @Override
    public void onShowBubblePlayIndicator(final boolean isShow, final RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF
                + "]");
        int size = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);

        // The indicator view and popup are created on first use and reused after that.
        if (playIndicatorPopup == null) {
            playIndicatorView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            playIndicatorView.setLayoutParams(lp);
            playIndicatorView.getLayoutParams().height = size;
            playIndicatorView.getLayoutParams().width = size;
            playIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            playIndicatorPopup = new PopupWindow(playIndicatorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The image drawable must be an AnimationDrawable; it animates while shown and stops
        // before dismiss.
        AnimationDrawable backgroundDrawable = (AnimationDrawable) playIndicatorView.getDrawable();
        if (isShow) {
            // Centers the square indicator on the rect. For example, with size 40 the offset is
            // 20, and a screen center of (150, 300) places the popup at (130, 280).
            int offset = size / 2;

            RectF adjustedRectF = adjustRectToScreen(rectF);
            playIndicatorPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                    (int) adjustedRectF.centerX() - offset, (int) adjustedRectF.centerY() - offset);

            backgroundDrawable.start();
        } else {
            backgroundDrawable.stop();
            playIndicatorPopup.dismiss();
        }
    }

    @Override
    public void onSharingPageSwitched() {
        if(sharingFragment != null){
            sharingFragment.refreshAnnotationToolbar();
        }
    }

    public void onSharingUISingleTapped() {
        // While annotating, taps belong to the canvas, so the toolbar keeps its state.
        if(annotationInProgress){
            Log.d(TAG, "onSharingUISingleTapped, annotaion is in progress!");
            return;
        }

        showToolbar(!toolbarShown);
    }

    @Override
    public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
        if(sharingFragment != null){
            sharingFragment.setUndoEnabled(canUndo);
            sharingFragment.setRedoEnabled(canRedo);
        }
    }

    /**
     * Init ActionBar
     */
    private void initActionBar(View view) {
        headerView = view.findViewById(R.id.action_bar_header);
        headerView.setBackgroundColor(OrgBranding.getInstance().getMeetColor());

        exitButton = (Button) view.findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveMeetManager.postMeetLog("[UserAction] Exit button is clicked");
                // A session controller's end-or-leave listener takes over the exit; without one
                // the built-in confirm dialog is shown.
                if (sessionController != null && sessionController.getEndOrLeaveMeetActionListener() != null) {
                    sessionController.getEndOrLeaveMeetActionListener().onAction(view, null);
                } else {
                    showEndMeetDialog(view);
                }
            }
        });

        ImageButton btnSwitchToFloating = (ImageButton) view.findViewById(R.id.btn_switch_to_floating);
        btnSwitchToFloating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a custom listener, the listener runs and the floating window is then opened
                // on the current panel. Without one the activity finishes, and onPause switches to
                // floating because the activity is finishing and the meeting has not ended.
                if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
                    sessionController.getSwitchToFloatingViewActionListener().onAction(view, null);
                    MeetFloatingViewMgr.getInstance().switchToFloating(
                            panelFlipper.getDisplayedChild(), getActivity());
                } else {
                    getActivity().finish();
                }
            }
        });
        if (sessionController != null && !sessionController.getMeetSessionConfig().isMinimizeViewEnabled()) {
            // INVISIBLE rather than GONE keeps the header layout the same.
            btnSwitchToFloating.setVisibility(View.INVISIBLE);
        }

        meetIdView = (TextView) view.findViewById(R.id.tv_call_id);
        meetIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMeetIdClick(view);
            }
        });

        // Hidden at first; updateControlVisibility and setRecordingState show it.
        recIndicationView = headerView.findViewById(R.id.iv_rec_indication);
        recIndicationView.setVisibility(View.GONE);
    }

    private void updateControlVisibility() {
        // Each control is null-checked because this also runs from host-change callbacks.
        if (meetIdView != null) {
            if (!MXUIFeatureConfig.hasMeetID()) {
                meetIdView.setVisibility(View.INVISIBLE);
            } else {
                meetIdView.setVisibility(View.VISIBLE);
            }
        }

        if (recIndicationView != null) {
            // Non-hosts never see the indicator. Hosts see it while recording is STARTED or
            // RESUMED, and the recording URL is fetched. Other statuses leave the visibility
            // unchanged.
            if (!presenter.isHost()) {
                recIndicationView.setVisibility(View.GONE);
            } else {
                MxSessionProvider.MxRecordingStatus status = presenter.getRecordingStatus();
                if (status == MxSessionProvider.MxRecordingStatus.RESUMED || status == MxSessionProvider.MxRecordingStatus.STARTED) {
                    recIndicationView.setVisibility(View.VISIBLE);
                    fetchRecordingUrl();
                }
            }
        }

        if (voiceButton != null) {
            voiceButton.setVisibility((MXUIFeatureConfig.hasTelephony() || MXUIFeatureConfig.hasVOIP()) ? View.VISIBLE : View.GONE);
        }

        if (videoButton != null) {
            // Shown when video is enabled and the user is host or attendee video is allowed.
            videoButton.setVisibility(MXUIFeatureConfig.hasVideo() &&
                    (presenter.isHost() || MXUIFeatureConfig.hasVideoForAttendee()) ? View.VISIBLE : View.GONE);
        }
    }

    private void fetchRecordingUrl() {
        // Fetches only while no URL is stored. A failure is ignored, so a later call tries again.
        if (recordingUrl == null) {
            LiveMeetManager.getInst().fetchMeetRecordingPublicViewUrl(new OnRequestPublicViewUrlCallback() {
                public void onRequestPublicViewUrlSuccess(final String URL, String shareLink, String shareSAPILink) {
                    LiveMeetFragment.this.recordingUrl = URL;
                }

                public void onRequestPublicViewUrlFailed(int errorCode, String errorMsg) {}
            });
        }
    }

    /**
     * Init Footer
     */
    private void initFooter(View view) {
        footerView = view.findViewById(R.id.action_bar_footer);
        footerView.setBackgroundColor(OrgBranding.getInstance().getMeetColor());

        voiceButton = (ImageButton) view.findViewById(R.id.btn_voice);
        voiceProgress = (ProgressBar) view.findViewById(R.id.progress_voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAudioMenu(view);
            }
        });

        videoButton = (ImageButton) view.findViewById(R.id.btn_video);
        videoButton.setImageResource(R.drawable.meet_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraMenu(view);
            }
        });

        liveChatButton = (ImageButton) view.findViewById(R.id.btn_livechat);
        liveChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChat();
            }
        });
        if (!MXUIFeatureConfig.hasChat()) {
            View parentView = view.findViewById(R.id.btn_livechat_wrap);
            parentView.setVisibility(View.GONE);
        }

        chatBadgeView = (TextView) view.findViewById(R.id.tv_badge);

        sharingButton = (ImageButton) view.findViewById(R.id.btn_sharing);
        // Hidden until onPresenterChanged or setSharingButton decides; clicks go to
        // onSharingButtonClick while a share is running and otherwise open the share menu.
        sharingButton.setVisibility(View.GONE);
        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.postMeetLog("[UserAction]onClickSharing");

                boolean reqSuc = presenter.isFileShareStarted() || presenter.isScreenShareStarted();

                if (reqSuc) {
                    onSharingButtonClick(v);
                } else {
                    showShareMenu(v);
                }
            }
        });

        moreButton = (ImageButton) view.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions2(v);
            }
        });
    }

    private void onSharingButtonClick(View v) {
        // The current presenter gets the stop menu, a host is asked whether to force-stop someone
        // else's share, and anyone else sees a warning.
        if (LiveMeetManager.getInst().isPresenter()) {
            showStopSharingMenu();
        } else if (LiveMeetManager.getInst().isHost()) { // notify host may force stop other sharing
            showForceStopSharingDialog();
        } else {
            showSharingWarning();
        }
    }

    private void showSharingWarning() {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Warning_Failed_Since_Others_Is_Sharing);
        // This fragment is the button listener and target, so the click comes back to
        // onClickPositive with this dialog's tag.
        builder.setPositiveButton(R.string.OK, this);
        final AlertDialogFragment dialog = builder.create();
        dialog.setTargetFragment(this, 0);

        super.showDialog(dialog, "start_sharing_warning_dlg");
    }

    //////////////////////////////////////////////////////////////////////////////
    //  Implement LiveMeetView methods
    @Override
    public void setChatBadge(int cnt) throws LiveMeetView.ChatWindowAlreadyShownException{
        // Unread counts must not be shown while the chat is open; the throw tells the caller, and
        // a count of 0 is still allowed.
        if (chatWindowShown && cnt > 0) {
            throw new LiveMeetView.ChatWindowAlreadyShownException("The chat window is already shown!");
        }

        if (chatBadgeView != null) {
            // Zero hides the badge. Counts above 99 show "...", so 100 shows "..." and 5 shows
            // "5".
            chatBadgeView.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
            if (cnt > 99) {
                chatBadgeView.setText("...");
            } else {
                chatBadgeView.setText(String.valueOf(cnt));
            }
        }
    }

    @Override
    public void onChronometerTick(long h, long m, long s) {

    }

    @Override
    public void setMeetLink(String url) {
        mMeetLink = url;
    }

    @Override
    public void setRecordingState(MxSession.RecordingStatus state) {
        Log.d(TAG, "setRecordingStatus(), status={}", state);

        if (recIndicationView == null) {
            return;
        }

        // Started shows the indicator and fetches the URL; Paused and None hide it; any other
        // state leaves it as it is.
        if (state == MxSession.RecordingStatus.Started) {
            recIndicationView.setVisibility(View.VISIBLE);
            fetchRecordingUrl();
        } else if (state == MxSession.RecordingStatus.Paused || state == MxSession.RecordingStatus.None) {
            recIndicationView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSharingButton(boolean show) {
        if (sharingButton != null) {
            final boolean hasSharingFeature = MXUIFeatureConfig.hasShareDocument() || MXUIFeatureConfig.hasShareScreen();
            sharingButton.setVisibility(hasSharingFeature && show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSharingButtonSelected(boolean selected) {
        // The previous state is read so that a change from selected to unselected can show the
        // "host stopped your sharing" toast, but only when this user is no longer presenter.
        final boolean isPreviousSeleclted = sharingButton.isSelected();
        if (sharingButton != null) {
            sharingButton.setSelected(selected);
        }

        if (isPreviousSeleclted && !selected && !LiveMeetManager.getInst().isPresenter()) {
            UIDevice.showToastMessageCenter(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Msg_host_stop_your_sharing));
        }
    }

    @Override
    public void onInviteDone() {
    }

    @Override
    public void onInviteFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void switchToFloating() {
        // Same rule as the header's floating button: a custom listener plus the floating window,
        // or finishing the activity otherwise.
        if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
            sessionController.getSwitchToFloatingViewActionListener().onAction(null, null);
            MeetFloatingViewMgr.getInstance().switchToFloating(
                    panelFlipper.getDisplayedChild(), getActivity());
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onChatWindowClosed(View v) {
        chatWindowShown = false;

        if (chatHolderView != null) {
            chatHolderView.setVisibility(View.GONE);
            // The keyboard is hidden along with the holder so it does not stay up over the
            // meeting.
            AndroidUtils.hideSoftKeyboard(getContext(), chatHolderView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_STORAGE:
            // Each grant re-runs the blocked action: the image picker, VOIP join, or the camera
            // saved in pendingCameraId. A denied microphone shows an alert, and the other denials
            // are dropped.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                onPickImage();
            }
            break;
        case RECORD_AUDIO_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoip();
            } else {
                MXAlertDialog.showAlert(getActivity(), getResources().getString(R.string.You_have_no_privilege_to_use_the_microphone), R.string.OK, null);
            }
            break;
        case PERMISSION_REQUEST_CAMERA:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startCamera(pendingCameraId);
            }
            break;
        case PERMISSION_REQUEST_PHONE_STATE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "READ_PHONE_STATE permission granted.");
            } else {
                Log.w(TAG, "READ_PHONE_STATE permission denied.");
            }
            break;
        }

        // The helper sees every permission result, including the codes handled above.
        if (shareFileHelper != null) {
            shareFileHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    //////////////////////////////////////////////////////////////////////////////
    //  Internal operations

    private void updateVideoButtonIcon() {
        // Three icons: not joined, joined with the user's video on, and joined with it off.
        if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            if (LiveMeetManager.getInst().isMyVideoStarted()) {
                videoButton.setImageResource(R.drawable.meet_video_enabled);
            } else {
                videoButton.setImageResource(R.drawable.meet_video_muted);
            }
        } else {
            videoButton.setImageResource(R.drawable.meet_video);
        }
    }

    private void switchToMeetControl2() {
        Log.d(TAG, "switchToMeetControl()");

        // The flipper changes only when another child is displayed; the toolbar is always shown on
        // the control panel.
        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 0) {
            panelFlipper.setDisplayedChild(0);
        }

        showToolbar(true);
    }

    @Override
    public void onClickUp() {
        if(panelFlipper == null){
            return;
        }

        // Only taps on the sharing panel toggle the toolbar; other panels ignore this event.
        if(panelFlipper.getDisplayedChild() == 1){
            onSharingUISingleTapped();
        }
    }

    @Override
    public void onVideoSingleTapped() {
        toggleToolbar();
    }

    public void showToolbar(boolean show) {
        toolbarShown = show;

        // Showing moves both bars back to 0 and gives the video a bottom margin based on the
        // footer height. Hiding moves each bar out by its own height, sets the margin base to 0
        // and hides the speaker button.
        if (show) {
            AnimationHelper.translateY(headerView, 0, View.VISIBLE);
            AnimationHelper.translateY(footerView, 0, View.VISIBLE);

            refreshVideoLayout(footerView.getHeight());
            updateSpeakerButtonVisibility();

        } else {
            int headerTranslate = headerView.getHeight();
            int footerTranslate = footerView.getHeight();

            AnimationHelper.translateY(headerView, -headerTranslate, View.GONE);
            AnimationHelper.translateY(footerView, footerTranslate, View.GONE);

            refreshVideoLayout(0);
            setSpeakerVisibility(View.GONE);
        }
    }

    private void refreshVideoLayout(int bottomHeight) {
        if (LiveMeetManager.getInst().getVideoScreenView() != null) {
            // Adds a fixed 10 to the base. For example, a 120px footer gives 130 and a hidden
            // toolbar gives 10. The sharing fragment is updated only when a video screen view
            // exists.
            LiveMeetManager.getInst().getVideoScreenView().onUIContainerChanged(bottomHeight + 10);

            if(sharingFragment != null) {
                sharingFragment.refreshVideoUIByBottomMargin(bottomHeight+10);
            }
        }
    }

    private void showCameraMenu(View view) {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        // Joined with video on: offer the opposite camera when more than one exists, plus stop
        // video. Otherwise offer front, plus back when more than one camera exists.
        if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            if (LiveMeetManager.getInst().isMyVideoStarted()) {
                if (MXCamerasUtil.getCameraCount() > 1) {
                    if (LiveMeetManager.getInst().getVideoProvider().getCameraCapture().getCaptureSource() == CameraCapture.VideoCaptureSource.Front) {
                        items.add(new ActionItem(ID_CAMERA_BACK, R.string.Back_Camera));
                    } else {
                        items.add(new ActionItem(ID_CAMERA_FRONT, R.string.Front_Camera));
                    }
                }
                items.add(new ActionItem(ID_STOP_MY_VIDEO, R.string.stop_my_video));

            } else {
                items.add(new ActionItem(ID_CAMERA_FRONT, R.string.Front_Camera));
                if (MXCamerasUtil.getCameraCount() > 1) {
                    items.add(new ActionItem(ID_CAMERA_BACK, R.string.Back_Camera));
                }
            }
        } else {
            items.add(new ActionItem(ID_CAMERA_FRONT, R.string.Front_Camera));
            if (MXCamerasUtil.getCameraCount() > 1) {
                items.add(new ActionItem(ID_CAMERA_BACK, R.string.Back_Camera));
            }
        }

        // On tablets or with the flag off, the items go into a PopupMenu anchored on sharingButton
        // rather than the view passed in, and the item id goes to onCameraMenuAction. Otherwise
        // the same items go through the builder, which passes an index to the same handler.
        if (AndroidUtils.isTablet(getContext()) || !Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(Menu.NONE, item.b(), Menu.NONE, item.c());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onCameraMenuAction(menuItem.getItemId());
                    return false;
                }
            });
            popup.show();
        } else {
            com.a.a.a.c builder = com.a.a.a.a(getContext(), getFragmentManager());
            builder.a(ApplicationDelegate.getString(R.string.Cancel));
            builder.a(true);
            builder.a(new com.a.a.a.a_2() {
                @Override
                public void onDismiss(com.a.a.a actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(com.a.a.a actionSheet, int index) {
                    onCameraMenuAction(index);
                }
            });
            builder.a(items);
            builder.b("action_sheet");
            builder.b();
        }
    }

    private void onCameraMenuAction(int index) {
        // Camera actions need the video fragment; without it nothing happens.
        if (videoFragment == null) {
            return;
        }
        switch (index) {
        case ID_CAMERA_FRONT:
            int frontCamId = MXCamerasUtil.getFrontCameraId();
            // A front camera id of -1 means none was found, so the back camera is used.
            if (frontCamId == -1) {
                frontCamId = MXCamerasUtil.getBackCameraId();
            }
            startCamera(frontCamId);
            break;
        case ID_CAMERA_BACK:
            startCamera(MXCamerasUtil.getBackCameraId());
            break;
        case ID_STOP_MY_VIDEO:
            if(null != presenter){
                presenter.turnoffCamera();
            }
            break;
        }
    }

    private void startCamera(final int camId) {
        // Remembers the camera id so the permission callback can open the same camera after a
        // grant.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            pendingCameraId = camId;
            Log.i(TAG, "Request CAMERA permission.");
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
            }, PERMISSION_REQUEST_CAMERA);
        } else {
            if(null != presenter){
                presenter.turnOnCamera(camId);
            }
        }
    }

    private void switchToVideoPanel2() {
        Log.d(TAG, "switchToVideoPanel()");

        // With video disabled the panel never changes.
        if (!MXUIFeatureConfig.hasVideo()) {
            return;
        }

        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 2) {
            panelFlipper.setDisplayedChild(2);
        }

        // The video panel hides the toolbar, attaches the video window and resets the window to
        // normal mode.
        showToolbar(false);

        if (videoFragment != null) {
            videoFragment.attachVideoWindow();
        }
        if(LiveMeetManager.getInst().getVideoScreenView() != null){
            LiveMeetManager.getInst().getVideoScreenView().setVideoWindowMode(E_AVVideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    private void switchToSharingPanel() {

        // Only the presenter's button is marked as sharing; the panel still switches for everyone.
        if (LiveMeetManager.getInst().isPresenter()) {
            setSharingButtonSelected(true);
        }

        if (panelFlipper != null) {
            int idx = panelFlipper.getDisplayedChild();
            if(idx != 1){
               panelFlipper.setDisplayedChild(1);
            }
        }

        // sharingFragment is used without a null check here, so this must run after onViewCreated
        // has set it.
        sharingFragment.refreshAnnotationToolbar();

        sharingFragment.checkVideoPresentMode();
    }

    private void showAudioMenu(View view) {
        if (presenter == null) {
            Log.w(TAG, "showAudioOptions(), mPresenter cannot be null!");
            return;
        }

        SessionRoster roster = presenter.getMyself();

        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        if (roster == null) {
            return;
        }

        // On telephony no action is taken. In VOIP, a click mutes directly, or unmutes when the
        // user is host or attendees may unmute. With no audio, VOIP starts directly when it is the
        // only option, and otherwise the voice dialog opens.
        if (roster.isInTelephonyChannel()) {
            // no audio options while on telephony
        } else if (roster.isInVoipChannel()) {
            if (roster.isVoipMuted()) {
                if (roster.isHost() || (MXUIFeatureConfig.hasUnmuteForAttendee() && !roster.isHost())) {
                    onAudioOptionSelected(ID_UNMUTE_MYSELF);
                }
            } else {
                onAudioOptionSelected(ID_MUTE_MYSELF);
            }
        } else {
            boolean hasVoip = MXUIFeatureConfig.hasVOIP();
            boolean hasTeleNumber = MXUIFeatureConfig.hasTelephony() && LiveMeetManager.getInst().hasTelephony();
            if (hasVoip && !hasTeleNumber) {
                startVoip();
            } else {
                showVoiceOptionDialog(false);
            }
        }
        if (items.size() > 0) {
            if (AndroidUtils.isTablet(getContext()) || !Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                PopupMenu popup = new PopupMenu(getContext(), sharingButton);
                for (int i = 0; i < items.size(); i++) {
                    ActionItem item = items.get(i);
                    popup.getMenu().add(Menu.NONE, item.b(), Menu.NONE, item.c());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        onAudioOptionSelected(menuItem.getItemId());
                        return false;
                    }
                });
                popup.show();
            } else {
                com.a.a.a.c builder = com.a.a.a.a(getContext(), getFragmentManager());
                builder.a(ApplicationDelegate.getString(R.string.Cancel));
                builder.a(true);
                builder.a(new com.a.a.a.a_2() {
                    @Override
                    public void onDismiss(com.a.a.a actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(com.a.a.a actionSheet, int index) {
                        onAudioOptionSelected(index);
                    }
                });
                builder.a(items);
                builder.b("action_sheet");
                builder.b();
            }
        }
    }

    private void onAudioOptionSelected(int itemId) {
        Log.d(TAG, "onAudioOptionItemClick(), actionId={}", itemId);
        LiveMeetManager.postMeetLog("[User Action] onAudioOptionItemClick actionId=" + itemId);

        switch (itemId) {
        case ID_UNMUTE_MYSELF:
            LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick unmuteSelf");

            if(null != presenter){
                presenter.unmuteMyself();
            }
            break;
        case ID_MUTE_MYSELF:
            LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick muteSelf");

            if(null != presenter){
                presenter.muteMyself();
            }
            break;
            case ID_MUTE_ALL:
                muteAll();
                break;
            case ID_LEAVE_AUDIO:
                LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick leaveAudio");

                if (null != presenter) {
                    presenter.leaveAudioConf();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showVoiceOptionDialog(boolean autoShow) {
        Log.i(TAG, "showVoiceOptionDialog begin");
        if(getActivity() == null){
            Log.w(TAG, "showVoiceOptionDialog: activity destroyed!");
            return;
        }

        // don't show dialog if neither Tele nor VOIP is enabled ...
        boolean showMenu = MXUIFeatureConfig.hasTelephony() || MXUIFeatureConfig.hasVOIP();
        if (!showMenu) {
            return;
        }
        // An automatic show is suppressed when the fragment was opened with a "panel_id" argument.
        if (autoShow && hasPanelIdArgument()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        final ArrayAdapter<String> adapter = buildAudioOptionAdapter(voiceButton, builder);
        // The dialog appears only when at least one option exists. The adapter's item id of the
        // row gives the option id passed to onAudioDialogOption.
        if(adapter.getCount() > 0) {
            builder.setTitle(R.string.Title_Select_Audio_Option);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    int id = (int) adapter.getItemId(which);
                    onAudioDialogOption(id);
                }
            });
            audioOptionDialog = builder.create();
            audioOptionDialog.show();
        }

        Log.i(TAG, "showVoiceOptionDialog end");
    }

    private void onAudioDialogOption(int id) {
        if (id == OPTION_ID_START_VOIP) {
            startVoip();
        } else if (id == OPTION_ID_START_TELEPHONY) {
            showDialInDialog2();
        }
    }

    private ArrayAdapter<String> buildAudioOptionAdapter(View anchor, AlertDialog.Builder builder) {
        SparseIntArray items = new SparseIntArray();
        if (MXUIFeatureConfig.hasVOIP()) {
            items.put(OPTION_ID_START_VOIP, R.string.Call_using_Internet_Audio);
        }
        // Dial-in is offered only when telephony is enabled and the meeting has telephony.
        boolean showTelephony = MXUIFeatureConfig.hasTelephony() && LiveMeetManager.getInst().hasTelephony();
        if (showTelephony) {
            items.put(OPTION_ID_START_TELEPHONY, R.string.Dial_in);
        }

        return AndroidUtils.createArrayAdapter(getActivity(), items, 0);
    }

    private void setSpeakerVisibility(int visibility) {
        if (speakerButton != null) {
            // The speaker toggle is changed only on devices with telephony.
            if (AndroidUtils.hasTelephony(ApplicationDelegate.getContext())) {
                speakerButton.setVisibility(visibility);
            }
        }
    }

    @Override
    public void setSpeakerButtonChecked(boolean checked) {
        if (speakerButton != null) {
            if (AndroidUtils.hasTelephony(ApplicationDelegate.getContext())) {

                if(checked == speakerButton.isChecked()) {
                    // need to re-notify auto screen off status to sdk.
                    LiveMeetManager.getInst().toggleAutoScreenOff(!checked);
                }

                speakerButton.setChecked(checked);
            }
        }
    }

    private void updateSpeakerButtonVisibility() {
        SessionRoster mySelf = LiveMeetManager.getInst().getMyRoster();
        // Visible only while in the VOIP channel on a device with telephony.
        int visibility = (mySelf != null && mySelf.isInVoipChannel()
                && AndroidUtils.hasTelephony(ApplicationDelegate.getContext())) ? View.VISIBLE : View.GONE;
        if (speakerButton != null) {
            speakerButton.setVisibility(visibility);
        }
    }

    private void leaveMeet() {
        if(presenter != null){
            presenter.leaveMeet();
        }
    }

    private void toggleToolbar() {
        boolean show = !isToolbarShown();
        showToolbar(show);
    }

    private boolean isToolbarShown() {
        // Reads the header's visibility rather than toolbarShown.
        return headerView != null && headerView.getVisibility() == View.VISIBLE;
    }

    private void showDialInDialog2() {

        if (getActivity() == null) {
            Log.w(TAG, "showDialInDialog(), the current fragment is detached!");
            return;
        }
        Bundle args = new Bundle();

        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                DialInFragment.class.getName(), args);
    }

    private void showShareMenu(View anchor) {
        if (!MXUIFeatureConfig.hasShareScreen() && !MXUIFeatureConfig.hasShareDocument()) {
            return;
        }
        // Tablets or the disabled flag use a PopupMenu anchored on the passed view. Otherwise the
        // same two choices go through the builder, whose index goes to onShareMenuAction.
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext()) || !Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            PopupMenu popup = new PopupMenu(getContext(), anchor);

            if (MXUIFeatureConfig.hasShareDocument()) {
                popup.getMenu().add(Menu.NONE, SHARE_PAGES_ID, Menu.NONE, R.string.Share_Pages);
            }
            if (MXUIFeatureConfig.hasShareScreen()) {
                popup.getMenu().add(Menu.NONE, SHARE_SCREEN_ID, Menu.NONE, R.string.Share_Screen);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onShareMenuAction(menuItem.getItemId());
                    return false;
                }
            });
            popup.show();
        } else {
            ArrayList<ActionItem> items = new ArrayList<ActionItem>();
            if (MXUIFeatureConfig.hasShareDocument()) {
                items.add(new ActionItem(SHARE_PAGES_ID, R.string.Share_Pages));
            }
            if (MXUIFeatureConfig.hasShareScreen()) {
                items.add(new ActionItem(SHARE_SCREEN_ID, R.string.Share_Screen));
            }

            com.a.a.a.c builder = com.a.a.a.a(getContext(), getFragmentManager());
            builder.a(ApplicationDelegate.getString(R.string.Cancel));
            builder.a(true);
            builder.a(new com.a.a.a.a_2() {
                @Override
                public void onDismiss(com.a.a.a actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(com.a.a.a actionSheet, int index) {
                    onShareMenuAction(index);
                }
            });
            builder.a(items);
            builder.b("action_sheet");
            builder.b();
        }
    }

    private void showStopSharingMenu() {
        if (presenter != null) {
            // A file share takes priority over a screen share when choosing which stop menu to
            // show.
            if (presenter.isFileShareStarted()) {
                showFileSharingMenu();
            } else if (presenter.isScreenShareStarted()) {
                showScreenSharingMenu();
            }
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String dlgTag = dialog.getTag();
        // For force stop, any screen share is ended first, then any file share, and the share menu
        // reopens only after each ends. A failure stops the chain silently.
        if ("force_stop_sharing_dlg".equals(dlgTag)) {
            if (presenter != null) {
                if (presenter.isScreenShareStarted()) {
                    presenter.forceEndScreenSharing(new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void arg) {
                            if (presenter.isFileShareStarted()) {
                                presenter.forceEndFilePresenting(new ApiCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void arg) {
                                        showShareMenu(sharingButton);
                                    }

                                    @Override
                                    public void onFailed(SessionError error) {

                                    }
                                });
                            } else {
                                showShareMenu(sharingButton);
                            }
                        }

                        @Override
                        public void onFailed(SessionError error) {

                        }
                    });
                } else if (presenter.isFileShareStarted()) {
                    presenter.forceEndFilePresenting(new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void arg) {
                            showShareMenu(sharingButton);
                        }

                        @Override
                        public void onFailed(SessionError error) {

                        }
                    });
                } else {
                    showShareMenu(sharingButton);
                }
            }
        } else if ("start_sharing_confirm_dlg".equals(dlgTag)) {
            startScreenSharing();
        }
    }

    private void handleScreenShareMenuAction(View anchor, int itemId) {
        switch (itemId) {
        case ID_STOP_SCREEN_SHARING:
            stopSharing2(true);
            break;
        default:
            break;
        }
    }

    private void handleSharingMenuAction(View anchor, int itemId) {
        switch (itemId) {
        case ID_STOP_SHARING:
            stopSharing2(false);
            break;
        case ID_ADD_FILE:
            // A custom add-files listener replaces the built-in file selector.
            if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
            } else {
                showFileSelector();
            }
            break;
        default:
            break;
        }
    }

    private void stopSharing2(boolean isScreenShare) {
        Log.d(TAG, "stopSharing()");
        if (presenter != null) {
            presenter.stopSharing(isScreenShare);
        }
    }

    private void onShareMenuAction(int itemId) {
        Log.d(TAG, "onShareOptionItemClick(), actionId = {}", itemId);
        switch (itemId) {
        case SHARE_PAGES_ID:
            // Opens the file selector, or the custom listener. Separately, if the presenter has
            // files to save, those existing files are shared again.
            if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
            } else {
                showFileSelector();
            }
            if (presenter != null && presenter.hasFileToSave()) {
                presenter.startShareExistFiles();
            }
            break;
        case SHARE_SCREEN_ID:
            if(presenter != null){
                presenter.startScreenSharing();
            }
            break;
        default:
            break;
        }
    }

    private void showFileSelector() {
        if(shareFileHelper != null) {
            shareFileHelper.showFileSelector(super.getRetainedChildFragmentManager());
        }
    }

    private void showParticipants() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnParticipants");
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ParticipantListFragment.class.getName(), null);
    }

    private void toggleChat() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnChat");

        chatWindowShown = !chatWindowShown;
        // Opening marks messages read before showing the holder; closing also hides the keyboard.
        if (chatWindowShown) {
            if (presenter != null) {
                presenter.markChatMessagesAsRead();
            }
            chatHolderView.setVisibility(View.VISIBLE);
        } else {
            chatHolderView.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getContext(), chatHolderView);
        }
    }

    private void onMeetIdClick(View v) {
    }

    private void startRecording() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnStartRec");

        if (null != presenter) {
            presenter.startRecording();
        }
    }

    private void resumeRecording() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnResumeRec");

        // Resuming issues the same presenter call as starting a recording.
        if (null != presenter) {
            presenter.startRecording();
        }
    }

    private void stopRecording() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnStopRec");

        if (null != presenter) {
            presenter.stopRecording();
        }
    }

    private void showFileSharingMenu() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        // Both items depend on the same flag, so the menu has either both or neither.
        if (MXUIFeatureConfig.hasShareDocument()) {
            items.add(new ActionItem(ID_ADD_FILE, R.string.Add_File));
        }
        if (MXUIFeatureConfig.hasShareDocument()) {
            items.add(new ActionItem(ID_STOP_SHARING, R.string.Stop_Sharing));
        }

        // With no items no menu opens.
        if (items.size() <= 0) {
            return;
        }

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext()) || !Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(Menu.NONE, item.b(), Menu.NONE, item.c());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    handleSharingMenuAction(sharingButton, menuItem.getItemId());
                    return false;
                }
            });
            popup.show();
        } else {
            com.a.a.a.c builder = com.a.a.a.a(getContext(), getFragmentManager());
            builder.a(ApplicationDelegate.getString(R.string.Cancel));
            builder.a(true);
            builder.a(new com.a.a.a.a_2() {
                @Override
                public void onDismiss(com.a.a.a actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(com.a.a.a actionSheet, int index) {
                    handleSharingMenuAction(sharingButton, index);
                }
            });
            builder.a(items);
            builder.b("action_sheet");
            builder.b();
        }
    }

    private void showScreenSharingMenu() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        items.add(new ActionItem(ID_STOP_SCREEN_SHARING, R.string.Stop_Sharing));

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext()) || !Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(Menu.NONE, item.b(), Menu.NONE, item.c());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    handleScreenShareMenuAction(sharingButton, menuItem.getItemId());
                    return false;
                }
            });
            popup.show();
        } else {
            com.a.a.a.c builder = com.a.a.a.a(getContext(), getFragmentManager());
            builder.a(ApplicationDelegate.getString(R.string.Cancel));
            builder.a(true);
            builder.a(new com.a.a.a.a_2() {
                @Override
                public void onDismiss(com.a.a.a actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(com.a.a.a actionSheet, int index) {
                    handleScreenShareMenuAction(sharingButton, index);
                }
            });
            builder.a(items);
            builder.b("action_sheet");
            builder.b();
        }
    }

    private void showForceStopSharingDialog() {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Warning_Stop_Others_Sharing);
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel, this);
        final AlertDialogFragment dialog = builder.create();
        dialog.setTargetFragment(this, 0);

        // The tag is what onClickPositive matches to start the force-stop chain.
        super.showDialog(dialog, "force_stop_sharing_dlg");
    }

    private void onSessionStateChanged(SessionStateChange sessionStateChnage) {
        if(null == sessionStateChnage){
            return;
        }
        // Video joined: re-check the present mode on the sharing panel, else go to video. Video
        // left: re-check on sharing, or go from video to control. Sharing joined: go to 1. Sharing
        // left: go to 2 if video is joined, else 0.
        switch(sessionStateChnage){
            case kSessionStateChangeVideoJoined:{
                if(panelFlipper.getDisplayedChild() == 1){
                    sharingFragment.checkVideoPresentMode();
                } else {
                    switchToPanel(2);
                }
                break;
            }
            case kSessionStateChangeVideoLeft:{
                if(panelFlipper.getDisplayedChild() == 1){
                    sharingFragment.checkVideoPresentMode();
                }else if(panelFlipper.getDisplayedChild() == 2){
                    // switch back to the meet control panel
                    switchToPanel(0);
                }
                break;
            }
            case KSessionStateChangeSharingJoined:{
                switchToPanel(1);
                break;
            }
            case KSessionStateChangeSharingLeft:{
                if (LiveMeetManager.getInst().isVideoSessionJoined()) {
                    switchToPanel(2);
                }else{
                    switchToPanel(0);
                }
                break;
            }
            default:
                break;
        }
    }

    private void restorePanel(Bundle saveInstanceState) {
        int panel;
        // File sharing shows panel 1. During a screen share, the presenter gets video or control
        // rather than the sharing panel, while viewers get 1. Otherwise video if joined, else
        // control.
        if (LiveMeetManager.getInst().isFileSharingStarted()) {
            panel = 1;
        } else if (LiveMeetManager.getInst().isScreenSharingStarted()) {
            if (LiveMeetManager.getInst().isPresenter()) {
                if (LiveMeetManager.getInst().isVideoSessionJoined()) {
                    panel = 2;
                } else {
                    panel = 0;
                }
            } else {
                panel = 1;
            }
        } else if (LiveMeetManager.getInst().isVideoSessionJoined()) {
            panel = 2;
        } else {
            panel = 0;
        }
        switchToPanel(panel);
        // The video window must be attached again after re-creation, both on the video panel and
        // on the sharing panel while video is joined.
        if (panelFlipper.getDisplayedChild() == 2) {
            videoFragment.setNeedAttachVideoWindow(true);
        }

        if (panelFlipper.getDisplayedChild() == 1 && LiveMeetManager.getInst().isVideoSessionJoined()) {
            sharingFragment.setNeedAttachVideoWindow(true);
        }
    }

    private boolean hasPanelIdArgument() {
        Bundle bundle = super.getArguments();
        if (bundle != null) {
            return bundle.containsKey("panel_id");
        }
        return false;
    }

    private void startScreenSharingPage(){
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingJoined);

        // Switches to the sharing panel, then replaces any page fragment with a new screen share
        // fragment. Nothing is added when no provider exists.
        if (LiveMeetManager.getInst().getScreenShareProvider() != null) {
            Fragment fragment = FragmentUtil.findFragmentById(super.getRetainedChildFragmentManager(),
                    R.id.fl_pager_holder);
            if(fragment != null){
                FragmentUtil.removeFragmentById(super.getRetainedChildFragmentManager(),
                        R.id.fl_pager_holder);
            }

            FragmentUtil.addFragmentById(super.getRetainedChildFragmentManager(),
                    LiveMeetManager.getInst().getScreenShareProvider().createScreenShareFragment(),
                    R.id.fl_pager_holder);

            if(sharingFragment != null){
                sharingFragment.refreshAnnotationToolbar();
            }
        }
    }

    private void showEndMeetDialog(View anchor) {
        if (presenter == null) {
            return;
        }

        int positiveId = R.string.End;
        int neutralId = -1;
        int msgId = R.string.Do_you_want_to_end_your_Meet;
        String msg = getString(msgId);

        // Saving is offered only when there are files to save and the feature is enabled; on
        // phones the click handler checks again.
        boolean hasToSave = presenter.hasFileToSave() && MXUIFeatureConfig.hasSaveMeetFile();
        // Tablets: non-hosts confirm "Leave". Hosts without files confirm "End". Hosts with files
        // pick End (leave) or End and Save (save picker).
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) { //tablet
            if (!presenter.isHost()) {
                positiveId = R.string.Leave;
                msgId = R.string.Do_you_want_to_leave_the_Meet;
                msg = getString(msgId);
            } else if (hasToSave) {
                neutralId = R.string.End_and_Save;
            }

            if (neutralId == -1) {
                MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null, getString(msgId), positiveId, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        leaveMeet();
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            } else {
                final ArrayList<Integer> resIds = new ArrayList<Integer>();
                resIds.add(positiveId);
                resIds.add(neutralId);
                MXAlertDialog.showMenuDialog(ApplicationDelegate.getContext(), getString(R.string.Ending_Meet), resIds,
                        new MXAlertDialog.OnMenuDialogListener() {
                            @Override
                            public void onItemClicked(int resourceId) {
                                if (resourceId == resIds.get(0)) {
                                    leaveMeet();
                                } else if (resourceId == resIds.get(1)) {
                                    showSaveBinderPicker();
                                }
                            }

                            @Override
                            public void onCancelled() {
                            }
                        });
            }
        } else { // phone
            // Phones: a host with files gets End and Save as positive, which opens the picker, and
            // End as neutral, which leaves. Otherwise the single positive button leaves.
            if (getActivity() == null) {
                return;
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                        if(presenter != null){
                            if(presenter.hasFileToSave() && presenter.isHost() && MXUIFeatureConfig.hasSaveMeetFile()){
                                showSaveBinderPicker();
                            }else{
                                leaveMeet();
                            }
                        }
                    }
                    else if(which == DialogInterface.BUTTON_NEUTRAL)
                    {
                        leaveMeet();
                    }
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.MXAlertDialog);
            if (presenter.isHost()) {
                builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                if (hasToSave) {
                    builder.setPositiveButton(R.string.End_and_Save, listener);
                    builder.setNeutralButton(R.string.End, listener);
                } else {
                    builder.setPositiveButton(R.string.End, listener);
                }
            } else {
                builder.setMessage(R.string.Do_you_want_to_leave_the_Meet);
                builder.setPositiveButton(R.string.Leave, listener);
            }
            builder.setNegativeButton(R.string.Cancel, listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                }
            });

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    private void startVoip() {
        if (getActivity() == null) {
            Log.w(TAG, "startVoIP(), the current fragment is detached!");
            return;
        }

        // Without RECORD_AUDIO, permission is requested and a grant calls startVoip again.
        // READ_PHONE_STATE is requested without waiting, and the join goes ahead at once.
        if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO,
            }, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
        } else {

            if (AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                Log.i(TAG, "Request PHONE_STATE permission.");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_REQUEST_PHONE_STATE);
            }

            boolean muted = false;

            // Attendees join muted when the config says so; hosts and others join unmuted.
            if(LiveMeetManager.getInst().isAttendee()){
                if(MXUIFeatureConfig.joinMeetWithMuted()){
                    muted = true;
                }
            }

            if(null != presenter){
                presenter.joinAudioConf(muted);
            }

        }
    }

    private void startScreenSharing(){

        if(null != presenter){
            presenter.startScreenSharing();
        }
    }

    //////////////////////////////////////////

    private void showSaveBinderPicker() {
        // No picker is opened while the activity is finishing.
        if (getActivity().isFinishing()) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("action_id", ACT_SAVE_MEET);
        args.putString("action_type", "action_save");
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    @Override
    public void copyCurrentPageTo(EntityBase page) {
        if(page == null){
            return;
        }

        // A BinderFile goes through copyFileToBinder. A BinderPage opens the binder picker with
        // ACT_SNAP_PAGE and a BinderPageVO holding the page id and object id.
        if(page instanceof BinderFile){
            copyFileToBinder((BinderFile)page);

        }else if(page instanceof BinderPage) {
            Bundle args = new Bundle();
            args.putBoolean("only_show_folders", true);
            args.putBoolean("show_create_binder", true);
            args.putBoolean("show_current_binder", false);
            args.putString("action_type", "action_snap_page");
            args.putInt("action_id", ACT_SNAP_PAGE);
            args.putInt("action_module", 1);
            BinderPageVO binderPage = new BinderPageVO();
            binderPage.setItemId(page.getId());
            binderPage.setObjectId(page.getObjectId());
            args.putParcelable("entity", Parcels.wrap(binderPage));

            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        }
    }

    private void copyFileToBinder(BinderFile file) {
        if (file == null)
            return;

        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putString("action_type", "action_snap_page");
        // Same arguments as a page snap except ACT_COPY and a BinderFileVO built from the file.
        args.putInt("action_id", ACT_COPY);
        args.putInt("action_module", 1);
        BinderFileVO binderFile = new BinderFileVO();
        binderFile.setItemId(file.getId());
        binderFile.setObjectId(file.getObjectId());
        args.putParcelable("entity", Parcels.wrap(binderFile));

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    @Override
    public void copyCurrentScreenTo(String screenShotPath, String screenShotThumbnailPath) {
        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putString("action_type", "action_snap_screen");
        args.putInt("action_id", ACT_ADD_TO_BINDER);
        args.putInt("action_module", 1);
        args.putString("screen_bmp_path", screenShotPath);
        args.putString("screen_bmp_thumb_path", screenShotThumbnailPath);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    @Override
    public void onSnapSuccess() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Saved_successfully);
    }

    @Override
    public void onSnapFailed(int errorCode, String reason) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed);
    }

    @Override
    public void toggleAutoScreenOff(boolean enabled) {
        LiveMeetManager.getInst().toggleAutoScreenOff(enabled);
    }

    @Override
    public void enableVoice(boolean enabled) {
        if(enabled){
            // Enabling shows the button only when VOIP or telephony is on; disabling always hides
            // it.
            if(MXUIFeatureConfig.hasVOIP() || MXUIFeatureConfig.hasTelephony()){
                voiceButton.setVisibility(View.VISIBLE);
            }
        }else{
            voiceButton.setVisibility(View.GONE);
        }
    }

    @Override
    @Deprecated
    public void onSoundDevReleased() {
    }

    @Override
    public void showFileConvertFailed() {
        UIDevice.showShortToast(getContext(), R.string.Preview_not_available);
    }

    @Override
    public void onAudioLeft(SessionError error) {

        // A null error means the user left audio normally, so nothing is shown.
        if(error == null){
            return;
        }

        onSessionError(error);
    }

    //////////////////////////////////////////////////////////////////////////////
    //  Internal operations (More option menu)
    private void showMoreOptions2(View v) {
        if (presenter == null) {
            Log.w(TAG, "showMoreOptions(), <mPresenter> cannot be null!!");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        SparseIntArray items = new SparseIntArray();

        if (MXUIFeatureConfig.hasParticipantsList()) {
            items.put(MORE_OPTION_PARTICIPANTS, R.string.Participants);
        }

        SessionRoster me = presenter.getMyself();
        if (me != null) {
            // Mute All is offered to presenters and hosts in either channel. Leave Audio is
            // offered only in VOIP.
            if (me.isInTelephonyChannel()) {
                if (me.isPresenter() || me.isHost()) {
                    items.put(MORE_OPTION_MUTE_ALL, R.string.Mute_All);
                }
            } else if (me.isInVoipChannel()) {
                if (me.isPresenter() || me.isHost()) {
                    items.put(MORE_OPTION_MUTE_ALL, R.string.Mute_All);
                }
                items.put(MORE_OPTION_LEAVE_AUDIO, R.string.Leave_Audio);
            }
        } else {
            Log.i(TAG, "showMoreOptions(), <SessionRoster> me cannot be null!!");
        }

        boolean isHost = presenter.isHost();
        // Recording options appear only for hosts with both flags on: Resume when paused, Stop
        // when started or resumed, otherwise Start.
        if (isHost && Flaggr.getInstance().isEnabled(R.bool.enable_meet_recording) && MXUIFeatureConfig.hasMeetRecording()) {
            //only host has the permission to record meet
            MxSessionProvider.MxRecordingStatus status = presenter.getRecordingStatus();
            if (status == MxSessionProvider.MxRecordingStatus.PAUSED
                    || status == MxSessionProvider.MxRecordingStatus.RESUMED
                    || status == MxSessionProvider.MxRecordingStatus.STARTED) {
                if (status == MxSessionProvider.MxRecordingStatus.PAUSED) {
                    items.put(MORE_OPTION_RESUME_RECORD, R.string.Resume_Record);
                } else {
                    items.put(MORE_OPTION_STOP_RECORD, R.string.stop_record);
                }
            } else {
                items.put(MORE_OPTION_START_RECORD, R.string.Start_Record);
            }
        }

        if(MXUIFeatureConfig.hasMeetLink()) {
            items.put(MORE_OPTION_COPY_MEET_LINK, R.string.Copy_Meet_Link);
        }

        if(MXUIFeatureConfig.hasInviteViaSMS()) {
            items.put(MORE_OPTION_SEND_MEET_LINK_SMS, R.string.SMS_Meet_Link);
        }

        final ArrayAdapter<String> arrayAdapter = AndroidUtils.createArrayAdapter(getActivity(), items, MORE_OPTION_LEAVE_AUDIO);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                // The adapter's item id of the row is the MORE_OPTION key, which
                // onMoreOptionSelected switches on.
                int id = (int) arrayAdapter.getItemId(which);
                onMoreOptionSelected(id);
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        // Kept so quitMeet2 can dismiss it if the meeting ends while it is open.
        moreOptionsDialog = builder.create();
        moreOptionsDialog.show();
    }

    private void onMoreOptionSelected(int id) {
        switch (id) {
        case MORE_OPTION_PARTICIPANTS:
            showParticipants();
            break;
        case MORE_OPTION_MUTE_ALL:
            muteAll();
            break;
        case MORE_OPTION_START_RECORD:
            startRecording();
            break;
        case MORE_OPTION_STOP_RECORD:
            stopRecording();
            break;
        case MORE_OPTION_RESUME_RECORD:
            resumeRecording();
            break;
        case MORE_OPTION_COPY_MEET_LINK:
            copyMeetLink();
            break;
        case MORE_OPTION_SEND_MEET_LINK_SMS:
            sendMeetLinkSms();
            break;
        case MORE_OPTION_LEAVE_AUDIO:
            // Leave Audio reuses the audio option handler.
            onAudioOptionSelected(ID_LEAVE_AUDIO);
            break;
        default:
            break;
        }
    }

    private void muteAll() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnMuteAll");
        if (null != presenter) {
            presenter.muteAll();
        }
    }

    private void copyMeetLink(){
        LiveMeetManager.postMeetLog("[UserAction]clickOnCopyLink");
        // The link is copied only once setMeetLink has given a non-empty value.
        if(!TextUtils.isEmpty(mMeetLink)) {
            ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), mMeetLink);
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        }
    }

    private void sendMeetLinkSms(){
        if(!TextUtils.isEmpty(mMeetLink)) {
            LocalSMSClient.send(getContext(), mMeetLink);
        }
    }

    private void showPresenterToast(SessionRoster presenterRoster) {
        if (presenterRoster != null) {
            // The display name is built from first name, last name, email and name through
            // CoreStringUtil.
            String presenterName = CoreStringUtil.getFullName(presenterRoster.getFirstName(), presenterRoster.getLastName(),
                    presenterRoster.getEmail(), presenterRoster.getName());
            UIDevice.showToastMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.is_presenter_now, presenterName));
        }
    }

    @Override
    public void showAudioProgress() {
        if (voiceProgress != null){
            voiceProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAudioProgress() {
        if (voiceProgress != null){
            voiceProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSessionError(SessionError error){
        // Known error codes map to alerts; any other code is ignored. Code 1031 offers Retry,
        // which rejoins audio unmuted.
        switch (error.getErrorCode()){
            case 3:{
                MXAlertDialog.showAlert(getActivity(), getString(R.string.Proxy_Error_Please_contact_your_admin), null);
                break;
            }
            case 1030: {

                MXAlertDialog.showAlert(
                        getActivity(),
                        getString(R.string.Action_failed_as_another_operation_is_in_progress),
                        null);

                break;
            }
            case 1031: {

                MXAlertDialog.showConfirmDialog(getActivity(), "",
                        getString(R.string.Unlabel_to_join_the_audio_Please_check_your_network),
                        R.string.Retry, new MXAlertDialog.OnConfirmDialogListener() {

                            @Override
                            public void onConfirmed() {

                                if(null != presenter){
                                    presenter.joinAudioConf(false);
                                }
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });

                break;
            }
            case 1033:
            case 1034:
                MXAlertDialog.showAlert(getActivity(), getString(R.string.Unlabel_to_join_the_audio_Please_rejoin_the_audio), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void showToastMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
