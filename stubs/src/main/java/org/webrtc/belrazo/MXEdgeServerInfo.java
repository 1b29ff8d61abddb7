// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: one edge server of an audio conference.
package org.webrtc.belrazo;

public class MXEdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;
}
