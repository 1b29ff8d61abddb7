package com.belrazo.binder.capture;

public interface DataSharingListener {
    boolean onConnected();

    boolean onDisconnected(int reason);

    boolean onStartResult(int code);

    boolean onStopped();

    boolean onJoinResult(int code);

    boolean onLeft();

    boolean onSharingInfo(CaptureTypes.FrameUpdate sharingInfo);

    boolean onMouseInfo(CaptureTypes.RegionInfo mouseInfo);

    boolean onCachesReceived(CaptureTypes.PduCacheEntry[] caches, int count);

    boolean onBlocksReceived(CaptureTypes.BlockInfo[] blocks, int blkCnt);

    boolean onBlockCachesReceived(CaptureTypes.BlockInfo[] blocks, int blkCnt);

    void onProxyAuthFailed();
}
