package com.belrazo.binder.livemeet;

import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.h.ChatButtonsFragment;

/**
 * Live-share screen. The upload, download and progress callbacks below do nothing here.
 */
public class MeetShareFragment extends AbsLiveSharingFragment {

    @Override
    @Subscribe
    public void onBoardViewEvent(MeetEventBus.ChannelEvent event){
        super.onBoardViewEvent(event);
    }

    @Override
    @Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event){
        super.onProcessMeetShareEvent(event);
    }

    @Override
    @Subscribe
    public void onProcessRosterEvent(MeetEventBus.RosterEvent event){
        super.onProcessRosterEvent(event);
    }

    @Override
    @Subscribe
    public void processEvent(BoardEvent event){
        super.processEvent(event);
    }


    @Override
    protected void onChatButtonsReady(ChatButtonsFragment fragment) {

    }

    @Override
    public void onOverflowAction(int action, View anchor) {
        // More goes to the invite manager, tagged "LIVE_SHARE", and skips the parent handling.
        if (action == R.string.More) {
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            InviteManager.getInstance().performClick(anchor);
            return;
        }
        super.onOverflowAction(action, anchor);
    }

    @Override
    public void onInvite() {
        super.onInvite();
        if(InviteManager.getInstance().getDismissListener() != null) {
            // The request source is set before the dismiss listener runs.
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            // There is no anchor here, so a new View is passed only to satisfy onClick.
            InviteManager.getInstance().getDismissListener().onClick(new View(getActivity()));
        }
    }

    @Override
    public void onShareClick(View anchor) {
        super.onShareClick(anchor);
        // The parent handles the share first; then, as in onInvite, the dismiss listener runs
        // tagged "LIVE_SHARE".
        if(InviteManager.getInstance().getDismissListener() != null) {
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            InviteManager.getInstance().getDismissListener().onClick(anchor);
        }
    }

    @Override
    public void onHint(String message) {

    }

    @Override
    public void onEntryProgress(Attachment entry, long completed, long total) {

    }

    @Override
    public void onBusy() {

    }

    @Override
    public void onThrottled(int hint, String message) {

    }

    @Override
    public void onEntryAdded(Attachment entry) {

    }

    @Override
    public void onEntryChanged(Attachment entry) {

    }

    @Override
    public void onFinish2() {

    }

    @Override
    public void onRetrying(int hint, String message) {

    }

    @Override
    public void onAborted(int errCode, String errMsg) {

    }

    @Override
    public void onDone(Object output) {

    }

    @Override
    public void onCancelledWith(Object extra) {

    }

    @Override
    public void onDownloadProgress(long current, long size, Object userData) {

    }

    @Override
    public void onEntryFailed(String errCode, String errMsg, Attachment entry) {

    }

    @Override
    public void onEntryFailedWithCode(int errCode, String errMsg, Attachment entry) {

    }
}
