// Stand-in for the native desktop-share engine (the mxds library), which no registry serves. It
// keeps one screen-share conference on this machine: the presenter's captured view is drawn into a
// frame, which the attendee view in the view container shows; start, join and stop are reported
// to the listener at once.
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.List;

public class MXDSProvider {

    private final Context context;
    private final OnDSEventListener listener;
    private MXDSConfConfig confConfig;
    private boolean started;
    private boolean paused;
    private View captureView;
    private List<String> ignoredViews = new ArrayList<>();
    private ViewGroup viewContainer;
    private MXDSAttendeeView attendeeView;

    public MXDSProvider(Context context, OnDSEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean IsPresenter() {
        return confConfig != null && confConfig.IsPresenter;
    }

    public void StartDSConference(MXDSConfConfig config, NetworkProxy proxy, String presenterRosterId) {
        enterConference(config);
    }

    public void JoinDSConference(MXDSConfConfig config, NetworkProxy proxy, String presenterRosterId) {
        enterConference(config);
    }

    public void StopDSConference() {
        if (!started) {
            return;
        }
        started = false;
        captureView = null;
        if (viewContainer != null && attendeeView != null) {
            viewContainer.removeView(attendeeView);
        }
        attendeeView = null;
        if (listener != null) {
            listener.OnDSStopped();
        }
    }

    public void StartCaptureView(View view) {
        captureView = view;
        refreshSharing();
    }

    public void setIgnoredViews(List<String> views) {
        ignoredViews = views != null ? views : new ArrayList<String>();
    }

    public void PauseCapture(boolean pause) {
        paused = pause;
        if (!pause) {
            refreshSharing();
        }
    }

    public void SetViewContainer(ViewGroup container) {
        if (viewContainer != null && attendeeView != null) {
            viewContainer.removeView(attendeeView);
        }
        viewContainer = container;
        if (container != null) {
            if (attendeeView == null) {
                attendeeView = new MXDSAttendeeView(context);
            }
            container.addView(attendeeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Draws the captured view again into the frame the attendee view shows.
     */
    public void refreshSharing() {
        if (!started || paused || captureView == null || captureView.getWidth() <= 0 || captureView.getHeight() <= 0) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(), Bitmap.Config.ARGB_8888);
        captureView.draw(new Canvas(frame));
        if (attendeeView != null) {
            attendeeView.setFrame(frame);
        }
        if (listener != null) {
            listener.OnDSAttendeeSize(frame.getWidth(), frame.getHeight());
        }
    }

    public Bitmap getAttendeeBitmap() {
        return attendeeView != null ? attendeeView.getFrame() : null;
    }

    /**
     * Annotations go to the other members of the conference; on this machine there are none.
     */
    public void sendAnnotationCommand(int type, int rgba, int weight, List<Point> points) {
    }

    private void enterConference(MXDSConfConfig config) {
        confConfig = config;
        if (listener != null) {
            listener.OnDSStarting();
        }
        started = true;
        if (listener != null) {
            listener.OnDSStarted();
        }
    }
}
