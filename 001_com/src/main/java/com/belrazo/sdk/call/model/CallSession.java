/*
 * Declares the operations on an in-progress call, as a Parcelable object. File, whiteboard and
 * screen sharing, video and member invitations each report a MeetSession through their
 * ApiCallback, while mute reports nothing and hangup reports a String. State changes reach the
 * EventListener of CallState set through the listener setter.
 */
package com.belrazo.sdk.call.model;

import android.os.Parcelable;

import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

public interface CallSession extends Parcelable {

    public void startFileSharing(String fileID, ApiCallback<MeetSession> callback);

    public void startWhiteBoardSharing(ApiCallback<MeetSession> callback);

    public void startScreenSharing(ApiCallback<MeetSession> callback);

    public void startVideo(CameraCapture.VideoCaptureSource source, ApiCallback<MeetSession> callback);

    public void inviteMember(List<User> userList, ApiCallback<MeetSession> callback);

    public void mute(boolean mute, ApiCallback<Void> callback);

    public void hangup(ApiCallback<String> callback);

    public void switchToSpeaker(boolean on);

    /**
     * Returns the Call behind this session, which carries the peer details, the call type and the
     * current state.
     */
    public Call getCall();

    public void sendDTMF(char dtmf);

    public void cleanup();

    /**
     * The listener receives CallState values, whose isFinished tells whether the call is canceled,
     * unanswered, declined, ended or failed.
     */
    public void setOnCallStateChangedListener(EventListener<CallState> eventListener);

}
