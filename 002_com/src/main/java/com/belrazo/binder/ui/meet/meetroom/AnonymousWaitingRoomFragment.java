/*
 * Runs the waiting room for joining a meet without an account. Depending on the arguments, it
 * shows either a name-and-join form or a waiting view that counts toward a host-not-available
 * timeout. The fragment acts as the view for a WaitingRoomPresenterImpl, which drives it back
 * through callbacks such as enterWaitingRoom, joinMeetRoom and showJoinError. It shares a
 * singleton MeetWaitingBarManager for the ten-minute timeout and for the minimized overlay bar.
 * The waitingState field decides both the layout and the action bar buttons.
 */
package com.belrazo.binder.ui.meet.meetroom;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class AnonymousWaitingRoomFragment extends MXFragment implements WaitingRoomView, SimpleBarConfigurationFactory, TextWatcher, View.OnClickListener, MeetWaitingBarManager.WaitingJoinTimeOutListener {
    private TextView waitingRoomTitle;
    private TextView joinStatusText;
    private EditText nameEdit;
    private Button enterButton;
    private ActionBarView actionBar;

    private WaitingRoomPresenter presenter;

    private String sessionCode;
    private BinderObjectVO binderObjectVO;

    private ImageView statusImage;
    private TextView     waitText;
    private LinearLayout joinLayout;
    private LinearLayout waitingLayout;
    /**
     * Holds 1 while waiting for the host, 2 once the host is treated as unavailable, and 3 while
     * the join form is shown. It stays 0 if onViewCreated matched no branch.
     */
    private int waitingState;
    private Bundle        arguments;
    /**
     * Wall-clock time when waiting began; onResume uses it to catch a timeout that passed while
     * the fragment was not resumed. Zero means waiting never started.
     */
    private long waitStartTime;
    /**
     * Values for the "type" argument; a missing type is read as TYPE_WAITING.
     */
    public static final int TYPE_WAITING   = 1;
    public static final int TYPE_HOST_NOT_AVAILABlE = 2;

    /**
     * Re-reads the code from arguments instead of the sessionCode field; the presenter answers
     * through the view callbacks below.
     */
    private void checkSessionJoin() {
        if (arguments != null && presenter != null) {
            String sessionCode = arguments.getString("sessioncode");
            presenter.checkJoin(sessionCode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_anonymous_waiting_room, container, false);
        // The presenter is created here, before onViewCreated uses it, and is released in
        // onDestroy.
        presenter = new WaitingRoomPresenterImpl();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        arguments = getArguments();
        joinLayout = (LinearLayout) mRootView.findViewById(R.id.anonymous_join_layout);
        waitingLayout = (LinearLayout) mRootView.findViewById(R.id.waiting_layout);
        waitingRoomTitle = (TextView) mRootView.findViewById(R.id.waiting_room_title);
        nameEdit = (EditText) mRootView.findViewById(R.id.et_name);
        nameEdit.addTextChangedListener(this);
        enterButton = (Button) mRootView.findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(this);
        joinStatusText = (TextView) mRootView.findViewById(R.id.tx_join_status);
        statusImage = (ImageView) mRootView.findViewById(R.id.status_img);
        waitText = (TextView)mRootView.findViewById(R.id.tx_wait);
        // Registers this fragment as the manager's only timeout listener, replacing any earlier
        // one.
        MeetWaitingBarManager.getInstance().setWaitingJoinTimeOutListener(this);

        binderObjectVO = (BinderObjectVO) org.parceler.Parcels.unwrap(super.getArguments().getParcelable("BinderObjectVO"));
        sessionCode = arguments.getString("sessioncode");

        // Branch order matters: an explicit host-not-available type wins over a passed binder, and
        // a binder wins over a bare session code. When the minimized bar reopens the fragment with
        // the binder stored in its arguments, it therefore lands back in the waiting state.
        if (arguments.getInt("type", TYPE_WAITING) == TYPE_HOST_NOT_AVAILABlE) {
            waitingState = 2;
            waitingLayout.setVisibility(View.VISIBLE);
            joinLayout.setVisibility(View.GONE);
            // Reuses the timeout handler so the waiting view opens already showing the
            // host-not-available image and text.
            waitingJoinTimeOut();
        } else if (binderObjectVO != null) {
            waitingState = 1;
            waitStartTime = System.currentTimeMillis();
            // The action bar may not be configured yet, so the right (minimize) button is shown
            // only if a bar is already known.
            if (actionBar != null) {
                actionBar.showRightButton();
            }
            waitingLayout.setVisibility(View.VISIBLE);
            joinLayout.setVisibility(View.GONE);
            joinStatusText.setText(String.format(ApplicationDelegate.getString(R.string.x_has_been_notified), binderObjectVO.toBinderObject().getOwner().getName()));
            // Starts the ten-minute timer; if one is already pending, the manager keeps it rather
            // than restarting it.
            MeetWaitingBarManager.getInstance().handlerTimeOut();
        } else if (arguments != null && !TextUtils.isEmpty(sessionCode)) {
            waitingState = 3;
            waitingRoomTitle.setText(arguments.getString("topic", ""));
            joinLayout.setVisibility(View.VISIBLE);
            waitingLayout.setVisibility(View.GONE);
        }

        // The presenter always gets initialize before onViewCreate, with null when no binder was
        // passed (the join-form case).
        if (presenter != null) {
            BinderObject binderObject = binderObjectVO == null ? null : binderObjectVO.toBinderObject();
            presenter.initialize(binderObject);
            presenter.onViewCreate(this);
        }
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // Keeps the bar so later state changes such as waitingJoinTimeOut can swap its
                // buttons after configuration.
                actionBar = actionBarView;
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                // Reads waitingState at configure time. In the timed-out state Cancel is replaced
                // by Close, so leaving cannot go through the Cancel path that calls leaveMeetRoom.
                if (waitingState == 3) {
                    actionBarView.hideRightButton();
                    actionBarView.setTitle(R.string.Join);
                } else if(waitingState == 2) {
                    actionBarView.setTitle(R.string.waiting_room);
                    if(actionBarView != null) {
                        actionBarView.hideLeftButton();
                        actionBarView.showRightButtonAsNormal(R.string.Close);
                    }
                } else {
                    actionBarView.setTitle(R.string.waiting_room);
                }
                actionBarView.setOnClickListener(AnonymousWaitingRoomFragment.this);
            }
        };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Enables Enter only for a name with a non-blank character. For example, "  " disables it and
     * " a" enables it, though the untrimmed text is what joinMeet later sends.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s)) {
            enterButton.setEnabled(false);
        } else {
            if (!TextUtils.isEmpty(s.toString().trim())) {
                if (!enterButton.isEnabled())
                    enterButton.setEnabled(true);
            } else {
                enterButton.setEnabled(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enter) {
            checkSessionJoin();
        } else if (v.getId() == R.id.btn_left_text) {
            if (presenter != null) {
                presenter.leaveMeetRoom();
            }
            MeetWaitingBarManager.getInstance().removeWaitingTimer();
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if(v.getId() == R.id.btn_right_image){
            if(binderObjectVO != null) {
                arguments.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            }
            MeetWaitingBarManager.getInstance().showWaitingBar(arguments);
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if(v.getId() == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
            MeetWaitingBarManager.getInstance().removeWaitingTimer();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The overlay used by the minimized bar needs the system-alert-window permission, so it is
        // requested once the activity exists.
        AndroidUtils.requestSystemAlertPermission(this);
    }

    @Override
    public void joinMeetSuccess() {
        // Clears both the overlay bar and the timer so neither can fire after the user is in the
        // meet.
        MeetWaitingBarManager.getInstance().removeWaitingBar();
        MeetWaitingBarManager.getInstance().removeWaitingTimer();
        if (arguments != null) {
            // Audio and video flags come from the launch arguments and default to off when absent.
            LiveMeetManager.getInst().setMeetFlags(arguments.getBoolean("isAudioOn", false), arguments.getBoolean("isVideoOn", false));
        }
        Navigator.navigateToMeet(ApplicationDelegate.getContext(), null);
        UIDevice.destroyAdaptiveUI(getActivity());

    }

    @Override
    public void showJoinError() {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK,null);
    }

    @Override
    public void showJoinErrorLimit() {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void leaveMeetingRoom() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any floating meet view is dismissed whenever the waiting room is in the foreground.
        MeetFloatingViewMgr.getInstance().destroyFloatView();
        // Catches a timeout that elapsed while the fragment was paused. For example, if waiting
        // began at T and the fragment resumes at T plus 11 minutes, 660000 ms is at least TIMEOUT
        // (600000), so the timed-out state is shown.
        if(waitingState == 1 && (System.currentTimeMillis() - waitStartTime) >= MeetWaitingBarManager.TIMEOUT && waitStartTime > 0) {
            waitingJoinTimeOut();
        }
    }

    @Override
    public void waitingJoinTimeOut() {
        // Also reached from the manager's timer, from showNotAvailable, and from onViewCreated. It
        // switches to state 2 and leaves the meet room before updating the image and text.
        waitingState = 2;
        if (actionBar != null) {
            actionBar.hideLeftButton();
            actionBar.showRightButtonAsNormal(R.string.Close);
        }
        if (presenter != null) {
            presenter.leaveMeetRoom();
        }
        statusImage.setImageResource(R.drawable.host_not_available);
        // Without a binder only the image changes, because the texts need the owner's name.
        if (binderObjectVO != null) {
            waitText.setText(String.format(ApplicationDelegate.getString(R.string.host_not_available), binderObjectVO.toBinderObject().getOwner().getName()));
            joinStatusText.setText(String.format(ApplicationDelegate.getString(R.string.x_may_be_busy_at_the_moment), binderObjectVO.toBinderObject().getOwner().getName()));
        }
    }

    @Override
    public void autoJoinMeet() {
        // Called by the presenter. An empty name field lets the presenter join without a name,
        // while a typed name goes through joinMeet. Nothing happens without a session code.
        if (presenter != null && !TextUtils.isEmpty(sessionCode)) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                presenter.autoJoinMeet(sessionCode);
            } else {
                presenter.joinMeet(name, sessionCode);
            }
        }
    }

    @Override
    public void showJoinError(int code, String errorMsg) {
        String message = null;
        // Maps known server codes to messages; any other code shows no alert at all.
        if (code == 404 || code == 406) {
            message = ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (code == 60010) {
            message = ApplicationDelegate.getString(R.string.The_Meet_has_not_started);
        } else if (code == 60020) {
            message = ApplicationDelegate.getString(R.string.Meet_ended);
        } else if (code == 3000) {
            message = ApplicationDelegate.getString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
        } else if (code == 403) {
            message = ApplicationDelegate.getString(R.string.meet_is_locked);
        }
        if (message != null) {
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), message, null);
        }
    }

    @Override
    public void joinMeetRoom(String sessionKey, BinderObject object) {
        if (presenter != null) {
            // Called back by the presenter with a session key; the room user is created under
            // whatever name is currently typed.
            presenter.createRoomUser(sessionKey, object, nameEdit.getText().toString());
        }
    }

    @Override
    public void joinMeet(String sessionKey) {
        if (presenter != null) {
            String name = nameEdit.getText().toString();
            presenter.joinMeet(name, sessionKey);
        }
    }

    @Override
    public void enterWaitingRoom(BinderObject binder, String topic) {
        // Moves from the join form into waiting. A binder already passed in arguments is kept, and
        // the presenter's binder is copied only when none exists.
        waitingState = 1;
        if(binderObjectVO == null ) {
            binderObjectVO = new BinderObjectVO();
            binderObjectVO.copyFrom(binder);
        }
        // The timer starts before waitStartTime is set; both feed the onResume check.
        MeetWaitingBarManager.getInstance().handlerTimeOut();
        waitStartTime = System.currentTimeMillis();
        if(actionBar != null) {
            actionBar.showRightButton();
        }
        waitingLayout.setVisibility(View.VISIBLE);
        joinStatusText.setText(String.format(ApplicationDelegate.getString(R.string.x_has_been_notified), binderObjectVO.toBinderObject().getOwner().getName()));
        joinLayout.setVisibility(View.GONE);
    }

    @Override
    public void showNotAvailable() {
        waitingJoinTimeOut();
    }
}
