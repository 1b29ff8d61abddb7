// Stand-in for the native co-browse engine (the mxcb library), which no registry serves: the
// co-browse conference CBProvider is asked to start or join.
package com.belrazo.mxcb;

import com.belrazo.mxtp.MXTPConfConfig;

public class MXCBConfConfig {
    public String serverHost;
    public MXTPConfConfig tpConfig = new MXTPConfConfig();
}
