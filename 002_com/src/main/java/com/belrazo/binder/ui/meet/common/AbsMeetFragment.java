/*
 * Runs the live meeting screen: it builds the header and footer control bars, hosts the sharing,
 * sharing-pause, video and chat child fragments, and moves a ViewFlipper between its panels (0 and
 * 1 show meeting controls, 2 shows sharing, 3 shows video) as sharing and video start and stop.
 * User actions from buttons, menus and dialogs go either to an action listener registered on the
 * MeetSessionControllerImpl for this meet, when one exists, or to the LiveMeetPresenter in
 * mPresenter. The presenter's results come back through the LiveMeetView callbacks implemented
 * here, which update icons, panels and dialogs. Meeting-wide state is read from the
 * LiveMeetManager singleton rather than kept here, and mPresenter may be null, so each call on it
 * is guarded. A call layout (ringback tone, ripple, keypad) can be laid over the meet container,
 * and mHandler serializes call-state changes, duration ticks and delayed finishing.
 */
package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionsheet.widget.ActionSheetFragment;
import com.coderhour.tooltip.TooltipPopupWindow;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.call.MeetBgCallButton;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.AbsLiveSharingFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetFragmentContainer;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.LiveMeetView;
import com.belrazo.binder.ui.meet.LiveSharingFragment;
import com.belrazo.binder.ui.meet.LiveSharingPauseFragment;
import com.belrazo.binder.ui.meet.ShareFileHelper;
import com.belrazo.binder.ui.meet.VideoFragment;
import com.belrazo.binder.ui.meet.chat.LiveChatFragment;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.meet.participant.ParticipantGridFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.meet.telephony.DialInFragment;
import com.belrazo.mxvideo.IAVProvider.E_AVVideoWindowMode;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pageview.AbsActionPanel;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesEditFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.TagsEditFragment;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.AnimationHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.ui.util.LocalSMSClient;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MXRippleView;
import com.belrazo.common.framework.R;
import com.belrazo.core.ACLManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.audio.MXAudioManager;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.mepsdk.util.PresenceUtil;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public abstract class AbsMeetFragment extends MXFragment implements LiveMeetView,
        ShareFileHelper.OnShareFileCallback, LiveMeetFragmentContainer.onMotionEventListener,
        VideoFragment.OnVideoFragmentActionListener, LiveChatFragment.OnLiveChatEventListener,
        KeypadView.OnKeypadListener, View.OnClickListener, ParticipantGridFragment.OnSingleTapListener,
        AbsLiveSharingFragment.ActionPanelHelper {

    private static final String TAG = AbsMeetFragment.class.getSimpleName();
    /**
     * Target of the meeting actions started here (sharing, audio, video, recording, lock, leave).
     * It may be null; onDestroy cleans it up and clears it, after which every guarded call becomes
     * a no-op.
     */
    protected LiveMeetPresenter mPresenter;

    /**
     * Call layout inflated by onCallViewCreated and added to mMeetContainer. isCallUi tests
     * whether it is still attached, and onCallUserExceed detaches it when the participant grid
     * takes its place.
     */
    private ViewGroup callContainer;

    @State
    int mPanelId;

    //controls
    private TextView mTvMeetId;
    /**
     * Camera button: updateVideoButton picks its icon from whether my video is running, and a tap
     * opens showVideoOptionMenu.
     */
    protected ImageButton mBtnVideo;
    protected ImageButton mBtnSharing;
    /**
     * Audio button: setAudioButtonStatus picks its icon from my roster's VoIP or telephony channel
     * and mute state, unless a host callback has taken over the button.
     */
    protected ImageButton mBtnAudio;
    /**
     * Spinner beside the audio button, shown by showAudioProgress and hidden by hideAudioProgress.
     */
    private ProgressBar mProgressAudio;
    private ImageButton mBtnEndMeet;
    protected ImageButton mBtnSpeaker;
    private ImageButton mBtnLiveChat;
    /**
     * Unread chat count badge; setChatBadge hides it at zero and shows "..." above 99.
     */
    private TextView mTvBadge;
    //header bar
    private View mHeaderBar;
    //footer bar
    private View mFooterBar;

    /**
     * Panels are addressed by child index: 0 and 1 are the meeting-control views picked by
     * switchToMeetControl, 2 is sharing and 3 is video. Code here compares getDisplayedChild with
     * these literal indices, so reordering the layout's children changes which panel each branch
     * means.
     */
    private ViewFlipper mFlipper;
    /**
     * The three child fragments below are looked up in the retained child FragmentManager before a
     * new one is created, so a recreated view reuses the existing instances instead of stacking
     * duplicates.
     */
    private LiveSharingFragment mSharingFragment;
    private LiveSharingPauseFragment mSharingPauseFragment;
    private VideoFragment mVideoFragment;

    private ImageButton mBtnMore;

    /**
     * Holder for the chat fragment; toggleChatWindow shows or hides it, and a click on the holder
     * itself closes the chat.
     */
    private View mLiveChatHolder;
    private LiveChatFragment mLiveChatFragment;
    /**
     * Recording indicator in the header; it starts invisible and is set by refreshUI and
     * setRecordingState.
     */
    private View mIvRecIndication;
    /**
     * Lock indicator in the header, set by refreshUI from isMeetLocked and by showLockIndication.
     */
    private View mIvLockIndication;

    /**
     * Buttons and separators of the annotation context menu; onShowAnnotContextMenu chooses their
     * visibility for each selection.
     */
    private Button mBtnBringToFront;
    private Button mBtnEdit;
    private View mBtnBringToFrontSplit;
    private View mBtnEditSplit;

    /**
     * Opens file pickers and forwards their results; created in onCreate only after the
     * application delegate is initialized, and cleaned up and cleared in onDestroy.
     */
    protected ShareFileHelper mShareHelper;
    /**
     * Last value passed to setControlsVisible. canShow reports it to the sharing fragment, and
     * single taps on the grid or sharing view invert it; toggleControls reads the header's real
     * visibility instead.
     */
    private boolean mControlsVisible;

    /**
     * Public view URL of the recording, fetched at most once by fetchRecordingUrl while recording.
     * quitMeet passes it to the customizer's recording-URL callback only when both exist.
     */
    private String mRecordingUrl = null;

    /**
     * Package-private so MoreOptionsClickListener can store the more-options dialog here, which
     * lets quitMeet dismiss it when the meet ends.
     */
    AlertDialog mMeetDialog;
    /**
     * Audio join dialog from showVoiceOptionDialog, kept so quitMeet can dismiss it if still
     * showing.
     */
    private AlertDialog mVoiceOptionDialog;
    /**
     * True while the chat holder is visible; setChatBadge throws for a positive unread count while
     * it is set.
     */
    private boolean mChatShown;

    /**
     * Set when recording starts; quitMeet puts it into the quit broadcast under key_is_recording
     * and then resets it.
     */
    private boolean mIsRecording = false;
    /**
     * Set by the first quitMeet call so later end or leave notifications return early, and checked
     * in onDestroy so a meet being quit is not moved to the floating window.
     */
    private boolean mIsQuitting = false;

    /**
     * Tooltip for the selected annotation. onHideAnnotSelectContextMenu clears it, so the next
     * show builds a new window positioned at the new selection.
     */
    private TooltipPopupWindow mSelectContextMenu;
    /**
     * Set when the signature editor opens with no stored signature path, so the result for request
     * code 202 also inserts the newly saved signature as an image annotation.
     */
    private boolean mPendingSignatureEdit;
    /**
     * Meeting link from setMeetLink, kept across recreation by Icepick; copying and sending it by
     * SMS do nothing while it is null or empty.
     */
    @State
    String mMeetLink;
    /**
     * True between the sharing fragment's annotation start and end callbacks; onSharingSingleTap
     * ignores taps while it is set, so drawing does not toggle the bars.
     */
    private boolean mIsAnnotating;
    /**
     * Inflated once on the first context-menu request and reused afterwards.
     */
    private View mAnnotContextMenuView;
    /**
     * Popup holding the animated play indicator for audio bubbles, created lazily by
     * onShowBubblePlayIndicator.
     */
    private PopupWindow mBubbleIndicatorWindow;
    private ImageView mBubbleIndicatorView;
    private View mChatBtnContainer;
    /**
     * Blocks a second image picker: set when the picker launches and cleared by any result for
     * request code 201, successful or not.
     */
    private boolean mIsPickingImage;
    /**
     * Organization id from setOrgId, sent in the quit broadcast under key_org_id.
     */
    private String mOrgId;
    /**
     * Title bar inflated from a ViewStub in onHeaderBarCreated; stays null when the stub is absent
     * or inflation throws, so every use checks it.
     */
    private View mTitleLayout;

    /**
     * When the application delegate is not initialized this returns before restoring state,
     * leaving mShareHelper and mMeetController null and the instance not retained; their later
     * uses check for null. Otherwise the controller is looked up by meet id under the key
     * MeetSessionController, which makes any listeners the host app registered for this meet
     * reachable, and setRetainInstance(true) keeps this instance, with its presenter and helpers,
     * across configuration changes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ApplicationDelegate.isInitialized()) {
            return;
        }

        // Restores mPanelId and mMeetLink; with a null bundle the fields keep their defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);
        mShareHelper = new ShareFileHelper(this, mPermissionHelper, this);
        mMeetController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_live_meet, container, false);
        return mRootView;
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mFlipper is bound in onViewCreated, so this relies on the view existing whenever state
        // is saved.
        mPanelId = mFlipper.getDisplayedChild();
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Each share entry point first checks isSharingBlocked, true only when someone else is
     * presenting, and shows a warning dialog instead of starting. The whiteboard name is the
     * localized Whiteboard string, an underscore, then the local date-time string of this device.
     */
    @Override
    public void onShareWhiteboard() {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            String name = ApplicationDelegate.getString(R.string.Whiteboard) + "_"
                    + DateFormatUtil.getLocalDateTimeString(getActivity());
            mPresenter.startWhiteBoard(name);
        }
    }

    /**
     * Same guard as the whiteboard; the local path is passed to the presenter unchanged, and
     * nothing happens when there is no presenter.
     */
    @Override
    public void onShareFile(String filePath) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareFile(filePath);
        }
    }

    @Override
    public void onShareVideoFile(ImageProcessor.VideoInfo videoInfo) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareVideoFile(videoInfo);
        }
    }

    @Override
    public void onShareGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String title) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareGeoLocation(bitmapInfo, title);
        }
    }

    @Override
    public void onShareWebUrl(String url, String title) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareUrlFile(url, title);
        }
    }

    @Override
    public void onShareWebNote(String title, String content) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareWebNote(title, content);
        }
    }

    /**
     * Shares the chosen files of one binder as a single request, after the same sharing guard.
     */
    @Override
    public void onShareBinderFiles(String binderId, List<BinderFile> files) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareBinderFiles(binderId, files);
        }
    }

    /**
     * Shares an entry from a remote desktop agent, after the same sharing guard.
     */
    @Override
    public void onShareRemoteDesktopFile(XeAgent agent, Entry entry) {
        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }
        if (mPresenter != null) {
            mPresenter.startShareAgentFiles(agent, entry);
        }
    }

    /**
     * Binds the header controls; onViewCreated calls it before refreshUI, which reads the meet id
     * view and the indicators found here. The header background comes from the organization's meet
     * navigation color.
     */
    private void onHeaderBarCreated(View view) {
        mHeaderBar = view.findViewById(R.id.action_bar_header);
        mHeaderBar.setBackgroundColor(OrgBranding.getInstance().getMeetNavBgColor());

        mBtnMore = (ImageButton) view.findViewById(R.id.btn_more);
        mBtnMore.setOnClickListener(new MoreOptionsClickListener(this));

        // With a floating-view listener registered, the listener is told first and the meet then
        // moves to the floating window, carrying the current panel index so it can be restored;
        // with no listener the activity just finishes.
        ImageButton btnSwitch = (ImageButton) view.findViewById(R.id.btn_switch_to_floating);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeetController != null && mMeetController.getSwitchToFloatingViewActionListener() != null) {
                    mMeetController.getSwitchToFloatingViewActionListener().onAction(v, null);
                    MeetFloatingViewMgr.getInstance().switchToFloating(mFlipper.getDisplayedChild(), getActivity());
                } else {
                    getActivity().finish();
                }
            }
        });
        // INVISIBLE keeps the button's space in the header. The check only runs when a controller
        // exists; without one the button stays visible.
        if (mMeetController != null && !mMeetController.getMeetSessionConfig().isMinimizeViewEnabled()) {
            btnSwitch.setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.title_layout);
        // The stub is filled with the meet title layout; a RuntimeException from inflate is logged
        // and leaves mTitleLayout null.
        ViewStub vsTitle = (ViewStub) view.findViewById(R.id.vsTitle);
        if (vsTitle != null) {
            vsTitle.setLayoutResource(R.layout.layout_meet_title);
            try {
                mTitleLayout = vsTitle.inflate();
            } catch (RuntimeException e) {
                Log.w(TAG, "onHeaderBarCreated: <layout_meet_title> not found!");
            }
        }

        // The title starts hidden; setControlsVisible shows it only when controls are visible and
        // no call is in progress, and onCallUserExceed shows it.
        if (mTitleLayout != null) {
            mTitleLayout.setVisibility(View.GONE);
        }

        mTvMeetId = (TextView) view.findViewById(R.id.tv_call_id);
        if (mTvMeetId != null) {
            mTvMeetId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNoOpClick(v);
                }
            });
        }

        // Recording state is not known yet; refreshUI and setRecordingState set the real
        // visibility.
        mIvRecIndication = view.findViewById(R.id.iv_rec_indication);
        if (mIvRecIndication != null) {
            //init only
            mIvRecIndication.setVisibility(View.INVISIBLE);
        }

        mIvLockIndication = view.findViewById(R.id.iv_lock_indication);
        if (mIvLockIndication != null) {
            mIvLockIndication.setVisibility(View.INVISIBLE);
        }

        mTvMeetTime = (TextView) view.findViewById(R.id.meet_info_time);

        mBtnLiveChat = (ImageButton) view.findViewById(R.id.btn_livechat);
        mBtnLiveChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChatWindow();
            }
        });

        // The whole chat button container is removed from layout (GONE) when the session config
        // disables chat.
        mChatBtnContainer = view.findViewById(R.id.chat_btn_container);
        if (mChatBtnContainer != null) {
            mChatBtnContainer.setVisibility(isChatEnabled() ? View.VISIBLE : View.GONE);
        }

        mTvBadge = (TextView) view.findViewById(R.id.tv_badge);
    }

    /**
     * Chat counts as enabled when there is no controller or no session config; only an explicit
     * config can turn it off.
     */
    private boolean isChatEnabled() {
        if (mMeetController != null &&
                mMeetController.getMeetSessionConfig() != null) {
            return mMeetController.getMeetSessionConfig().isChatEnabled();
        }
        return true;
    }

    /**
     * Binds the footer controls. The host-app callbacks at the end receive the audio and speaker
     * buttons after their default listeners are attached.
     */
    private void onFooterBarCreated(View view) {
        mFooterBar = view.findViewById(R.id.action_bar_footer);

        mBtnAudio = (ImageButton) view.findViewById(R.id.btn_voice);
        mProgressAudio = (ProgressBar) view.findViewById(R.id.progress_voice);
        mBtnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioOptionMenu(v);
            }
        });

        RelativeLayout layoutSpeaker = (RelativeLayout) view.findViewById(R.id.layout_speaker);
        mBtnSpeaker = (ImageButton) view.findViewById(R.id.btn_speaker);

        // Refreshes the audio manager's speaker listeners when a manager exists, before the button
        // state is set below.
        if (LiveMeetManager.getInst().getMXAudioManager() != null) {
            LiveMeetManager.getInst().getMXAudioManager().updateSpeakerListeners();
        }

        // Only the enabled state is set here; the speaker icon image comes from
        // onSpeakerStateUpdated.
        setSpeakerIcon();
        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click inverts the manager's current state: speakerphone on is forced off and
                // off is forced on. With no audio manager the click only logs.
                LiveMeetManager.postMeetLog("[UserAction]mSpeakerToggleBtn clicked");
                MXAudioManager audioManager = LiveMeetManager.getInst().getMXAudioManager();
                if (audioManager != null) {
                    boolean isSpeakerOn = !audioManager.isSpeakerphoneOn();
                    Log.i(TAG, "onClick: changed to {}", isSpeakerOn);
                    audioManager.forceSpeakerOn(isSpeakerOn);
                }
           }
        });

        mBtnEndMeet = (ImageButton) view.findViewById(R.id.btn_end_meet);
        mBtnEndMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndMeetClick(v);
            }
        });

        mBtnVideo = (ImageButton) view.findViewById(R.id.btn_video);
        // default camera off
        mBtnVideo.setImageResource(R.drawable.meet_video_muted);
        mBtnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoOptionMenu(mBtnVideo);
            }
        });

        // While a file or screen share is running, the click goes to onShareButtonClick, which
        // offers presenter, host or warning actions; with no share running it offers the new-share
        // menu.
        mBtnSharing = (ImageButton) view.findViewById(R.id.btn_sharing);
        mBtnSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.postMeetLog("[UserAction]onClickSharing");
                if (isFileSharing() || isScreenSharing()) {
                    onShareButtonClick(v);
                } else {
                    showShareOptionMenu(mBtnSharing);
                }
            }
        });

        // Once a host callback has been given the audio or speaker button, setAudioButtonStatus
        // and setSpeakerIcon return early and leave that button's appearance to the host.
        if (mMeetController != null && mMeetController.getOnAudioButtonCreatedCallback() != null) {
            mMeetController.getOnAudioButtonCreatedCallback().onCompleted(mBtnAudio);
        }

        if (mMeetController != null && mMeetController.getOnSpeakerButtonCreatedCallback() != null) {
            mMeetController.getOnSpeakerButtonCreatedCallback().onCompleted(mBtnSpeaker);
        }
    }

    /**
     * A host end-or-leave listener replaces all built-in handling. Otherwise, in a call with a
     * saveable file (and the save feature on) the user is asked first, in a call without one the
     * ringback stops and the meet ends at once, and outside a call the confirmation always shows.
     */
    private void onEndMeetClick(View v) {
        LiveMeetManager.postMeetLog("[UserAction] Exit button is clicked");
        if (mMeetController != null && mMeetController.getEndOrLeaveMeetActionListener() != null) {
            mMeetController.getEndOrLeaveMeetActionListener().onAction(v, null);
        } else {
            if (LiveMeetManager.getInst().isInCall()) {
                if (hasFileToSave() && MXUIFeatureConfig.hasSaveMeetFile()) {
                    endMeetWithConfirm(v);
                } else {
                    stopRingbackTone();
                    endOrLeaveMeet();
                }
            } else {
                endMeetWithConfirm(v);
            }
        }
    }

    /**
     * canSave is computed once to choose labels, but the click listeners re-check hasFileToSave,
     * isHost and the feature at click time. Tablets with an activity get an AlertDialog; tablets
     * without one fall back to MXAlertDialog on the application context; phones without an
     * activity show nothing.
     */
    private void endMeetWithConfirm(View view) {
        boolean canSave = hasFileToSave() && MXUIFeatureConfig.hasSaveMeetFile();
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            if (getActivity() != null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive opens the save-to-binder chooser only for a host with a
                        // saveable file and the save feature, otherwise it ends or leaves; neutral
                        // (present only as End beside End and Save) ends without saving; negative
                        // just dismisses.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (hasFileToSave() && isHost() && MXUIFeatureConfig.hasSaveMeetFile()) {
                                showSaveToBinderDialog();
                            } else {
                                endOrLeaveMeet();
                            }
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            endOrLeaveMeet();
                        }
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
                // Host with a file to save: Ending_Meet with End and Save plus End. Host without:
                // End only. Attendee: Leave only. Cancel is added for all three.
                if (isHost()) {
                    if (canSave) {
                        builder.setMessage(R.string.Ending_Meet);
                        builder.setPositiveButton(R.string.End_and_Save, listener);
                        builder.setNeutralButton(R.string.End, listener);
                    } else {
                        builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                        builder.setPositiveButton(R.string.End, listener);
                    }
                } else {
                    builder.setMessage(R.string.Do_you_want_to_leave_meet_room);
                    builder.setPositiveButton(R.string.Leave, listener);
                }
                builder.setNegativeButton(R.string.Cancel, listener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                builder.create().show();
            } else {
                // saveTextId stays -1 unless the user is host and canSave, and -1 selects a
                // one-button confirm. For example, an attendee gets confirmTextId Leave and the
                // leave-room message, while a host with a saveable file gets a two-item menu.
                int confirmTextId = R.string.End;
                int saveTextId = -1;
                int messageId = R.string.Do_you_want_to_end_your_Meet;
                getString(messageId);
                if (!isHost()) {
                    confirmTextId = R.string.Leave;
                    messageId = R.string.Do_you_want_to_leave_meet_room;
                    getString(messageId);
                } else if (canSave) {
                    saveTextId = R.string.End_and_Save;
                }
                if (saveTextId == -1) {
                    MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                            getString(messageId), confirmTextId, new MXAlertDialog.OnConfirmDialogListener() {
                                @Override
                                public void onConfirmed() {
                                    endOrLeaveMeet();
                                }

                                @Override
                                public void onCancelled() {
                                }
                            });
                } else {
                    // Item 0 is the end label and item 1 is End and Save; onItemClicked compares
                    // the clicked id with these resource ids, so the first ends and the second
                    // opens the save chooser.
                    final ArrayList<Integer> items = new ArrayList<>();
                    items.add(Integer.valueOf(confirmTextId));
                    items.add(Integer.valueOf(saveTextId));
                    MXAlertDialog.showMenuDialog(ApplicationDelegate.getContext(),
                            getString(R.string.Ending_Meet), items, new MXAlertDialog.OnMenuDialogListener() {
                                @Override
                                public void onItemClicked(int itemId) {
                                    if (itemId == items.get(0).intValue()) {
                                        endOrLeaveMeet();
                                    } else if (itemId == items.get(1).intValue()) {
                                        showSaveToBinderDialog();
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }
                            });
                }
            }
        } else if (getActivity() != null) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (hasFileToSave() && isHost() && MXUIFeatureConfig.hasSaveMeetFile()) {
                            showSaveToBinderDialog();
                        } else {
                            endOrLeaveMeet();
                        }
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        endOrLeaveMeet();
                    }
                    dialog.dismiss();
                }
            };
            // Same dialog as on tablets, except that a host always sees the
            // Do_you_want_to_end_your_Meet message, with or without the save option.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            if (isHost()) {
                builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                if (canSave) {
                    builder.setPositiveButton(R.string.End_and_Save, listener);
                    builder.setNeutralButton(R.string.End, listener);
                } else {
                    builder.setPositiveButton(R.string.End, listener);
                }
            } else {
                builder.setMessage(R.string.Do_you_want_to_leave_meet_room);
                builder.setPositiveButton(R.string.Leave, listener);
            }
            builder.setNegativeButton(R.string.Cancel, listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * Package-private and final so SharingCallback can test it; false when there is no presenter.
     */
    final boolean isFileSharing() {
        return mPresenter != null && mPresenter.isFileShareStarted();
    }

    private boolean isScreenSharing() {
        return mPresenter != null && mPresenter.isScreenShareStarted();
    }

    private boolean isSharingBlocked() {
        return mPresenter != null && !mPresenter.isPresenter() &&
                (mPresenter.isFileShareStarted() || mPresenter.isScreenShareStarted());
    }

    /**
     * Re-derives header indicators and the fallback audio and video icons from feature config and
     * presenter state; called after the bars are bound and again on host changes.
     */
    private void refreshUI() {
        // refresh 'mTvMeetId'
        if (mTvMeetId != null) {
            if (!MXUIFeatureConfig.hasMeetID()) {
                mTvMeetId.setVisibility(View.INVISIBLE);
            } else {
                mTvMeetId.setVisibility(View.VISIBLE);
            }
        }

        // refresh 'mIvRecIndication'
        if (mIvRecIndication != null) {
            // STARTED or RESUMED shows the indicator and starts the one-time URL fetch; PAUSED,
            // any other status or null hides it.
            MxSessionProvider.MxRecordingStatus status = getRecordingStatus();
            if (status == MxSessionProvider.MxRecordingStatus.RESUMED || status == MxSessionProvider.MxRecordingStatus.STARTED) {
                mIvRecIndication.setVisibility(View.VISIBLE);
                // fetch the recording's public view URL
                fetchRecordingUrl();
            } else {
                mIvRecIndication.setVisibility(View.INVISIBLE);
            }
        }

        // refresh 'mIvLockIndication'
        if (mIvLockIndication != null) {
            mIvLockIndication.setVisibility(isMeetLocked() ? View.VISIBLE : View.INVISIBLE);
        }

        // Only forces the muted icons when the presenter reports no support; when supported, the
        // icons are left to setAudioButtonStatus and updateVideoButton.
        if (mPresenter != null && !mPresenter.isVoIPSupported()) {
            mBtnAudio.setImageResource(R.drawable.liveshare_audio_muted);
        }

        if (mPresenter != null && !mPresenter.isVideoSupported()) {
            mBtnVideo.setImageResource(R.drawable.meet_video_muted);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Header and footer are bound before refreshUI because it reads the views they find;
        // mFlipper is bound only afterwards, and refreshUI does not use it.
        onHeaderBarCreated(view);
        onFooterBarCreated(view);
        refreshUI();
        mControlsVisible = true;

        mFlipper = (ViewFlipper) view.findViewById(R.id.flipper);
        // The retained child manager keeps the child fragments across view recreation, which is
        // why each is looked up by container id before a new one is added.
        final FragmentManager childFragmentManager = getRetainedChildFragmentManager();
        mMeetContainer = (ViewGroup) view.findViewById(R.id.meet_control_container);
        mSharingFragment = (LiveSharingFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.sharing_container);
        if (mSharingFragment == null) {
            mSharingFragment = new LiveSharingFragment();
            FragmentUtil.addFragmentById(childFragmentManager, mSharingFragment, null, R.id.sharing_container);
        }
        mSharingFragment.setMotionEventListener(this);
        mSharingFragment.setActionPanelHelper(this);
        // Annotation start and tool selection hide the bars and block tap toggling; annotation end
        // restores both. getCurrentPage reads the page of the pager fragment in fl_pager_holder
        // and returns null when none is attached.
        mSharingFragment.setOnLiveSharingEventListener(new AbsLiveSharingFragment.OnLiveSharingEventListener() {
            @Override
            public void onAnnotationStarted() {
                setControlsVisible(false);
                mIsAnnotating = true;
            }

            @Override
            public void onAnnotationToolSelected() {
                setControlsVisible(false);
                mIsAnnotating = true;
            }

            @Override
            public void onAnnotationEnded() {
                setControlsVisible(true);
                mIsAnnotating = false;
            }

            @Override
            public void onSnapClick() {
                Log.d(TAG, "onSnapClick");
                saveScreenToGallery();
            }

            @Override
            public BinderPage getCurrentPage() {
                SharingPageFragment sharingPageFragment =
                        (SharingPageFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.fl_pager_holder);
                if (sharingPageFragment != null) {
                    return sharingPageFragment.getSharingPage();
                }
                return null;
            }
        });

        // The pause fragment is created and attached like the others; this class keeps it but does
        // not call into it.
        mSharingPauseFragment = (LiveSharingPauseFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.meet_sharing_pause);
        if (mSharingPauseFragment == null) {
            mSharingPauseFragment = new LiveSharingPauseFragment();
            FragmentUtil.addFragmentById(childFragmentManager, mSharingPauseFragment, null, R.id.meet_sharing_pause);
        }

        mVideoFragment = (VideoFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.video_container);
        if (mVideoFragment == null) {
            mVideoFragment = new VideoFragment();
            FragmentUtil.addFragmentById(childFragmentManager, mVideoFragment, null, R.id.video_container);
        }

        mLiveChatFragment = (LiveChatFragment) FragmentUtil.findFragmentById(childFragmentManager, R.id.livechat_container);
        if (mLiveChatFragment == null) {
            mLiveChatFragment = new LiveChatFragment();
            FragmentUtil.addFragmentById(childFragmentManager, mLiveChatFragment, null, R.id.livechat_container);
        }
        // Chat events such as closing the window come back through the LiveChatFragment listener
        // implemented here.
        mLiveChatFragment.setOnLiveChatEventListener(this);

        mLiveChatHolder = view.findViewById(R.id.livechat_holder);
        mLiveChatHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatWindowClosed(v);
            }
        });

        // Picks the starting panel; it needs mFlipper and the child fragments bound above, so it
        // must stay after them.
        onActivityCreated2(savedInstanceState);

        // Any action sheet still registered under action_sheet, the tag every sheet here uses, is
        // dismissed when the view is recreated.
        Fragment actionSheetDlgFragment = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheetDlgFragment instanceof ActionSheetFragment) {
            ((ActionSheetFragment) actionSheetDlgFragment).dismissSheet();
        }

        // Shown by showUserUnavailable and hidden by hideUserUnavailable and onCallUserExceed.
        mTvPeerUnavailable = (TextView) view.findViewById(R.id.tv_peer_unavailable);
    }

    /**
     * Wake lock, overlay permission and runtime permission requests run on every creation, but the
     * automatic actions below run only on first creation (no saved state) and only with a
     * presenter, so recreation never repeats them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LiveMeetManager.getInst().initWakeLock();

        AndroidUtils.requestSystemAlertPermission(this);

        FragmentActivity activity = getActivity();
        if(activity != null ) {
            mPermissionHelper.checkAndRequestPermissions(activity, 20200, null);
        }

        if (savedInstanceState == null && mPresenter != null) {
            // Host auto-location runs only when no sharing is in progress, no pages exist yet and
            // the session config asks for it. Otherwise screen sharing, file sharing and a
            // whiteboard can each start automatically, independently of each other.
            if (LiveMeetManager.getInst().isHost() &&
                    !LiveMeetManager.getInst().isSharingInProgress() &&
                    (LiveMeetManager.getInst().getAllPages() == null || LiveMeetManager.getInst().getAllPages().isEmpty()) &&
                    mMeetController != null &&
                    mMeetController.getMeetSessionConfig().isAutoShareHostLocation()) {
                mShareHelper.autoShareLoction();
            } else {
                if (LiveMeetManager.getInst().dsNeedAutoStart() && Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
                    Log.i(TAG, "auto start screen sharing.");
                    startScreenSharing();
                }

                if (MXUIFeatureConfig.hasAutoShareFile()) {
                    onShareOptionItemClick(ACTION_SHARE_FILE);
                }

                if (MXUIFeatureConfig.hasAutoShareWhiteboard()) {
                    onShareWhiteboard();
                }
            }
            // Apps whose provider user agent equals the literal here check both the MXAudio and
            // the PBX call sessions and never auto-start VoIP; all others check only the MXAudio
            // session and may auto-join VoIP, auto-start video and update meet tags.
            if ("Belrazo Android".equals(ApplicationDelegate.getInstance().
                    getBizServerFactory().getProvider().getUserAgent())) {
                // Prefers the MXAudio call session and falls back to the PBX one; a non-null
                // session means audio is already handled by a call, so no dialog shows.
                final CallSession callSession = MXAudioCallManager.getInstance().getCallSession() == null ?
                        PBXCallManager.getInstance().getCallSession() : MXAudioCallManager.getInstance().getCallSession();
                Log.i(TAG, "onActivityCreated: callsession={}", callSession);
                if (!LiveMeetManager.getInst().audioNeedAutoJoin() &&
                        !mPresenter.isInAudio() && callSession == null) {
                    showVoiceOptionDialog(true);
                }
            } else {
                final CallSession callSession = MXAudioCallManager.getInstance().getCallSession();
                if (!mPresenter.isInAudio() && callSession == null) {
                    // check if we auto start VOIP conference.
                    if (MXUIFeatureConfig.hasAutoJoinVOIP()) {
                        startVoIP();
                    } else if (!LiveMeetManager.getInst().audioNeedAutoJoin()) {
                        // let the user choose how to join the audio.
                        showVoiceOptionDialog(true);
                    }
                }
                // Auto video uses the front camera and goes through the camera permission request
                // first.
                if (!LiveMeetManager.getInst().isVideoSessionJoined()) { //auto turn on own camera when joining video
                    if(MXUIFeatureConfig.hasAutoStartVideo()) {
                        turnOnCameraWithPermission(MXCamerasUtil.getFrontCameraId());
                    }
                }

                if (LiveMeetManager.getInst().isHost()) {
                    LiveMeetManager.getInst().updateMeetTags();
                }
            }
        }
    }

    // Picks the initial panel from the current sharing and video state.
    private void onActivityCreated2(Bundle savedInstanceState) {
        // Examples: file sharing running gives 2 whoever presents; screen sharing by someone else
        // gives 2; my own screen sharing gives 3 if video is joined and 1 if not; no sharing gives
        // 3 or 1 the same way.
        int panelId;
        if (LiveMeetManager.getInst().isFileSharingStarted()) {
            panelId = 2;
        } else if (LiveMeetManager.getInst().isScreenSharingStarted()) {
            if (!LiveMeetManager.getInst().isPresenter()) {
                panelId = 2;
            } else if (!LiveMeetManager.getInst().isVideoSessionJoined()) {
                panelId = 1;
            } else {
                panelId = 3;
            }
        } else if (!LiveMeetManager.getInst().isVideoSessionJoined()) {
            panelId = 1;
        } else {
            panelId = 3;
        }
        // switchToPanel can fall back from 2 to the control panel when no sharing is in progress,
        // so the checks below read the child actually shown.
        switchToPanel(panelId);
        // The fragment showing the chosen panel is told to attach the video window: the video
        // fragment on panel 3, the sharing fragment on panel 2 when video is joined.
        if (mFlipper.getDisplayedChild() == 3) {
            mVideoFragment.setNeedAttachVideoWindow(true);
        }
        if (mFlipper.getDisplayedChild() == 2 && LiveMeetManager.getInst().isVideoSessionJoined()) {
            mSharingFragment.setNeedAttachVideoWindow(true);
        }
    }

    /**
     * Null when there is no presenter; callers treat null like a stopped recording.
     */
    protected MxSessionProvider.MxRecordingStatus getRecordingStatus() {
        return (mPresenter != null ? mPresenter.getRecordingStatus() : null);
    }

    @Override
    public void onClickUp() {
        // Taps before the view exists are ignored; afterwards only taps on the sharing panel
        // toggle the controls.
        if (mFlipper == null)
            return;
        if (mFlipper.getDisplayedChild() == 2) {
            onSharingSingleTap();
        }
    }

    /**
     * Only sets the speaker button's enabled state: enabled when my roster is in the VoIP channel,
     * disabled otherwise, including when my roster is null. A host speaker callback skips it
     * entirely.
     */
    protected void setSpeakerIcon() {
        if (mMeetController != null && mMeetController.getOnSpeakerButtonCreatedCallback() != null) {
            return;
        }

        SessionRoster me = LiveMeetManager.getInst().getMyRoster();
        if (me != null && me.isInVoipChannel()) {
            mBtnSpeaker.setEnabled(true);
        } else {
            mBtnSpeaker.setEnabled(false);
        }
    }

    protected SessionRoster getMyself() {
        return (mPresenter != null ? mPresenter.getMyself() : null);
    }

    protected boolean isMeetLocked() {
        return mPresenter != null && mPresenter.isMeetLocked();
    }

    protected void clickOnMuteAll() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnMuteAll");
        muteAllAction();
    }

    @Override
    public void onChatWindowClosed(View view) {
        // Clears the flag before hiding, so setChatBadge accepts new unread counts again, and
        // hides the soft keyboard that chat input may have opened.
        mChatShown = false;
        if (mLiveChatHolder != null) {
            mLiveChatHolder.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getContext(), mLiveChatHolder);
        }
    }

    @Override
    public void switchToPanel(int id) {
        // Panel 1 is meeting controls, 2 is sharing (falling back to controls when no sharing is
        // in progress) and 3 is video; any other id leaves the flipper unchanged, but the video
        // button is still refreshed.
        switch (id) {
            case 1:
                switchToMeetControl();
                break;
            case 2:
                if (LiveMeetManager.getInst().isSharingInProgress()) {
                    switchToSharingPanel();
                } else {
                    switchToMeetControl();
                }
                break;
            case 3:
                switchToVideoPanel();
                break;
        }
        updateVideoButton();
    }

    /**
     * Enabled icon only when the video session is joined and my video has started. Otherwise the
     * muted icon shows and the button is enabled only when the presenter reports video support;
     * the first branch does not change the enabled state.
     */
    private void updateVideoButton() {
        if (LiveMeetManager.getInst().isVideoSessionJoined() &&
                LiveMeetManager.getInst().isMyVideoStarted()) {
            mBtnVideo.setImageResource(R.drawable.meet_video_enabled);
        } else {
            mBtnVideo.setImageResource(R.drawable.meet_video_muted);
            mBtnVideo.setEnabled(mPresenter != null && mPresenter.isVideoSupported());
        }
    }

    private void switchToVideoPanel() {
        Log.d(TAG, "switchToVideoPanel()");
        // Without the video feature the panel is not shown at all, and the bars keep their current
        // visibility.
        if (!MXUIFeatureConfig.hasVideo()) {
            return;
        }
        if (mFlipper != null && mFlipper.getDisplayedChild() != 3) {
            mFlipper.setDisplayedChild(3);
        }
        // The video panel starts with the bars hidden, and a tap on the video shows them through
        // onVideoSingleTapped.
        setControlsVisible(false);
        if (mVideoFragment != null) {
            mVideoFragment.attachVideoWindow();
        }
        if (LiveMeetManager.getInst().getVideoScreenView() != null) {
            LiveMeetManager.getInst().getVideoScreenView()
                    .setVideoWindowMode(E_AVVideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    private void switchToSharingPanel() {
        if (LiveMeetManager.getInst().isPresenter()) {
            setSharingButtonSelected(true);
        }
        if (mFlipper != null && mFlipper.getDisplayedChild() != 2) {
            mFlipper.setDisplayedChild(2);
        }
        mSharingFragment.refreshAnnotationToolbar();
        mSharingFragment.checkVideoPresentMode();
    }

    protected boolean isHost() {
        return mPresenter != null && mPresenter.isHost();
    }

    protected void switchToMeetControl() {
        Log.d(TAG, "switchToMeetControl()");
        if (LiveMeetManager.getInst().isScreenSharingStarted() && LiveMeetManager.getInst().isPresenter()) {
            if (mFlipper != null && mFlipper.getDisplayedChild() != 0) {
                mFlipper.setDisplayedChild(0);
            }
        } else {
            if (mFlipper != null && mFlipper.getDisplayedChild() != 1) {
                mFlipper.setDisplayedChild(1);
            }
        }
        setControlsVisible(true);
    }

    /**
     * Empty here; onHostChanged and onReclaimHostSuccess call it with the current host state, so
     * an override can adjust the leave control.
     */
    @Override
    public void setLeaveButton(boolean isHost) {
    }

    @Override
    public void onMeetLeft() {
        // onMeetLeft and onMeetEnded both end in quitMeet, whose guard keeps a second notification
        // from repeating the work.
        quitMeet();
    }

    protected void quitMeet() {
        if (mIsQuitting) {
            Log.w(TAG, "quitMeet: already ended!");
            return;
        }
        // The recording URL reaches the customizer only when the fetch has already finished; if it
        // is still pending when quitting, nothing is sent.
        if (!mIsQuitting && MXUICustomizer.getOnRequestMeetRecordingUrlCallback() != null
                && mRecordingUrl != null) {
            MXUICustomizer.getOnRequestMeetRecordingUrlCallback().onRequestUrlSuccess(mRecordingUrl);
        }

        mIsQuitting = true;
        // Both dialogs are dismissed so neither stays on screen after the meet ends.
        if(mMeetDialog != null && mMeetDialog.isShowing()) {
            mMeetDialog.dismiss();
        }

        if(mVoiceOptionDialog != null && mVoiceOptionDialog.isShowing()) {
            mVoiceOptionDialog.dismiss();
        }

        // Service stop, the subclass hook and the quit broadcast happen only when the host is a
        // LiveMeetActivity. The broadcast carries the recording flag, which is then reset, and the
        // organization id.
        if (getActivity() instanceof LiveMeetActivity) {
            Log.i(TAG, "quitMeet(), finishing...");
            LiveMeetManager.getInst().stopMeetService();
            onPostQuitMeet();

            Intent intent = new Intent(SdkIntent.ACTION_QUIT_MEET);
            intent.putExtra("key_is_recording", mIsRecording);
            mIsRecording = false;
            intent.putExtra("key_org_id", mOrgId);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void showVoiceOptionDialog(boolean autoJoin) {
        Log.i(TAG, "showVoiceOptionDialog begin");
        if (getActivity() == null) {
            Log.w(TAG, "showVoiceOptionDialog: activity destroyed!");
            return;
        }
        // With neither telephony nor VoIP available there is nothing to offer, so no dialog.
        if (!MXUIFeatureConfig.hasTelephony() && !MXUIFeatureConfig.hasVOIP()) {
            return;
        }

        // An automatic prompt is skipped when returning from the floating window, whose arguments
        // contain panel_id; a prompt the user asks for still shows.
        if (autoJoin && isBackFromFloating()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        final ArrayAdapter<String> adapter = createVoiceOptionAdapter(mBtnAudio, builder);
        // An empty adapter (no VoIP and no usable dial-in) means no dialog at all.
        if (adapter.getCount() > 0) {
            builder.setTitle(R.string.Title_Select_Audio_Option);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter's item id is used as the action id, so VoIP maps to
                    // ACTION_AUDIO_VOIP_AUDIO and dial-in to ACTION_AUDIO_DIAL_IN.
                    int optionId = (int) adapter.getItemId(which);
                    onAudioJoinOptionClick(optionId);
                }
            });

            mVoiceOptionDialog = builder.create();
            mVoiceOptionDialog.show();
        }
        Log.i(TAG, "showVoiceOptionDialog end");
    }

    /**
     * Called by quitMeet after the meet service stops and before the quit broadcast is sent, only
     * when the host is a LiveMeetActivity.
     */
    protected abstract void onPostQuitMeet();

    /**
     * Clears meet activities stacked above this one, then finishes the whole task when this
     * activity is the task root, otherwise only this activity. It needs an attached activity;
     * finish and mHandler check that before calling it.
     */
    protected void finishAtOnce() {
        if (getActivity() instanceof LiveMeetActivity) {
            Navigator.clearTopActivitiesInMeet();
        }

        if (getActivity().isTaskRoot()) {
            Navigator.finishAndClearTask(getActivity());
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onMeetLeftFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onMeetEnded() {
        quitMeet();
    }

    /**
     * Recomputes whether the sharing button is usable and shows a toast naming the new presenter.
     */
    @Override
    public void onPresenterChanged(SessionRoster presenter) {
        if (mBtnSharing != null) {
            boolean aclAllowsShare = true;
            ACLManager aclManager = MEPCoreManager.getInstance().getACLManager();
            if (aclManager != null) {
                aclAllowsShare = aclManager.canShareScreen() || aclManager.canShareFile();
            }

            boolean hasShareFeature = MXUIFeatureConfig.hasShareDocument() || MXUIFeatureConfig.hasShareScreen();

            boolean isMe = presenter != null && presenter.isMyself();
            boolean enable = hasShareFeature && aclAllowsShare && ((!LiveMeetManager.getInst().isFlexible() && isMe) || LiveMeetManager.getInst().isFlexible());
            mBtnSharing.setEnabled(enable);
            // Not me: the button shows as not presenting. Me with a share already running: it
            // shows as presenting. Me with nothing running: the icon is left unchanged.
            if (!isMe) {
                setSharingButtonSelected(false);
            } else if (isFileSharing() || isScreenSharing()) {
                setSharingButtonSelected(true);
            }
        }
        if (mSharingFragment != null) {
            mSharingFragment.refreshAnnotationToolbar();
        }

        showPresenterNotice(presenter);
    }

    @Override
    public void onHostChanged(boolean newHost) {
        setLeaveButton(isHost());
        refreshUI();
    }

    @Override
    public void onReclaimHostSuccess() {
        setLeaveButton(true);
        refreshUI();
    }

    @Override
    public void onReclaimHostFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onVideoSessionJoinSuccess() {
        // Video join is routed through the panel logic first, then the camera button is refreshed.
        checkToSwitchPanel(E_SessionStateChange.kSessionStateChangeVideoJoined);
        updateVideoButton();
    }

    @Override
    public void onVideoSessionJoinFailed(int errorCode, String errorMsg) {
        // Join failure only shows the server message as a toast; panels stay as they were.
        UIDevice.showToastMessage(ApplicationDelegate.getContext(), errorMsg);
    }

    @Override
    public void onVideoSessionLeaveSuccess() {
        checkToSwitchPanel(E_SessionStateChange.kSessionStateChangeVideoLeft);
        updateVideoButton();
    }

    /**
     * Null is ignored. Sharing joined goes to panel 2; sharing left goes to video (3) when joined,
     * else controls (1). Video joined on the sharing panel only updates its video mode, elsewhere
     * it moves to panel 3. Video left on sharing updates the mode, on the video panel it moves to
     * 1, and elsewhere nothing changes.
     */
    protected void checkToSwitchPanel(E_SessionStateChange s) {
        if (s == null) {
            return;
        }
        switch (s) {
            case KSessionStateChangeSharingJoined:
                switchToPanel(2);
                break;
            case KSessionStateChangeSharingLeft:
                if (LiveMeetManager.getInst().isVideoSessionJoined()) {
                    switchToPanel(3);
                } else {
                    switchToPanel(1);
                }
                break;
            case kSessionStateChangeVideoJoined:
                if (mFlipper.getDisplayedChild() == 2) {
                    mSharingFragment.checkVideoPresentMode();
                } else {
                    switchToPanel(3);
                }
                break;
            case kSessionStateChangeVideoLeft:
                if (mFlipper.getDisplayedChild() == 2) {
                    mSharingFragment.checkVideoPresentMode();
                } else if (mFlipper.getDisplayedChild() == 3) {
                    switchToPanel(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Icon priority is speakerphone, then Bluetooth, then headphones, then speaker off; the
     * speaker icon wins even when a headset is also connected.
     */
    @Override
    public void onSpeakerStateUpdated(boolean isSpeakerOn, boolean isBluetoothConnected, boolean isHeadphonesConnected) {
        if (mBtnSpeaker != null) {
            if (isSpeakerOn) {
                mBtnSpeaker.setImageResource(R.drawable.speak_on);
            } else if (isBluetoothConnected) {
                mBtnSpeaker.setImageResource(R.drawable.meet_bluetooth);
            } else if (isHeadphonesConnected) {
                mBtnSpeaker.setImageResource(R.drawable.meet_headphones);
            } else {
                mBtnSpeaker.setImageResource(R.drawable.speak_off);
            }
        }
    }


    /**
     * Shows a tooltip above the selected annotation with delete, done and, depending on the shape,
     * bring-to-front and edit actions.
     */
    @Override
    public void onShowAnnotContextMenu(RectF rect, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect) {
        // Built only once; each button forwards to the sharing fragment and does nothing if that
        // fragment is gone.
        if (mAnnotContextMenuView == null) {
            mAnnotContextMenuView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.popup_annotation_select_context_control, null);
            mAnnotContextMenuView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSharingFragment != null) {
                        mSharingFragment.deleteSelectedElement();
                    }
                }
            });
            mAnnotContextMenuView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSharingFragment != null) {
                        mSharingFragment.doneSelectedElement();
                    }
                }
            });

            mBtnBringToFrontSplit = mAnnotContextMenuView.findViewById(R.id.btnBringToFrontSplit);
            mBtnEditSplit = mAnnotContextMenuView.findViewById(R.id.btnEditSplit);
            mBtnBringToFront = (Button) mAnnotContextMenuView.findViewById(R.id.btnBringToFront);
            mBtnEdit = (Button) mAnnotContextMenuView.findViewById(R.id.btnEdit);
            mBtnBringToFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSharingFragment != null) {
                        mSharingFragment.bringSelectedElementToFront();
                    }
                }
            });
            mBtnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSharingFragment != null) {
                        mSharingFragment.editSelectedElement();
                    }
                }
            });
        }

        // A menu already showing is kept as it is: neither its position nor its button set changes
        // until it is hidden.
        if (mSelectContextMenu != null && mSelectContextMenu.isShowing()) {
            return;
        }

        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rect, shapeDrawStyle, isMultipleSelect);
        // Signature, text and audio bubble selections get every action. Other shapes never get
        // edit, and lose bring-to-front too when several elements are selected; for example a
        // multi-selection of rectangles shows only delete and done.
        if (shapeDrawStyle == ShapeDrawStyle.Signature || shapeDrawStyle == ShapeDrawStyle.Text ||
                shapeDrawStyle == ShapeDrawStyle.AudioBubble) {
            mBtnBringToFront.setVisibility(View.VISIBLE);
            mBtnBringToFrontSplit.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.VISIBLE);
            mBtnEditSplit.setVisibility(View.VISIBLE);
        } else {
            mBtnBringToFront.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            mBtnBringToFrontSplit.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            mBtnEdit.setVisibility(View.GONE);
            mBtnEditSplit.setVisibility(View.GONE);
        }

        // Position and the opaque black background are set only when the window is created; since
        // the hide callback clears the window, each show after a hide is placed at the new
        // rectangle.
        if (mSelectContextMenu == null) {
            mSelectContextMenu =
                    new TooltipPopupWindow(mAnnotContextMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setWindowPosition(4).setRectF(adjustRectF(rect))
                            .setBackgroundColor(0xFF000000);
        }
        mSelectContextMenu.show(getActivity().getWindow().getDecorView());
    }


    /**
     * Converts a rectangle from the sharing fragment's coordinates to screen coordinates by
     * shifting it down by the fragment's screen y. Example: top 40, bottom 90 and a fragment at y
     * 200 give top 240, bottom 290; x is unchanged, and with no fragment the offset stays 0.
     */
    protected RectF adjustRectF(RectF sourceRectF) {
        RectF targetRectF = new RectF(sourceRectF);
        int[] loc = new int[2];
        if (mSharingFragment != null) {
            mSharingFragment.getLocationOnScreen(loc);
        }
        targetRectF.top += loc[1];
        targetRectF.bottom += loc[1];
        return targetRectF;
    }

    @Override
    public void onHideAnnotSelectContextMenu() {
        // The window is dropped after dismissal, so the next show rebuilds it at the new position.
        if (mSelectContextMenu != null && mSelectContextMenu.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            mSelectContextMenu.dismiss();
            mSelectContextMenu = null;
        }
    }

    /**
     * tagData must be a BubbleTagData. The result returns under request code 203, which saves the
     * audio bubble.
     */
    @Override
    public void onCreateBubble(Object tagData) {
        Bundle args = new Bundle();
        args.putParcelable(BubbleTagData.class.getSimpleName(), (BubbleTagData) tagData);
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 203, Navigator.getActivity(Navigator.STACK_ACTIVITY), BubblesFragment.class.getName(), args, BubblesFragment.class.getName());
    }

    @Override
    public void onEditBubble(Object tagData) {
        Bundle args = new Bundle();
        args.putParcelable(BubbleTagData.class.getSimpleName(), (BubbleTagData) tagData);
        // A bubble opens the bubble editor, anything else the tag editor; both return under the
        // same request code 203 and are saved the same way.
        Class<?> editFragmentClass = ((BubbleTagData) tagData).mIsBubble ? BubblesEditFragment.class : TagsEditFragment.class;
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 203, Navigator.getActivity(Navigator.STACK_ACTIVITY), editFragmentClass.getName(), args, editFragmentClass.getName());
    }

    /**
     * Shows or hides an animated play indicator centred on the playing audio bubble.
     */
    @Override
    public void onShowBubblePlayIndicator(boolean show, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + show + "], rectF = [" + rectF + "]");
        final int playIndicatorSize = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
        if (mBubbleIndicatorWindow == null) {
            mBubbleIndicatorView = new ImageView(getContext());
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(playIndicatorSize, playIndicatorSize);
            mBubbleIndicatorView.setLayoutParams(linearParams);
            mBubbleIndicatorView.getLayoutParams().height = playIndicatorSize;
            mBubbleIndicatorView.getLayoutParams().width = playIndicatorSize;
            mBubbleIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            mBubbleIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mBubbleIndicatorWindow = new PopupWindow(mBubbleIndicatorView, ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The cast assumes the indicator drawable resource is an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) mBubbleIndicatorView.getDrawable();
        if (show) {
            // The popup's top-left corner is offset by half its size so the icon is centred.
            // Example: size 48 and an adjusted centre of (300, 500) place it at (276, 476).
            int halfSize = playIndicatorSize / 2;
            RectF adjustRect = adjustRectF(rectF);
            mBubbleIndicatorWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                    (int) adjustRect.centerX() - halfSize, (int) adjustRect.centerY() - halfSize);
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            mBubbleIndicatorWindow.dismiss();
        }
    }

    @Override
    public void onSharingPageSwitched() {
        if (mSharingFragment != null) {
            mSharingFragment.refreshAnnotationToolbar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep-screen-on is added in onResume and cleared here, so the screen may sleep only while
        // the meeting UI is not in the foreground.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        // Resuming checks video status, marks the meeting UI active, removes any floating view
        // (this screen replaces it) and refreshes speaker listeners, then calls super.
        if (mPresenter != null) {
            mPresenter.checkVideoStatus();
        }
        LiveMeetManager.getInst().setMeetUIActive(true);
        MeetFloatingViewMgr.getInstance().destroyFloatView();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MXAudioManager audioManager = LiveMeetManager.getInst().getMXAudioManager();
        if (audioManager != null) {
            audioManager.updateSpeakerListeners();
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the screen capture consent started in startScreenSharing. Denial or a
            // detached fragment returns here, so the share helper is not notified for this
            // request.
            case 8210:
                if (resultCode != Activity.RESULT_OK) {
                    Log.d(TAG, "Failed to start screen share, request denied by user.");
                    return;
                }
                final Context context = getActivity();
                if (context == null) {
                    Log.d(TAG, "Failed to start screen share, activity context removed.");
                    return;
                }
                MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The consent result is turned into a MediaProjection and handed to the presenter,
                // which starts the actual screen share.
                MediaProjection mediaProjection = manager.getMediaProjection(resultCode, data);
                if(mPresenter != null) {
                    mPresenter.startScreenSharing(mediaProjection);
                }
                break;
            case 203:
                // Result of the bubble creation or edit screens; the returned BubbleTagData is
                // saved on the sharing page.
                if (resultCode == Activity.RESULT_OK && mSharingFragment != null) {
                    mSharingFragment.saveAudioBubble((BubbleTagData) data.getParcelableExtra(BubbleTagData.class.getSimpleName()));
                }
                break;
            case 202:
                if (resultCode == Activity.RESULT_OK && mSharingFragment != null) {
                    // A pending edit (no signature existed before) also inserts the newly stored
                    // signature image, and only clears the flag once that path exists.
                    if (mPendingSignatureEdit) {
                        final String path = GlobalSettings.read("KEY_SIGNATURE_PATH", (String) null);
                        if (path != null) {
                            mSharingFragment.addImageAnnotation(path);
                            mPendingSignatureEdit = false;
                        }
                    }

                    mSharingFragment.saveSignature();
                }
                break;
            case 201:
                // Cleared for every result, including cancel, so the picker can open again.
                mIsPickingImage = false;
                if (resultCode != Activity.RESULT_OK || mSharingFragment == null) {
                    break;
                }
                final String imagePath = AndroidUtils.getPathForAnnotationImage(getContext(), data);
                if (imagePath != null) {
                    mSharingFragment.addImageAnnotation(imagePath);
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
                break;
            // Overlay permission result; it is only logged, and only on Android M or later where
            // Settings.canDrawOverlays exists.
            case 109:
                if (AndroidUtils.isAndroidM()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        // Every request that reaches this point, including codes handled above and the default
        // case, is also passed to the share helper.
        if(mShareHelper != null) {
            mShareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        if (mSharingFragment != null) {
            // The sharing fragment lives in the retained child manager, so the three callbacks set
            // in onViewCreated are cleared here and set again when the next view is created.
            mSharingFragment.setActionPanelHelper(null);
            mSharingFragment.setOnLiveSharingEventListener(null);
            mSharingFragment.setMotionEventListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Closing the activity without quitting keeps the meet alive in the floating window,
        // carrying the current panel index; an activity that is only being recreated does neither.
        if (getActivity().isFinishing()) {
            LiveMeetManager.getInst().setMeetUIActive(false);
            if (!mIsQuitting) {
                MeetFloatingViewMgr.getInstance().switchToFloating(mFlipper.getDisplayedChild(), getActivity());
            }
        }

        // Ringback is stopped and the presenter and share helper are cleaned up and cleared, so
        // any later callback finds null fields.
        stopRingbackTone();

        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }


        if(mShareHelper != null) {
            mShareHelper.cleanup();
            mShareHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void setMeetId(String callId) {
        if (mTvMeetId != null) {
            // The raw session id is formatted for display by BinderUtil before it is shown.
            mTvMeetId.setText(BinderUtil.formatSessionNumber((callId)));
        }
    }

    /**
     * Sets the audio button's icon and content description from my roster's audio channel. A null
     * button or roster returns at once. setSpeakerIcon still runs before the host-callback check,
     * so the speaker button stays in sync even when the host owns the audio button.
     */
    @Override
    public void setAudioButtonStatus(SessionRoster sess) {
        Log.d(TAG, "setAudioButtonStatus roster=" + sess);
        if (mBtnAudio == null || sess == null) {
            return;
        }

        setSpeakerIcon();
        if (mMeetController != null && mMeetController.getOnAudioButtonCreatedCallback() != null) {
            return;
        }

        // In VoIP only Mute and Unmute change the icon; any other VoIP status leaves the previous
        // icon.
        if (sess.isInVoipChannel()) {
            Participant.VoipStatus voipStatus = sess.getVoipStatus();
            if (voipStatus == Participant.VoipStatus.Mute) {
                mBtnAudio.setImageResource(R.drawable.liveshare_audio_muted);
                mBtnAudio.setContentDescription("muted");
            } else if (voipStatus == Participant.VoipStatus.Unmute) {
                mBtnAudio.setImageResource(R.drawable.liveshare_audio_on);
                mBtnAudio.setContentDescription("unmuted");
            }
        } else if (sess.isInTelephonyChannel()) {
            if (sess.isTelephonyMuted()) {
                mBtnAudio.setImageResource(R.drawable.liveshare_phone_muted);
                mBtnAudio.setContentDescription("muted");
            } else {
                mBtnAudio.setImageResource(R.drawable.liveshare_phone_on);
                mBtnAudio.setContentDescription("unmuted");
            }
        } else {
            // With no audio channel, a presenter without VoIP support gets a disabled muted
            // button; otherwise the idle icon shows and the enabled state is not touched.
            if (mPresenter != null && !mPresenter.isVoIPSupported()) {
                mBtnAudio.setImageResource(R.drawable.liveshare_audio_muted);
                mBtnAudio.setEnabled(false);
            } else {
                mBtnAudio.setImageResource(R.drawable.audio_state_none);
                mBtnAudio.setContentDescription("audio_off");
            }
        }
    }

    @Override
    public void onCameraOpened() {
        updateVideoButton();
    }

    @Override
    public void onCameraClosed() {
        updateVideoButton();
    }

    @Override
    public void onScreenShareStarted() {
        // Screen share start and end reuse the same join and leave paths that switch panels and
        // replace the pager fragment.
        onScreenShareJoined();
    }

    @Override
    public void onScreenShareEnded() {
        onScreenShareLeft();
    }

    @Override
    public void onFileShareStarted() {
        // Switches to the sharing panel first, then swaps in a new file presenting fragment;
        // without a file presenting provider only the panel switch happens.
        checkToSwitchPanel(E_SessionStateChange.KSessionStateChangeSharingJoined);
        if (LiveMeetManager.getInst().getFilePresentingProvider() != null) {
            if (FragmentUtil.findFragmentById(
                    getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
                FragmentUtil.removeFragmentById(
                        getRetainedChildFragmentManager(), R.id.fl_pager_holder);
            }
            FragmentUtil.addFragmentById(
                    getRetainedChildFragmentManager(), LiveMeetManager.getInst().getFilePresentingProvider().createFilePresentingFragment(), R.id.fl_pager_holder);
            onSharingPageSwitched();
        }
    }

    @Override
    public void onFileShareEnded() {
        Log.d(TAG, "onFileShareEnded");
        // File share end takes the same path as screen share end: panel switch, pager removal and
        // sharing button reset.
        onScreenShareEnded();
    }

    @Override
    public void onPickImage() {
        // Picking is skipped when the action panel reports the last active tool as image, and when
        // a picker is already open.
        if (mSharingFragment != null && ((AbsActionPanel) mSharingFragment.getActionPanel()).isLastActiveImage()) {
            return;
        }
        if (mIsPickingImage) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // After permissions are granted an ACTION_GET_CONTENT picker for images opens; its result
        // returns under request code 201.
        mPermissionHelper.checkAndRequestPermissions(activity, 20151, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                mIsPickingImage = true;
                Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pictureIntent.setType("image/*");
                startActivityForResult(pictureIntent, 201);
            }
        });
    }

    @Override
    public void onEditSignature() {
        // With no stored signature, the edit is marked pending so the result for 202 also adds the
        // new signature to the page.
        if (GlobalSettings.read("KEY_SIGNATURE_PATH", (String) null) == null) {
            mPendingSignatureEdit = true;
        }
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 202, Navigator.getActivity(Navigator.STACK_ACTIVITY), SignatureFragment.class.getName(), null);
    }

    @Override
    public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
        if (mSharingFragment != null) {
            mSharingFragment.setUndoEnabled(canUndo);
            mSharingFragment.setRedoEnabled(canRedo);
        }
    }

    @Override
    public void setChatBadge(int conversationUnreadCount) throws ChatWindowAlreadyShownException {
        // A positive count while the chat is open throws, so the caller can treat those messages
        // as already seen; zero is always accepted.
        if (mChatShown && conversationUnreadCount > 0) {
            throw new ChatWindowAlreadyShownException("The chat window is already shown!");
        }
        if (mTvBadge != null) {
            mTvBadge.setVisibility(conversationUnreadCount > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 show "...": 5 shows "5", 150 shows "...", and 0 hides the badge.
            if (conversationUnreadCount > 99) {
                mTvBadge.setText("...");
            } else {
                mTvBadge.setText(String.valueOf(conversationUnreadCount));
            }
        }
    }

    @Override
    public void setMeetLink(String link) {
        mMeetLink = link;
    }

    @Override
    public void setRecordingState(MxSession.RecordingStatus status) {
        Log.d(TAG, "setRecordingStatus(), status={}", status);

        if (mIvRecIndication == null) {
            return;
        }

        // Started shows the indicator, sets the recording flag and fetches the public URL once;
        // Paused and None hide it; any other status leaves it unchanged.
        if (status == MxSession.RecordingStatus.Started) {
            mIvRecIndication.setVisibility(View.VISIBLE);
            mIsRecording = true;
            fetchRecordingUrl();
        } else if (status == MxSession.RecordingStatus.Paused || status == MxSession.RecordingStatus.None) {
            mIvRecIndication.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setSharingButton(boolean enable) {
        if (mBtnSharing != null) {
            mBtnSharing.setEnabled(enable);
        }
    }

    @Override
    public void setSharingButtonSelected(boolean isPresenting) {
        boolean wasPresenting = mBtnSharing.isSelected();
        if (mBtnSharing != null) {
            mBtnSharing.setImageResource(isPresenting ? R.drawable.liveshare_screenshare_on : R.drawable.liveshare_screenshare);
        }

        if (wasPresenting && !isPresenting && !LiveMeetManager.getInst().isPresenter()) {
            UIDevice.showToastMessageCenter(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Msg_host_stop_your_sharing));
        }
    }

    @Override
    public void onInviteDone() {
    }

    @Override
    public void onInviteFailed(int errorId, String errorMsg) {
    }

    @Override
    public void switchToFloating() {
        // Same behaviour as the header's switch button, with no view passed to the listener.
        if (mMeetController != null && mMeetController.getSwitchToFloatingViewActionListener() != null) {
            mMeetController.getSwitchToFloatingViewActionListener().onAction(null, null);
            MeetFloatingViewMgr.getInstance().switchToFloating(mFlipper.getDisplayedChild(), getActivity());
        } else {
            getActivity().finish();
        }
    }

    protected void startVoIP() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "startVoIP(), the current fragment is detached!");
            return;
        }
        // Audio starts only after all requested permissions are granted, muted or not according to
        // the join-muted feature setting.
        mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                joinAudio(MXUIFeatureConfig.joinMeetWithMuted());
            }
        });
    }

    @Override
    public void onVideoSingleTapped() {
        // The video tap flips the header's current visibility rather than the mControlsVisible
        // flag.
        toggleControls();
    }

    @Override
    public void onClickPositive(AlertDialogFragment dlg) {
        super.onClickPositive(dlg);
        // Positive buttons are told apart by dialog tag; a tag without a branch here, such as the
        // sharing warning, only closes the dialog.
        final String fragTag = dlg.getTag();
        if ("force_stop_sharing_dlg".equals(fragTag)) {
            // Screen share is force-ended first, and SharingCallback then ends file presenting if
            // that is also running; a file share alone is ended directly; with nothing to stop the
            // share menu opens at once.
            if (isScreenSharing()) {
                forceEndScreenShare(new SharingCallback(this));
            } else if (isFileSharing()) {
                forceEndFilePresenting(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        showShareOptionMenu(mBtnSharing);
                    }

                    @Override
                    public void onFailed(SessionError error) {
                    }
                });
            } else {
                showShareOptionMenu(mBtnSharing);
            }
        } else if ("start_sharing_confirm_dlg".equals(fragTag)) {
            // The screen share confirmation starts sharing only when the screenshot flag allows
            // it, and shows the blocked dialog otherwise.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
                startScreenSharing();
            } else {
                showScreenShareBlockedDialog();
            }
        } else if ("screen_sharing_blocked_dlg".equals(fragTag)) {
            // Dismissing the blocked dialog retries only when the flag allows it, so with the flag
            // off it just closes.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
                startScreenSharing();
            }
        }
    }

    protected void startScreenSharing() {
        if (mPresenter == null) {
            return;
        }

        // On Lollipop and later the system consent screen must be shown first, and
        // onActivityResult continues under request code 8210; older versions start sharing with no
        // projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Context context = getActivity();
            if (context == null) {
                Log.d(TAG, "Failed to start screen share, activity context removed.");
                return;
            }

            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = manager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, 8210);
        } else {
            mPresenter.startScreenSharing(null);
        }
    }

    protected void showImportFileDialog() {
        if (mShareHelper != null) {
            // The picker is shown in the retained child manager; results come back through
            // ShareFileHelper's callbacks implemented above.
            mShareHelper.showFileSelector(getRetainedChildFragmentManager());
        }
    }

    /**
     * True only when the fragment was given arguments containing panel_id, which
     * showVoiceOptionDialog uses to skip the automatic prompt.
     */
    protected boolean isBackFromFloating() {
        Bundle args = getArguments();
        if (args != null) {
            return args.containsKey("panel_id");
        }
        return false;
    }

    @Override
    public void copyCurrentPageTo(EntityBase entity) {
        // A file or the file of a page opens the snap-page chooser; null and any other entity type
        // are ignored.
        if (entity == null) {
            return;
        }
        if (entity instanceof BinderFile) {
            showSnapPageDialog((BinderFile) entity);
        } else if (entity instanceof BinderPage) {
            showSnapPageDialog(((BinderPage) entity).getFile());
        }
    }

    @Override
    public void copyCurrentScreenTo(String screenBmpPath, String screenBmpPathThumb) {
        // Opens the binder chooser limited to folders, offering binder creation but hiding the
        // current binder, with the screen image paths and the action id and module given here.
        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putString("action_type", "action_snap_screen");
        args.putInt("action_id", 142);
        args.putInt("action_module", 1);
        args.putString("screen_bmp_path", screenBmpPath);
        args.putString("screen_bmp_thumb_path", screenBmpPathThumb);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    @Override
    public void onSnapSuccess() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Saved_successfully);
    }

    @Override
    public void onSnapFailed(int errCode, String errorMsg) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed);
    }

    @Override
    public void toggleAutoScreenOff(boolean isOn) {
        LiveMeetManager.getInst().toggleAutoScreenOff(isOn);
    }

    @Override
    public void enableVoice(boolean enable) {
        if (enable) {
            if (MXUIFeatureConfig.hasVOIP()) {
            } else if (MXUIFeatureConfig.hasTelephony()) {
            }
        }
    }

    @Deprecated
    @Override
    public void onSoundDevReleased() {
    }

    @Override
    public void showFileConvertFailed() {
        UIDevice.showShortToast(getContext(), R.string.Preview_not_available);
    }

    @Override
    public void showUploadFileErrorDialog(int errCode, String message) {
        // Only codes 2050 (file not supported) and 2040 (malware detected) show an alert; every
        // other code is silent.
        if (errCode == 2050) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
            return;
        }
        if (errCode == 2040) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.malware_detected), null);
        }
    }

    @Override
    public void onAudioLeft(SessionError sessionError) {
        // A null error means a normal leave, so nothing is shown; any error goes through
        // onSessionError.
        if (sessionError == null) //no error happened
        {
            return;
        }

        onSessionError(sessionError);
    }

    @Override
    public void showAudioProgress() {
        if (mProgressAudio != null) {
            mProgressAudio.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAudioProgress() {
        if (mProgressAudio != null) {
            mProgressAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Maps error codes to alerts: 1030 another operation in progress, 1033 and 1034 rejoin audio,
     * 1031 network trouble with a retry that joins audio unmuted, 3 proxy error. Other codes are
     * ignored, and the error must be non-null.
     */
    @Override
    public void onSessionError(SessionError sessionError) {
        switch (sessionError.getErrorCode()) {
            case 1030:
                MXAlertDialog.showAlert(getActivity(),
                        getString(R.string.Action_failed_as_another_operation_is_in_progress), null);
                break;
            case 1033:
            case 1034:
                MXAlertDialog.showAlert(getActivity(),
                        getString(R.string.Unlabel_to_join_the_audio_Please_rejoin_the_audio), null);
                break;
            case 1031:
                MXAlertDialog.showConfirmDialog(getActivity(), "",
                        getString(R.string.Unlabel_to_join_the_audio_Please_check_your_network),
                        R.string.Retry,
                        new MXAlertDialog.OnConfirmDialogListener() {
                            @Override
                            public void onConfirmed() {
                                joinAudio(false);
                            }

                            @Override
                            public void onCancelled() {
                            }
                        });
                break;
            case 3:
                MXAlertDialog.showAlert(getActivity(),
                        getString(R.string.Proxy_Error_Please_contact_your_admin), null);
                break;
            default:
        }
    }
    @Override
    public void showToastMessage(int msgId) {
        Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLockIndication(boolean isLocked) {
        if (isLocked) {
            if (mIvLockIndication != null) {
                mIvLockIndication.setVisibility(View.VISIBLE);
            }
        } else {
            if (mIvLockIndication != null) {
                mIvLockIndication.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * onMeetLeft and onMeetEnded both route to quitMeet, which closes the screen.
     */
    protected void endOrLeaveMeet() {
        if (mPresenter != null) {
            mPresenter.leaveMeet();
        }
    }

    /**
     * Handles a choice from the share menu, or the automatic file share in onActivityCreated,
     * after the same sharing guard as the other share entry points.
     */
    protected void onShareOptionItemClick(int actionId) {
        Log.d(TAG, "onShareOptionItemClick(), actionId = {}", actionId);

        if (isSharingBlocked()) {
            showOthersSharingWarning();
            return;
        }

        switch (actionId) {
            case ACTION_SHARE_FILE:
                // File sharing goes to a host add-files listener when one is set; otherwise a 2FA
                // listener must succeed before the picker opens; with neither the picker opens
                // directly. A 2FA error is only logged.
                if (mMeetController != null && mMeetController.getAddSharingFilesActionListener() != null) {
                    mMeetController.getAddSharingFilesActionListener().onAction(mBtnSharing, null);
                } else if(mMeetController != null && mMeetController.get2FAActionListener() != null) {
                    mMeetController.get2FAActionListener().onAction(mBtnSharing, new com.belrazo.sdk.common.ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", result);
                            showImportFileDialog();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                    showImportFileDialog();
                }
                // Independently of the branch above, files that can be saved are also shared right
                // away.
                if(hasFileToSave()) {
                    startShareExistFiles();
                }
                break;
            case ACTION_SHARE_SCREEN:
                // Screen sharing needs the screenshot flag; without it the blocked dialog explains
                // why.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
                    startScreenSharing();
                } else {
                    showScreenShareBlockedDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onChronometerTick(long duration, long peerDuration, long followMeDuration) {
    }

    @Override
    public void onCallStateChanged(CallState callState) {
        // Call state changes are posted to mHandler so updateCallState runs on the handler's
        // looper thread, in order with the other handler messages.
        Message message = Message.obtain(mHandler, ACTION_CALL_STATE_CHANGED);
        message.obj = callState;
        message.sendToTarget();
    }

    @Override
    public void showPeerName(String peerName) {
        if (mTvCalleeName != null) {
            // Null or empty names show the Unknown string.
            if (!TextUtils.isEmpty(peerName)) {
                mTvCalleeName.setText(peerName);
            } else {
                mTvCalleeName.setText(R.string.Unknown);
            }
        }
    }

    @Override
    public void showPeerAvatar(String peerName, String avatarUrl) {
        if (mPeerAvatar != null) {
            mPeerAvatar.setAvatarPicture2x(peerName, avatarUrl);
        }
    }

    /**
     * Builds the more-options list from role, roster and feature flags. A SparseIntArray keeps its
     * keys in ascending order, so items appear in ACTION_ id order: invite (0), participants (1),
     * mute all (2), lock (3) and so on, which is what keeps Participants below Invite.
     */
    protected ArrayAdapter<String> createMoreOptions(View btnMore, AlertDialog.Builder builder) {
        SparseIntArray array = new SparseIntArray();
        boolean isHost = LiveMeetManager.getInst().isHost();
        boolean hasInviteFeature = MXUIFeatureConfig.hasInviteParticipant() && isHost;
        boolean hasInviteForAttendee = MXUIFeatureConfig.hasInviteForAttendee() && !isHost;

        //Invitation entry is on, either invitation is enabled for host or attendee
        if (LiveMeetManager.getInst().isInCall() && (hasInviteFeature || hasInviteForAttendee)) {
            array.put(ACTION_INVITE_MEMBER, R.string.Invite);
        }

        if (MXUIFeatureConfig.hasParticipantsList()) {
            //Participants option is below Invite
            array.put(ACTION_SHOW_PARTICIPANTS, R.string.Participants);
        }

        SessionRoster me = getMyself();
        if (me != null) {
            // Mute All needs presenter or host in either audio channel; Leave Audio is offered
            // only in VoIP. With no roster neither item appears.
            if (me.isInTelephonyChannel()) {
                if (me.isPresenter() || me.isHost()) {
                    array.put(ACTION_MUTE_ALL, R.string.Mute_All);
                }
            } else if (me.isInVoipChannel()) {
                if (me.isPresenter() || me.isHost()) {
                    array.put(ACTION_MUTE_ALL, R.string.Mute_All);
                }
                array.put(ACTION_LEAVE_AUDIO, R.string.Leave_Audio);
            }
        } else {
            Log.i(TAG, "createMoreOptions(), <SessionRoster> me cannot be null!!");
        }

        //For host Lock meet access, recording etc.
        if (isHost()) {
            //Lock meet is only for personal room
            BinderObject binderObject = LiveMeetManager.getInst().getBinderObject();
            // Lock or Unlock, never both, only in a personal room, chosen by the current lock
            // state.
            if (binderObject != null && binderObject.isPersonalRoom()) {

                if (isMeetLocked()) {
                    array.put(ACTION_UNLOCK_MEET_ACCESS, R.string.UnLock_meet_access);
                } else {
                    array.put(ACTION_LOCK_MEET_ACCESS, R.string.Lock_meet_access);
                }
            }

            boolean autoRecord = binderObject != null && binderObject.isMeetAutoRecord();
            // Recording controls need both recording flags and the feature, no automatic recording
            // on the binder, and either the literal user agent or automatic recording turned off
            // in config.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_meet_recording) && MXUIFeatureConfig.hasMeetRecording() && Flaggr.getInstance().isEnabled(R.bool.enable_meet_recording_control) && !autoRecord &&
                    ("Belrazo Android".equals(ApplicationDelegate.getInstance().
                            getBizServerFactory().getProvider().getUserAgent()) || !MXUIFeatureConfig.isAutoRecordingEnabled())) {
                // Exactly one recording item: Resume when paused, Stop when started or resumed,
                // Start otherwise, including a null status.
                MxSessionProvider.MxRecordingStatus status = getRecordingStatus();
                if (status == MxSessionProvider.MxRecordingStatus.PAUSED)
                    array.put(ACTION_RESUME_RECORD, R.string.Resume_Record);
                else if (status == MxSessionProvider.MxRecordingStatus.RESUMED || status == MxSessionProvider.MxRecordingStatus.STARTED)
                    array.put(ACTION_STOP_RECORD, R.string.stop_record);
                else
                    array.put(ACTION_START_RECORD, R.string.Start_Record);
            }
        }

        // Without an ACL manager the link actions are allowed; otherwise the ACL decides both Copy
        // and SMS.
        boolean hasACL = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            hasACL = MEPCoreManager.getInstance().getACLManager().showMeetLink();
        }
        boolean hasAction = hasACL;

        //For Copyable Link
        if (hasAction && MXUIFeatureConfig.hasMeetLink()) {
            array.put(ACTION_MEET_COPY_LINK, R.string.Copy_Meet_Link);
        }

        //For SMS meet link
        if (hasAction && MXUIFeatureConfig.hasInviteViaSMS()) {
            array.put(ACTION_MEET_SMS_LINK, R.string.SMS_Meet_Link);
        }

        return AndroidUtils.createArrayAdapter(getActivity(), array, 10);
    }

    private void onMoreOptionItemClick(int actionId) {
        switch (actionId) {
            case ACTION_INVITE_MEMBER: {
                String meetId = LiveMeetManager.getInst().getMeetId();
                // A host invite listener registered for this meet id replaces the built-in invite
                // broadcast.
                MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                        .getObject(meetId, "MeetSessionController");
                if (controller != null && controller.getInviteMemberActionListener() != null) {
                    controller.getInviteMemberActionListener().onAction(null, null);
                    return;
                }
                Bundle args = new Bundle();
                // Participants already in the meet are passed as the invited list so the invite
                // screen knows them; pure call-in users and non-roster entries are skipped.
                List<?> participants = LiveMeetManager.getInst().getAllParticipants();
                if (participants != null && !participants.isEmpty()) {
                    List<UserObjectVO> members = new ArrayList<>();
                    for (Object participant : participants) {
                        if (participant instanceof SessionRoster && !((SessionRoster) participant).isPureCallinUser()) {
                            SessionRoster roster = (SessionRoster) participant;
                            UserObjectVO member = new UserObjectVO();
                            member.setItemId(roster.getId());
                            member.setObjectId(roster.getObjectId());
                            members.add(member);
                        }
                    }
                    args.putParcelable("extra_invited_members", Parcels.wrap(members));
                }
                // The invite request is a local broadcast, with invite type 5 and the invited
                // member list when one was built.
                Intent intent = new Intent(SdkIntent.ACTION_INVITE_PEOPLE);
                intent.putExtra("invite_type", 5);
                intent.putExtras(args);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case ACTION_SHOW_PARTICIPANTS:
                showParticipants();
                break;
            case ACTION_MUTE_ALL:
                clickOnMuteAll();
                break;
            case ACTION_LOCK_MEET_ACCESS:
                lockMeet();
                break;
            case ACTION_UNLOCK_MEET_ACCESS:
                unlockMeet();
                break;
            case ACTION_START_RECORD:
                clickOnStartRec();
                break;
            case ACTION_STOP_RECORD:
                clickOnStopRec();
                break;
            case ACTION_RESUME_RECORD:
                clickOnResumeRec();
                break;
            case ACTION_MEET_COPY_LINK:
                copyMeetLink();
                break;
            case ACTION_MEET_SMS_LINK:
                smsMeetLink();
                break;
            case ACTION_LEAVE_AUDIO:
                // Leave Audio reuses the audio option path, which logs and leaves the audio
                // conference.
                onAudioOptionItemClick(ACTION_AUDIO_LEAVE_AUDIO);
                break;
            default:
                break;
        }
    }

    private void lockMeet() {
        if (mPresenter != null) {
            mPresenter.lockMeet();
        }
    }

    private void unlockMeet() {
        if (mPresenter != null) {
            mPresenter.unLockMeet();
        }
    }

    private void copyMeetLink() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnCopyLink");
        // Copying shows a confirmation toast only when a link exists; with no link the action does
        // nothing.
        if (!TextUtils.isEmpty(mMeetLink)) {
            ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), mMeetLink);
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        }
    }

    private void smsMeetLink() {
        if (!TextUtils.isEmpty(mMeetLink)) {
            LocalSMSClient.send(getContext(), mMeetLink);
        }
    }

    private void showParticipants() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnParticipants");
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ParticipantListFragment.class.getName(), null);
    }

    private void onNoOpClick(View view) {
    }

    private void clickOnStartRec() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnStartRec");
        startRecording();
    }

    private void clickOnResumeRec() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnResumeRec");
        startRecording();
    }

    private void clickOnStopRec() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnStopRec");
        stopRecording();
    }

    private void startRecording() {
        if (mPresenter != null) {
            mPresenter.startRecording();
        }
    }

    private void stopRecording() {
        if (mPresenter != null) {
            mPresenter.stopRecording();
        }
    }

    /**
     * Replaces the call layout with the participant grid when the call has more users than the
     * call UI handles, and turns chat back on.
     */
    @Override
    public void onCallUserExceed() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // The call layout is removed only when it is attached, so a second call is harmless.
        if (mMeetContainer != null && isCallUi()) {
            mMeetContainer.removeView(callContainer);
        }
        setChatButtonEnabled(true);
        // An existing grid in the retained manager is reused; the tap listener is set each time,
        // so taps on the grid toggle the bars.
        FragmentManager fm = getRetainedChildFragmentManager();
        ParticipantGridFragment fragment = (ParticipantGridFragment)
                FragmentUtil.findFragmentById(fm, R.id.meet_control_container);
        if (fragment == null) {
            fragment = new ParticipantGridFragment();
            FragmentUtil.addFragmentById(fm, fragment, null , R.id.meet_control_container);
        }
        fragment.setOnSingleTapListener(this);

        if (mTitleLayout != null) {
            mTitleLayout.setVisibility(View.VISIBLE);
        }
        hideUserUnavailable();
    }

    @Override
    public void selectVoIP() {
        startVoIP();
    }

    @Override
    public void selectTelephony() {
        showDialInDialog();
    }

    protected void setChatButtonEnabled(boolean enable) {
        if (mBtnLiveChat != null) {
            mBtnLiveChat.setEnabled(enable);
        }
    }

    protected boolean isCallUi() {
        // True only when the call layout exists and is still attached to a parent.
        return callContainer != null && callContainer.getParent() != null;

    }

    protected void finish(int retCode, long delay) {
        Log.i(TAG, "finish(resultCode = " + retCode + ", delay = " + delay + "ms)...");
        if (getActivity() == null) {
            Log.w(TAG, "finish: activity finished");
            return;
        }
        Log.i(TAG, "finish");
        getActivity().setResult(retCode);
        // A positive delay posts ACTION_FINISH, e.g. 1500 finishes about 1.5 seconds later; zero
        // or less finishes at once. The result code is set on the activity before either.
        if (delay > 0) {
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH, delay);
        } else {
            finishAtOnce();
        }
    }

    protected void playRingbackTone() {
        // The player is created lazily and loops until stopped; each start after a stop builds a
        // new player because stop releases it.
        if (mRingbackPlayer == null) {
            mRingbackPlayer = MediaPlayer.create(getContext(), R.raw.ringback_tone);
            mRingbackPlayer.setLooping(true);
        }
        mRingbackPlayer.start();
        if (mRippleView != null) {
            mRippleView.startRipple();
        }
    }

    protected void stopRingbackTone() {
        if (mRingbackPlayer != null) {
            // Release frees the player and the field is cleared, so stopping twice is harmless and
            // the next play recreates it.
            mRingbackPlayer.release();
            mRingbackPlayer = null;
        }
        if (mRippleView != null) {
            mRippleView.stopRipple();
        }
    }

    protected void updateCallState(CallState state) {
        if (state != null) {
            switch (state) {
                case CONNECTED:
                    // mStartTime 0 means the call has no start yet. The first CONNECTED or NO_ANSWER (missed)
                    // stamps it once, here and in LiveMeetManager, and later states keep it.
                    if (mStartTime == 0) {
                        long now = System.currentTimeMillis();
                        LiveMeetManager.getInst().setMeetStartedTimestamp(now);
                        mStartTime = now;
                    }
                    // updateCallDuration is an empty hook here, called for CONNECTED and NO_ANSWER
                    // after the start time is fixed.
                    updateCallDuration();
                    break;
                case NO_ANSWER:
                    if (mStartTime == 0) {
                        long now = System.currentTimeMillis();
                        LiveMeetManager.getInst().setMeetStartedTimestamp(now);
                        mStartTime = now;
                    }
                    updateCallDuration();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty hook called on connect, no-answer and each ACTION_UC_TIMER message.
     */
    protected void updateCallDuration() {
    }

    /**
     * Builds the call layout (callee name, status, avatar, ripple, keypad, duration), brands it,
     * and adds it to the meet container, which onViewCreated must already have bound.
     */
    protected void onCallViewCreated() {
        if (mTitleLayout != null) {
            mTitleLayout.setVisibility(View.GONE);
        }
        callContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_uc_call, null);
        mCallFlipper = (ViewFlipper) callContainer.findViewById(R.id.call_flipper);
        // The keypad is child 1 of the call flipper; its hide and end buttons route to onClick
        // here.
        mKeypadView = (KeypadView) mCallFlipper.getChildAt(1);
        if (mKeypadView != null) {
            mKeypadView.setOnKeypadListener(this);
            mKeypadView.getHideButton().setOnClickListener(this);
            ((LinearLayout) mKeypadView.getEndButton()).setOnClickListener(this);
        }

        mBtnKeypad = (MeetBgCallButton) callContainer.findViewById(R.id.btn_keypad);
        if (mBtnKeypad != null) {
            // The keypad button starts disabled, so the keypad cannot open until it is enabled
            // elsewhere.
            mBtnKeypad.setEnabled(false);
            mBtnKeypad.setIcon(R.drawable.selector_tel_keypad_line);
            mBtnKeypad.setText(R.string.UC_keypad);
            mBtnKeypad.setTextColor(ApplicationDelegate.getColor(R.color.color_black));
            mBtnKeypad.setOnClickListener(this);
        }

        Log.d(TAG, "onViewCreated====");
        mRippleView = (MXRippleView) callContainer.findViewById(R.id.ripple_view);
        mRippleView.setColor(OrgBranding.getInstance().getBrandingColor());
        mTvCalleeName = (TextView) callContainer.findViewById(R.id.tv_callee_name);
        mTvStatus = (TextView) callContainer.findViewById(R.id.tv_status);
        View bg = callContainer.findViewById(R.id.audio_call_avatar_bg);
        Drawable drawable = bg.getBackground();
        // A LightingColorFilter with a black multiply zeroes each colour channel and adds the meet
        // colour, so the background keeps its alpha shape but is filled with the branding colour.
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, OrgBranding.getInstance().getMeetColor()));
        bg.setBackground(drawable);
        mPeerAvatar = (MXAvatarImageView) callContainer.findViewById(R.id.iv_avatar);
        int borderSize = (int) getResources().getDimension(R.dimen.dimen_2);
        mPeerAvatar.setBorder(borderSize, OrgBranding.getInstance().getMeetColor());
        mIvAudioNotJoined = (ImageView) callContainer.findViewById(R.id.iv_audio_not_joined);
        mIvAudioNotJoined.setColorFilter(OrgBranding.getInstance().getMeetColorFilter());
        mTvDuration = (TextView) callContainer.findViewById(R.id.tv_duration);
        // formatElapsedTime(0) gives "00:00"; the duration stays hidden until something shows it.
        mTvDuration.setText(DateUtils.formatElapsedTime(0));
        mTvDuration.setVisibility(View.GONE);
        mMeetContainer.addView(callContainer);
    }

    @Override
    public void onClick(View view) {
        // Keypad opens the keypad panel, hide returns to the call view, and the keypad's end
        // button follows the same path as the footer end button.
        int id = view.getId();
        if (id == R.id.btn_keypad) {
            showKeypadPanel();
        } else if (id == R.id.hideKeypadButton) {
            hideKeypadPanel();
        } else if (id == R.id.dialpad_floating_action_button) {
            onEndMeetClick(view);
        }
    }

    // Shows the "audio not joined" icon while another joined participant has no audio channel.
    private void updateAudioNotJoinedIcon() {
        List<?> participants = LiveMeetManager.getInst().getAllParticipants();
        int visibility = View.GONE;
        // Each element is cast to SessionRoster; one joined participant other than me with neither
        // VoIP nor telephony makes the icon visible, and none leaves it hidden.
        for (Object participant : participants) {
            SessionRoster roster = (SessionRoster) participant;
            if (!roster.isMyself() && roster.getInvitedState() == SessionRoster.InviteState.JOINED
                    && !roster.isInVoipChannel() && !roster.isInTelephonyChannel()) {
                visibility = View.VISIBLE;
            }
        }
        if (mIvAudioNotJoined != null) {
            mIvAudioNotJoined.setVisibility(visibility);
        }
    }

    private void showKeypadPanel() {
        // Hides the bars while the keypad shows, since both would compete for the screen.
        setControlsVisible(false);
        if (mCallFlipper != null) {
            mCallFlipper.setDisplayedChild(1);
        }
    }

    private void hideKeypadPanel() {
        setControlsVisible(true);
        if (mCallFlipper != null && mCallFlipper.getDisplayedChild() != 0) {
            mCallFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void callDtmf(String dtmf) {
        // DTMF tones are not sent from this screen; every call throws.
        throw new UnsupportedOperationException("DTMF only support PBX");
    }

    @Override
    public void playTone(int tone, int durationMs) {
    }

    @Override
    public void stopTone() {
    }

    /**
     * Sharing and video need both the enable flag and presenter support, but the audio button
     * depends only on VoIP support and ignores the flag.
     */
    protected void updateCallButtons(boolean enable) {
        Log.i(TAG, "updateCallButtons: enabled={}", enable);
        mBtnSharing.setEnabled(enable && mPresenter != null && mPresenter.isSharingSupported());
        mBtnVideo.setEnabled(enable && mPresenter != null && mPresenter.isVideoSupported());
        mBtnAudio.setEnabled(mPresenter != null && mPresenter.isVoIPSupported());
        mBtnMore.setEnabled(enable);
    }

    @Override
    public void onSingleTapConfirmed() {
        // Grid taps invert the stored flag rather than the header's real visibility.
        setControlsVisible(!mControlsVisible);
    }

    @Override
    public boolean canShow() {
        // The sharing fragment asks this to decide whether its own panel may show, following the
        // bars.
        return mControlsVisible;
    }

    @Override
    public void setOrgId(String orgId) {
        mOrgId = orgId;
    }

    @Override
    public void showUserUnavailable(String screenName, int presence) {
        // Shown only when presence is enabled and the view exists; the presence text is lowercased
        // into the offline message with the screen name.
        if (!(MXUIFeatureConfig.isUserPresenceEnabled()) || mTvPeerUnavailable == null) {
            return;
        }

        String offLineMsg = ApplicationDelegate.getString(R.string.x_is_offline_right_now, screenName, ApplicationDelegate.getString(PresenceUtil.status2Text(presence)).toLowerCase());
        mTvPeerUnavailable.setText(offLineMsg);
        mTvPeerUnavailable.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideUserUnavailable() {
        if (mTvPeerUnavailable != null) {
            mTvPeerUnavailable.setVisibility(View.GONE);
        }
    }

    /**
     * Message codes for mHandler; ACTION_FINISH, declared further down, is the third code it
     * handles.
     */
    private static final int ACTION_CALL_STATE_CHANGED = 1002;
    private static final int ACTION_UC_TIMER = 1004;

    /**
     * Handler created with the fragment, so messages run on the thread whose looper was current
     * then.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the fragment detaches are dropped.
            if (getActivity() == null) {
                return;
            }

            // Every handled message, whatever its code, first refreshes the audio-not-joined icon.
            updateAudioNotJoinedIcon();
            switch (msg.what) {
                case ACTION_CALL_STATE_CHANGED:
                    updateCallState((CallState) msg.obj);
                    break;
                case ACTION_UC_TIMER:
                    updateCallDuration();
                    break;
                case ACTION_FINISH:
                    finishAtOnce();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Offline notice for the peer, bound in onViewCreated.
     */
    protected TextView mTvPeerUnavailable;
    private MediaPlayer mRingbackPlayer;
    /**
     * Call start time in milliseconds; 0 means the call has not started yet.
     */
    protected long mStartTime;
    protected boolean mIsEndBySelf;
    private ViewFlipper mCallFlipper;
    /**
     * Meet controller looked up in onCreate; null when no controller is registered for this meet
     * or the delegate was not initialized, and every use checks that.
     */
    protected MeetSessionControllerImpl mMeetController;

    protected TextView mTvStatus;
    private MXAvatarImageView mPeerAvatar;
    private TextView mTvCalleeName;
    protected TextView mTvDuration;
    protected TextView mTvMeetTime;
    private KeypadView mKeypadView;
    /**
     * Container for the call layout and participant grid, bound in onViewCreated.
     */
    protected ViewGroup mMeetContainer;
    protected User mPeer;
    private MXRippleView mRippleView;
    private ImageView mIvAudioNotJoined;
    private final static int ACTION_FINISH = 2;

    protected MeetBgCallButton mBtnKeypad;

    /**
     * False when there is no presenter.
     */
    private boolean hasFileToSave() {
        return mPresenter != null && mPresenter.hasFileToSave();
    }

    /**
     * Saves the current sharing page to the gallery after storage-related permissions are granted
     * (request code 20220).
     */
    private void saveScreenToGallery() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) return;
        mPermissionHelper.checkAndRequestPermissions(fragmentActivity, 20220, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                SharingPageFragment currentFragment = (SharingPageFragment) FragmentUtil.findFragmentById(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
                EntityBase page = null;
                if (currentFragment != null) {
                    page = currentFragment.getCurrentPage();
                }
                boolean isBinderPage = page instanceof BinderPage;
                // A page of type 80 is saved from the manager's monitor bitmap, named IMG_Screen_
                // followed by the page's updated time.
                boolean isScreenPage = isBinderPage && ((BinderPage) page).getType() == 80;
                if (isScreenPage) {
                    Bitmap screenBitmap = LiveMeetManager.getInst().getMonitorBitmap();
                    GalleryUtil.saveToAlbum(getActivity(), screenBitmap, String.format("IMG_Screen_%s", ((BinderPage) page).getUpdatedTime()));
                    UIDevice.showLongToast(getActivity(), R.string.Saved_successfully);
                } else {
                    // Pages of type 20 or 90 with a file presenting provider are snapshotted from
                    // their page container: a web container through saveAsBitMap, anything else
                    // cast to a location container through saveMapAsBitmap, named IMG_ plus the
                    // file base name and updated time.
                    if (isBinderPage && (((BinderPage) page).getType() == 20 || ((BinderPage) page).getType() == 90)
                            && LiveMeetManager.getInst().getFilePresentingProvider() != null) {
                        Fragment fragment = FragmentUtil.findFragmentById(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
                        if (fragment != null && fragment instanceof SharingPageFragment) {
                            SharingPageFragment sharingPageFragment = (SharingPageFragment) fragment;
                            boolean isWeb = sharingPageFragment.getPrimaryFragment().getPageContainer() instanceof WebPageContainer;
                            if (isWeb) {
                                Bitmap screenBitmap = ((WebPageContainer) sharingPageFragment.getPrimaryFragment().getPageContainer()).saveAsBitMap();
                                GalleryUtil.saveToAlbum(getActivity(), screenBitmap, String.format("IMG_%s_%s", BinderFileUtil.getFileBaseName(page), ((BinderPage) page).getUpdatedTime()));
                            } else {
                                Bitmap screenBitmap = ((AbsLocationPageContainer) sharingPageFragment.getPrimaryFragment().getPageContainer()).saveMapAsBitmap();
                                GalleryUtil.saveToAlbum(getActivity(), screenBitmap, String.format("IMG_%s_%s", BinderFileUtil.getFileBaseName(page), ((BinderPage) page).getUpdatedTime()));
                            }
                            UIDevice.showLongToast(getActivity(), R.string.Saved_successfully);
                            return;
                        }
                    }
                    // Any other page, or no pager fragment, falls back to the share helper's
                    // save-to-album flow.
                    shareCurrentPage(page);
                }
            }
        });
    }

    private void shareCurrentPage(EntityBase entity) {
        // The helper is a shared singleton, so it is reset before being set up for this page; the
        // presenter is cast to PageElementsDataProvider to supply page elements.
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setSource(entity);
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    /**
     * More-options ids. Ids are unique only within one menu (share, audio and video reuse values
     * such as 3 and 101), and their numeric order is the display order in createMoreOptions.
     */
    private static final int ACTION_INVITE_MEMBER = 0;
    private static final int ACTION_SHOW_PARTICIPANTS = 1;
    private static final int ACTION_MUTE_ALL = 2;
    private static final int ACTION_LOCK_MEET_ACCESS = 3;
    private static final int ACTION_UNLOCK_MEET_ACCESS = 4;
    private static final int ACTION_START_RECORD = 5;
    private static final int ACTION_STOP_RECORD = 6;
    private static final int ACTION_RESUME_RECORD = 7;
    private static final int ACTION_MEET_COPY_LINK = 8;
    private static final int ACTION_MEET_SMS_LINK = 9;
    private static final int ACTION_LEAVE_AUDIO = 10;

    /**
     * Share menu ids; ACTION_SHARE_FILE and ACTION_SHARE_SCREEN are also passed straight to
     * onShareOptionItemClick.
     */
    private static final int ACTION_SHARE_FILE = 3;
    private static final int ACTION_SHARE_SCREEN = 4;
    private static final int ACTION_SHARE_STOP = 104;
    private static final int ACTION_SHARE_ADD_FILE = 105;
    private static final int ACTION_SHARE_STOP_SCREEN = 106;

    /**
     * Audio option ids; VoIP and dial-in are the adapter ids read back in showVoiceOptionDialog.
     */
    private static final int ACTION_AUDIO_VOIP_AUDIO = 101;
    private static final int ACTION_AUDIO_DIAL_IN = 102;
    private static final int ACTION_AUDIO_MUTE_UNMUTE = 107;
    private static final int ACTION_AUDIO_MUTE_ME = 108;
    private static final int ACTION_AUDIO_MUTE_OTHERS = 109;
    private static final int ACTION_AUDIO_LEAVE_AUDIO = 110;

    /**
     * Video option ids used by showVideoOptionMenu and onVideoOptionSelected.
     */
    private static final int ACTION_VIDEO_CAMERA_FRONT = 101;
    private static final int ACTION_VIDEO_CAMERA_BACK = 102;
    private static final int ACTION_VIDEO_STOP_MY_VIDEO = 103;

    // Shows the more-options list and dispatches the chosen item.
    private static class MoreOptionsClickListener implements View.OnClickListener {
        /**
         * The click creates the dialog from the fragment's current state each time, so the list
         * always reflects the latest role and recording status.
         */
        private final AbsMeetFragment mFragment;

        MoreOptionsClickListener(AbsMeetFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // A detached fragment has no activity to host the dialog, so the click is ignored.
            if (mFragment.getActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity(), R.style.MXAlertDialog);
            final ArrayAdapter<String> adapter = mFragment.createMoreOptions(view, builder);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter's item id is the ACTION_ key from createMoreOptions.
                    mFragment.onMoreOptionItemClick((int) adapter.getItemId(which));
                }
            });
            // Stored on the fragment so quitMeet can dismiss it if the meet ends while it is open.
            mFragment.mMeetDialog = builder.create();
            mFragment.mMeetDialog.show();
        }
    }

    // After the screen share is force-ended, ends file presenting too, then offers the share options.
    protected static class SharingCallback implements ApiCallback<Void> {
        /**
         * Ends screen sharing and then file presenting, then opens the share menu on completion.
         */
        private final AbsMeetFragment mFragment;

        public SharingCallback(AbsMeetFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onCompleted(Void requestResult) {
            // If file presenting is still running, the same callback is reused to end it, and its
            // completion (no file sharing left) opens the share menu. Failures do nothing.
            if (mFragment.isFileSharing()) {
                mFragment.forceEndFilePresenting(this);
            } else {
                mFragment.showShareOptionMenu(mFragment.mBtnSharing);
            }
        }

        @Override
        public void onFailed(SessionError sessionError) {
        }
    }

    /**
     * Session changes fed to checkToSwitchPanel, which switches on the constants themselves;
     * getValue exposes the numbers 0 to 3.
     */
    protected enum E_SessionStateChange {
        kSessionStateChangeVideoJoined(0),
        kSessionStateChangeVideoLeft(1),
        KSessionStateChangeSharingJoined(2),
        KSessionStateChangeSharingLeft(3);

        private int value = 0;

        E_SessionStateChange(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private void fetchRecordingUrl() {
        // Fetched only while no URL is cached, so repeated recording starts do not refetch; a
        // failure leaves it null and a later start tries again.
        if (mRecordingUrl == null) {
            LiveMeetManager.getInst().fetchMeetRecordingPublicViewUrl(new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String publicViewUrl, String title, String type) {
                    mRecordingUrl = publicViewUrl;
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errorId, String errorMsg) {
                }
            });
        }
    }

    /**
     * With a share running: presenter gets the stop or add-file menu, a host who is not presenting
     * is asked to force-stop, and everyone else sees the warning.
     */
    private void onShareButtonClick(View btn) {
        if (LiveMeetManager.getInst().isPresenter()) {
            showPresenterShareMenu();
        } else if (LiveMeetManager.getInst().isHost()) {
            showForceStopSharingDialog();
        } else {
            showOthersSharingWarning();
        }
    }

    /**
     * Its tag has no branch in onClickPositive, so OK only closes it.
     */
    private void showOthersSharingWarning() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Warning_Failed_Since_Others_Is_Sharing);
        builder.setPositiveButton(R.string.OK, this);
        showDialog(builder.create(), "start_sharing_warning_dlg");
    }

    /**
     * Its positive button retries screen sharing in onClickPositive when the screenshot flag now
     * allows it.
     */
    private void showScreenShareBlockedDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        builder.setTitle(R.string.Screen_share_blocked)
                .setMessage(R.string.For_security_purposes_sharing_your_screen)
                .setPositiveButton(R.string.Dismiss, this);

        showDialog(builder.create(), "screen_sharing_blocked_dlg");
    }

    /**
     * A presenter with neither share running gets no menu.
     */
    private void showPresenterShareMenu() {
        if (isFileSharing()) {
            showFileShareMenu();
        } else if (isScreenSharing()) {
            showStopShareMenu();
        }
    }

    /**
     * Both items depend on the document-sharing feature, so the list is empty (and nothing shows)
     * or has both. Phones with the action-sheet flag get an action sheet, everything else a
     * PopupMenu anchored to the sharing button.
     */
    private void showFileShareMenu() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        if (MXUIFeatureConfig.hasShareDocument())
            actions.add(new ActionItem(ACTION_SHARE_ADD_FILE, R.string.Add_File));
        if (MXUIFeatureConfig.hasShareDocument())
            actions.add(new ActionItem(ACTION_SHARE_STOP, R.string.Stop_Sharing));

        if (actions.size() <= 0) {
            return;
        } else if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheetFragment.Builder dialog = ActionSheetFragment.createBuilder(getContext(), getFragmentManager());
            dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            dialog.setCancelableOnTouchOutside(true);
            dialog.setListener(new ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
                    onFileShareOptionSelected(mBtnSharing, index);
                }
            });
            dialog.setActionItems(actions);
            dialog.setTag("action_sheet");
            dialog.show();
        } else {
            PopupMenu menu = new PopupMenu(getContext(), mBtnSharing);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem action = actions.get(i);
                menu.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onFileShareOptionSelected(mBtnSharing, item.getItemId());
                    // Returning false leaves the click unconsumed for other listeners; the
                    // selection has already been handled.
                    return false;
                }
            });
            menu.show();
        }
    }

    private void onFileShareOptionSelected(View btn, int id) {
        switch (id) {
            case ACTION_SHARE_ADD_FILE:
                // Adding a file during a share follows the same listener, 2FA and picker order as
                // starting a file share.
                if (mMeetController != null && mMeetController.getAddSharingFilesActionListener() != null) {
                    mMeetController.getAddSharingFilesActionListener().onAction(mBtnSharing, null);
                } else if(mMeetController != null && mMeetController.get2FAActionListener() != null) {
                    mMeetController.get2FAActionListener().onAction(mBtnSharing, new com.belrazo.sdk.common.ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", result);
                            showImportFileDialog();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                    showImportFileDialog();
                }
                break;
            case ACTION_SHARE_STOP:
                // false is passed when stopping a file share; the screen stop menu passes true.
                stopSharing(false);
                break;
            default:
                break;
        }
    }

    private void stopSharing(boolean isActivity) {
        Log.d(TAG, "stopSharing()");
        if(mPresenter != null) {
            mPresenter.stopSharing(isActivity);
        }
    }

    /**
     * Sent as action_id to the binder chooser when saving meet files at the end of the meet.
     */
    private static final int REQUEST_CODE_SAVE_TO_BINDER = 139;

    //live chat
    private void toggleChatWindow() {
        LiveMeetManager.postMeetLog("[UserAction]clickOnChat");
        // Opening the chat marks its messages as read first; closing it also hides the soft
        // keyboard.
        mChatShown = !mChatShown;
        if (mChatShown) {
            markChatRead();
            mLiveChatHolder.setVisibility(View.VISIBLE);
        } else {
            mLiveChatHolder.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getContext(), mLiveChatHolder);
        }
    }

    private void markChatRead() {
        if(mPresenter != null) {
            mPresenter.markChatMessagesAsRead();
        }
    }

    private void muteAllAction() {
        if(mPresenter != null) {
            mPresenter.muteAll();
        }
    }

    /**
     * Builds the new-share menu from feature flags and ACL; without an ACL manager both file and
     * screen sharing are allowed. Phones with the action-sheet flag get an action sheet; otherwise
     * a PopupMenu anchored to btn.
     */
    private void showShareOptionMenu(View btn) {
        ACLManager aclManager = null;
        boolean allowShareFile = true;
        boolean allowShareScreen = true;
        if ((aclManager = MEPCoreManager.getInstance().getACLManager()) != null) {
            allowShareFile = aclManager.canShareFile();
            allowShareScreen = aclManager.canShareScreen();
        }
        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
            if (MXUIFeatureConfig.hasShareDocument() && allowShareFile)
                actions.add(new ActionItem(ACTION_SHARE_FILE, R.string.Share_Pages));
            if (MXUIFeatureConfig.hasShareScreen() && allowShareScreen)
                actions.add(new ActionItem(ACTION_SHARE_SCREEN, R.string.Share_Screen));

            ActionSheetFragment.Builder dialog = ActionSheetFragment.createBuilder(getContext(), getFragmentManager());
            dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            dialog.setCancelableOnTouchOutside(true);
            dialog.setListener(new ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
                    onShareOptionItemClick(index);
                }
            });
            dialog.setActionItems(actions);
            dialog.setTag("action_sheet");
            dialog.show();
        } else {
            PopupMenu menu = new PopupMenu(getContext(), btn);
            if (MXUIFeatureConfig.hasShareDocument() && allowShareFile)
                menu.getMenu().add(Menu.NONE, ACTION_SHARE_FILE, Menu.NONE, R.string.Share_Pages);
            if (MXUIFeatureConfig.hasShareScreen() && allowShareScreen) {
                menu.getMenu().add(Menu.NONE, ACTION_SHARE_SCREEN, Menu.NONE, R.string.Share_Screen);
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onShareOptionItemClick(item.getItemId());
                    return false;
                }
            });
            menu.show();
        }
    }

    private void onStopSharingOptionSelected(View anchorView, int id) {
        // Only ACTION_SHARE_STOP_SCREEN stops sharing; other ids are ignored.
        if (id == ACTION_SHARE_STOP_SCREEN) {
            stopSharing(true);
        }
    }

    /**
     * A one-item menu for the screen-sharing presenter, shown as an action sheet on phones with
     * the flag, otherwise as a PopupMenu.
     */
    private void showStopShareMenu() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(ACTION_SHARE_STOP_SCREEN, R.string.Stop_Sharing));

        if (!AndroidUtils.isTablet(ApplicationDelegate.getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheetFragment.Builder dialog = ActionSheetFragment.createBuilder(getContext(), getFragmentManager());
            dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            dialog.setCancelableOnTouchOutside(true);
            dialog.setListener(new ActionSheetFragment.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
                    onStopSharingOptionSelected(mBtnSharing, index);
                }
            });
            dialog.setActionItems(actions);
            dialog.setTag("action_sheet");
            dialog.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), mBtnSharing);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem action = actions.get(i);
                popup.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onStopSharingOptionSelected(mBtnSharing, item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Continue runs the force-stop branch of onClickPositive; Cancel does nothing.
     */
    private void showForceStopSharingDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(R.string.Warning_Stop_Others_Sharing);
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "force_stop_sharing_dlg");
    }


    private void joinAudio(boolean bMuted) {
        if(mPresenter != null) {
            mPresenter.joinAudioConf(bMuted);
        }
    }

    private void onAudioJoinOptionClick(int actionId) {
        switch (actionId) {
            case ACTION_AUDIO_VOIP_AUDIO:
                startVoIP();
                break;
            case ACTION_AUDIO_DIAL_IN:
                showDialInDialog();
                break;
        }
    }

    private void forceEndScreenShare(ApiCallback<Void> callback) {
        if(mPresenter != null) {
            mPresenter.forceEndScreenSharing(callback);
        }
    }

    private void forceEndFilePresenting(ApiCallback<Void> callback) {
        if(mPresenter != null) {
            mPresenter.forceEndFilePresenting(callback);
        }
    }

    /**
     * Does nothing when the activity is finishing. Opens the binder chooser for saving meet files;
     * binder creation is offered only when that flag is enabled.
     */
    private void showSaveToBinderDialog() {
        if (getActivity().isFinishing()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("action_id", REQUEST_CODE_SAVE_TO_BINDER);
        args.putString("action_type", "action_save");
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * A null file is ignored; otherwise the file's ids are wrapped in a BinderFileVO and passed to
     * the binder chooser for the snap action.
     */
    private void showSnapPageDialog(BinderFile file) {
        if (file == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putString("action_type", "action_snap_page");
        args.putInt("action_id", 124);
        args.putInt("action_module", 1);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setItemId(file.getId());
        binderFileVO.setObjectId(file.getObjectId());
        args.putParcelable("entity", Parcels.wrap(binderFileVO));
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * The dial-in screen is opened on the application context, but only while the fragment is
     * attached.
     */
    private void showDialInDialog() {
        if (getActivity() == null) {
            Log.w(TAG, "showDialInDialog(), the current fragment is detached!");
            return;
        }
        Bundle args = new Bundle();
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), DialInFragment.class.getName(), args);
    }

    /**
     * With my video running, the menu offers switching to the other camera (only with more than
     * one camera) and stopping video; with video off it skips the menu and turns on the front
     * camera.
     */
    private void showVideoOptionMenu(View btn) {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();

        if (LiveMeetManager.getInst().isVideoSessionJoined() &&
                LiveMeetManager.getInst().isMyVideoStarted()) {
            if (MXCamerasUtil.getCameraCount() > 1) {
                // The offered camera is the opposite of the current capture source: front capture
                // offers Back, anything else offers Front.
                if (LiveMeetManager.getInst().getVideoProvider().getCameraCapture().getCaptureSource() ==
                        CameraCapture.VideoCaptureSource.Front) {
                    actions.add(new ActionItem(ACTION_VIDEO_CAMERA_BACK, R.string.Back_Camera));
                } else {
                    actions.add(new ActionItem(ACTION_VIDEO_CAMERA_FRONT, R.string.Front_Camera));
                }
            }
            actions.add(new ActionItem(ACTION_VIDEO_STOP_MY_VIDEO, R.string.stop_my_video));

            if (!AndroidUtils.isTablet(getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {

                ActionSheetFragment.Builder dialog = ActionSheetFragment.createBuilder(getContext(), getFragmentManager());
                dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
                dialog.setCancelableOnTouchOutside(true);
                dialog.setListener(new ActionSheetFragment.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
                        onVideoOptionSelected(index);
                    }
                });
                dialog.setActionItems(actions);
                dialog.setTag("action_sheet");
                dialog.show();
            } else {
                PopupMenu menu = new PopupMenu(getContext(), btn);
                for (int i = 0; i < actions.size(); i++) {
                    ActionItem action = actions.get(i);
                    menu.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onVideoOptionSelected(item.getItemId());
                        return false;
                    }
                });
                menu.show();
            }
        } else {
            onVideoOptionSelected(ACTION_VIDEO_CAMERA_FRONT);
        }
    }

    /**
     * Front falls back to the back camera when getFrontCameraId returns -1; nothing happens when
     * the video fragment is not bound yet.
     */
    private void onVideoOptionSelected(int id) {
        if (mVideoFragment == null) {
            return;
        }
        switch (id) {
            case ACTION_VIDEO_CAMERA_FRONT: {
                int cameraId = MXCamerasUtil.getFrontCameraId();
                if (cameraId == -1) {
                    cameraId = MXCamerasUtil.getBackCameraId();
                }
                turnOnCameraWithPermission(cameraId);
                break;
            }
            case ACTION_VIDEO_CAMERA_BACK:
                turnOnCameraWithPermission(MXCamerasUtil.getBackCameraId());
                break;
            case ACTION_VIDEO_STOP_MY_VIDEO:
                turnOffCamera();
                break;
        }
    }

    private void turnOnCameraWithPermission(final int cameraId) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The camera opens only after all requested permissions are granted; cameraId is final so
        // the callback can use it later.
        mPermissionHelper.checkAndRequestPermissions(activity, 20210, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                turnOnCamera(cameraId);
            }
        });
    }

    private void turnOffCamera() {
        if(mPresenter != null) {
            mPresenter.turnoffCamera();
        }
    }

    private void turnOnCamera(int cameraId) {
        if(mPresenter != null) {
            mPresenter.turnOnCamera(cameraId);
        }
    }

    /**
     * In an audio channel the tap toggles my mute directly; outside one it joins VoIP at once when
     * only VoIP is available, or shows the join dialog. A null roster does nothing.
     */
    private void showAudioOptionMenu(View btn) {
        SessionRoster me = getMyself();
        if (me == null) {
            return;
        }

        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        if (me.isInTelephonyChannel()) {
            updateSelfAudio(me, me.isTelephonyMuted());
        } else if (me.isInVoipChannel()) {
            updateSelfAudio(me, me.isVoipMuted());
        } else {
            boolean bSupportVOIP = MXUIFeatureConfig.hasVOIP();
            // Example: VoIP on and dial-in available shows the dialog; VoIP on and no dial-in
            // starts VoIP directly; VoIP off shows the dialog, which may be empty and then does
            // not appear.
            boolean bSupportPstn = MXUIFeatureConfig.hasTelephony() && LiveMeetManager.getInst().hasTelephony();
            if (bSupportVOIP && !bSupportPstn) {
                startVoIP();
            } else {
                showVoiceOptionDialog(false);
            }
        }

        // The list is built empty in this method, so the sheet and popup below are skipped and the
        // toggles above are the whole behaviour.
        if (actions.size() > 0) {
            if (!AndroidUtils.isTablet(getContext()) && Flaggr.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                ActionSheetFragment.Builder dialog = ActionSheetFragment.createBuilder(getContext(), getFragmentManager());
                dialog.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
                dialog.setCancelableOnTouchOutside(true);
                dialog.setListener(new ActionSheetFragment.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
                        onAudioOptionItemClick(index);
                    }
                });
                dialog.setActionItems(actions);
                dialog.setTag("action_sheet");
                dialog.show();
            } else {
                PopupMenu menu = new PopupMenu(getContext(), btn);
                for (int i = 0; i < actions.size(); i++) {
                    ActionItem action = actions.get(i);
                    menu.getMenu().add(Menu.NONE, action.getActionId(), Menu.NONE, action.getTitleResId());
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onAudioOptionItemClick(item.getItemId());
                        return false;
                    }
                });
                menu.show();
            }
        }
    }

    private void updateSelfAudio(SessionRoster me, boolean muted) {
        if (muted) {
            // Unmuting is allowed for the host, or for an attendee when the attendee-unmute
            // feature is on; a muted attendee without it stays muted. Unmuted users are always
            // muted.
            if (me.isHost() || (MXUIFeatureConfig.hasUnmuteForAttendee() && !me.isHost())) {
                onAudioOptionItemClick(ACTION_AUDIO_MUTE_UNMUTE);
            }
        } else {
            onAudioOptionItemClick(ACTION_AUDIO_MUTE_ME);
        }
    }

    private void muteMyself() {
        if(mPresenter != null) {
            mPresenter.muteMyself();
        }
    }

    private void unmuteMyself() {

        if(mPresenter != null) {
            mPresenter.unmuteMyself();
        }

    }

    private void leaveAudioConf() {
        if(mPresenter != null) {
            mPresenter.leaveAudioConf();
        }
    }

    /**
     * Single dispatch point for audio actions from menus and toggles; unknown ids only log.
     */
    private void onAudioOptionItemClick(int actionId) {
        Log.d(TAG, "onAudioOptionItemClick(), actionId={}", actionId);
        switch (actionId) {
            case ACTION_AUDIO_MUTE_UNMUTE:
                LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick unmuteSelf");
                unmuteMyself();
                break;
            case ACTION_AUDIO_MUTE_ME:
                LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick muteSelf");
                muteMyself();
                break;
            case ACTION_AUDIO_MUTE_OTHERS:
                clickOnMuteAll();
                break;
            case ACTION_AUDIO_LEAVE_AUDIO:
                LiveMeetManager.postMeetLog("[UserAction]onAudioOptionItemClick leaveAudio");
                leaveAudioConf();
                break;
        }
    }

    private void startShareExistFiles() {
        if(mPresenter != null) {
            mPresenter.startShareExistFiles();
        }

    }

    /**
     * Lists VoIP when the feature is on, and dial-in only when both the feature and the manager's
     * telephony are available; the action ids become the adapter's item ids.
     */
    private ArrayAdapter<String> createVoiceOptionAdapter(final View btn, AlertDialog.Builder builder) {
        SparseIntArray array = new SparseIntArray();
        if (MXUIFeatureConfig.hasVOIP()) {
            array.put(ACTION_AUDIO_VOIP_AUDIO, R.string.Call_using_Internet_Audio);
        }

        boolean supportPstn = MXUIFeatureConfig.hasTelephony() && LiveMeetManager.getInst().hasTelephony();
        if (supportPstn) {
            array.put(ACTION_AUDIO_DIAL_IN, R.string.Dial_in);
        }
        return AndroidUtils.createArrayAdapter(getActivity(), array, 0);
    }

    /**
     * Switches panels before removing the pager fragment, then resets the sharing button; the
     * panel goes to video or controls depending on the video session.
     */
    private void onScreenShareLeft() {
        checkToSwitchPanel(E_SessionStateChange.KSessionStateChangeSharingLeft);
        if (FragmentUtil.findFragmentById(
                getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
            FragmentUtil.removeFragmentById(
                    getRetainedChildFragmentManager(), R.id.fl_pager_holder);
        }
        setSharingButtonSelected(false);
    }

    /**
     * Same order as file sharing: switch to the sharing panel, then swap in a new screen share
     * fragment only when a screen share provider exists.
     */
    private void onScreenShareJoined() {
        checkToSwitchPanel(E_SessionStateChange.KSessionStateChangeSharingJoined);
        if (LiveMeetManager.getInst().getScreenShareProvider() != null) {
            if (FragmentUtil.findFragmentById(
                    getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
                FragmentUtil.removeFragmentById(
                        getRetainedChildFragmentManager(), R.id.fl_pager_holder);
            }
            FragmentUtil.addFragmentById(
                    getRetainedChildFragmentManager(), LiveMeetManager.getInst()
                            .getScreenShareProvider().createScreenShareFragment(), R.id.fl_pager_holder);
            onSharingPageSwitched();
        }
    }

    private boolean isControlsVisible() {
        // Reads the header's real visibility, which can differ from mControlsVisible while an
        // animation or other code changes it.
        return mHeaderBar != null && mHeaderBar.getVisibility() == View.VISIBLE;
    }

    private void toggleControls() {
        setControlsVisible(!isControlsVisible());
    }

    private void onSharingSingleTap() {
        if (mIsAnnotating) {
            Log.d(TAG, "onSharingUISingleTapped, annotaion is in progress!");
            return;
        }
        setControlsVisible(!mControlsVisible);
    }

    /**
     * The title layout shows only with the bars and outside a call. Hiding slides each bar out by
     * its own height, e.g. a 56-pixel header moves to -56, and the video margin drops to 0;
     * showing restores both and re-checks the speaker button.
     */
    private void setControlsVisible(boolean visible) {
        mControlsVisible = visible;
        if (mTitleLayout != null) {
            mTitleLayout.setVisibility(visible && !LiveMeetManager.getInst().isInCall() ? View.VISIBLE : View.GONE);
        }
        if (visible) {
            AnimationHelper.translateY(mHeaderBar, 0, View.VISIBLE);
            AnimationHelper.translateY(mFooterBar, 0, View.VISIBLE);
            updateVideoBottomMargin(mFooterBar.getHeight());
            setSpeakerIcon();
        } else {
            int barHeight = mHeaderBar.getHeight();
            int footHeight = mFooterBar.getHeight();
            AnimationHelper.translateY(mHeaderBar, -barHeight, View.GONE);
            AnimationHelper.translateY(mFooterBar, footHeight, View.GONE);
            updateVideoBottomMargin(0);
        }
    }

    /**
     * Adapts the video UI margin when the controls change.
     *
     * @param bottomMargin
     */
    private void updateVideoBottomMargin(int bottomMargin) {
        // Adds 10 pixels to the margin before passing it on, e.g. a 120-pixel footer yields 130;
        // nothing happens when there is no video screen view.
        if (LiveMeetManager.getInst().getVideoScreenView() != null) {
            bottomMargin += 10;
            LiveMeetManager.getInst().getVideoScreenView().onUIContainerChanged(bottomMargin);
            if (mSharingFragment != null) {
                mSharingFragment.refreshVideoUIByBottomMargin(bottomMargin);
            }
        }
    }

    private void showPresenterNotice(SessionRoster roster) {
        if (roster != null) {
            // The displayed name is built from first name, last name, email and name, and the
            // toast is shown on the application context.
            String name = CoreStringUtil.getFullName(roster.getFirstName(), roster.getLastName(), roster.getEmail(), roster.getName());
            UIDevice.showToastMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.is_presenter_now, name));
        }
    }

}
