// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: the conference a client asks MXRTCMediaModel to join.
package org.webrtc.belrazo;

import java.util.ArrayList;
import java.util.List;

public class MXAudioConfConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String rosterId;
    public int udpPort;
    public int tcpPort;
    public String zone;
    public boolean isMute;
    public final List<MXEdgeServerInfo> edgeServers = new ArrayList<MXEdgeServerInfo>();

    public void addEdgeServer(MXEdgeServerInfo edgeServer) {
        edgeServers.add(edgeServer);
    }
}
