/*
 * Declares the VoIP operations a meeting session uses on top of VoipProvider: binding to the
 * binder SDK and live session, joining with a VoipConfig and event listener, sending DTMF tones,
 * muting one peer or all, and reading a participant's voice status or the local SSRC. Results come
 * back through ApiCallback, while roster changes and leaving are reported through the nested
 * listener interfaces.
 */
package com.belrazo.meetsdk.audio;

import android.support.annotation.NonNull;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.List;

public interface MxVoipProvider extends VoipProvider {

    void initWith(MxBinderSdk binderSdk, LiveSessionInteractor liveSessionInteractor);

    void joinVoip(VoipConfig config, final VoipProvider.OnVoipEventListener listener, ApiCallback<Void> callback);

    void setOnLeftListener(OnVoipLeftListener listener);

    void setOnRosterEventListener(OnVoipRosterEventListener listener);

    void sendDTMF(char value, ApiCallback<Boolean> callback);

    void mutePeer(String peerID, ApiCallback<Boolean> callback);

    void unmutePeer(String peerID, ApiCallback<Boolean> callback);

    void muteAll(ApiCallback<Boolean> callback);

    Participant.VoipStatus getAudioStatus(String participantId);

    Long getSelfSSRC();

    /**
     * Mutable holder of join options; the only option it carries is the initial mute state.
     */
    class VoipConfig {
        public boolean isMuted;

        @Override
        public String toString() {
            // The key is printed as isMute, so a muted config prints isMute=true.
            return "isMute=" + isMuted;
        }
    }

    interface OnVoipRosterEventListener {
        /**
         * Callback invoked when Voip rosters have been updated.
         *
         * @param rosterList The voip roster list
         */
        void onVoipRostersUpdated(final List<AudioRoster> rosterList);

        void onVoipRostersLeft(final List<AudioRoster> rosterList);
    }

    interface OnVoipLeftListener {
        /**
         * Callback invoked when Voip left.
         *
         * @param provider The MxVoipProvider instance
         */
        void onVoipLeft(@NonNull final VoipProvider provider);
    }
}
