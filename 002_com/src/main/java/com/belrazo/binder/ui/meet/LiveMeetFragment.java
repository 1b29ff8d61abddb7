/*
 * Meet screen fragment that creates its presenter and places a participant grid in a retained
 * child container. If the application delegate is not initialized, it finishes the host activity
 * and leaves mPresenter null. The null checks in later methods cover that case. Before the meet is
 * ended or left, it may deny waiting room users.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantGridFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.common.framework.R;

public class LiveMeetFragment extends AbsMeetFragment {

    private ParticipantGridFragment participantGridFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When initialization is missing, the activity is finished and no presenter is created, so
        // onViewCreated and endOrLeaveMeet skip the presenter.
        if (!ApplicationDelegate.isInitialized()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return;
        }
        mPresenter = new LiveMeetPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuses a grid already restored in the retained child manager, so it is not added twice;
        // this fragment then receives the grid's single taps.
        FragmentManager fm = super.getRetainedChildFragmentManager();
        participantGridFragment = (ParticipantGridFragment) FragmentUtil.findFragmentById(fm, R.id.meet_control_container);
        if (participantGridFragment == null) {
            participantGridFragment = new ParticipantGridFragment();
            FragmentUtil.addFragmentById(fm, participantGridFragment, null, R.id.meet_control_container);
        }
        participantGridFragment.setOnSingleTapListener(this);
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    protected void onPostQuitMeet() {
        super.finishAtOnce();
    }

    @Override
    protected void endOrLeaveMeet() {
        // When the presenter allows denying, waiting room users are denied first, and then the
        // meet is ended or left.
        if (mPresenter != null && mPresenter.isAllowDeny() && participantGridFragment != null) {
            participantGridFragment.denyAllRoomUsers();
        }
        super.endOrLeaveMeet();
    }
}
