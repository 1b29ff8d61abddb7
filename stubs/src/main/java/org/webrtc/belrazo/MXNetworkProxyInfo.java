// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: the proxy the audio connection goes through.
package org.webrtc.belrazo;

public class MXNetworkProxyInfo {
    public boolean httpEnabled;
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
}
