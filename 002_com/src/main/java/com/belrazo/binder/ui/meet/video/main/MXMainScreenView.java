/*
 * Shows a meeting's video as one large active view with a strip of thumbnails over it, kept in
 * step with joined participants and with video-track events from the video provider. Participant
 * events fill participantRosters, and track events fill videoRosters; both are keyed by
 * participant id and pushed into the thumbs view and the active view. The active roster follows
 * active-speaker events unless lockState holds it: a user tap sets 0, a presenter spotlight sets
 * 2, and 1 means automatic. The active view renders in HD and visible thumbnails render at Low
 * quality, each attached and detached through the same track lookup. The window mode (Normal or
 * Presenting) decides visibility, background, measuring and layout.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mxvideo.IAVProvider.E_AVVideoWindowMode;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;

/**
 * Listens to three sources: thumb item callbacks (display, hide, tap, spotlight), the active
 * view's switch-back and unlock requests, and video provider events. All of them end up changing
 * the two roster maps, lockState or the render views.
 */
public class MXMainScreenView extends FrameLayout implements
        MXVideoThumbsContainerView.OnThumbsListener, MXVideoActiveView.OnSwitchBackToActiveSpeaker,
        VideoProvider.OnVideoEventListener {

    private static final String TAG = MXMainScreenView.class.getSimpleName();

    private MXVideoThumbsContainerView thumbsView = null;
    private MXVideoActiveView activeView = null;
    private ViewGroup ownerView = null;
    /**
     * Gap below the thumbs strip in pixels. onLayout reads it on every pass, and
     * onUIContainerChanged replaces it. In Presenting mode with the strip centred, onLayout
     * ignores it.
     */
    private int thumbsBottomMargin = 20;
    private E_AVVideoWindowMode videoWindowMode = E_AVVideoWindowMode.kAVVideoWindowModeNormal;
    /**
     * onItemSingleTap sets 0, and setSpotlightRoster sets 2. Switch-back, presenter unlock and
     * removal of the active roster return it to 1. onActiveSpeaker switches the active video only
     * while it is 1.
     */
    private int lockState = 1; // 0 : lock by user 1: auto simple mode 2: lock by presenter

    /**
     * Last speaker that is not the local user, kept even while locked, so switchToActiveSpeaker
     * can return to it when a lock ends. removeVideoRoster clears it only when that participant
     * has left.
     */
    private MXVideoRoster lastActiveSpeakerRoster = null;

    /**
     * Rosters with a live video track, keyed by participant id. onVideoTrackAdded adds entries and
     * onVideoTrackRemoved removes them. Track events for ids not in this map are ignored.
     */
    private HashMap<String, MXVideoRoster> videoRosters = new HashMap<String, MXVideoRoster>();
    /**
     * Joined participants keyed by participant id, whether or not they send video. Its size
     * decides thumbs visibility in addParticipant and whether refreshActiveRoster moves away from
     * the local user.
     */
    private HashMap<String, MXVideoRoster> participantRosters = new HashMap<String, MXVideoRoster>();


    public MXMainScreenView(Context context) {
        super(context);

        // Must run before the participant loop, because addParticipant writes into thumbsView and
        // activeView.
        initThumbsView();

        LiveMeetManager lmm = LiveMeetManager.getInst();

        // Only JOINED participants are added here; addParticipant checks the state again, so the
        // filter is applied twice.
        Collection<SessionRoster> allParticipants = (Collection) lmm.getAllParticipants();
        for (SessionRoster participant : allParticipants) {

            SessionRoster.InviteState state = participant.getInvitedState();

            if (state == SessionRoster.InviteState.JOINED) {
                addParticipant(participant);
            }
        }
    }

    /**
     * Does nothing when the blocked flag already matches. Otherwise it stores the flag, shows or
     * hides the progress bar on the active view if that view shows this roster, and refreshes the
     * roster's thumb.
     */
    private void setRosterVideoBlocked(MXVideoRoster roster, boolean isBlocked) {
        Log.d(TAG, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + isBlocked);
        if (roster.isVideoBlocked() == isBlocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }
        roster.setVideoBlocked(isBlocked);

        // if is active user
        if (activeView != null && activeView.isSameRoster(roster)) {
            activeView.showProgressingBar(isBlocked);
        }

        thumbsView.updateVideoRoster(roster);
    }

    /**
     * Called when a track appears. It makes the right container visible for the mode, re-binds the
     * active view if it already shows this participant, lets refreshActiveRoster pick a roster if
     * none is active, then adds or updates the thumb.
     */
    private void showVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "addVideoRoster roster=" + roster);
        // must be show active view first, thumbsView depends activeView
        if (activeView.getVisibility()== View.GONE
                && videoWindowMode != E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            activeView.setVisibility(View.VISIBLE);
        }
        if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting
                && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }


        // isSameRoster matches the participant while the object differs, since a fresh
        // MXVideoRoster was built for the track. setActiveVideoRoster swaps in the new object and
        // attaches its video.
        if (activeView.isSameRoster(roster)) {
            //maybe this roster is the same roster(pure audio) but starts video
            setActiveVideoRoster(roster);
        }
        refreshActiveRoster();

        // A joined participant already has a thumb from addParticipant, so it is updated in place.
        // A duplicate thumb is added only for ids that never joined.
        if (participantRosters.containsKey(roster.getRosterId())) {
            thumbsView.updateVideoRoster(roster);
        } else {
            Log.d(TAG, "addVideoRoster: how did a non-participant start video?");
            thumbsView.addVideoRoster(roster);
        }
        // In Normal mode a single roster is already shown in the active view, so the strip appears
        // only from the second roster on.
        if (videoWindowMode != E_AVVideoWindowMode.kAVVideoWindowModePresenting
                && thumbsView.rosterNum() > 1) {
            //show thumbs view
             if (thumbsView.getVisibility() != View.VISIBLE) {
                 thumbsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the active view's roster object without detaching its render, then lets
     * refreshActiveRoster re-attach if the video state changed, and finally refreshes the thumb.
     */
    private void updateVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "updateVideoRoster roster=" + roster);

        if (activeView.isSameRoster(roster)) {
            activeView.setActivRoster(roster);
        }
        refreshActiveRoster();

        thumbsView.updateVideoRoster(roster);
    }

    /**
     * Picks the thumbs view's choice when nothing is active, or when the local user is active in
     * auto mode with more than one participant. Example: self active, 2 participants, lockState 1,
     * so the thumbs choice replaces self. Otherwise it re-binds the same roster when render
     * presence disagrees with isVideoStarted: a render with stopped video gets detached, and a
     * started video without a render gets attached.
     */
    private void refreshActiveRoster() {
    	MXVideoRoster activerRoster = activeView.getActiveRoster();
        if(activerRoster == null) {
        	setActiveVideoRoster(thumbsView.getActiveRoster());
        }
        //if present exit and active roster is myself, chose other 
        else if(activerRoster.isMyRoster() 
        		&& participantRosters.size() > 1
        		&& lockState == 1) {
        	setActiveVideoRoster(thumbsView.getActiveRoster());
        }
        // video start or stop, also refreshed active roster info
        else if(((activeView.getSurfaceContainer().getRenderView() != null) != activerRoster.isVideoStarted()))  {
    		setActiveVideoRoster(activeView.getActiveRoster());
        }       
    }

    /**
     * initActiveView runs inside initThumbsView before thumbsView is assigned, so the first
     * set1On1Mode call gets false here.
     */
    private boolean isOneOnOneMode() {
        if (thumbsView == null) {
            return false;
        }
        return thumbsView.is1On1Mode();
    }

    /**
     * Called when a track stops and when a participant leaves. The thumb is updated rather than
     * removed, because a participant who only stopped video stays in the strip.
     */
    private void removeVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "removeVideoRoster roster=" + roster.toString());
        
        //reset lastActiveSpeakerRoster 
        if((lastActiveSpeakerRoster != null) && (lastActiveSpeakerRoster.equals(roster))) {
            if((participantRosters.containsKey(roster.getRosterId())) == false) {
                lastActiveSpeakerRoster = null;
            }
        }
        
        thumbsView.updateVideoRoster(roster);

        MXVideoRoster activeRoster = activeView.getActiveRoster();
        // Applies when the removed roster was active or nothing is active. A user lock (0) is
        // released and falls into the else branch. A presenter lock (2) is kept unless the
        // spotlighted participant left. In both switching cases the view returns to auto (1).
        if ((activeRoster == null) || (activeRoster.equals(roster))) {
            if (lockState == 0) {
                activeView.unlockActiveVideoBySelf();
            }
            if(lockState == 2) {
                if((participantRosters.containsKey(roster.getRosterId())) == false) {
                    activeView.unlockActiveVideoByPresenter();
                    switchToActiveSpeaker();
                    lockState = 1;
                }
            } else {
                switchToActiveSpeaker();                
                lockState = 1;
            }
        }

        // Normal mode hides the strip with one roster or none; Presenting mode hides it only when
        // it is empty, since no active view is shown then.
        if(thumbsView.rosterNum() <= 1 
        		&& videoWindowMode != E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
          }
        if(thumbsView.rosterNum() < 1 
        		&& videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
          }
        refreshActiveRoster();
    }

    /**
     * A null roster only releases a presenter lock if one is held. A non-null roster first
     * releases any user lock, then takes the presenter lock and switches. switchActiveVideo skips
     * the switch if that roster is already active.
     */
    private void setSpotlightRoster(MXVideoRoster roster) {
        if (roster == null) {
            if(lockState == 2) {
                activeView.unlockActiveVideoByPresenter();
                lockState = 1;
                Log.d(TAG, "OnSetSpotlightRoster unlock spotlightroster");
            }
        }
        else {
            if (lockState == 0) {
                activeView.unlockActiveVideoBySelf();
            }
            activeView.lockActiveVideoByPresenter();
            lockState = 2;
            switchActiveVideo(roster);
            Log.d(TAG, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    /**
     * The active view is added first, so the thumbs container, added later, draws above it in the
     * FrameLayout. Both start GONE until rosters arrive. onLayout places the strip itself, so the
     * gravity and margin here only apply until the first layout pass.
     */
    private void initThumbsView() {
        this.setBackgroundColor(Color.BLACK);
        
        initActiveView();

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.setMargins(0, 0, 0, thumbsBottomMargin);

        thumbsView = new MXVideoThumbsContainerView(getContext());
        thumbsView.setVideoWindowMode(videoWindowMode);
        thumbsView.setOnItemChangedListener(this);
        this.addView(thumbsView);
        thumbsView.setVisibility(View.GONE);
        thumbsView.setLayoutParams(layoutParams);
        thumbsView.setActiveView(activeView);
    }

    private void initActiveView() {
        activeView = new MXVideoActiveView(getContext());
        activeView.setSwitchBackToActiveSpeakerListener(this);
        this.addView(activeView);
        activeView.setVisibility(View.GONE);
        activeView.set1On1Mode(isOneOnOneMode());
        requestLayout();
    }

    /**
     * Null is ignored, which covers an empty thumbs choice in switchToActiveSpeaker. Re-selecting
     * the current participant does nothing, so its render is not torn down and rebuilt.
     */
    private void switchActiveVideo(MXVideoRoster roster) {
        if (roster == null) {
            return;
        }

        Log.d(TAG, "switchActiveVideo tap roster=" + roster.toString() + " mVideoWindowMode="
                + videoWindowMode);
        

        if (!activeView.isSameRoster(roster)) {
            setActiveVideoRoster(roster);
        } else {
            Log.d(TAG, "switchActiveVideo Same roster, skip");
        }

    }

    /**
     * Prefers the remembered speaker and otherwise falls back to whatever the thumbs view offers,
     * which may be null.
     */
    private void switchToActiveSpeaker() {
        if (lastActiveSpeakerRoster != null) {
            switchActiveVideo(lastActiveSpeakerRoster);
        } else {
            switchActiveVideo(thumbsView.getActiveRoster());
        }
    }

    /**
     * The old render is detached first, while activeView still holds the old roster, because
     * unrequestActiveVideo looks up the track through that roster. Both the old and the new thumbs
     * are refreshed; the old one may be null. The progress bar is cleared, then requestActiveVideo
     * turns it on again if video is started.
     */
    private void setActiveVideoRoster(MXVideoRoster roster) {
        unrequestActiveVideo();

        MXVideoRoster oldActiveRoster = activeView.getActiveRoster();
        activeView.setActivRoster(roster);
        if (oldActiveRoster != null) {
            oldActiveRoster.setActiveUser(false);
        }

        thumbsView.updateVideoRoster(oldActiveRoster);
        thumbsView.updateVideoRoster(roster);

        activeView.showProgressingBar(false);
        requestActiveVideo();
    }

    /**
     * Without an active roster or a render there is nothing to detach.
     */
    private void unrequestActiveVideo() {
        MXVideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }

        MXVideoSurfaceContainerView surfaceContainer = activeView.getSurfaceContainer();
        if (surfaceContainer.getRenderView() != null) {
            Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
            unrequestSourceVideo(activeRoster, surfaceContainer);
        }
    }

    /**
     * Attaches at most once per surface: an existing render means video is already requested. A
     * roster without started video leaves the surface empty until refreshActiveRoster sees the
     * state change.
     */
    private void requestActiveVideo() {

        MXVideoSurfaceContainerView surfaceContainer = activeView.getSurfaceContainer();
        MXVideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }

        if (surfaceContainer.getRenderView() != null) {
            return;
        }
        
        if(activeRoster.isVideoStarted()) {
            activeView.showProgressingBar(true);
            Log.d(TAG, "requestActiveVideo, request new active view");
            requestSourceVideo(activeRoster, VideoTrack.VideoQuality.HD, surfaceContainer);
            Log.d(TAG, "Request HD video");
        } else {
            Log.d(TAG, "requestActiveVideo, video isn't start for new active");
        }
    }

    /**
     * Scans the provider's tracks and returns the first one whose sender's participant id equals
     * the roster id. It returns null when no provider exists, the track list is null, or nothing
     * matches.
     */
    private VideoTrack getVideoTrack(MXVideoRoster roster) {
        if (LiveMeetManager.getInst().getVideoProvider() == null) {
            Log.e(TAG, "Video not joined, get video track failed!");
            return null;
        }

        VideoTrack videoTrack = null;
        if(LiveMeetManager.getInst().getVideoProvider() != null) {
            Collection<VideoTrack> allTracks = LiveMeetManager.getInst().getVideoProvider().getVideoTracks();
            if (allTracks == null) {
                return null;
            }
            for (VideoTrack videoTrack1 : allTracks) {
                if (videoTrack1.getSender().getParticipantId().equals(roster.getRosterId())) {
                    videoTrack = videoTrack1;
                    break;
                }
            }
        }
        if(videoTrack == null) {
            Log.w(TAG, "getVideoTrack, can not get the video track!");
        }
        return videoTrack;
    }

    /**
     * The render view is added to the container only when a track is found. If not, the container
     * stays empty and a later requestActiveVideo or onItemDisplay can try again.
     */
    private void requestSourceVideo(MXVideoRoster roster, VideoTrack.VideoQuality videoQuality,
            MXVideoSurfaceContainerView surfaceContainer) {

        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            RenderViewGroup renderViewGroup = new RenderViewGroup(ApplicationDelegate.getContext());
            surfaceContainer.addRenderView(renderViewGroup);
            videoTrack.attach(renderViewGroup, videoQuality);
            surfaceContainer.reLayoutRenderView();
            Log.d(TAG, "requestSourceVideo, rosterID=" + roster.getRosterId() + " name="
                    + roster.getName());
        }
    }

    /**
     * The render view is removed from the container even when no track is found, so the surface
     * always ends up empty and can be requested again.
     */
    private void unrequestSourceVideo(MXVideoRoster roster, MXVideoSurfaceContainerView surface) {
        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            videoTrack.detach(surface.getRenderView());
            Log.d(TAG, "unRequestSourceVideo, rosterID=" + roster.getRosterId() + " name="
                    + roster.getName());
        }
        surface.removeRenderView();
    }

    /**
     * Detaches this view from its parent, if it is still a child, and forgets the owner.
     */
    public void releaseView() {
        if (ownerView != null) {
            if (ownerView.indexOfChild(this) != -1) {
                ownerView.removeView(this);
            }
            ownerView = null;
        }
    }


    public void setDeviceRotation(int deviceRotation) {
        //do nothing
    }

    /**
     * The owner must be a ViewGroup or null. The view is always removed from the previous parent
     * before being added to the new one, so it never has two parents.
     */
    public void setOwnerView(Object owner) {
        Log.d(TAG, "setOwnerView ownerView=" + owner + " mywidth=" + getWidth() + " mOwnerView="
                + ownerView);
        // remove from old parent
        if (ownerView != null) {
            if(ownerView.indexOfChild(this) != -1) {
                ownerView.removeView(this);
                Log.d(TAG, "setOwnerView, remove from OwnerView" + ", mOwnerView childCnt="
                        + ownerView.getChildCount());
            }
            ownerView = null;
        }

        // A non-ViewGroup argument throws ClassCastException at this cast.
        ownerView = (ViewGroup) owner;

        //add it to new parent and request video if ownerView is not null
        if (ownerView != null) {
            ownerView.addView(this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity=" + this.getVisibility() +
                    " thumbsViewVisibility=" + thumbsView.getVisibility());
            if (activeView != null) {
                if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModeNormal
                        && thumbsView.rosterNum() > 0) {
                    activeView.setVisibility(View.VISIBLE);
                }
                // After a re-attach the active surface may have no render, so video is requested
                // again. requestActiveVideo returns early if a render is still there.
                requestActiveVideo();
            }

            if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
                if (thumbsView.rosterNum() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            } else if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModeNormal
                    && thumbsView.rosterNum() > 1) {
                if (thumbsView.getVisibility() != View.VISIBLE)
                    thumbsView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a parent, the HD render is released and both children are hidden. Thumb
            // renders are left to onItemHidden.
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if(activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(View.GONE);
            }
            if (thumbsView != null) {
                thumbsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The thumbs view gets the mode first, so its row-count methods below reflect the new mode.
     */
    public void setVideoWindowMode(E_AVVideoWindowMode videoWindowMode) {
        this.videoWindowMode = videoWindowMode;
        if (thumbsView != null) {
            thumbsView.setVideoWindowMode(this.videoWindowMode);
        }

        switch (videoWindowMode) {
            case kAVVideoWindowModeNormal:
                //show active view if there are rosters
                if(thumbsView.rosterNum() > 0 )
                {
                    activeView.setVisibility(View.VISIBLE);
                }
                // Normal mode needs at least two rosters for the strip, because one roster fills
                // the active view. With 0 or 1 the strip is hidden.
                if (thumbsView.rosterNum() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
                    //show thumbs view
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.rosterNum() < 2 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }

                requestActiveVideo();

                this.setBackgroundColor(Color.BLACK);
                break;
            // Presenting keeps only the strip: the active view is hidden, its HD render released
            // and the background made transparent, so shared content shows behind the thumbs.
            case kAVVideoWindowModePresenting://no need to show active view when sharing
                activeView.setVisibility(View.GONE);
                this.setBackgroundColor(Color.TRANSPARENT);

                unrequestActiveVideo();
                if (thumbsView.rosterNum() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    //show thumbs view
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.rosterNum() == 0 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the margin and asks for layout; onLayout applies the new value on the next pass.
     */
    public void onUIContainerChanged(int bottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + bottomMargin);
        this.thumbsBottomMargin = bottomMargin;
        thumbsView.requestLayout();
    }

    /**
     * A non-self speaker is remembered before the lock check, so a later unlock returns to the
     * latest speaker. The local user speaking never moves the active view.
     */
    public void onActiveSpeaker(MXVideoRoster roster) {
        if (roster == null) {
            Log.d(TAG, "onActiveSpeaker roster=null");
            return;
        }

        Log.d(TAG, "onActiveSpeaker roster=" + roster.toString());

        //save it . 
        if(!roster.isMyRoster()) {
             lastActiveSpeakerRoster = roster;
        }

        // Under a user or presenter lock, neither the switch nor the collapse refresh happens.
        if (lockState != 1) {
            //active roster is locked, don't switch 
            return;
        }
        
        if(roster != null && !roster.isMyRoster()) {
            switchActiveVideo(roster);
        }
        
        thumbsView.updateCollapseView();
    }

    /**
     * Releases a thumb's render when its item is hidden, freeing the Low-quality attachment. Items
     * without a render or without a roster id are skipped.
     */
    @Override
    public void onItemHidden(MXVideoThumbItem thumbsItem) {
        Log.d(TAG, "onItemHidden item=" + thumbsItem);
        if (thumbsItem == null) {
            return;
        }

        RenderViewGroup renderHandle = thumbsItem.getSurfaceContainer().getRenderView();
        if (renderHandle == null) {
            Log.w(TAG, "onItemHidden No render");
            return;
        }

        MXVideoRoster roster = thumbsItem.getRoster();
        Log.d(TAG, "onItemHidden renderHandle=" + renderHandle + " roster=" + roster);
        if ((roster != null) && (roster.getRosterId() != null)) {
            Log.d(TAG, "onItemHidden unrequest sourceVideo");
            unrequestSourceVideo(roster, thumbsItem.getSurfaceContainer());
        }
        
        Log.d(TAG, "onItemHidden end");
    }

    /**
     * Runs when a thumb item is shown or rebound. It makes the item's render match its roster:
     * attach if video is started and no render exists, detach otherwise.
     */
    @Override
    public void onItemDisplay(MXVideoThumbItem thumbsItem) {
        if (thumbsItem == null) {
            return;
        }
        RenderViewGroup renderView = thumbsItem.getSurfaceContainer().getRenderView();
        MXVideoRoster roster = thumbsItem.getRoster();
        MXVideoRoster rosterLast = thumbsItem.getLastRoster();
        Log.d(TAG, "onItemDisplay renderView=" + renderView);
        if (roster == null) {
            return;
        }

        if (roster.isVideoStarted()) {
            // if we have render, must be first unrequest old source video
            if (renderView != null && rosterLast != null) {
                Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + rosterLast);
                unrequestSourceVideo(rosterLast, thumbsItem.getSurfaceContainer());
                thumbsItem.resetLastRoster();
            }
            //sometimes render maybe only be layout
            if(thumbsItem.getSurfaceContainer().getRenderView() == null) {
                Log.d(TAG, "onItemDisplay, need request video,rosterId=" + roster.getRosterId());
                requestSourceVideo(roster, VideoTrack.VideoQuality.Low, thumbsItem.getSurfaceContainer());
                // Places the thumb surface above others, so it is not hidden under the full-size
                // active surface.
                thumbsItem.getSurfaceContainer().setZOrderOnTop(true);
            }

            thumbsItem.showProgressingBar(roster.isVideoBlocked());
        } else {
            // Video stopped but a render remains: detach using the current roster's track and
            // empty the surface.
            if (renderView != null) {
                Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + rosterLast);
                // at last unrequest old source video
                unrequestSourceVideo(roster, thumbsItem.getSurfaceContainer());
            }

            thumbsItem.showProgressingBar(false);
        }
    }

    /**
     * Taps on rosters without video are ignored except in 1-on-1 mode. Taps are also ignored under
     * a presenter lock and in Presenting mode, where no active view is shown. Otherwise the tapped
     * roster becomes active and is locked by the user.
     */
    @Override
    public void onItemSingleTap(MXVideoRoster roster) {
        if (!roster.isVideoStarted() && !isOneOnOneMode()) {
            //rosters without video are only switched to in 1-on-1 mode
            return;
        }
        
        if(lockState == 2) {
            //present locked
            return;
        }
        
        if (videoWindowMode != E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            // switch the active roster
            switchActiveVideo(roster);
            if(activeView != null) {
                activeView.lockActiveVideoBySelf();
            }
            // Set even when switchActiveVideo skipped a roster that is already active, so tapping
            // the current speaker still pins it.
            lockState = 0;
        }
    }

    /**
     * Only a user lock is released here; a presenter spotlight stays until the presenter clears
     * it.
     */
    @Override
    public void onSwitchBackToActiveSpeaker() {
        if (lockState == 0) {
            switchToActiveSpeaker();
            lockState = 1;
        }
    }

    @Override
    public void onUnlockSpotlight() {
        // Only a presenter may clear the spotlight. The request goes through the provider, and
        // local state changes only when it succeeds.
        if((lockState == 2) && (LiveMeetManager.getInst().getMyRoster().isPresenter())) {
            onItemSetSpotlight(null, false);
        }
    }

    /**
     * Normal mode fills the given space. Otherwise this view shrinks to the strip's expected size,
     * so while presenting only the strip area is covered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // use the measure for the thumsViews
            int desiredWidth = thumbsView.getExpectedWidth(MeasureSpec.getSize(widthMeasureSpec));
            int desiredHeight = thumbsView.getExpectedHeight();
            this.setMeasuredDimension(desiredWidth, desiredHeight);

            thumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The active view always fills the whole area. The strip is placed after it, on top.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // let's layout the subviews

        Log.d(TAG, "onLayout changed=" + changed + " left=" + left + " top=" + top + " right="
                + right + " bottom=" + bottom);

        int width = right - left;
        int height = bottom - top;
        int thumbsWidth = thumbsView.getExpectedWidth(width);

        if (activeView != null) {
            activeView.layout(0, 0, width, height);
        }

        int thumbsHeight = thumbsView.getExpectedHeight();
        // if thumbsViews is expanded or presenting
        if ((thumbsWidth != 0) && (thumbsView.getViewMode() == MXVideoThumbsContainerView.E_ThumbsViewMode.EXPAND_MODE)
                || (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting)) {
            // put it in center of x-axis
            int thumbsLeft = (width - thumbsWidth) / 2;
            int thumbsBottom = thumbsBottomMargin;
            if (videoWindowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
                thumbsBottom = 0;
            }
            int thumbsTop = height - thumbsHeight - thumbsBottom;
            thumbsView.layout(thumbsLeft, thumbsTop, thumbsLeft + thumbsWidth, height
                    - thumbsBottom);
        } else {
            // put it at right - most
            int thumbsLeft = width - thumbsWidth;
            int thumbsBottom = height - thumbsHeight - thumbsBottomMargin;
            thumbsView.layout(thumbsLeft, thumbsBottom, width, height - thumbsBottomMargin);
        }
    }

    /**
     * The sender must be a SessionRoster. A second add for the same id is ignored. The new
     * MXVideoRoster is separate from the participant's entry in participantRosters, and it is
     * marked started before showVideoRoster so that requestActiveVideo attaches its video.
     */
    public void onVideoTrackAdded(VideoProvider videoProvider, VideoTrack videoTrack) {
        SessionRoster roster = (SessionRoster) videoTrack.getSender();
        String rosterId = roster.getParticipantId();
        Log.d(TAG, "onVideoTrackAdded, rosterID=" + rosterId + " name=" + roster.getName());
        if (videoRosters.containsKey(rosterId)) {
            Log.w(TAG, "onVideoTrackAdded, already has this video roster");
            return;
        }

        MXVideoRoster videoRoster = new MXVideoRoster(roster);
        videoRoster.setVideoDimension(videoTrack.getVideoDimension());
        videoRoster.setVideoStarted(true);
        videoRosters.put(rosterId, videoRoster);
        showVideoRoster(videoRoster);
    }

    /**
     * Removal for an id without a video roster is ignored.
     */
    public void onVideoTrackRemoved(VideoProvider videoProvider, VideoTrack videoTrack) {
        SessionRoster roster = (SessionRoster) videoTrack.getSender();
        String rosterId = roster.getParticipantId();
        Log.d(TAG, "onVideoTrackRemoved, rosterID=" + rosterId + " name=" + roster.getName());
        if (!videoRosters.containsKey(roster.getParticipantId())) {
            Log.w(TAG, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }

        MXVideoRoster videoRoster = videoRosters.get(rosterId);
        if (videoRoster != null) {
            // Video is marked stopped before removeVideoRoster, so thumbs and active view refresh
            // as video-less. The map entry goes last.
            videoRoster.setVideoStarted(false);
            removeVideoRoster(videoRoster);
            videoRosters.remove(rosterId);
        }
    }

    /**
     * Forwards stuck or blocked changes only for rosters with video; setRosterVideoBlocked drops
     * repeats.
     */
    public void onVideoTrackStuckStatusChanged(VideoProvider videoProvider,
                                     VideoTrack videoTrack, boolean isStuck) {

        SessionRoster roster = (SessionRoster) videoTrack.getSender();
        Log.d(TAG, "onVideoBlockStatusChanged, rosterID=" + roster.getParticipantId() + " isBlocked=" + isStuck + " name=" + roster.getName());
        if (!videoRosters.containsKey(roster.getParticipantId())) {
            Log.w(TAG, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }

        MXVideoRoster videoRoster = videoRosters.get(roster.getParticipantId());
        if (videoRoster != null) {
           setRosterVideoBlocked(videoRoster, isStuck);
        }
    }

    /**
     * The roster keeps the track's current dimension, while the views get the width and height
     * from the event.
     */
    public void onVideoTrackDimensionChanged(VideoProvider videoProvider,
                                             VideoTrack videoTrack, VideoTrack.VideoDimension dimension) {

        SessionRoster roster = (SessionRoster) videoTrack.getSender();
        Log.d(TAG, "onVideoDimensionChanged, rosterID=" + roster.getParticipantId() + " width=" + dimension.width + " height=" + dimension.height  + " name=" + roster.getName());
        if (!videoRosters.containsKey(roster.getParticipantId())) {
            Log.w(TAG, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }

        MXVideoRoster videoRoster = videoRosters.get(roster.getParticipantId());
        if (videoRoster != null) {
            videoRoster.setVideoDimension(videoTrack.getVideoDimension());
            if (activeView.isSameRoster(videoRoster)) {

                activeView.onVideoSizeChanged(dimension.width, dimension.height);
            }
            thumbsView.onVideoSizeChange(videoRoster, dimension.width, dimension.height);
        }
    }

    /**
     * A null track means the spotlight was cleared, and setSpotlightRoster(null) releases the
     * presenter lock. A spotlight on a roster without video is ignored and leaves lockState
     * unchanged.
     */
    public void onSpotlightVideoTrackChanged(VideoProvider videoProvider, VideoTrack videoTrack) {
        SessionRoster spotlightRoster = null;
        if (videoTrack != null) {
            spotlightRoster = (SessionRoster) videoTrack.getSender();
        }
        Log.d(TAG, "onSpotlightTrackChanged, rosterID=" + (spotlightRoster == null ? "null" : spotlightRoster.getParticipantId()) + " name=" + (spotlightRoster == null ? "null" : spotlightRoster.getName()));

        MXVideoRoster  videoRoster = null;
        if(spotlightRoster != null)
        {
            if (!videoRosters.containsKey(spotlightRoster.getParticipantId())) {
                Log.w(TAG, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }
            videoRoster = videoRosters.get(spotlightRoster.getParticipantId());
        }
        setSpotlightRoster(videoRoster);
    }

    /**
     * Resolves the speaker in this order: the video roster, then a new roster built from the
     * track's sender, then the participant roster. An unknown id with no track is ignored. A
     * roster built here is not stored in videoRosters.
     */
    public void onActiveSpeakerVideoTrackChanged(VideoProvider videoProvider, VideoTrack videoTrack, String rosterId) {
        Log.d(TAG, "onActiveSpeakerTrackChanged, rosterID=" + rosterId);

        MXVideoRoster videoRoster;
        if (!videoRosters.containsKey(rosterId)) {
            //if we received a active speaker event that is not represented by video rosters, create one
            if (videoTrack != null) {
                videoRoster = new MXVideoRoster((SessionRoster)videoTrack.getSender());
            } else if (participantRosters.containsKey(rosterId)) {
                videoRoster = participantRosters.get(rosterId);
            } else {
                Log.w(TAG, "onActiveSpeakerTrackChanged, does not contain this video roster");
                return;
            }
        } else {
            videoRoster = videoRosters.get(rosterId);
        }

        onActiveSpeaker(videoRoster);
    }

    /**
     * Connection events are forwarded to LiveMeetManager; a completed connection needs no action
     * here.
     */
    public void onVideoConnecting(VideoProvider videoProvider) {
        LiveMeetManager.getInst().notifyVideoConnecting();
    }

    public void onVideoConnected(VideoProvider videoProvider) {

    }

    public void onVideoDisconnected(VideoProvider videoProvider, SessionError error) {
        LiveMeetManager.getInst().notifyVideoDisconnected(error);
    }

    /**
     * Role changes apply only to rosters with video. The roster is updated in place and then
     * re-shown through updateVideoRoster.
     */
    public void updateRoleInfo(SessionRoster roster) {
        String rosterId = roster.getParticipantId();
        if (!videoRosters.containsKey(rosterId)) {
            Log.w(TAG, "updateParticipant, does not contain this video roster(id={})", rosterId);
            return;
        }

        MXVideoRoster videoRoster = videoRosters.get(rosterId);
        if (videoRoster != null) {
            videoRoster.updateRoleInfo(roster);
            updateVideoRoster(videoRoster);
        }
    }

    /**
     * Only JOINED participants are stored and shown; 1-on-1 status is recomputed after the thumb
     * is added. The visibility check below runs in every case and does not look at the window
     * mode.
     */
    public void addParticipant(SessionRoster participant) {
        if (participant.getInvitedState() == SessionRoster.InviteState.JOINED) {

            MXVideoRoster videoRoster = new MXVideoRoster(participant);
            participantRosters.put(participant.getParticipantId(), videoRoster);
            thumbsView.addVideoRoster(videoRoster);
            thumbsView.check1On1Status();
            activeView.set1On1Mode(isOneOnOneMode());
            refreshActiveRoster();
        }

        if (participantRosters.size() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the participant's entry with a new MXVideoRoster. A participant who is no longer
     * JOINED is removed from the map, and from the strip only if it was stored.
     */
    public void updateParticipant(SessionRoster participant) {
        MXVideoRoster videoRoster = new MXVideoRoster(participant);
        if (participant.getInvitedState() == SessionRoster.InviteState.JOINED) {
            participantRosters.put(participant.getParticipantId(), videoRoster);

            if (!videoRosters.containsKey(participant.getParticipantId())) {
                // participants without video are refreshed in the thumbs list
                thumbsView.updateVideoRoster(videoRoster);
            }

            //refresh presenter status for own roster
            if(videoRoster.isMyRoster()) {
                // Presenter status can change for the local user, so the active view refreshes
                // whatever depends on it.
                activeView.checkPresenterStatus();
            }
        } else {
        	if(participantRosters.remove(participant.getParticipantId())!=null)
        		thumbsView.removeVideoRoster(videoRoster);
        }
    }

    /**
     * Drops the thumb first. Active-view and lock clean-up follow, and 1-on-1 mode is recomputed
     * once the strip has shrunk.
     */
    public void removeParticipant(SessionRoster participant) {
        participantRosters.remove(participant.getParticipantId());
        MXVideoRoster videoRoster = new MXVideoRoster(participant);
        thumbsView.removeVideoRoster(videoRoster);
        // participantRosters is cleared before this call so removeVideoRoster treats the roster
        // as departed: that clears lastActiveSpeakerRoster and releases a presenter lock held on
        // it. Both are matched with equals, not identity, because a new MXVideoRoster is built
        // here.
        removeVideoRoster(videoRoster);

        // call thumbs view to check 1on1 status
        thumbsView.check1On1Status();

        activeView.set1On1Mode(isOneOnOneMode());
    }

    /**
     * Asks the provider to spotlight the roster's track, or to clear the spotlight when not
     * selected. The local lock and the thumbs' spotlight marker change only in onCompleted; a
     * failure leaves both as they were.
     */
    @Override
    public void onItemSetSpotlight(final MXVideoRoster roster, final boolean selected) {
        LiveMeetManager.getInst().getVideoProvider().setSpotlightVideoTrack(selected ? getVideoTrack(roster) : null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void ignore) {
                setSpotlightRoster(selected ? roster : null);
                if(thumbsView != null) {
                    thumbsView.setSpotlight(selected ? roster : null);
                }
            }

            @Override
            public void onFailed(SessionError error) {

            }

        });
    }
}
