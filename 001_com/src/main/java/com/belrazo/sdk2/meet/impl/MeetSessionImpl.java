/*
 * Exposes the live meet held by LiveMeetManager as a MeetSession2. Participants, hangup and mute
 * are forwarded to the manager or its VoIP provider, while self and audio events from the meet bus
 * become calls on the one registered listener. The constructor registers on the bus, and only self
 * event 257 unregisters it. Every dispatch checks the listener for null, so it can be set or
 * replaced at any time.
 */
package com.belrazo.sdk2.meet.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetSessionImpl implements MeetSession2 {

    private static final String logTag = MeetSessionImpl.class.getSimpleName();

    private final Meet meet;
    /**
     * setListener replaces it rather than adding to it; while it is null, bus events are dropped.
     */
    private MeetSession2.MeetSessionListener eventListener;

    public MeetSessionImpl(Meet meet) {
        this.meet = meet;
        MxMeetBusProvider.register(this);
    }

    @Override
    public Meet getMeet() {
        Log.i(logTag, "getMeet() returned: " + meet);
        return meet;
    }

    @Override
    public List<MeetParticipant> getParticipants() {
        Log.i(logTag, "getParticipants() called");

        List<MeetParticipant> meetParticipantList = new ArrayList<>();

        // Only SessionRoster participants are wrapped; nulls and other types are skipped, and a
        // null list gives an empty result rather than null.
        List<Participant> participantList = LiveMeetManager.getInst().getAllParticipants();
        if (participantList != null) {
            for (Participant participant : participantList) {
                if (participant != null && participant instanceof SessionRoster) {
                    SessionRoster roster = (SessionRoster) participant;
                    MeetParticipant meetParticipant = new MeetParticipantImpl(roster);
                    if (meetParticipant != null) {
                        meetParticipantList.add(meetParticipant);
                    }
                }
            }
        }

        return meetParticipantList;
    }

    public  MeetSessionListener getEventListener(){
        return  eventListener;
    }

    @Override
    public void setListener(MeetSession2.MeetSessionListener eventListener) {
        Log.i(logTag, "setEventListener() called with: eventListener = {}", eventListener);
        this.eventListener = eventListener;
    }

    @Override
    public void hangup(@NonNull final ApiCallback<String> apiCallback) {
        Log.i(logTag, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);

        // Read before leaving, so the callback reports the meet id that was current when hangup
        // was called.
        final String meetId = LiveMeetManager.getInst().getMeetId();

        LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(logTag, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (eventListener != null){
                    // On success the listener hears onSessionEnded before the caller's callback
                    // gets the meet id; on failure only the callback is told.
                    eventListener.onSessionEnded(MeetSessionImpl.this);
                }
                if (apiCallback != null){
                    apiCallback.onCompleted(meetId);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(logTag, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (apiCallback != null){
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public void mute(boolean mute, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "mute() called with mute = {}, listener = {}", mute, apiCallback);

        // Fails with code 0 when there is no own roster, when the roster is not in the VoIP
        // channel, or when there is no VoIP provider.
        SessionRoster roster = LiveMeetManager.getInst().getMyRoster();
        if (roster == null) {
            Log.e(logTag, "mute failed with my roster null.");
            apiCallback.onError(0, "");
            return;
        }

        boolean inVoipChannel = roster.isInVoipChannel();
        if (!inVoipChannel || LiveMeetManager.getInst().getVoipProvider() == null) {
            Log.e(logTag, "mute failed : VOIP channel {} and VOIP provider is {}.", inVoipChannel, LiveMeetManager.getInst().getVoipProvider());
            if (apiCallback != null) {
                apiCallback.onError(0, "");
            }
            return;
        }

        com.belrazo.meetsdk.ApiCallback<Void> callback = new com.belrazo.meetsdk.ApiCallback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(logTag, "mute() success.");
                if (apiCallback != null) {
                    apiCallback.onCompleted(aVoid);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(logTag, "mute() failed with errorCode = {} and errorMessage = {}", error.getErrorCode(), error.getErrorMessage());
                if (apiCallback != null) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        };

        // The provider is called only when the requested state differs from the roster's. For
        // example, mute(true) on a roster that is already muted completes with null straight away.
        if (!mute && roster.isVoipMuted()) {
            LiveMeetManager.getInst().getVoipProvider().unmuteSelf(callback);
        } else if (mute && !roster.isVoipMuted()) {
            LiveMeetManager.getInst().getVoipProvider().muteSelf(callback);
        } else {
            Log.i(logTag, "mute() done, already in {} status.", mute ? "mute" : "unmute");
            if (apiCallback != null) {
                apiCallback.onCompleted(null);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent evt) {
        int id = evt.getId();
        switch (id) {
            // Id 257 ends the session: the object leaves the bus before telling the listener, so
            // it gets no further events.
            case 257: {
                unregisterBus();
                if (eventListener != null) {
                    eventListener.onSessionEnded(MeetSessionImpl.this);
                }
            }
            break;
            // Ids 263, 264, 265 and 266 map in turn to reconnect failed, reconnected, reconnecting
            // and reconnect timeout.
            case 263: {
                if (eventListener != null) {
                    eventListener.onReconnectFailed(MeetSessionImpl.this);
                }
            }
            break;
            case 264: {
                if (eventListener != null) {
                    eventListener.onReconnected(MeetSessionImpl.this);
                }
            }
            break;
            case 265: {
                if (eventListener != null) {
                    eventListener.onReconnecting(MeetSessionImpl.this);
                }
            }
            break;
            case 266: {
                if (eventListener != null) {
                    eventListener.onReconnectTimeout(MeetSessionImpl.this);
                }
            }
            break;
        }

    }

    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        int id = event.getId();
        switch (id) {
            // Audio id 1794 is reported as participants changed and id 1795 as meet updated; other
            // ids are ignored.
            case 1794: {
                if (getEventListener() != null) {
                    getEventListener().onParticipantsChanged(MeetSessionImpl.this);
                }
            }
            break;
            case 1795: {
                if (getEventListener() != null) {
                    getEventListener().onMeetUpdated(MeetSessionImpl.this);
                }
            }
            break;
        }
    }

    private void unregisterBus() {
        MxMeetBusProvider.unregister(this);
    }

}
