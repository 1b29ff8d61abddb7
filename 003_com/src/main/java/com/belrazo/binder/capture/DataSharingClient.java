package com.belrazo.binder.capture;

import android.graphics.Rect;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.transport.WebSocketCallback;
import com.belrazo.binder.transport.WebSocketClient;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.util.ProxyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DataSharingClient extends BaseConnection {
    private static String TAG = DataSharingClient.class.getSimpleName();

    private CaptureTypes.ServerAddr config;
    private String dsId;
    private WebSocketClient socket;

    private DataSharingListener listener = null;

    public void setListener(DataSharingListener listener) {
        this.listener = listener;
    }

    public void release() {
        this.listener = null;
        if (socket != null) {
            socket.clearCallback();
            // Closed on the Reactor, after the sends already queued there, such as a stop.
            final WebSocketClient currentSocket = socket;
            Reactor.getInstance().post(new NamedEvent("closeClientSocket") {
                @Override
                public void execute() {
                    currentSocket.disconnect(null);
                }
            });
        }
        socket = null;
    }

    public boolean connect(final CaptureTypes.ServerAddr dsConfig, ProxyConfig proxyConfig) {
        Log.w(TAG, "DSTpInit dsConfig=" + dsConfig.toString());
        this.config = dsConfig;
        NamedEvent task = new NamedEvent("initClientSocket") {
            @Override
            public void execute() {
                connectSocket();
            }
        };
        Reactor.getInstance().post(task);
        return true;
    }

    public boolean startSession(String dsId) {
        Log.w(TAG, "DSStart dsId=" + dsId);
        if (dsId == null)
            return false;
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_START);
        builder.setDsId(dsId);
        builder.setSequence(UUID.randomUUID().toString());
        DsProtos.DsData request = builder.build();
        Log.w(TAG, "DSStart request=" + request.getSequence());
        if (socket != null) {
            sendRequest(request);
            this.dsId = dsId;
            return true;
        }
        return false;
    }

    public boolean stopSession() {
        Log.w(TAG, "DSStop mDsId=" + dsId);
        if (dsId == null)
            return true;

        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_STOP);
        builder.setDsId(dsId);
        builder.setSequence(UUID.randomUUID().toString());
        DsProtos.DsData request = builder.build();

        Log.w(TAG, "DSStop request=" + request.getSequence());

        if (socket != null) {
            sendRequest(request);
            return true;
        }
        return false;
    }

    public boolean joinSession(String dsId) {
        Log.w(TAG, "DSTpJoin dsId=" + dsId);
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_JOIN);
        builder.setDsId(dsId);
        builder.setSequence(UUID.randomUUID().toString());
        DsProtos.DsData request = builder.build();
        Log.w(TAG, "DSTpJoin request=" + request.getSequence());

        if (socket != null) {
            sendRequest(request);
            this.dsId = dsId;
            return true;
        }
        return false;
    }

    public boolean leaveSession() {
        Log.w(TAG, "DSTpLeave mDsId=" + dsId);
        if (dsId == null)
            return true;
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_LEAVE);
        builder.setDsId(dsId);
        builder.setSequence(UUID.randomUUID().toString());
        DsProtos.DsData request = builder.build();
        Log.w(TAG, "DSTpLeave request=" + request.getSequence());

        if (socket != null) {
            sendRequest(request);
        }

        return true;
    }

    public boolean requestCaches(CaptureTypes.BlockInfo[] blocks, int blkCnt) {
        Log.w(TAG, "DSTpRequestCaches blkCnt=" + blkCnt + " mDsId=" + dsId);
        if (dsId == null)
            return false;
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_GET_CACHES);
        builder.setSequence(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        for (int i = 0; i < blkCnt; i++) {
            DsProtos.DsBlock.Builder blockBuilder = DsProtos.DsBlock.newBuilder();
            blockBuilder.setIndex(blocks[i].blkIndex);
            blockBuilder.setPduId(blocks[i].blockPduId);
            blockBuilder.setPos(blocks[i].pos);
            blockBuilder.setCacheIndex(blocks[i].cacheIndex);
            blockBuilder.setDataSize(blocks[i].dataSize);
            blockBuilder.setBlockSize(blocks[i].blockSize);
            DsProtos.DsRect.Builder rectBuilder = DsProtos.DsRect.newBuilder();
            Rect rcBlock = blocks[i].rcBlock;
            rectBuilder.setX(rcBlock.left);
            rectBuilder.setY(rcBlock.top);
            rectBuilder.setWidth(rcBlock.right - rcBlock.left);
            rectBuilder.setHeight(rcBlock.bottom - rcBlock.top);
            blockBuilder.setRect(rectBuilder);
            builder.addBlocks(blockBuilder.build());
        }
        sendRequest(builder.build());
        return true;
    }

    public boolean sendSharingInfo(CaptureTypes.FrameUpdate dsSharingInfo) {
        Log.w(TAG, "DSSendSharingInfo dsSharingInfo=" + dsSharingInfo.toString() + " mDsId=" + dsId);
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_CREATE_SHARINGINFO);
        builder.setSequence(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        DsProtos.DsSharingInfo.Builder pBuilder = DsProtos.DsSharingInfo.newBuilder();
        pBuilder.setCount(dsSharingInfo.count);
        pBuilder.setDirty(dsSharingInfo.dirty ? 1L : 0L);
        pBuilder.setRect(toProtoRect(dsSharingInfo.rect));
        for (int i = 0; i < dsSharingInfo.monitors.count; i++) {
            pBuilder.addMonitors(toProtoArea(dsSharingInfo.monitors.monitors[i]));
        }
        builder.setSharingInfo(pBuilder.build());
        sendRequest(builder.build());
        return true;
    }

    private DsProtos.DsMonitor toProtoArea(CaptureTypes.MonitorInfo area) {
        DsProtos.DsMonitor.Builder builder = DsProtos.DsMonitor.newBuilder();
        builder.setPrimary(area.primary);
        builder.setDepth(area.depth);
        builder.setMonitorId(area.monitorId);
        builder.setDeviceName(area.deviceName);
        builder.setRect(toProtoRect(area.rcMonitor));
        return builder.build();
    }

    private DsProtos.DsRect toProtoRect(Rect rc) {
        DsProtos.DsRect.Builder rectBuilder = DsProtos.DsRect.newBuilder();
        rectBuilder.setX(rc.left);
        rectBuilder.setY(rc.top);
        rectBuilder.setWidth(rc.width());
        rectBuilder.setHeight(rc.height());
        return rectBuilder.build();
    }

    private CaptureProtos.Bounds fromProtoRect(DsProtos.DsRect rc) {
        return CaptureProtos.Bounds.newBuilder().setX(rc.getX()).setY(rc.getY())
                .setWidth(rc.getWidth()).setHeight(rc.getHeight()).build();
    }

    public boolean createCaches(ArrayList<CaptureTypes.PduCacheEntry> cacheEntries) {
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_CREATE_CACHES);
        builder.setSequence(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        for (CaptureTypes.PduCacheEntry item : cacheEntries) {
            DsProtos.DsCache.Builder cBuilder = DsProtos.DsCache.newBuilder();
            cBuilder.setIndex(item.index);
            cBuilder.setPduId(item.pduId);
            DsProtos.DsCacheData.Builder dBuilder = DsProtos.DsCacheData.newBuilder();
            DsProtos.DsCacheType cacheType = DsProtos.DsCacheType.valueOf(item.type1);
            if (cacheType != null) {
                dBuilder.setType(cacheType);
            } else {
                Log.e(TAG, "DsCacheType = " + item.type1);
            }
            dBuilder.setDataSize(item.dataSize1);
            dBuilder.setData(com.google.protobuf.ByteString.copyFrom(item.data));
            cBuilder.setData(dBuilder.build());
            builder.addCaches(cBuilder.build());
        }
        sendRequest(builder.build());
        return true;
    }

    public boolean createBlocks(ArrayList<CaptureTypes.BlockInfo> blockEntries) {
        DsProtos.DsData.Builder builder = DsProtos.DsData.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_CREATE_BLOCKS);
        builder.setSequence(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        for (CaptureTypes.BlockInfo item : blockEntries) {
            DsProtos.DsBlock.Builder bBuilder = DsProtos.DsBlock.newBuilder();
            bBuilder.setIndex(item.blkIndex);
            bBuilder.setPduId(item.blockPduId);
            bBuilder.setCacheIndex(item.cacheIndex);
            bBuilder.setDataSize(item.dataSize);
            bBuilder.setBlockSize(item.blockSize);
            bBuilder.setPos(item.pos);
            bBuilder.setRect(toProtoRect(item.rcBlock));
            builder.addBlocks(bBuilder.build());
        }
        sendRequest(builder.build());
        return true;
    }

    private boolean connectSocket() {
        Log.w(TAG, "initClientSocket");

        if (socket == null) {
            socket = new WebSocketClient();
            socket.connect(config.serverAddress, this, buildHeaders());
        }
        return true;
    }

    private void sendRequest(DsProtos.DsData request) {
        if (socket == null) {
            Log.e(TAG, "mDSClientSocket is null");
            return;
        }
        final WebSocketClient currentSocket = socket;
        NamedEvent task = new NamedEvent("initClientSocket") {
            @Override
            public void execute() {
                if (currentSocket != null) {
                    currentSocket.send(request.toByteArray());
                }
            }
        };
        Reactor.getInstance().post(task);
    }

    protected HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Belrazo-DS:Android");
        headers.put("Cookie", config.rosterId);
        headers.put("Authorization", config.token);
        return headers;
    }

    @Override
    public void onStateReached(State state1, WebSocketCallback commentItem) {
        Log.w(TAG, "onConnect reason=" + state1);
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onStateLeft(State state1, WebSocketCallback commentItem) {
        Log.w(TAG, "onDisconnect reason=" + state1);
        if (listener != null) {
            listener.onDisconnected(state1.ordinal());
        }
        socket = null;
    }

    @Override
    public void onDataReceived(byte[] bytes, WebSocketCallback commentItem) {
        try {
            DsProtos.DsData response = DsProtos.DsData.parseFrom(bytes);
            handleResponse(response);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReady(WebSocketCallback commentItem) {
        Log.w(TAG, "onProxyAuthFailed");
        if (listener != null) {
            listener.onProxyAuthFailed();
        }
    }

    private void handleResponse(DsProtos.DsData response) {
        switch (response.getType()) {
            case DS_DATA_START:
                handleStarted(response);
                break;
            case DS_DATA_STOP:
                handleStopped(response);
                break;
            case DS_DATA_JOIN:
                handleJoined(response);
                break;

            case DS_DATA_LEAVE:
                handleLeft(response);
                break;
            default:
                if (response.getCode() != DsProtos.DsCode.DS_CODE_SUCCESS) {
                    Log.e(TAG, "handleDataResponse error, type=" + response.getType()
                            + " code=" + response.getCode());
                } else {
                    handleSharingUpdates(response);
                }
                break;
        }
    }

    private void handleStarted(DsProtos.DsData response) {
        Log.d(TAG, "onStartedResp code=" + response.getCode());
        if (response.getCode() == DsProtos.DsCode.DS_CODE_SUCCESS) {
            listener.onStartResult(0);
        } else {
            listener.onStartResult(response.getCode().ordinal());
        }
    }

    private void handleStopped(DsProtos.DsData response) {
        Log.d(TAG, "onStopResp code=" + response.getCode());
        if (listener == null)
            return;
        listener.onStopped();
    }

    private void handleJoined(DsProtos.DsData response) {
        Log.w(TAG, "onJoinedResp code=" + response.getCode());
        if (response.getCode() == DsProtos.DsCode.DS_CODE_SUCCESS) {
            listener.onJoinResult(0);
        } else {
            listener.onJoinResult(response.getCode().ordinal());
        }
    }

    private void handleLeft(DsProtos.DsData response) {
        Log.w(TAG, "onLeftResp code=" + response.getCode());
        listener.onLeft();
    }

    private void handleSharingUpdates(DsProtos.DsData response) {

        if (response.hasSharingInfo()) {
            handleSharingInfo(response);
        }
        if (response.getCachesCount() > 0) {
            handleCaches(response);
        }
        if (response.getBlocksCount() > 0) {
            handleBlocks(response);
        }
        if (response.hasMouseInfo()) {
            handleMouseInfo(response);
        }
    }

    private void handleSharingInfo(DsProtos.DsData response) {
        Log.w(TAG, "onSharingInfo");
        DsProtos.DsSharingInfo sharingInfo = response.getSharingInfo();
        CaptureTypes.FrameUpdate updateInfo = new CaptureTypes.FrameUpdate();
        CaptureProtos.ScreenUpdate.Builder update = CaptureProtos.ScreenUpdate.newBuilder();
        update.setBounds(fromProtoRect(sharingInfo.getRect()));
        for (DsProtos.DsMonitor monitor : sharingInfo.getMonitorsList()) {
            update.addMonitor(CaptureProtos.Monitor.newBuilder().setId(monitor.getMonitorId())
                    .setDeviceName(monitor.getDeviceName()).setDepth(monitor.getDepth())
                    .setBounds(fromProtoRect(monitor.getRect())));
        }
        updateInfo.update(update.build());
        if (listener != null) {
            listener.onSharingInfo(updateInfo);
        }
    }

    private void handleCaches(DsProtos.DsData response) {
        int cnt = response.getCachesCount();
        if (cnt <= 0 || listener == null) {
            return;
        }
        CaptureTypes.PduCacheEntry[] caches = null;
        caches = new CaptureTypes.PduCacheEntry[cnt];
        for (int i = 0; i < cnt; i++) {
            DsProtos.DsCacheData data = response.getCaches(i).getData();
            // Both cache type enums hold only the unspecified value, the Blob's default.
            caches[i] = new CaptureTypes.PduCacheEntry(CaptureProtos.PduCache.newBuilder().setIndex(response.getCaches(i).getIndex())
                    .setPduId(response.getCaches(i).getPduId())
                    .addBlob(CaptureProtos.PduCache.Blob.newBuilder().setDataSize(data.getDataSize())).build());
            caches[i].data = data.getData().toByteArray();
        }
        listener.onCachesReceived(caches, cnt);
    }

    private void handleBlocks(DsProtos.DsData response) {
        int cnt = response.getBlocksCount();
        if (cnt <= 0 || listener == null) {
            return;
        }
        CaptureTypes.BlockInfo[] blockInfo = null;
        blockInfo = new CaptureTypes.BlockInfo[cnt];
        for (int i = 0; i < cnt; i++) {
            DsProtos.DsBlock block = response.getBlocks(i);
            blockInfo[i] = new CaptureTypes.BlockInfo(CaptureProtos.Block.newBuilder().setIndex(block.getIndex())
                    .setPduId(block.getPduId()).setPosition(block.getPos()).setCacheIndex(block.getCacheIndex())
                    .setDataSize(block.getDataSize()).setBlockSize(block.getBlockSize())
                    .setBounds(fromProtoRect(block.getRect())).build());
        }
        if (response.getType() == DsProtos.DsDataType.DS_DATA_GET_CACHES) {
            listener.onBlockCachesReceived(blockInfo, cnt);
        } else {
            listener.onBlocksReceived(blockInfo, cnt);
        }
    }

    private void handleMouseInfo(DsProtos.DsData response) {
        Log.w(TAG, "onMouseInfo");
        DsProtos.DsMouseInfo mouseInfo = response.getMouseInfo();
        CaptureTypes.RegionInfo regionInfo = null;
        // DsMouseInfo declares no fields; its bytes are read as the Region that RegionInfo takes.
        try {
            regionInfo = new CaptureTypes.RegionInfo(CaptureProtos.Region.parseFrom(mouseInfo.toByteString()));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return;
        }
        if (listener != null) {
            listener.onMouseInfo(regionInfo);
        }
    }
}
