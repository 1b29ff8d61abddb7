/*
 * Defines the operations on a joined meeting: reading the meet and its participants, inviting by
 * email or by user, and ending or leaving. It also covers joining and leaving VoIP, starting file,
 * screen or whiteboard sharing or video, and toggling the speaker. Asynchronous operations report
 * through ApiCallback. Session events such as reconnection, expiry, end, media state changes and
 * participant changes arrive through one EventListener setter per event kind.
 */
package com.belrazo.sdk.meet.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;

import java.util.List;

public interface MeetSession extends Parcelable {

    Meet getMeet();

    List<MeetParticipant> getParticipants();

    /**
     * The email form also takes a message for the invitation; the other form invites existing User
     * objects.
     */
    void inviteParticipants(String message, List<String> emails, final ApiCallback<Void> callback);

    void inviteParticipants(List<User> users, final ApiCallback<Void> callback);

    void endOrLeaveMeet(final ApiCallback<String> callback);

    void forceEndMeet(@NonNull final ApiCallback<String> callback);

    void joinVoIP(boolean unmute, final ApiCallback<Void> callback);

    void leaveVoIP();

    void startFileSharing(String fileId, final ApiCallback<Void> callback);

    void startScreenSharing(final ApiCallback<Void> callback);

    void startWhiteBoardSharing(String name, final ApiCallback<Void> callback);

    void startVideo(int cameraId, final ApiCallback<Void> callback);

    void turnOnSpeaker(boolean enable);

    void setOnReconnectEventListener(EventListener<ReconnectState> l);

    void setOnRecordingUrlReadyEventListener(EventListener<String> l);

    void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> l);

    /**
     * The expired event carries an Integer, while the warning event before it carries a
     * MeetExpiredData.
     */
    void setOnMeetExpiredEventListener(EventListener<Integer> l);

    void setOnMeetEndedEventListener(EventListener<Void> l);

    void setOnVideoStateEventListener(EventListener<VideoState> l);

    void setOnVoIPStateEventListener(EventListener<VoIPState> l);

    void setOnScreenShareStateEventListener(EventListener<ScreenShareState> l);

    void setOnUsersInvitedEventListener(EventListener<List<User>> l);

    void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> l);

    void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> l);

    void setOnParticipantLeftEventListener(EventListener<MeetParticipant> l);

    void cleanup();

    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT,
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum VoIPState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum ScreenShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }
}
