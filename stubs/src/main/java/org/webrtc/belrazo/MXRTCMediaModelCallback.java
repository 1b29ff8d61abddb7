// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: the events MXRTCMediaModel passes on.
package org.webrtc.belrazo;

public interface MXRTCMediaModelCallback {
    void onACNetworkIndication(int uplinkEnergy, int downlinkEnergys, int opCode);

    void onACStreamActivedSpeakers(long[] ssrcs);

    void onACStreamStatusJoined();

    void onACStreamStatusJoining();

    void onACStreamStatusLeft();

    void onACStreamStatusError(int mediaError, int reason);

    void onACDeviceVolumeLevel(long rxLevel, long gradientLevel);

    void onACRostersNetwork(MXRosterNetwork[] rosterArray);
}
