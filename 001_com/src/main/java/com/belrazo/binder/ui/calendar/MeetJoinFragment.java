/*
 * Screen for either starting a meet or joining one, chosen by the ARG_MEET_TYPE argument read in
 * onCreate. The same edit field holds the topic when starting and a formatted meet number when
 * joining. onCreate builds the invite helper and a MeetJoinPresenterImpl, initialized with any
 * invitees from the arguments; onViewCreated wires the views and attaches this fragment as the
 * presenter's view, which pushes the invitees back through setAttendeeItems. Start and join first
 * pass checkAndRequestPermissions; when a request goes out they stop, and
 * onRequestPermissionsResult reruns startOrJoinMeet after a grant. Joining runs through
 * LiveMeetManager here, while starting is handed to the presenter.
 */
package com.belrazo.binder.ui.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * 创建会议fragment
 */
public class MeetJoinFragment extends MXFragment implements View.OnClickListener, TextView.OnEditorActionListener, SimpleBarConfigurationFactory, InviteMembersHelper.InviteListener, MeetJoinView {
    public static String TAG = "MeetJoinFragment";

    /**
     * Values for ARG_START_MEET_FROM; EXISTING_BOARD makes onCreate build the invite helper with
     * its extra true flag.
     */
    public static final int START_MEET_FROM_NONE = 0;
    public static final int START_MEET_FROM_EXISTING_BOARD = 1;
    public static final String ARG_START_MEET_FROM = "arg_start_meet_from";

    /**
     * Stays NONE when the ARG_START_MEET_FROM argument is absent.
     */
    private int mStartMeetFrom = START_MEET_FROM_NONE;

    public static String ARG_MEET_TYPE = "arg_meet_type";
    public static String ARG_MEET_ID_EDIT_ENALBE = "arg_meet_id_edit_enable";
    public static String ARG_JOIN_MEET_ID = "arg_join_meet_id";

    /**
     * Values of ARG_MEET_TYPE; every check below compares with TYPE_START_MEET, so any other value
     * behaves as join.
     */
    public static final int TYPE_START_MEET = 1;//发起会议
    public static final int TYPE_JOIN_MEET = 2;//加入会议

    /**
     * 界面类型
     */
    public int mType = TYPE_START_MEET;

    /**
     * 会议号码是否可以编辑
     */
    public boolean mEditIdEnable = true;


    protected LinearLayout mMemberGroupContainer;
    private SwitchCompat mVideoSwitch;
    private SwitchCompat mAudioSwitch;
    private LinearLayout mAutoRecordLayout;
    private SwitchCompat mAutoRecordSwitch;

    private EditText mMeetNumberEdit;

    private EditText mAgendaEdit;

    private MeetJoinPresenter mPresenter;

    private InviteMembersHelper mInviteHelper;

    private BrandingStateButton mJoinButton;

    /**
     * Topic used when the field is left empty on start; it is set only in start mode in
     * onViewCreated, so it stays null in join mode.
     */
    private String mDefaultTopic;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARG_MEET_TYPE must be present as an int: a missing key yields null and the unboxing cast
        // throws. The arguments bundle itself is assumed non-null throughout onCreate.
        mType = (int) getArguments().get(ARG_MEET_TYPE);
        mEditIdEnable = getArguments().getBoolean(ARG_MEET_ID_EDIT_ENALBE, true);
        List<EntityVO> argInvitees = null;
        // Invitees arrive as a Parcels-wrapped List<EntityVO>; without the key the presenter gets
        // null and starts with no invitees.
        if (getArguments().containsKey("invitees")) {
            argInvitees = Parcels.unwrap(getArguments().getParcelable("invitees"));
        }

        if (getArguments().containsKey(ARG_START_MEET_FROM)) {
            mStartMeetFrom = getArguments().getInt(ARG_START_MEET_FROM);
        }

