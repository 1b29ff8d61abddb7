/*
 * A live-share screen that keeps the behavior of AbsLiveSharingFragment and adds invite and share
 * handling through InviteManager, tagging each request with the source "LIVE_SHARE". The four bus
 * handlers each carry @Subscribe and pass the event straight to the base implementation. A share
 * click first calls shareCurrent on the base, then hands the anchor to the invite manager's
 * dismiss listener if one is set. The remaining callbacks for hints, progress, throttling, entries
 * and transfer results have empty bodies.
 */
package com.belrazo.binder.livemeet;

import android.view.View;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.InviteManager;
import com.belrazo.binder.R;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.h.ChatButtonsFragment;

public class MeetShareFragment extends AbsLiveSharingFragment {

    @Override
    protected String getRequestSource() {
        // The same literal is set as the invite manager's request source in the three methods
        // below.
        return "LIVE_SHARE";
    }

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
    public void processEvent(Message event){
        super.processEvent(event);
    }


    protected void onChatButtonsReady(ChatButtonsFragment fragment) {

    }

    public void onOverflowAction(int action, View anchor) {
        // More goes to the invite manager, tagged "LIVE_SHARE"; the 003 base has no overflow
        // handler for the other actions.
        if (action == R.string.More) {
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            InviteManager.getInstance().performClick(anchor);
            return;
        }
    }

    public void onInvite() {
        // Inviting does nothing without a dismiss listener. When one is set, it is clicked with a
        // new bare View built from the activity.
        if(InviteManager.getInstance().getDismissListener() != null) {
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            InviteManager.getInstance().getDismissListener().onClick(new View(getActivity()));
        }
    }

    public void onShareClick(View anchor) {
        // The current content is shared even when no dismiss listener is set. Only the follow-up
        // click on the listener depends on it.
        super.shareCurrent();
        if(InviteManager.getInstance().getDismissListener() != null) {
            InviteManager.getInstance().setRequestSource("LIVE_SHARE");
            InviteManager.getInstance().getDismissListener().onClick(anchor);
        }
    }

    public void onHint(String message) {

    }

    public void onEntryProgress(Attachment entry, long completed, long total) {

    }

    public void onBusy() {

    }

    public void onThrottled(int hint, String message) {

    }

    public void onEntryAdded(Attachment entry) {

    }

    public void onEntryChanged(Attachment entry) {

    }

    public void onFinish2() {

    }

    public void onRetrying(int hint, String message) {

    }

    public void onAborted(int errCode, String errMsg) {

    }

    public void onDone(Object output) {

    }

    public void onCancelledWith(Object extra) {

    }

    public void onDownloadProgress(long current, long size, Object userData) {

    }

    public void onEntryFailed(String errCode, String errMsg, Attachment entry) {

    }

    public void onEntryFailedWithCode(int errCode, String errMsg, Attachment entry) {

    }
}
