/*
 * Shows the active speaker's video as one large frame, fitted to the video's aspect ratio and
 * centred, with a name label in the lower-left corner and overlay controls in the top-left.
 * setActivRoster swaps the shown roster and moves the active-user flag from the old roster to the
 * new one. It calls checkVideoSizeChanged, which feeds onVideoSizeChanged; that stores the
 * dimensions and requests the layout that layoutChildren then does. Two lock flags drive the
 * overlays: selfLocked shows a switch-back text, and presenterLocked (spotlight) shows an Unlock
 * text to the presenter or a lock icon to everyone else. Each unlock method re-applies the other
 * lock's overlay if that flag is still set, and taps on the text go out through the
 * OnSwitchBackToActiveSpeaker listener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.common.framework.R;

public class MXVideoActiveView extends FrameLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {

    /**
     * Callbacks for taps on the overlay text: onSwitchBackToActiveSpeaker after the self lock has
     * been cleared, and onUnlockSpotlight when spotlight is on and the local user is presenter.
     */
    public interface OnSwitchBackToActiveSpeaker {

        void onSwitchBackToActiveSpeaker();
        void onUnlockSpotlight();

    }

    private static final String logTag = MXVideoActiveView.class.getSimpleName();

    private MXVideoFrameView frameView;
    private MXVideoRoster activeRoster;
    private MXRosterNameView nameView;

    /**
     * Last known video size in pixels; zero means unknown, in which case layoutChildren lets the
     * frame fill the whole view.
     */
    private int videoWidth;
    private int videoHeight;

    private TextView switchText;
    private ImageButton lockIcon;

    /**
     * selfLocked is set by lockActiveVideoBySelf, and presenterLocked by
     * lockActiveVideoByPresenter, which isSpotlightMode reports.
     */
    private boolean selfLocked = false;
    private boolean presenterLocked = false;
    private OnSwitchBackToActiveSpeaker switchBackListener = null;

    static final int nameMargin = ApplicationDelegate.getDimen(R.dimen.video_text_name_margin);

    /**
     * While true, the self-lock switch text stays hidden, but selfLocked is still recorded so it
     * can reappear when the mode is turned off.
     */
    private boolean is1On1Mode;

    public MXVideoActiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSubViews();
    }

    public MXVideoActiveView(Context context) {
        super(context);

        initSubViews();
    }

    /**
     * Relayout fires only when the new roster has a dimension and either the old one has none or
     * its width or height differs; e.g. 640x360 to 640x360 does nothing, 640x360 to 1280x720
     * relays out.
     */
    private void checkVideoSizeChanged(MXVideoRoster lastRoster, MXVideoRoster newRoster) {
        if(newRoster.getVideoDimension() == null) {
            return;
        }
        if(lastRoster != null && lastRoster.getVideoDimension() != null) {
            if (lastRoster.getVideoDimension().width != newRoster.getVideoDimension().width ||
                    lastRoster.getVideoDimension().height != newRoster.getVideoDimension().height) {
                onVideoSizeChanged(newRoster.getVideoDimension().width, newRoster.getVideoDimension().height);
            }
        } else {
            onVideoSizeChanged(newRoster.getVideoDimension().width, newRoster.getVideoDimension().height);
        }
    }

    /**
     * The self lock is checked first, so a tap clears it and switches back even in spotlight;
     * otherwise, in spotlight, only a presenter's tap asks to unlock the spotlight.
     */
    private void onSwitchButtonClicked() {
        if(selfLocked) {
            unlockActiveVideoBySelf();
            if (switchBackListener != null) {
                switchBackListener.onSwitchBackToActiveSpeaker();
            }
        } else if(presenterLocked) {
            if(LiveMeetManager.getInst().getMyRoster().isPresenter()) {
                switchBackListener.onUnlockSpotlight();
            }
        }
    }

    private void layoutChildren() {
        int myWidth = getWidth();
        int myHeight = getHeight();
        int childWidth = videoWidth;
        int childHeight = videoHeight;

        // With an unknown size the child size equals the view size, so the scale becomes 1, the
        // frame fills the view and no division by zero occurs.
        if(videoWidth == 0 || videoHeight == 0) {
            childWidth = myWidth;
            childHeight = myHeight;
        }

        // fit the video frame inside this view, keeping the video aspect ratio
        float scalew = myWidth*1.0f/childWidth;
        float scaleh = myHeight*1.0f/childHeight;
        // The smaller ratio makes the frame fit both ways; e.g. a 1000x600 view with 640x480 video
        // gives scalew 1.5625 and scaleh 1.25, so scale 1.25, frame 800x600, left 100, top 0.
        float scale = (scalew > scaleh) ? scaleh : scalew;
        int frameWidth = (int)(childWidth*scale);
        int frameHeight = (int)(childHeight*scale);

        int left = (myWidth - frameWidth)/2;
        int top = (myHeight - frameHeight)/2;
        frameView.layout(left, top, left+frameWidth, top+frameHeight);

        // The name label is pinned to the bottom-left, inset by nameMargin, with its height from
        // getNameHeight and a fixed right edge at 400 px.
        nameView.layout(nameMargin, myHeight - MXRosterNameView.getNameHeight() - nameMargin, 400, myHeight - nameMargin);
        // Both overlays sit at the top-left corner at their measured size, so they rely on the
        // lock methods to keep only the right one visible.
        switchText.layout(0, 0, switchText.getMeasuredWidth(), switchText.getMeasuredHeight());
        lockIcon.layout(0, 0, lockIcon.getMeasuredWidth(), lockIcon.getMeasuredHeight());
    }

    /**
     * Children are added in drawing order (frame, name, switch text, lock icon), so later ones
     * draw over the video; the frame's real bounds come from layoutChildren, not these params.
     */
    protected void initSubViews() {
        this.frameView = new MXVideoFrameView(getContext(), this);
        addView(frameView);

        LayoutParams lp = new LayoutParams(100, 200);
        lp.gravity = Gravity.CENTER;
        frameView.setLayoutParams(lp);
        frameView.setSurfaceFrameColor(Color.DKGRAY);

        nameView = new MXRosterNameView(getContext());
        addView(nameView);
        nameView.setVisibility(View.GONE);

        switchText = new TextView(getContext());
        switchText.setText(R.string.switch_to_active_speaker);
        switchText.setLines(1);
        // Semi-transparent black backing keeps the white text readable over video.
        switchText.setBackgroundColor(0x55000000);
        switchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchButtonClicked();
            }
        });
        switchText.setTextColor(Color.WHITE);
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchText.setLayoutParams(textLp);
        addView(switchText);
        switchText.setVisibility(GONE);

        lockIcon = new ImageButton(getContext());
        lockIcon.setImageResource(R.drawable.video_btn_active_locked);
        // The lock icon only signals spotlight to non-presenters and takes no taps.
        lockIcon.setClickable(false);
        lockIcon.setBackgroundColor(Color.TRANSPARENT);
        lockIcon.setLayoutParams(textLp);
        addView(lockIcon);
        lockIcon.setVisibility(GONE);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren();

    }

    public void showProgressingBar(boolean bShow) {
        if(frameView == null || frameView.getSurfaceContainer() == null) {
            return;
        }
        frameView.getSurfaceContainer().showProgressingBar(bShow);
    }

    /**
     * Two nulls count as the same roster; otherwise the result comes from the active roster's
     * equals.
     */
    public boolean isSameRoster(MXVideoRoster roster) {
        if(activeRoster == null && roster == null) {
            return true;
        }

        if(activeRoster == null) {
            return false;
        }

        return activeRoster.equals(roster);
    }

    public void setSwitchBackToActiveSpeakerListener(OnSwitchBackToActiveSpeaker listener) {
        this.switchBackListener = listener;
    }
    /**
     * The roster is dereferenced, so it must be non-null; the size check must run before
     * activeRoster is overwritten, because it compares against the old roster.
     */
    public void setActivRoster(MXVideoRoster roster) {
        if(activeRoster != null) {
            activeRoster.setActiveUser(false);
        }

        checkVideoSizeChanged(activeRoster, roster);

        activeRoster = roster;
        roster.setActiveUser(true);

        // Resets the border to dark gray until a render view attaches and onRenderViewAttached
        // turns it white.
        if(frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);
            frameView.getSurfaceContainer().setAvatarState(roster, true);
        }

        if(nameView != null) {
            // The name shows only once the roster's video has started; otherwise the label is
            // hidden.
            if(roster.isVideoStarted()) {
                this.nameView.setVisibility(View.VISIBLE);
                this.nameView.setName(roster.getName(), roster.isPresenter());
            } else {
                this.nameView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The text is reset to the switch-back string because checkPresenterStatus may have left it
     * reading Unlock.
     */
    public void lockActiveVideoBySelf() {
        Log.d(logTag, "lockActiveVideo");
        selfLocked = true;
        if(!is1On1Mode) {
            switchText.setText(R.string.switch_to_active_speaker);
            switchText.setVisibility(View.VISIBLE);
        }
    }

    public void unlockActiveVideoBySelf() {
        Log.d(logTag, "unlockActiveVideo");

        // After clearing, checkPresenterStatus restores the spotlight overlay that the self-lock
        // text may have covered.
        selfLocked = false;
        switchText.setVisibility(View.GONE);
        checkPresenterStatus();
    }

    public void lockActiveVideoByPresenter() {
        // Repeat calls return early, so the overlays are set only on the first lock.
        if(presenterLocked) {
            return;
        }


        presenterLocked = true;
        // A presenter gets the Unlock text, which onSwitchButtonClicked turns into
        // onUnlockSpotlight; anyone else sees only the lock icon.
        if(LiveMeetManager.getInst().getMyRoster().isPresenter()) {
            switchText.setText(R.string.Unlock);
            switchText.setVisibility(View.VISIBLE);
            lockIcon.setVisibility(View.GONE);
        } else {
            lockIcon.setVisibility(View.VISIBLE);
            switchText.setVisibility(View.GONE);

        }
    }

    public void unlockActiveVideoByPresenter() {

        if(!presenterLocked) {
            return;
        }

        presenterLocked = false;
        switchText.setVisibility(View.GONE);
        lockIcon.setVisibility(View.GONE);
        // Clearing spotlight hides both overlays, then shows the switch-back text again if the
        // user had pinned a video.
        if(selfLocked) {
            lockActiveVideoBySelf();
        }
     }

    public boolean isSpotlightMode() {
        return presenterLocked;
    }

    public MXVideoRoster getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }

    /**
     * Stores the size used by layoutChildren and picks a name-label level from it.
     */
    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        Log.w(logTag, "onVideoSizeChanged width=" + width + " height=" + height);

        if(nameView != null) {
            // size level of the video: 0 small, 1 medium, 2 large
            int color = 0;
            // Either dimension alone is enough; e.g. 1280x720 gives 2, 480x270 gives 1 because the
            // width is at least 320, and 160x120 gives 0.
            if(videoWidth >= 640 || videoHeight >= 600) {
                color = 2;
            } else if(videoWidth >= 320 || videoHeight >= 300) {
                color = 1;
            } else {
                color  = 0;
            }
            this.nameView.updateNameColorForVideoSizie(color);
        }
        // Triggers onLayout so layoutChildren refits the frame to the new aspect ratio.
        requestLayout();
    }

    @Override
    public void onRenderViewAttached(ViewGroup group) {
        Log.d(logTag, "onRenderViewAttached");
        // A white border marks a live render view; detaching leaves the colour unchanged, and
        // setActivRoster resets it to dark gray.
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    @Override
    public void onRenderViewDeattched() {
        Log.d(logTag, "onRenderViewDeattched");
    }

    public void set1On1Mode(boolean mode) {
        this.is1On1Mode = mode;
        if(is1On1Mode) {
            switchText.setVisibility(View.GONE);
        } else {
            // Leaving 1-on-1 mode brings the text back only if a self lock is pending.
            if(selfLocked) {
                switchText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-reads the local user's presenter role on every call, so it can be called again after
     * roles change; it does nothing outside spotlight.
     */
    public void checkPresenterStatus() {
        if(presenterLocked) {
            if(LiveMeetManager.getInst().getMyRoster().isPresenter()) {
                switchText.setText(R.string.Unlock);
                switchText.setVisibility(View.VISIBLE);
                lockIcon.setVisibility(View.GONE);
            } else {
                lockIcon.setVisibility(View.VISIBLE);
                switchText.setVisibility(View.GONE);

            }
        }
    }
}
