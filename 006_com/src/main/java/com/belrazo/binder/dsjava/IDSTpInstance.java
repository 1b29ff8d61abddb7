package com.belrazo.binder.dsjava;

import com.belrazo.binder.websocket.MXProxyInfo;

import java.util.ArrayList;

// DS transport instance.
public interface IDSTpInstance {
    // init, DS transport SDK initialization.
    boolean DSTpInit(DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo);

    boolean DSTpJoin(String dsId);

    boolean DSTpLeave();

    //request caches for the given blocks
    boolean DSTpRequestCaches(DSDefines.Block[] arrBlocks, int blkCnt);

    boolean DSStart(String dsId);

    boolean DSStop();

    //send Sharing Info
    boolean DSSendSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo);

    boolean DSSendCaches(ArrayList<DSDefines.Cache> cachesArray);

    boolean DSSendBlocks(ArrayList<DSDefines.Block> blocksArray);
}
