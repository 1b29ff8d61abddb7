/*
 * Keeps a floating meet indicator view in step with the live meet state held by LiveMeetManager.
 * initialize registers this presenter on the meet event bus and cleanup unregisters it.
 * onViewCreate attaches the view and renders a full snapshot; onViewDestroy detaches it. Bus
 * callbacks either push one value (recording state, unread chat count, meet end) or, for sharing
 * events, re-render everything through updateBriefView. Each push checks for a non-null view,
 * because bus events can arrive while no view is attached.
 */
package com.belrazo.binder.ui.meet.floating;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class MeetFloatingPresenterImpl implements MeetFloatingPresenter {

    private static final String LOG_TAG = "MeetFloatingPresenterImpl";
    /**
     * Null before onViewCreate and after onViewDestroy; every handler checks it before use.
     */
    private MeetFloatingView view;

    @Override
    public void initialize(Void argv) {
        MxMeetBusProvider.register(this);
    }

    @Override
    public void cleanup() {
        MxMeetBusProvider.unregister(this);
    }

    @Override
    public void onViewCreate(MeetFloatingView view) {
        this.view = view;
        updateBriefView();
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    /**
     * Renders the whole indicator by choosing one main content in priority order: the
     * screen-sharing message, then the other party's avatar when there are exactly two
     * participants, otherwise the meet id plus sharing state. Org id, chat badge, audio status and
     * recording state are then set in every case.
     */
    private void updateBriefView() {
        // Nothing is rendered when no meet is in progress or no view is attached.
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(LOG_TAG, "updateBriefView(), <mSessionProvider> cannot be null!");
            return;
        }
        if (view == null) {
            Log.w(LOG_TAG, "updateBriefView(), <mView> cannot be null!");
            return;
        }

        List<Participant> participants = LiveMeetManager.getInst().getAllParticipants();
        // Screen sharing wins over participant count, so a two-person meet that is sharing shows
        // the message, not the avatar.
        if (LiveMeetManager.getInst().isScreenSharingStarted()) {
            if (view != null) {
                view.showSharingMessage(R.string.screen_is_sharing);
            }
        } else if (participants != null && participants.size() == 2) {
            //show Avatar if only two participants
            SessionRoster peer = null;
            // Takes the first participant that is not myself as the peer; the cast expects
            // participants to be SessionRoster instances.
            for (Participant participant : participants) {
                if (!participant.isMyself()) {
                    peer = (SessionRoster) participant;
                    break;
                }
            }
            // If no non-self participant is found, it falls back to the meet id.
            if (peer != null) {
                view.showPeerAvatar(peer);
            } else {
                // The meet id is shown only when the inviteParticipants flag is set; otherwise
                // null is passed to the view.
                view.showMeetId(MXUICustomizer.getCustomizeUIConfig().getMeetFlags().inviteParticipants ? LiveMeetManager.getInst().getMeetId() : null);
            }
        } else {
            //otherwise show Meet Id
            view.showMeetId(MXUICustomizer.getCustomizeUIConfig().getMeetFlags().inviteParticipants ? LiveMeetManager.getInst().getMeetId() : null);
            // A presenter gets a text message, with screen sharing checked before file sharing.
            if (LiveMeetManager.getInst().isPresenter()) {
                if (LiveMeetManager.getInst().isScreenSharingStarted()) {
                    if (view != null) {
                        view.showSharingMessage(R.string.screen_is_sharing);
                    }
                } else if (LiveMeetManager.getInst().isFileSharingStarted()) {
                    if (view != null) {
                        view.showSharingMessage(R.string.page_is_sharing);
                    }
                }
            } else {
                // A non-presenter instead gets a frame border and the shared page; showFrameBorder
                // receives isPresenter, which is false in this branch.
                if (LiveMeetManager.getInst().isScreenSharingStarted()
                        || LiveMeetManager.getInst().isFileSharingStarted()) {
                    // Attendee sees a frame border around the shared page
                    view.showFrameBorder(LiveMeetManager.getInst().isPresenter());
                    BinderPage sharingPage = LiveMeetManager.getInst().getSharingPage();
                    view.showSharingPage(sharingPage);
                }
            }
        }

        // Org id is set only when both the binder object and its owner exist; otherwise the view
        // keeps whatever it had.
        BinderObject binderObject = LiveMeetManager.getInst().getBinderObject();
        if (binderObject != null && binderObject.getOwner() != null) {
            view.setOrgId(binderObject.getOwner().getOrgId());
        }

        view.setChatBadge(LiveMeetManager.getInst().getUnreadMessageCount());

        view.showAudioStatus(LiveMeetManager.getInst().getMyRoster());
        view.setRecordingState(LiveMeetManager.getInst().getRecordingStatus());
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRecordEvent event) {
        // Only id 1281 is handled; its tag is cast to RecordingStatus and passed straight to the
        // view.
        switch (event.getId()) {
            case 1281:
                if (view != null) {
                    view.setRecordingState((MxSession.RecordingStatus) event.getTag());
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetChatEvent event) {
        switch (event.getId()) {
            case 2058:
                if (view != null) {
                    // The count is re-read from LiveMeetManager rather than taken from the event.
                    view.setChatBadge(LiveMeetManager.getInst().getUnreadMessageCount());
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent event) {
        switch (event.getId()) {
            // Each of these share ids triggers a full re-render; updateBriefView does its own
            // null-view check.
            case 514:
            case 517:
            case 518:
            case 519:
            case 520:
                updateBriefView();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onProcessMeetSelfEvent(MxMeetBusProvider.MeetSelfEvent meetEvent) {
        switch (meetEvent.getId()) {
            // Id 257 tells the view the meet has ended; other ids are ignored.
            case 257:
                if (view != null) {
                    view.onMeetEnd();
                }
                break;
            default:
                break;
        }
    }
}
