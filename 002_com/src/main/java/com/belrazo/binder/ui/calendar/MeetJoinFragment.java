/*
 * Drives a screen that either starts a new meet or joins an existing one, chosen by the meet-type
 * argument read in onCreate. onCreate reads the arguments and builds the presenter and invite
 * helper; onViewCreated binds the views, shows or hides them by mode, feature config and flag,
 * then hands itself to the presenter, which answers through the MeetJoinView callbacks. The
 * primary action, from the action bar, the join button or the keyboard Done key, first checks
 * audio and camera permissions; when a request is issued, onRequestPermissionsResult reruns that
 * action once granted. Switch states are read only at action time, and a hidden switch counts as
 * off.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.meetroom.AnonymousWaitingRoomFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 *  MeetJoinFragment is used to drive create a meet room, or join a created meet room
 */
public class MeetJoinFragment extends MXFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, SimpleBarConfigurationFactory,
        InviteMembersHelper.ClickEventListener, MeetJoinView {

    public static String TAG = "MeetJoinFragment";

    /**
     * Values for the ARG_START_MEET_FROM argument; NONE is kept in startMeetFrom when the argument
     * is absent.
     */
    public final static int START_MEET_FROM_NONE = 0;
    public final static int START_MEET_FROM_EXISTING_BOARD = 1;

    public static final String ARG_START_MEET_FROM = "arg_start_meet_from";
    private int startMeetFrom = START_MEET_FROM_NONE;

    /**
     * Argument key for the meet type, stored as an Integer; onCreate unboxes it without a check,
     * so callers must supply it.
     */
    public static String ARG_MEET_TYPE = "arg_meet_type";
    /**
     * Argument key for whether the meet-ID field is shown; when false, joinMeetByInput takes the
     * ID from ARG_JOIN_MEET_ID instead of typed input.
     */
    public static String ARG_MEET_ID_EDIT_ENALBE = "arg_meet_id_edit_enable";
    public static String ARG_JOIN_MEET_ID = "arg_join_meet_id";

    /**
     * Values for mType: START shows topic, agenda, invitees and personal-room controls and puts
     * Start on the action bar; JOIN shows the ID field and the join button, with Cancel on the
     * action bar.
     */
    public final static int TYPE_START_MEET = 1;
    public final static int TYPE_JOIN_MEET = 2;

    /**
     * Default only; onCreate overwrites it from the arguments before any view exists.
     */
    public int mType = TYPE_START_MEET;
    public boolean mEditIdEnable = true;

    protected LinearLayout mMemberGroupContainer;
    private RelativeLayout personalMeetUrlLayout;
    private SwitchCompat videoSwitch;
    private SwitchCompat audioSwitch;
    private SwitchCompat personalMeetSwitch;
    private LinearLayout autoRecordLayout;
    private SwitchCompat autoRecordSwitch;
    private EditText meetNumberInput;
    private EditText agendaInput;

    /**
     * Created in onCreate, given this view in onViewCreated, detached in onDestroyView and cleaned
     * up in onDestroy, so the view callbacks only arrive between the middle two.
     */
    private MeetJoinPresenter presenter;
    /**
     * Holds the invitees shown in mMemberGroupContainer; its list is passed to presenter.startMeet
     * for both normal and personal meets.
     */
    private InviteMembersHelper inviteMembersHelper;
    /**
     * Made unclickable on a join tap to stop repeat taps; permission denial, onMeetJoinFailed and
     * showError make it clickable again.
     */
    private BrandingStateButton joinButton;

    /**
     * Topic prefilled in start mode: the current user's name in the Meet string, or the binder's
     * display title when a UserBinderVO argument exists. It stays null in join mode, where
     * startMeet is not reached.
     */
    private String defaultMeetTopic;

    /**
     * Captured by the bar configuration callback; onResume and the meet-number watcher enable or
     * disable its right button by whether the input has text.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unboxing the argument here means a missing key fails at creation rather than later.
        mType = (Integer) getArguments().get(ARG_MEET_TYPE);

        // Absent key means the ID field is editable.
        mEditIdEnable = getArguments().getBoolean(ARG_MEET_ID_EDIT_ENALBE, true);

        // Optional pre-selected invitees, wrapped with Parceler under the key "invitees"; null is
        // passed to presenter.initialize when the key is missing.
        List<EntityVO> argInvitees = null;
        if (getArguments().containsKey("invitees")) {
            argInvitees = (List<EntityVO>) Parcels.unwrap(getArguments().getParcelable("invitees"));
        }

        if (getArguments().containsKey(ARG_START_MEET_FROM)) {
            startMeetFrom = getArguments().getInt(ARG_START_MEET_FROM);
        }

        // This fragment is the helper's click listener, so invite taps arrive at clickOnInvite and
        // remove.
        inviteMembersHelper = new InviteMembersHelper(getActivity(), 0, true, this);

        presenter = new MeetJoinPresenterImpl();
        presenter.initialize(argInvitees);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_join_meet, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        agendaInput = (EditText)(view.findViewById(R.id.tv_agenda));
        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.switch_video_on);
        audioSwitch = (SwitchCompat) view.findViewById(R.id.switch_audio_on);

        // Read once at view creation; the switch listener below captures this value, so a URL
        // created later by createMeetUrl does not change its empty check.
        String roomUrl = MyProfileInteractorImpl.getInstance().getPersonalUrl();

        personalMeetUrlLayout = (RelativeLayout) view.findViewById(R.id.personal_meet_url_layout);
        personalMeetSwitch = (SwitchCompat) view.findViewById(R.id.switch_personal_meet_on);
        // Swaps the topic between the default topic and the personal-room title, but only when the
        // field still holds the other preset or is empty, so a typed topic is kept. Example: with
        // the default Meet topic in the field, switching on writes the personal-room title;
        // switching off again restores defaultMeetTopic.
        personalMeetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (personalMeetSwitch.isChecked()) {
                    // A personal URL is requested only when none existed at view creation; the
                    // presenter later reports it through showMeetRoomUrl.
                    if (TextUtils.isEmpty(roomUrl) && presenter != null) {
                        presenter.createMeetUrl(ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()));
                    }
                    if(meetNumberInput  != null &&
                            (meetNumberInput.getText().toString().equals(defaultMeetTopic) || TextUtils.isEmpty(meetNumberInput.getText().toString()))) {
                        meetNumberInput.setText(ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()));
                    }
                }
                else {
                    if(meetNumberInput != null &&
                            (meetNumberInput.getText().toString().equals(ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()))
                                    || TextUtils.isEmpty(meetNumberInput.getText().toString()))) {
                        meetNumberInput.setText(defaultMeetTopic);
                    }
                }

            }
        });
        // Left blank when no personal URL exists yet; showMeetRoomUrl fills it once one is
        // created.
        personalMeetUrlView = (TextView) view.findViewById(R.id.tv_personal_meet_url);
        if (!TextUtils.isEmpty(roomUrl)) {
            personalMeetUrlView.setText(roomUrl);
        }

        autoRecordLayout = (LinearLayout) view.findViewById(R.id.layout_auto_record);
        autoRecordSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_record);

        // One field with two roles: the topic in start mode and the meet ID or link in join mode.
        meetNumberInput = (EditText)mRootView.findViewById(R.id.et_meet_number);
        meetNumberInput.setOnEditorActionListener(this);

        joinButton = (BrandingStateButton) mRootView.findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        joinButton.activate();

        // Start mode hides the join button because the action-bar Start button drives the action
        // instead.
        if (mType == TYPE_START_MEET) {
            joinButton.setVisibility(View.GONE);

            defaultMeetTopic = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            // A binder passed in the arguments replaces the name-based topic with that binder's
            // display title.
            UserBinder userBinder = getUserBinderFromArgs();
            if(userBinder != null) {
                defaultMeetTopic = BinderUtil.getDisplayTitle(userBinder);
            }
            meetNumberInput.setText(defaultMeetTopic);
            meetNumberInput.setHint(getString(R.string.Meet_Topic));
            mMemberGroupContainer.setVisibility(View.VISIBLE);

            // The personal meet room controls appear only when the enable_pmr flag is on.
            if (Flaggr.getInstance().isEnabled(R.bool.enable_pmr)) {
                personalMeetUrlLayout.setVisibility(View.VISIBLE);
            } else {
                personalMeetUrlLayout.setVisibility(View.GONE);
            }
        } else {
            joinButton.setVisibility(View.VISIBLE);

            // The spacing formatter is attached only in join mode, where the field holds a meet ID
            // rather than free text.
            meetNumberInput.addTextChangedListener(meetNumberWatcher);
            if (Flaggr.getInstance().isEnabled(R.bool.enable_pmr)) {
                meetNumberInput.setHint(getString(R.string.enter_meet_id_or_personal_meet_url));
            } else {
                meetNumberInput.setHint(getString(R.string.Enter_Meet_ID));
            }
            mMemberGroupContainer.setVisibility(View.GONE);
            personalMeetUrlLayout.setVisibility(View.GONE);
            autoRecordLayout.setVisibility(View.GONE);
            agendaInput.setVisibility(View.GONE);
        }

        // When hidden, joining uses the ID from the arguments, so typed input is never read.
        if (mEditIdEnable) {
            meetNumberInput.setVisibility(View.VISIBLE);
        } else {
            meetNumberInput.setVisibility(View.GONE);
        }

        // Hiding a switch makes the matching isXxxOn method return false, since those methods test
        // the switch's own visibility.
        if (!MXUIFeatureConfig.hasVideo()) {
            videoSwitch.setVisibility(View.GONE);
        }
        if (!MXUIFeatureConfig.hasVOIP()) {
            audioSwitch.setVisibility(View.GONE);
        }
        if (!MXUIFeatureConfig.hasAutoRecording()) {
            autoRecordSwitch.setVisibility(View.GONE);
        }
        // The presenter receives the view last, after every view field is bound and the helper has
        // its container.
        inviteMembersHelper.setRootView(mMemberGroupContainer);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is attached only in join mode; removing one that was never added leaves the
        // field unchanged.
        if (meetNumberInput != null) {
            meetNumberInput.removeTextChangedListener(meetNumberWatcher);
        }
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the enabled right button when the field already has text, such as the prefilled
        // topic in start mode.
        if (meetNumberInput != null && !TextUtils.isEmpty(meetNumberInput.getText().toString())) {
            actionBar.enableRightButton(true);
        }

        // The keyboard is shown after a 300 ms delay so the field is laid out first.
        UIDevice.showSoftKeyboardDelayed(meetNumberInput, getActivity(), 300L);
    }

    /**
     * process click event on this view
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The right button means Start in start mode and Cancel in join mode, matching the labels
        // set in getBarConfiguration.
        if (R.id.btn_right_text == vid) {
            if (mType == TYPE_START_MEET) {
                handleStartMeet();
            } else {
                cancel();
            }
        } else if (R.id.btn_left_text == vid) {
            cancel();
        } else if (R.id.btn_join == vid) {
            handleJoinClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch(requestCode){
            case AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                // Only the first result is checked; when this code is used the request array
                // starts with RECORD_AUDIO, because audio is added to the list first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPrimaryAction();
                } else {
                    if (joinButton != null) {
                        joinButton.setClickable(true);
                    }
                    // On denial the button is re-enabled and an alert explains the missing
                    // microphone access.
                    MXAlertDialog.showAlert(getActivity(), getResources().getString(R.string.You_have_no_privilege_to_use_the_microphone), R.string.OK, null);
                }
                break;
            case AppDefs.REQUEST_CODE_CAMERA_PERMISSION:
                // Every requested permission must be granted; on denial the button is re-enabled
                // without an alert.
                if (allGranted(grantResults)) {
                    onPrimaryAction();
                } else if (joinButton != null) {
                    joinButton.setClickable(true);
                }
                break;
        }
    }

    /**
     * An empty result array counts as denied, which covers a request that was interrupted.
     * Example: {GRANTED, DENIED} returns false at the second entry.
     */
    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void cancel() {
        onClose();
    }

    @Override
    public void onClose() {
        // Hides the keyboard before tearing down the adaptive UI that hosts this fragment.
        UIDevice.hideSoftKeyboard(getActivity(), meetNumberInput);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void setAttendeeItems(List<ContactInfo<?>> invitees)    {
        // Invitees are shown only in start mode, where the member container is visible.
        if (mType == TYPE_START_MEET) {
            inviteMembersHelper.setMemberList(invitees, true);
        }
    }

    @Override
    public void notifyAttendeeItemsAdded(List<ContactInfo<?>> invitees) {
        if (mType == TYPE_START_MEET && inviteMembersHelper != null) {
            inviteMembersHelper.addMemberList(invitees);
        }
    }

    /**
     * check the meet room id before join meet
     */
    private void joinMeetByInput() {
        // A true result means a permission request is pending; onRequestPermissionsResult calls
        // back into this method through onPrimaryAction.
        if (checkAndRequestPermissions()) {
            return;
        }

        String strMeetId = "";
        if (mEditIdEnable) {
            String strInput = meetNumberInput.getText().toString();

            // For a meet link the last path segment is the ID; a path /x/123 yields "123".
            if(BinderUtil.isMeetLink(strInput)){
                Uri targetUri = Uri.parse(strInput);
                if (targetUri != null) {
                    strMeetId = targetUri.getLastPathSegment();
                }

                joinMeet(strMeetId);
            } else if (BinderUtil.isCustomPersonalUrl(strInput)) {
                // The room is looked up asynchronously and joined from onCompleted, so this branch
                // returns before any join happens.
                Uri uri = Uri.parse(strInput);
                List<String> paths = uri.getPathSegments();
                int size = paths.size();
                // A custom personal URL must have at least two path segments; the last two are
                // passed in order, so a path /a/b sends "a" and "b". An error is logged and shown.
                MyProfileInteractorImpl.getInstance().fetchPersonalRoom(paths.get(size - 2), paths.get(size - 1),
                        new Interactor.Callback<MyProfileInteractor.PersonalRoomData>() {
                            @Override
                            public void onCompleted(MyProfileInteractor.PersonalRoomData response) {
                                onPersonalRoomFetched(response);
                            }

                            @Override
                            public void onError(int errCode, String errorMessage) {
                                Log.e(TAG, "fetchPersonalRoom: errorCode={}, message={}", errCode, errorMessage);
                                showError(errCode, errorMessage);
                            }

                            public void onPersonalRoomFetched(MyProfileInteractor.PersonalRoomData response) {
                                joinMeet(response.meetKey);
                            }
                        });
            } else {
                // The raw Editable is passed, which holds the spaces that the watcher inserts
                // while typing.
                strMeetId = BinderUtil.getSessionNumber(meetNumberInput.getText());

                joinMeet(strMeetId);
            }
        } else {
            // With the field hidden, the ID comes only from the fragment arguments.
            strMeetId = getArguments().getString(ARG_JOIN_MEET_ID);

            joinMeet(strMeetId);
        }
    }

    /**
     * An ID equal to the user's own personal room session key starts that room as host instead of
     * joining; any other ID goes to presenter.checkJoin, whose result arrives through
     * onMeetJoinSuccess, onMeetJoinFailed or enterWaitingRoom.
     */
    private void joinMeet(String strMeetId) {
        UserBinder room = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        if (room != null && room.getSessionKey().equals(strMeetId)) {
            // startPersonalMeet checks permissions again, which passes immediately because this
            // path already checked them.
            startPersonalMeet();
            return;
        }

        if (presenter != null) {
            presenter.checkJoin(strMeetId);
        }
    }

    /**
     * Topic rule: empty input falls back to defaultMeetTopic, and a checked personal switch
     * overrides any input with the personal-room title.
     */
    private void startMeet() {
        if (checkAndRequestPermissions()) {
            return;
        }

        final String strMeetTopic;
        String input = meetNumberInput.getText().toString();
        if (StringUtils.isEmpty(input)) {
            input = defaultMeetTopic;
        }

        boolean enablePersonalRoom = false;
        if (personalMeetSwitch != null) {
            enablePersonalRoom = personalMeetSwitch.isChecked();
            if (enablePersonalRoom) {
                strMeetTopic = ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            } else {
                strMeetTopic = input;
            }
        } else {
            strMeetTopic = input;
        }

        // The keyboard is hidden before the presenter starts, so it is gone before progress is
        // shown.
        UIDevice.hideSoftKeyboard(getActivity(), meetNumberInput);

        // Audio, video and record flags come from the switches at this moment, so hidden switches
        // send false.
        if (presenter != null && inviteMembersHelper != null) {
            CallModel.CallConfig config = new CallModel.CallConfig();
            config.isAudioOn = isAudioOn();
            config.isVideoOn = isVideoOn();
            config.isRecordOn = isRecordOn();

            presenter.startMeet(strMeetTopic,
                    getUserBinderFromArgs(),
                    agendaInput.getText().toString(),
                    enablePersonalRoom,
                    config,
                    inviteMembersHelper.getInvitees());
        }
    }

    /**
     * Same as startMeet except the topic is fixed to the personal-room title and the personal-room
     * flag is always true.
     */
    private void startPersonalMeet() {
        if (checkAndRequestPermissions()) {
            return;
        }

        final String strMeetTopic = ApplicationDelegate.getString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

        if (presenter != null && inviteMembersHelper != null) {
            CallModel.CallConfig config = new CallModel.CallConfig();
            config.isAudioOn = isAudioOn();
            config.isVideoOn = isVideoOn();
            config.isRecordOn = isRecordOn();

            presenter.startMeet(strMeetTopic,
                    getUserBinderFromArgs(),
                    agendaInput.getText().toString(),
                    true,
                    config,
                    inviteMembersHelper.getInvitees());
        }
    }

    /**
     * Returns the binder wrapped with Parceler under "UserBinderVO", or null when the arguments or
     * that key are absent.
     */
    private UserBinder getUserBinderFromArgs() {

        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));

            return vo.toUserBinder();
        }
        return null;
    }

    @Override
    public void navigateToMeet() {
        boolean bVideoOn = isVideoOn();
        boolean bAudioOn = isAudioOn();
        LiveMeetManager.getInst().setMeetFlags(bAudioOn, bVideoOn);
        Navigator.navigateToMeet(ApplicationDelegate.getContext(), null);
    }

    @Override
    public void navigateToCall(UserObject peer) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(peer));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(final boolean topActivity) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;

                if (mType == TYPE_START_MEET) {
                    actionbar.setTitle(R.string.Meet_Now);
                    actionbar.showRightButtonAsNormal(R.string.Start);
                    actionbar.showLeftButtonAsNormal(R.string.Cancel);
                } else {
                    actionbar.setTitle(R.string.Meet);
                    actionbar.showRightButtonAsNormal(R.string.Cancel);
                }
            }
        };
    }

    /**
     * Shared by the Done key and the permission result so both rerun the action that matches the
     * mode.
     */
    private void onPrimaryAction() {
        if (mType == TYPE_START_MEET) {
            startMeet();
        } else {
            joinMeetByInput();
        }
    }

    private void handleStartMeet() {
        // An ongoing meet blocks a new one; the alert uses the start wording.
        if (LiveMeetManager.isMeetInProgress()) {
            showUnavailableMeetAlert(false);
            return;
        }

        // Start Meet
        startMeet();
    }

    /**
     * Same in-progress check with the join wording; the button is disabled before the join so
     * repeat taps cannot send a second request.
     */
    private void handleJoinClick() {
        if (LiveMeetManager.isMeetInProgress()) {
            showUnavailableMeetAlert(true);
            return;
        }
        if (joinButton != null) {
            joinButton.setClickable(false);
        }
        joinMeetByInput();
    }

    /**
     * Chooses the join or start message by the flag and shows it on the application context.
     */
    private void showUnavailableMeetAlert(boolean isJoinMeet) {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(isJoinMeet ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onPrimaryAction();
            return true;
        }
        return false;
    }

    /**
     * Get the Recording status when starting meet room.
     *
     * @return true: record on when starting meet room
     *         false: record off when starting meet room
     */
    private boolean isRecordOn() {
        // Only the switch's own visibility is tested; hiding its parent layout, as join mode does,
        // does not change the result.
        return (autoRecordSwitch != null && autoRecordSwitch.getVisibility() != View.GONE && autoRecordSwitch.isChecked());
    }

    /**
     * Get the Audio status when starting meet room.
     *
     * @return true: audio on when starting meet room
     *         false: audio off when starting meet room
     */
    private boolean isAudioOn() {
        return (audioSwitch != null && audioSwitch.getVisibility() != View.GONE && audioSwitch.isChecked());
    }

    /**
     * Get the Video status when starting meet room.
     *
     * @return true: video on when starting meet room
     *         false: video off when starting meet room
     */
    private boolean isVideoOn() {
        return (videoSwitch != null && videoSwitch.getVisibility() != View.GONE && videoSwitch.isChecked());
    }

    /**
     * grant permission to use audio and video device
     *
     * @return true: have no permission
     */
    private boolean checkAndRequestPermissions() {
        List<String> permissions = new ArrayList<>();
        if (isAudioOn()) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (isVideoOn()) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // The permission helper returning true triggers a request; the method then returns true so
        // callers stop and wait.
        if (isAudioOn() && AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            super.requestPermissions(permissions.toArray(new String[0]), AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION);
            return true;
        }
        if (isVideoOn() && AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.CAMERA)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            super.requestPermissions(permissions.toArray(new String[0]), AppDefs.REQUEST_CODE_CAMERA_PERMISSION);
            return true;
        }

        return false;
    }

    /**
     * response to click the invite button
     * @param view
     */
    @Override
    public void clickOnInvite(View view) {
        // Navigate to invite contacts
        Bundle args = new Bundle();
        // Opens the invite activity through the adaptive UI, carrying an invite_type argument.
        args.putInt("invite_type", 20);
        UIDevice.showAdaptiveUI(getActivity(),
                Navigator.getActivity(Navigator.INVITE_ACTIVITY), args);
    }

    @Override
    public void remove(ContactInfo<?> contact) {

    }

    @Override
    public void showAlert() {
        // Shows the network problem message in an alert.
        MXAlertDialog.showAlert(getContext(), getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again), null);
    }

    @Override
    public void onMeetJoinSuccess() {
        // Navigation comes first, while the switches are still readable for the meet flags, then
        // this screen closes.
        navigateToMeet();
        onClose();
    }

    @Override
    public void onMeetJoinFailed(int code, String err) {
        if (joinButton != null) {
            joinButton.setClickable(true);
        }
        String tips = null;

        if (code == 404) {
            tips = ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (code == 60010) {
            tips = ApplicationDelegate.getString(R.string.The_Meet_has_not_started);
        } else if (code == 60020) {
            tips = ApplicationDelegate.getString(R.string.Meet_ended);
        } else if (code == 3000) {
            tips = ApplicationDelegate.getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (code == 403) {
            tips = ApplicationDelegate.getString(R.string.meet_is_locked);
        }

        if (tips != null) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), tips, null);
        }
    }

    @Override
    /**
     * go to the waiting page
     * @param   binderObject
     * @param   meetKey        throw this parameter to waiting page
     */
    public void enterWaitingRoom(BinderObject binderObject, String meetKey) {
        // The binder is copied into a Parceler value object under "BinderObjectVO", with the meet
        // key under "sessioncode", for the waiting room screen.
        Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putString("sessioncode", meetKey);

        // Pass in meet configuration
        bundle.putBoolean("isVideoOn", isVideoOn());
        bundle.putBoolean("isAudioOn", isAudioOn());
        // The waiting room opens in a stack activity, and this screen closes right after.
        UIDevice.showAdaptiveUI(getActivity(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                AnonymousWaitingRoomFragment.class.getName(),
                bundle);
        onClose();
    }

    @Override
    /**
     * show error and tell user
     * @param   code        error code
     * @param   err         error message
     */
    public void showError(int code, String err) {
        // Also used by the personal-room lookup in joinMeetByInput. Dismisses the progress HUD,
        // then maps the code; 404 and 406 share the check-ID message and unknown codes show
        // nothing.
        if (joinButton != null) {
            joinButton.setClickable(true);
        }
        MXProgressHUD.dismiss();
        String tips = null;

        if (code == 404 || code == 406) {
            tips = ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (code == 60010) {
            tips = ApplicationDelegate.getString(R.string.The_Meet_has_not_started);
        } else if (code == 60020) {
            tips = ApplicationDelegate.getString(R.string.Meet_ended);
        } else if (code == 3000) {
            tips = ApplicationDelegate.getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (code == 403) {
            tips = ApplicationDelegate.getString(R.string.meet_is_locked);
        }

        if (tips != null) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), tips, null);
        }
    }

    /**
     * show the meet room URL
     * @param   roomUrl     the URL of meet room
     */
    @Override
    public void showMeetRoomUrl(String roomUrl) {
        if (personalMeetUrlView != null) {
            // The text comes from the profile interactor's stored personal URL, which the
            // presenter is expected to have set by now.
            personalMeetUrlView.setText(MyProfileInteractorImpl.getInstance().getPersonalUrl());
        }
    }

    @Override
    public void showStartMeetProgress() {
        // This HUD stays up until showError dismisses it or the screen closes.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void showAudioCallProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    //--------------------------------------------------------------------------
    /**
     *  watch the meet number input text
     */
    private TextWatcher meetNumberWatcher = new TextWatcher() {
        // Set in beforeTextChanged when one space is deleted with no selection; read in
        // afterTextChanged.
        public boolean isSpaceDeletion;
        // Index where the deleted space stood before the edit.
        public int spaceIndex;
        // True when the cursor sat just after the space, as with backspace; false for a forward
        // delete.
        public boolean cursorAfterSpace;
        // Guards re-entry, since the deletes and formatting below fire this watcher again.
        private boolean isFormatting;

        @Override
        public void beforeTextChanged(CharSequence s , int start, int count, int after) {
            // Skipped during formatting so the watcher's own edits are not mistaken for user
            // deletions.
            if(!isFormatting) {
                // avoid to re-entry
                int startSel = Selection.getSelectionStart(s);
                int endSel = Selection.getSelectionEnd(s);

                // verify whether the user remove ' '
                // 1. one char one times
                // 2. no selection while remove
                if(s.length() > 1 && count == 1
                        && after == 0
                        && s.charAt(start) == ' ' && startSel == endSel) {
                    isSpaceDeletion = true;
                    spaceIndex = start;

                    // verify whether cursor is next to ' '
                    if(startSel == (start + 1)) {
                        cursorAfterSpace = true;
                    } else {
                        cursorAfterSpace = false;
                    }
                } else {
                    isSpaceDeletion = false;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The right button is enabled only while the field has text.
            if (actionBar != null) {
                if (TextUtils.isEmpty(s)) {
                    actionBar.enableRightButton(false);
                } else {
                    actionBar.enableRightButton(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!isFormatting) {
                // Set before editing so nested calls from s.delete and formatting return at once.
                isFormatting = true;
                // manual delete the numbers
                if(isSpaceDeletion && spaceIndex > 0) {
                    // if cursor is after the deleting ' ' then plus one more char delete
                    if(cursorAfterSpace) {
                        // The bounds check keeps the delete inside the shortened text.
                        if((spaceIndex - 1) < s.length()) {
                            s.delete(spaceIndex - 1, spaceIndex);
                        }
                    } else {
                        if(spaceIndex < s.length()) {
                            s.delete(spaceIndex, spaceIndex + 1);
                        }
                    }
                }

                // Reformats the digits into groups after any manual delete, while isFormatting
                // still blocks re-entry.
                BinderUtil.formatSessionNumber(s);

                isFormatting = false;
            }
        }
    };

    /**
     * Bound in onViewCreated; showMeetRoomUrl checks it for null because the presenter may call
     * back before or after the view exists.
     */
    private TextView personalMeetUrlView;
}
