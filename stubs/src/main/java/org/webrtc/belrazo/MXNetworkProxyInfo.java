// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: the proxy the audio connection goes through.
package org.webrtc.belrazo;

public class MXNetworkProxyInfo {
    public String host;
    public int port;
    public String userName;
    public String password;
}
