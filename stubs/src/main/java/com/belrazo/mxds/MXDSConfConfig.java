// Stand-in for the native desktop-share engine (the mxds library), which no registry serves: the
// screen-share conference MXDSProvider is asked to start or join.
package com.belrazo.mxds;

import com.belrazo.mxtp.MXTPConfConfig;

public class MXDSConfConfig {
    public boolean IsPresenter;
    public String DsId;
    public MXTPConfConfig tpConfig = new MXTPConfConfig();
}
