/*
 * Shows meet video inside an MXVideoFrame and a speakerphone toggle below it. On view creation,
 * the frame is handed to the session as its video container, but only if showVideo was set
 * beforehand and video is already active. startVideo, setLayoutMode, stopVideo and
 * detachVideoIfActive let the host activity drive the session with the same frame. onAttach
 * requires the host activity to implement OnVideoFragmentEventListener, which receives taps on the
 * frame. Audio events from MeetEventBus, subscribed from onCreate to onDestroy, keep the toggle's
 * visibility and checked state in sync.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.ui.meet.MXVideoFrame;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.mxvideo.IAVProvider;

/**
 * Fragment which is showing video thumbnail.
 * Activity which consuming instance must implement {@link OnVideoFragmentEventListener}
 */
public class MeetVideoFragment extends QueuedFragment implements MXVideoFrame.OnVideoFrameEventsListener {

    private static final String TAG = MeetVideoFragment.class.getSimpleName();

    private MXVideoFrame videoFrame;
    private ToggleButton speakerToggle;
    private OnVideoFragmentEventListener listener;
    /**
     * Must be set before onViewCreated for the frame to be attached there; when false, the frame
     * is left empty.
     */
    private boolean showVideo = false;

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        MeetEventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = (MXVideoFrame)view.findViewById(R.id.fl_video_container);
        videoFrame.setOnEventListener(this);

        // Needs both a session and showVideo. The window mode is set to normal only after the
        // frame becomes the container.
        if (MeetManager.getMeetSession() != null && showVideo) {
            if (MeetManager.getMeetSession().isVideoSessionActive()) {
                MeetManager.getMeetSession().updateVideoContainer(videoFrame);
                MeetManager.getMeetSession().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
            }
        }

        speakerToggle = (ToggleButton)view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn2());

        // The toggle is shown only while a session exists, audio is connected and the device has
        // telephony.
        if (MeetManager.getMeetSession() != null && MeetManager.getMeetSession().isAudioConnectedFlag() && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }

        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AndroidUtils.setSpeakerphone(isChecked);
            }
        });
    }

    @Override
    public void onDestroyView() {

        if (MeetManager.getMeetSession() != null ) {
            // updateVideoContainer is called with the frame only while the frame still holds child
            // views, and before super tears the view down.
            if (videoFrame.getChildCount() != 0) {
                MeetManager.getMeetSession().updateVideoContainer(videoFrame);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a message naming the activity, rather
            // than at the first tap.
            listener = (OnVideoFragmentEventListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVideoFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Taps arriving after detach are dropped by the null check in onSingleTapped.
        listener = null;
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        super.onDestroy();
    }

    public void startVideo() {
        // Returns early while a video session is active, so repeated calls start it only once.
        if (MeetManager.getMeetSession().isVideoSessionActive()) {
            return;
        }
        MeetManager.getMeetSession().startVideoSession(videoFrame, false);
    }

    public void setLayoutMode(int mode) {
        // Passes the mode straight to startVideoWithCamera together with the current frame.
        MeetManager.getMeetSession().startVideoWithCamera(mode, videoFrame);
    }

    public void stopVideo() {
        if(MeetManager.getMeetSession() != null ) {
            MeetManager.getMeetSession().leaveVideoSession();
        }
    }

    public void detachVideoIfActive() {
        // Makes the same container update as onViewCreated, but without checking showVideo.
        if (MeetManager.getMeetSession() != null && MeetManager.getMeetSession().isVideoSessionActive()) {
            MeetManager.getMeetSession().updateVideoContainer(videoFrame);
        }
    }

    @Override
    public void onSingleTapped(MXVideoFrame frame) {
        // Taps are forwarded only while the fragment is attached.
        if (listener != null) {
            listener.onVideoTapped();
        }
    }

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        switch (event.getType()) {
            case 1794: // audio joined
                setSpeakerVisibility(View.VISIBLE);
                break;
            case 1795: // audio left
                setSpeakerVisibility(View.INVISIBLE);
                break;
            case 1793: // speaker state changed
                if (speakerToggle != null) {
                    speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn2());
                }
                break;
            default:
                break;
        }
    }

    private void setSpeakerVisibility(int visibility) { // visible, invisible
        // Visibility changes only on devices with telephony.
        if (speakerToggle != null && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    public interface OnVideoFragmentEventListener {
        void onVideoTapped();
    }
}
