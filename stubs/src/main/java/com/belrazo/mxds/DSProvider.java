// Stand-in for the native desktop-share engine (the mxds library), which no registry serves: the
// errors the engine reports.
package com.belrazo.mxds;

public class DSProvider {

    public enum DSErrorCode {
        INVALID_DSID,
        INVALID_PARAM,
        INTERNAL_SERVER,
        START_DS_DENIED,
        STOP_DS_DENIED,
        TIMEOUT_JOINSERVER,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD
    }
}
