/*
 * Shows the meet's shared video window, which LiveMeetManager owns, inside this fragment's
 * MXVideoFrame. The window moves into the frame when the view is created, if
 * setNeedAttachVideoWindow(true) was called first, or later through attachVideoWindow. It is
 * released when the view is destroyed, and single taps are forwarded to the host.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.mxvideo.IAVProvider.E_AVVideoWindowMode;
import com.belrazo.common.framework.R;

public class VideoFragment extends MXFragment implements MXVideoFrame.OnVideoFrameEventsListener {

    public interface OnVideoFragmentActionListener {
        void onVideoSingleTapped();
    }

    private OnVideoFragmentActionListener actionListener;

    /**
     * Must be set before onViewCreated to take effect. It defaults to false, so a fresh fragment
     * leaves the window where it is until attachVideoWindow is called.
     */
    public void setNeedAttachVideoWindow(boolean needAttachVideoWindow) {
        this.attachVideoWindowNeeded = needAttachVideoWindow;
    }

    private boolean attachVideoWindowNeeded = false;

    private MXVideoFrame videoFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = (MXVideoFrame) view.findViewById(R.id.fl_video_container);
        videoFrame.setOnEventListener(this);

        //when re-create fragment view, attach current video window
        if (attachVideoWindowNeeded) {
            // The window moves only when a video session is joined and the manager has a screen
            // view; otherwise the frame stays empty.
            if (LiveMeetManager.getInst().isVideoSessionJoined() && LiveMeetManager.getInst().getVideoScreenView() != null) {
                LiveMeetManager.getInst().getVideoScreenView().setOwnerView(videoFrame);
                LiveMeetManager.getInst().getVideoScreenView().setVideoWindowMode(E_AVVideoWindowMode.kAVVideoWindowModeNormal);
            }
        }
    }

    @Override
    public void onDestroyView() {
        //when detach fragment view , disattach current video window
        //only detach when the video window is in this view
        if (videoFrame.getChildCount() != 0) {
            if (LiveMeetManager.getInst().getVideoScreenView() != null) {
                LiveMeetManager.getInst().getVideoScreenView().setOwnerView(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is checked before the parent fragment, so the activity wins when both
        // implement the listener. A host with neither fails at attach time.
        if (activity instanceof OnVideoFragmentActionListener) {
            actionListener = (OnVideoFragmentActionListener) activity;
        } else if (getParentFragment() instanceof OnVideoFragmentActionListener) {
            actionListener = (OnVideoFragmentActionListener) getParentFragment();
        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener makes taps that arrive after detach do nothing.
        actionListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void attachVideoWindow() {
        if (LiveMeetManager.getInst().isVideoSessionJoined() && LiveMeetManager.getInst().getVideoScreenView() != null) {
            // videoFrame is null until onViewCreated runs, so an earlier call does nothing. Unlike
            // the path in onViewCreated, this leaves the window mode unchanged.
            if (videoFrame != null) {
                LiveMeetManager.getInst().getVideoScreenView().setOwnerView(videoFrame);
            }
        }
    }

    @Override
    public void onSingleTapped(MXVideoFrame v) {
        if (actionListener != null) {
            actionListener.onVideoSingleTapped();
        }
    }
}
