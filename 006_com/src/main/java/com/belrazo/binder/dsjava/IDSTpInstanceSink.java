package com.belrazo.binder.dsjava;

public interface IDSTpInstanceSink {
    // called when the connection is open.
    boolean OnOpened();

    // called when the connection is closed.
    boolean OnClosed(int reason);

    boolean OnDSTpStart(int code);

    boolean OnDSTpStop();

    boolean OnDSTpJoin(int code);

    boolean OnDSTpLeave();

    // sharing info received
    boolean OnDSTpSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo);

    // mouse info received
    boolean OnDSTpMouseInfo(DSDefines.MouseInfo mouseInfo);

    // caches received
    boolean OnDSTpCaches(DSDefines.Cache[] cachesArray, int cachesCnt);

    // blocks received
    boolean OnDSTpBlocks(DSDefines.Block[] blocksArray, int blkCnt);

    boolean OnDSTpRequestCaches(DSDefines.Block[] blocksArray, int blkCnt);

    /**
     * Callback for proxy authentication failed.
     */
    void onDSProxyFailed();
}
