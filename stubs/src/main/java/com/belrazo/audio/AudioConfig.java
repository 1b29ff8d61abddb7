// Stand-in for the native audio-conference engine, which no registry serves: what
// AudioController.joinAudio is asked to join (the transport settings of the meet's audio, and
// whether to start muted).
package com.belrazo.audio;

import com.belrazo.mxtp.MXTPConfConfig;

public class AudioConfig {
    public MXTPConfConfig tpConfig = new MXTPConfConfig();
    public boolean bJoinMuted;
}