        if (mStartMeetFrom == START_MEET_FROM_EXISTING_BOARD) {
            mInviteHelper = new InviteMembersHelper(getActivity(), 0, true, this);
        } else {
            mInviteHelper = new InviteMembersHelper(getActivity(), 0, this);
        }
        // The presenter is initialized here, before any view exists, so its invitee list is ready
        // when onViewCreated attaches the view.
        mPresenter = new MeetJoinPresenterImpl();
        mPresenter.initialize(argInvitees);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_join_meet, container, false);

        return mRootView;
    }


    /**
     * 会议号码编辑框自动格式化
     */
    private TextWatcher mSessionNumberWatcher = new TextWatcher() {
        // State carried from beforeTextChanged to afterTextChanged for one edit. The updating flag
        // guards against re-entry, because the deletions and formatting below modify the Editable
        // and fire this watcher again.
        public boolean deleteSpace;
        public int spacePosition;
        public boolean cursorAfterSpace;
        private boolean updating;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (updating) {
                return;
            }
            int startCursorPos = Selection.getSelectionStart(s);
            int endCursorPos = Selection.getSelectionEnd(s);
            // Only a one-character removal of a space with no selection counts: count == 1 and
            // after == 0 mean one character removed and none inserted. cursorAfterSpace tells
            // backspace (cursor just after the space) from a forward delete (cursor before it).
            if (s.length() > 1 && count == 1 && after == 0 && s.charAt(start) == ' ' && startCursorPos == endCursorPos) {
                deleteSpace = true;
                spacePosition = start;
                if (startCursorPos == start + 1) {
                    cursorAfterSpace = true;
                } else {
                    cursorAfterSpace = false;
                }
            } else {
                deleteSpace = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (updating) {
                return;
            }
            updating = true;
            // Removing only the space would be undone by the reformat, so the neighbouring digit
            // goes too. Example: "123 456" with the cursor at 4, backspace removes the space at 3,
            // leaving "123456"; index 2 is deleted, giving "12456". A forward delete from index 3
            // deletes index 3 instead, giving "12356". spacePosition > 0 skips a leading space.
            if (deleteSpace && spacePosition > 0) {
                if (cursorAfterSpace) {
                    if (spacePosition - 1 < s.length()) {
                        s.delete(spacePosition - 1, spacePosition);
                    }
                } else if (spacePosition < s.length()) {
                    s.delete(spacePosition, spacePosition + 1);
                }
            }

            // Runs on every edit, not only on space deletions, so the field is reformatted in
            // place after each change.
            BinderUtil.formatSessionNumber(s);

            updating = false;
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAgendaEdit = (EditText) view.findViewById(R.id.tv_agenda);
        mMemberGroupContainer = (LinearLayout) view.findViewById(R.id.layout_members);
        mVideoSwitch = (SwitchCompat) view.findViewById(R.id.switch_video_on);
        mAudioSwitch = (SwitchCompat) view.findViewById(R.id.switch_audio_on);
        mAutoRecordLayout = (LinearLayout) view.findViewById(R.id.layout_auto_record);
        mAutoRecordSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_record);

        mMeetNumberEdit = (EditText) mRootView.findViewById(R.id.et_meet_number);
        mMeetNumberEdit.setOnEditorActionListener(this);

        mJoinButton = (BrandingStateButton) mRootView.findViewById(R.id.btn_join);
        mJoinButton.setOnClickListener(this);
        mJoinButton.activate();

        // Start mode: the join button is hidden and the action bar's Start button is used. The
        // field becomes the topic, prefilled with the user's name in the _Meet string, or with the
        // binder title when a UserBinderVO argument is present.
        if (mType == TYPE_START_MEET) {
            mJoinButton.setVisibility(View.GONE);

            mDefaultTopic = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            UserBinder userBinder = getUserBinderFromArgs();
            if (userBinder != null) {
                mDefaultTopic = BinderUtil.getDisplayTitle(userBinder);
            }
            mMeetNumberEdit.setText(mDefaultTopic);

            mMeetNumberEdit.setHint(getString(R.string.Meet_Topic));
            mMemberGroupContainer.setVisibility(View.VISIBLE);
        } else {
            // Join mode: the field accepts only digits and spaces and is reformatted by
            // mSessionNumberWatcher. The members, auto-record row and agenda are hidden.
            mJoinButton.setVisibility(View.VISIBLE);

            mMeetNumberEdit.addTextChangedListener(mSessionNumberWatcher);
            mMeetNumberEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));

            mMeetNumberEdit.setHint(getString(R.string.Enter_Meet_ID));
            mMemberGroupContainer.setVisibility(View.GONE);

            mAutoRecordLayout.setVisibility(View.GONE);
            mAgendaEdit.setVisibility(View.GONE);
        }

        // When the field is hidden, joinMeet2 takes the ID from ARG_JOIN_MEET_ID instead.
        if (mEditIdEnable) {
            mMeetNumberEdit.setVisibility(View.VISIBLE);
        } else {
            mMeetNumberEdit.setVisibility(View.GONE);
        }

        // A hidden switch counts as off in isVideoOn, isAudioOn and isAutoRecordOn, so a disabled
        // feature adds no permission request and no meet flag.
        if (!MXUIFeatureConfig.hasVideo()) {
            mVideoSwitch.setVisibility(View.GONE);
        }
        if (!MXUIFeatureConfig.hasVOIP()) {
            mAudioSwitch.setVisibility(View.GONE);
        }
        if (!MXUIFeatureConfig.hasAutoRecording()) {
            mAutoRecordSwitch.setVisibility(View.GONE);
        }

        // The helper gets its container before the presenter pushes invitees into it through
        // setAttendeeItems.
        mInviteHelper.setRootView(mMemberGroupContainer);

        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher was only added in join mode; removing a watcher that was never added does
        // nothing.
        if (mMeetNumberEdit != null) {
            mMeetNumberEdit.removeTextChangedListener(mSessionNumberWatcher);
        }
        // After this the presenter holds no view, so its later callbacks skip UI work.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the interactor and the bus registration made in the presenter's initialize.
        if (mPresenter != null) {
            mPresenter.cleanup();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        UIDevice.showSoftKeyboardDelayed(mMeetNumberEdit, getActivity(), 300);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right action bar button means Start in start mode and Cancel in join mode, matching
        // getBarConfiguration.
        if (R.id.btn_right_text == id) {
            if (mType == TYPE_START_MEET) {
                startMeetChecked();
            } else {
                cancel();
            }
        } else if (R.id.btn_left_text == id) {
            cancel();
        } else if (R.id.btn_join == id) {
            joinMeetChecked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The codes are the ones checkAndRequestPermissions sends: 104 when audio is missing, 110
        // when the camera is missing. For 104 only the first result is checked; for 110 every
        // result must be granted. On a grant the whole flow
        // reruns and checks permissions again. On a denial nothing happens.
        switch (requestCode) {
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOrJoinMeet();
                }
                break;
            case 110:
                if (allGranted(grantResults)) {
                    startOrJoinMeet();
                }
                break;

            default:
                break;
        }
    }

    /**
     * An empty result array, which Android delivers when the request is interrupted, counts as not
     * granted.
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
        // Closing hides the keyboard, then calls destroyAdaptiveUI for the activity.
        UIDevice.hideSoftKeyboard(getActivity(), mMeetNumberEdit);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void setAttendeeItems(List<ContactInfo<?>> invitees) {
        // Invitees are only shown in start mode; in join mode the list is ignored.
        if (mType == TYPE_START_MEET) {
            mInviteHelper.setMemberList(invitees, true);
        }
    }

    @Override
    public void notifyAttendeeItemsAdded(List<ContactInfo<?>> invitees) {
        if (mType == TYPE_START_MEET && mInviteHelper != null) {
            mInviteHelper.addMemberList(invitees);
        }
    }


    private void joinMeet2() {
        // When a permission request is sent this call ends; a grant reruns it from
        // onRequestPermissionsResult.
        if (checkAndRequestPermissions()) {
            return;
        }

        final String strMeetId;
        // With an editable field, the digits are extracted from the formatted text, and an empty
        // result refocuses the field instead of joining. Otherwise the ID comes from the
        // arguments, and a missing one does nothing.
        if (mEditIdEnable) {
            strMeetId = BinderUtil.getSessionNumber(mMeetNumberEdit.getText());
            if (StringUtils.isEmpty(strMeetId)) {
                mMeetNumberEdit.requestFocus();
                return;
            }
        } else {
            strMeetId = getArguments().getString(ARG_JOIN_MEET_ID);
            if (StringUtils.isEmpty(strMeetId)) {
                return;
            }
        }

        // The HUD stays up until the join callback. On success the meet is opened before the HUD
        // is dismissed and the screen is closed.
        MXProgressHUD.show(getContext());
        LiveMeetManager.getInst().joinMeet(strMeetId, new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                navigateToMeet();
                MXProgressHUD.dismiss();
                onClose();
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                MXProgressHUD.dismiss();
                String tips = null;
                // Error codes map to messages: 404 means a bad meet ID, 60010 not started, 60020
                // ended, and anything else is shown as a network problem.
                if (errCode == 404) {
                    tips = ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
                } else if (errCode == 60010) {
                    tips = ApplicationDelegate.getString(R.string.The_Meet_has_not_started);
                } else if (errCode == 60020) {
                    tips = ApplicationDelegate.getString(R.string.Meet_ended);
                } else {
                    tips = ApplicationDelegate.getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
                }
                if (tips != null)
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(), tips, null);
            }
        }, null);

        // Runs right after the join is dispatched, without waiting for its callback.
        UIDevice.hideSoftKeyboard(getActivity(), mMeetNumberEdit);
    }

    private void startMeet() {

        // Permissions are checked before the topic is read; when a request goes out, the start
        // resumes from onRequestPermissionsResult.
        if (checkAndRequestPermissions()) {
            return;
        }

        String strMeetTopic = mMeetNumberEdit.getText().toString();
        if (StringUtils.isEmpty(strMeetTopic)) {
            // Default meet topic.
            strMeetTopic = mDefaultTopic;
        }

        UIDevice.hideSoftKeyboard(getActivity(), mMeetNumberEdit);

        // Auto-record is read from the switch and is false when the switch is hidden; the binder
        // is unwrapped again from the arguments.
        if (mPresenter != null && mInviteHelper != null) {
            mPresenter.startMeet(strMeetTopic, getUserBinderFromArgs(), mAgendaEdit.getText().toString(), isAutoRecordOn(), mInviteHelper.getInvitees());
        }
    }

    private UserBinder getUserBinderFromArgs() {
        // Returns null unless a UserBinderVO argument is present; each call unwraps and converts
        // it again.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            return vo.toUserBinder();
        }

        return null;
    }

    @Override
    public void navigateToMeet() {
        // Hidden switches give false, so the meet flags stay off for disabled features.
        boolean videoOn = isVideoOn();
        boolean audioOn = isAudioOn();
        LiveMeetManager.getInst().setMeetFlags(audioOn, videoOn);
        Navigator.navigateToMeet(getContext(), null);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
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
     * Unlike startMeetChecked and joinMeetChecked, this skips the meet-in-progress check. It is
     * used by the keyboard Done action and after permission grants.
     */
    private void startOrJoinMeet() {
        if (mType == TYPE_START_MEET) {
            startMeet();
        } else {
            joinMeet2();
        }
    }

    /**
     * A meet already in progress blocks both start and join with an alert.
     */
    private void startMeetChecked() {
        if (LiveMeetManager.isMeetInProgress()) {
            showMeetInProgressAlert();
        } else {
            startMeet();
        }
    }

    private void joinMeetChecked() {
        if (LiveMeetManager.isMeetInProgress()) {
            showMeetInProgressAlert();
        } else {
            joinMeet2();
        }
    }

    private void showMeetInProgressAlert() {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Meet_In_Progress), null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard starts or joins at once; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            startOrJoinMeet();
            return true;
        }

        return false;
    }

    private boolean isAutoRecordOn() {
        if (mAutoRecordSwitch == null || mAutoRecordSwitch.getVisibility() == View.GONE)
            return false;

        return mAutoRecordSwitch.isChecked();
    }

    private boolean isAudioOn() {
        if (mAudioSwitch == null || mAudioSwitch.getVisibility() == View.GONE)
            return false;

        return mAudioSwitch.isChecked();
    }

    private boolean isVideoOn() {
        if (mVideoSwitch == null || mVideoSwitch.getVisibility() == View.GONE)
            return false;

        return mVideoSwitch.isChecked();
    }

    /**
     * Collects the permissions for every switch that is on. It sends the whole list with code 104
     * when AndroidUtils.checkSelfPermission reports true for audio, or else with code 110 when it
     * reports true for the camera. With both switches on and audio flagged, one request covers
     * both permissions under 104. Returns true when a request was sent, telling the caller to
     * stop; false means proceed.
     */
    private boolean checkAndRequestPermissions() {
        List<String> permissions = new ArrayList<>();
        if (isAudioOn()) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (isVideoOn()) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (isAudioOn() && AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            super.requestPermissions(permissions.toArray(new String[]{}), 104);
            return true;
        } else if (isVideoOn() && AndroidUtils.checkSelfPermission(ApplicationDelegate.getContext(), Manifest.permission.CAMERA)) {
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            super.requestPermissions(permissions.toArray(new String[]{}), 110);
            return true;
        }

        return false;
    }


    @Override
    public void clickOnInvite(View view) {
        // Opens the invite screen through the adaptive UI with an invite_type of 20 in its
        // arguments.
        Bundle args = new Bundle();
        args.putInt("invite_type", 20);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), args);
    }


    @Override
    public void remove(ContactInfo<?> contact) {
    }

    @Override
    public void showAlert() {
        // Called by the presenter when starting a meet fails; it always shows the network message.
        MXAlertDialog.showAlert(getContext(), getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again), null);
    }
}
