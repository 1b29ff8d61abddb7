package com.belrazo.binder.board;

/**
 * View-side operations for a meet screen, on top of BoardListener.
 */
public interface MeetController extends BoardListener {
    /**
     * end current live chat
     */
    void endMeeting();
    
    /**
     * move laser pointer
     * @param sharePage share page
     */
    void moveLaserPointer(PageItem sharePage, long x, long y);
    
    /**
     * clear laser pointer
     */
    void clearLaserPointer();
    
    /**
     * set status
     * @param resId status reso id
     */
    void setStatus(int resId);
    
    /**
     * show error message
     * @param errorString error message
     */
    void showMessage(String errorString);
    
    /**
     * refresh the view
     */
    void refreshView();

    /**
     * set if the audio is muted
     */
    void setAudioMuted(boolean muted);

    /**
     * show dialog with message
     */
    void showDialog(String title, String message, String buttonText);

    /**
     * show toast with message
     */
    void showToast(String message);

    /**
     * update page
     * @param page  binderPage
     */
    void updatePage(PageItem page);

    /**
     * Displays the given page.
     */
    void showPage(PageItem sharePage);

    /**
     * Start, stop and restart of the session shown by this controller.
     */
    void startSession();

    void stopSession();

    void restartSession();

    /**
     * Add, update and remove take the same BoardItem2 that MeetListener passes to
     * onUserRosterEnter, onUserRosterUpdated and onUserRosterLeft.
     */
    void addParticipant(BoardItem2 user);

    void updateParticipant(BoardItem2 user);

    void removeParticipant(BoardItem2 user);

    void showParticipants();

    void setConfStatus(MeetConstants.ConfStatus confStatus);

    void initView();

    //recording
    void updateRecordingStatus(BinderTypes.RecordingState recordingState);

    /**
     * Shows the action menu for one participant.
     */
    void showParticipantMenu(BoardItem2 boardUser);

    void dismissDialog();

    void setLocked(boolean locked);

    void setPresenter(boolean presenter);

    void setVideoEnabled(boolean enabled);
    void setRecording(boolean recording);

    /**
     * Takes a code and a message, the same pair that MeetListener failure callbacks pass.
     */
    void showErrorMessage(int code, String message);

}
