package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;

import java.util.List;

/**
 * This interface is used to describe the Belrazo Meet session.
 */
public interface MeetSession extends Parcelable {
    /**
     * These values go to the listener set by setOnReconnectEventListener. RECONNECT_FAILED and
     * RECONNECT_TIMEOUT are separate end states, so a switch over this enum needs both.
     */
    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT,
    }

    /**
     * These values go to the listener set by setOnVoIPStateEventListener. There are only two, so
     * no muted state from joinVoIP is reported here.
     */
    enum VoIPState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    /**
     * These values go to the listener set by setOnVideoStateEventListener.
     */
    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    /**
     * These values go to the listener set by setOnScreenShareStateEventListener.
     */
    enum ScreenShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    /**
     * Get the meet information.
     *
     * @return The meet information.
     */
    Meet getMeet();

    /**
     * Get all meet participants.
     *
     * @return all meet participants.
     */
    List<MeetParticipant> getParticipants();

    /**
     * Invite some members to the meet.
     *
     * @param meetId Meet id
     * @param emails_or_ucIds   user ids
     * @param callback   the API callback.
     */
    void inviteParticipants(String meetId, List<String> emails_or_ucIds, final ApiCallback<Void> callback);

    /**
     * This overload takes User objects rather than email or ID strings, and unlike the one above
     * it takes no meet ID. The parameter name matches that overload.
     */
    void inviteParticipants(List<User> emails_or_ucIds, final ApiCallback<Void> callback);

    /**
     * End or leave the meet.
     *
     * @param callback the API callback.
     */
    void endOrLeaveMeet(final ApiCallback<String> callback);

    /**
     * Join VoIP channel.
     *
     * @param muted VoIP channel will not open the audio if "muted" is true.
     * @param callback The API callback.
     */
    void joinVoIP(boolean muted, final ApiCallback<Void> callback);

    /**
     * Leave VoIP channel.
     */
    void leaveVoIP();

    /**
     * Start to share a file.
     *
     * @param fileId The file id.
     * @param callback The API callback.
     */
    void startFileSharing(String fileId, final ApiCallback<Void> callback);

    /**
     * Start to share a screen.
     *
     * @param callback The API callback.
     */
    void startScreenSharing(ApiCallback<Void> callback);

    /**
     * Start to share a board.
     *
     * @param boardId The board id.
     * @param callback The API callback.
     */
    void startWhiteBoardSharing(String boardId, final ApiCallback<Void> callback);

    /**
     * Start video with the given video mode.
     *
     * @param videoMode  the video mode.
     * @param callback   the API callback.
     */

    void startVideo(int videoMode, final ApiCallback<Void> callback);

    /**
     * Set a listener to get the reconnect state.
     *
     * @param listener The EventListener to listen reconnect event.
     */
    void setOnReconnectEventListener(EventListener<ReconnectState> listener);

    /**
     * Set a listener to get the meet recording url.
     *
     * @param listener The EventListener to listen meet recording url ready event.
     */
    void setOnRecordingUrlReadyEventListener(EventListener<String> listener);

    /**
     * Set a listener to be called when meet will expire.
     *
     * @param listener The EventListener to listen meet will expired event.
     */
    void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> listener);

    /**
     * Set a listener to be called when meet is expired.
     *
     * @param listener The EventListener to listen meet expired event.
     */
    void setOnMeetExpiredEventListener(EventListener<Integer> listener);

    /**
     * Set a listener to get meet is ended.
     *
     * @param listener The EventListener to listen meet ended event.
     */
    void setOnMeetEndedEventListener(EventListener<Void> listener);

    /**
     * Set a listener to get video state.
     *
     * @param listener The EventListener to listen video state event.
     */
    void setOnVideoStateEventListener(EventListener<VideoState> listener);

    /**
     * Set a listener to get VoIP state.
     *
     * @param listener The EventListener to listen VoIP state event.
     */
    void setOnVoIPStateEventListener(EventListener<VoIPState> listener);

    /**
     * Set a listener to get screen-sharing state.
     *
     * @param listener The EventListener to listen screen-sharing state event.
     */
    void setOnScreenShareStateEventListener(EventListener<ScreenShareState> listener);

    /**
     * The listener receives the invited users as a List of User, the same type the User-based
     * inviteParticipants overload takes.
     */
    void setOnUsersInvitedEventListener(EventListener<List<User>> listener);
    /**
     * Clean up the MeetSession.
     */
    void cleanup();
}
