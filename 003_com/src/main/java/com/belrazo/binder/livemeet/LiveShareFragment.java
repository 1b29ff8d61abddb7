package com.belrazo.binder.livemeet;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.event.Message;

public class LiveShareFragment extends AbsLiveSharingFragment {

    @Override
    protected String getRequestSource() {
        return "LIVE_SHARE";
    }

    @Override
    @Subscribe
    public void onBoardViewEvent(MeetEventBus.ChannelEvent event) {
        super.onBoardViewEvent(event);
    }

    @Override
    @Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        super.onProcessMeetShareEvent(event);
    }

    @Override
    @Subscribe
    public void onProcessRosterEvent(MeetEventBus.RosterEvent event) {
        super.onProcessRosterEvent(event);
    }

    @Override
    @Subscribe
    public void processEvent(Message event) {
        super.processEvent(event);
    }

    /**
     * Empty, so a public view URL result for a resource, success or failure, changes nothing on
     * this screen.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(String requestId, String resourceId,
            String url, BoardResource resource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg,
            BoardResource resource) {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorCode, String errorMsg) {

    }

    /**
     * Download progress and completion are ignored as well.
     */
    @Override
    public void onBoardResourceDownloadProgress(BoardResource resource, long totalSize,
            long downloadedSize) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource resource) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String errorMsg) {

    }

    /**
     * Recording upload progress, completion and failure have no effect here.
     */
    @Override
    public void onRecordingUploadComplete(Object args) {

    }

    @Override
    public void onRecordingUploadFailed(Object args) {

    }

    @Override
    public void onRecordingUploadProgress(long current, long total, Object args) {

    }
}
