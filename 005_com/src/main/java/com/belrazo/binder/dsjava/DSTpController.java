/*
 * Bridges desktop-sharing session commands to a WebSocket connection. Each outgoing IDSTpInstance
 * call builds a protobuf DsData message carrying a type, the session id and a random UUID
 * sequence, then queues its sending on XeBinderReactor. Incoming socket bytes are parsed, routed
 * by type and turned into callbacks on the registered sink. The expected order is setSink, then
 * DSTpInit, which connects asynchronously, then DSStart or DSTpJoin once the socket exists; that
 * call records the session id used by later requests. The socket field is shared between the
 * reactor tasks and the socket callbacks, and is cleared on disconnect or release.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.websocket.MXProxyInfo;
import com.belrazo.binder.websocket.XeBinderAbstractEvent;
import com.belrazo.binder.websocket.XeBinderReactor;
import com.belrazo.binder.websocket.XeBinderWebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DSTpController extends DSClientSocketSink implements IDSTpInstance {
    private static String TAG = DSTpController.class.getSimpleName();

    private IDSTpInstanceSink sink = null;
    private DSDefines.MX_DESKTOPSHARINGCONFIG config = null;

    /**
     * Session id recorded when DSStart or DSTpJoin sends with a socket present, and stamped on
     * every later request; neither DSStop nor DSTpLeave clears it, so it stays set until
     * overwritten.
     */
    private String dsId = null;

    /**
     * Created by connectSocket on the reactor and set back to null by onDisconnect and release;
     * the send methods read it to decide whether a request can go out.
     */
    private XeBinderWebSocket socket = null;

    public DSTpController() {
    }

    public void setSink(IDSTpInstanceSink sink) {
        this.sink = sink;
    }

    /**
     * Drops the sink and the socket reference after calling clearSink, so later sends find no
     * socket and sink callbacks guarded by a null check do nothing.
     */
    public void release() {
        this.sink = null;
        if (socket != null) {
            socket.clearSink();
        }
        this.socket = null;
    }

    //region ### interface for IDSTpInstance
    @Override
    public boolean DSTpInit(DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxy) {
        Log.w(TAG, "DSTpInit dsConfig=" + dsConfig.toString());

        // Config must be stored before the connect task runs, because connectSocket and
        // generateWebSocketHttpHeaders read its server address, roster id and token.
        this.config = dsConfig;

        XeBinderAbstractEvent connectTask = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                connectSocket();
            }
        };
        // The connection happens later on the reactor, so true only means the task was queued;
        // success is reported when onConnect calls sink.OnOpened. Until that task runs, socket is
        // null and DSStart or DSTpJoin return false.
        XeBinderReactor.getInstance().postEvent(connectTask);
        return true;
    }

    @Override
    public boolean DSStart(String dsId) {
        Log.w(TAG, "DSStart dsId=" + dsId);
        if (dsId == null) {
            return false;
        }
        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_START);
        request.setDsId(dsId);
        // Each request carries a fresh random UUID as its sequence string.
        request.setSequence(UUID.randomUUID().toString());

        Dsdef.DsData requestData = request.build();
        Log.w(TAG, "DSStart request=" + requestData.toByteString());
        // The id is stored only when a socket exists; with no socket nothing is sent, dsId keeps
        // its old value and false is returned.
        if (socket != null) {
              sendData(requestData);
              this.dsId = dsId;
        } else {
              return false;
        }
        return true;
    }

    @Override
    public boolean DSStop() {
        Log.w(TAG, "DSStop mDsId=" + dsId);
        // With no session recorded there is nothing to stop, so this counts as success; with a
        // session but no socket the result is false.
        if (dsId == null) {
            return true;
        }

        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_STOP);
        request.setDsId(dsId);
        request.setSequence(UUID.randomUUID().toString());

        Dsdef.DsData requestData = request.build();
        Log.w(TAG, "DSStop request=" + requestData.toByteString());
        if (socket != null) {
              sendData(requestData);
        } else {
              return false;
        }
        return true;
    }

    @Override
    public boolean DSTpJoin(String dsId) {
        Log.w(TAG, "DSTpJoin dsId=" + dsId);

        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_JOIN);
        request.setDsId(dsId);
        request.setSequence(UUID.randomUUID().toString());

        Dsdef.DsData requestData = request.build();
        Log.w(TAG, "DSTpJoin request=" + requestData.toByteString());
        if (socket != null) {
            sendData(requestData);

            // Joining records the id the same way DSStart does, so later cache and block requests
            // use the joined session.
            this.dsId = dsId;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean DSTpLeave() {
        Log.w(TAG, "DSTpLeave mDsId=" + dsId);
        if (dsId == null) {
            return true;
        }

        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_LEAVE);
        request.setDsId(dsId);
        request.setSequence(UUID.randomUUID().toString());

        Dsdef.DsData requestData = request.build();
        Log.w(TAG, "DSTpLeave request=" + requestData.toByteString());

        // Unlike DSStop, a missing socket still yields true here; the leave request is simply not
        // sent.
        if (socket != null) {
              sendData(requestData);
        }
        return true;
    }

    @Override
    public boolean DSTpRequestCaches(DSDefines.Block[] reqBlocks, int blkCnt) {
        Log.w(TAG, "DSTpRequestCaches blkCnt=" + blkCnt + " mDsId=" + dsId);
        // Requires a recorded session; only the first blkCnt entries of reqBlocks are read, so the
        // array must hold at least that many.
        if (dsId == null) {
            return false;
        }

        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_GET_CACHES);
        request.setSequence(UUID.randomUUID().toString());
        request.setDsId(dsId);

        for (int i = 0; i < blkCnt; i++) {
            Dsdef.DsBlock.Builder block = Dsdef.DsBlock.newBuilder();
            block.setIndex(reqBlocks[i].blockIndex);
            block.setPduId(reqBlocks[i].blockPduId);
            block.setPosition(reqBlocks[i].blockPostion);
            block.setCacheIndex(reqBlocks[i].cacheIndex);
            block.setCachePduId(reqBlocks[i].cachePduId);
            block.setMonitorId(reqBlocks[i].monitorId);

            // Width and height come from edge differences: for example, left 10 and right 74 give
            // width 64. buildRect derives the same values through Rect.width and height.
            Dsdef.DsRect dsRect = Dsdef.DsRect.newBuilder()
                    .setX(reqBlocks[i].rcBlock.left)
                    .setY(reqBlocks[i].rcBlock.top)
                    .setWidth(reqBlocks[i].rcBlock.right-reqBlocks[i].rcBlock.left)
                    .setHeight(reqBlocks[i].rcBlock.bottom-reqBlocks[i].rcBlock.top)
                    .build();
            block.setRect(dsRect);

            request.addBlocks(block.build());
        }

        // This and the send methods below do not check socket themselves; sendData logs and drops
        // the request when there is no connection, and true is still returned.
        sendData(request.build());
        return true;
    }

    @Override
    public boolean DSSendSharingInfo(final DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo) {
        Log.w(TAG, "DSSendSharingInfo dsSharingInfo=" + dsSharingInfo.toString() + " mDsId=" + dsId);

        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_CREATE_SHARINGINFO);
        request.setSequence(UUID.randomUUID().toString());
        request.setDsId(dsId);

        Dsdef.DsSharingInfo.Builder sharingInfo = Dsdef.DsSharingInfo.newBuilder();
        sharingInfo.setCaptureMode(dsSharingInfo.captureMode);
        // The wire field is numeric, so the boolean becomes 1 or 0.
        sharingInfo.setIsDesktopSharing(dsSharingInfo.isDesktopSharing ? 1L : 0L);
        sharingInfo.setRect(buildRect(dsSharingInfo.rcAllSharedMonitors));
        // Monitors are taken from the first monitorCount slots of the monitors array.
        for (int i = 0; i < dsSharingInfo.Monitors.monitorCount; i++) {
            sharingInfo.addMonitors(buildMonitor(dsSharingInfo.Monitors.monitors[i]));
        }

        request.setSharingInfo(sharingInfo.build());

        sendData(request.build());
        return true;
    }

    @Override
    public boolean DSSendCaches(final ArrayList<DSDefines.Cache> caches) {
        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_CREATE_CACHES);
        request.setSequence(UUID.randomUUID().toString());
        request.setDsId(dsId);

        for (DSDefines.Cache cache : caches) {
            Dsdef.DsCache.Builder dsCache = Dsdef.DsCache.newBuilder();
            dsCache.setIndex(cache.cacheIndex);
            dsCache.setPduId(cache.cachePduId);

            Dsdef.DsCacheData.Builder cacheData = Dsdef.DsCacheData.newBuilder();
            // Protobuf's numeric valueOf returns null for a number with no enum constant. In that
            // case the type is left unset, an error is logged, and the cache is still sent with
            // its size and data.
            Dsdef.DsCacheType t = Dsdef.DsCacheType.valueOf(cache.cacheType1);
            if (t != null) {
                cacheData.setType(t);
            } else {
            	Log.e(TAG, "DsCacheType = "+cache.cacheType1);
            }
            cacheData.setDataSize(cache.dataSize1);
            // copyFrom copies the buffer, so the caller may reuse buf1 once this returns.
            cacheData.setData(ByteString.copyFrom(cache.buf1));
            dsCache.addCacheData(cacheData.build());

            request.addCaches(dsCache.build());
        }

        sendData(request.build());
        return true;
    }

    @Override
    public boolean DSSendBlocks(ArrayList<DSDefines.Block> blocks) {
        Dsdef.DsData.Builder request = Dsdef.DsData.newBuilder();
        request.setType(Dsdef.DsDataType.DS_DATA_CREATE_BLOCKS);
        request.setSequence(UUID.randomUUID().toString());
        request.setDsId(dsId);

        for (DSDefines.Block block : blocks) {
            Dsdef.DsBlock.Builder dsBlock = Dsdef.DsBlock.newBuilder();
            dsBlock.setIndex(block.blockIndex);
            dsBlock.setPduId(block.blockPduId);
            dsBlock.setCacheIndex(block.cacheIndex);
            dsBlock.setCachePduId(block.cachePduId);
            dsBlock.setMonitorId(block.monitorId);
            dsBlock.setPosition(block.blockPostion);
            dsBlock.setRect(buildRect(block.rcBlock));

            request.addBlocks(dsBlock.build());
        }

        sendData(request.build());
        return true;
    }
    //endregion

    //region ### build helper
    private Dsdef.DsMonitor buildMonitor(DSDefines.MX_MONITOR mx_monitor) {
        Dsdef.DsMonitor.Builder monitor = Dsdef.DsMonitor.newBuilder();
        monitor.setBackgroundColor(mx_monitor.backgroundColor);
        monitor.setBitsPixel(mx_monitor.bitsPixel);
        monitor.setMonitorId(mx_monitor.MonitorId);
        monitor.setMonitorName(mx_monitor.MonitorName);
        monitor.setRect(buildRect(mx_monitor.rcMonitor));
        return monitor.build();
    }

    /**
     * Converts edge coordinates to an origin plus a size: for example, left 0, top 0, right 1920,
     * bottom 1080 give x 0, y 0, width 1920 and height 1080.
     */
    private Dsdef.DsRect buildRect(Rect mx_rect) {
        Dsdef.DsRect.Builder rect = Dsdef.DsRect.newBuilder();
        rect.setX(mx_rect.left);
        rect.setY(mx_rect.top);
        rect.setWidth(mx_rect.width());
        rect.setHeight(mx_rect.height());
        return rect.build();
    }
    //endregion

    //region ### helper
    private boolean connectSocket() {
        Log.w(TAG, "initClientSocket");
        // A socket is created only if none exists, so repeated DSTpInit calls reuse a live
        // connection; after onDisconnect clears the field, the next init connects again. This
        // object is passed as the callback target for connect, disconnect and receive events.
        if (socket == null) {
            socket = new XeBinderWebSocket();
            socket.connect(config.ServerAddr, this, generateWebSocketHttpHeaders());
        }
        return true;
    }

    private void sendData(final Dsdef.DsData data) {
        if (socket == null) {
            Log.e(TAG, "mDSClientSocket is null");
            return;
        }

        // Copies the current socket into a local, so the queued task sends on the connection
        // present at post time even if release or onDisconnect clears the field before the reactor
        // runs it.
        XeBinderWebSocket socket = this.socket;
        XeBinderAbstractEvent task = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                if (socket != null) {
                    socket.send(data.toByteArray());
                }
            }
        };
        XeBinderReactor.getInstance().postEvent(task);
    }

    /**
     * Called while connecting, so config must already be set by DSTpInit; the roster id goes out
     * as the Cookie header and the token as Authorization.
     */
    protected HashMap<String, String> generateWebSocketHttpHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Example-DS:Android");
        headers.put("Cookie", config.RosterId);
        headers.put("Authorization", config.Token);
        return headers;
    }
    //endregion

    //region ### implements for DSClientSocketSink
    @Override
    public void onConnect(Reason reason, DSClientSocketSink channel) {
        Log.w(TAG, "onConnect reason=" + reason);
        if (sink != null) {
            sink.OnOpened();
        }
    }

    @Override
    public void onDisconnect(Reason reason, DSClientSocketSink channel) {
        Log.w(TAG, "onDisconnect reason=" + reason);
        if (sink != null) {
            // The disconnect reason reaches the sink as its enum ordinal. The socket is then
            // cleared, so later sends are dropped and a new DSTpInit can reconnect.
            sink.OnClosed(reason.ordinal());
        }
        this.socket = null;
    }

    @Override
    public void onReceive(byte[] data, DSClientSocketSink channel) {
        try {
            // Bytes that do not parse as DsData are only printed as a stack trace and otherwise
            // ignored.
            Dsdef.DsData packet = Dsdef.DsData.parseFrom(data);
            dispatchData(packet);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProxyAuthFailed(DSClientSocketSink channel){
        Log.w(TAG, "onProxyAuthFailed");
        if ( null != sink){
            sink.onDSProxyFailed();
        }
    }

    //endregion

    //region ### implements for handle sharing data
    private void dispatchData(Dsdef.DsData data) {
        // Responses to start, stop, join and leave are routed whatever their code, so those
        // handlers can report failures. Every other type is delivered only with a success code and
        // is otherwise just logged.
        switch (data.getType()) {
            case DS_DATA_START:
                handleStartResp(data);
                break;
            case DS_DATA_STOP:
                handleStopResp(data);
                break;
            case DS_DATA_JOIN:
                handleJoinResp(data);
                break;
            case DS_DATA_LEAVE:
                handleLeaveResp(data);
                break;
            default:
                if (data.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
                    dispatchPayload(data);
                } else {
                    Log.e(TAG, "handleDataResponse error, type=" + data.getType() + " code=" + data.getCode());
                }
        }
    }

    private void handleStartResp(Dsdef.DsData data) {
        Log.d(TAG, "onStartedResp code=" + data.getCode());
        if(data.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            // Success is reported as 0 and any other code as its enum ordinal; the join handler
            // uses the same mapping.
            sink.OnDSTpStart(0);
        } else {
            sink.OnDSTpStart(data.getCode().ordinal());
        }
    }

    private void handleStopResp(Dsdef.DsData data) {
        Log.d(TAG, "onStopResp code=" + data.getCode());
        if (sink == null) {
            return;
        }
        // The stop callback carries no result, so the response code is only logged.
        sink.OnDSTpStop();
    }

    private void handleJoinResp(Dsdef.DsData data) {
        Log.w(TAG, "onJoinedResp code=" + data.getCode());
        if(data.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            sink.OnDSTpJoin(0);
        } else {
           sink.OnDSTpJoin(data.getCode().ordinal());
       }
    }

    private void handleLeaveResp(Dsdef.DsData data) {
        Log.w(TAG, "onLeftResp code=" + data.getCode());
        sink.OnDSTpLeave();
    }

    private void dispatchPayload(Dsdef.DsData data) {
        // These checks are independent, so one message can trigger several sink callbacks, in the
        // order sharing info, caches, blocks, mouse info.
        if (data.hasSharingInfo()) {
            handleSharingInfo(data);
        }
        if (data.getCachesCount() > 0) {
            handleCaches(data);
        }
        if (data.getBlocksCount() > 0) {
            handleBlocks(data);
        }
        if (data.hasMouseInfo()) {
            handleMouseInfo(data);
        }
    }

    private void handleSharingInfo(Dsdef.DsData data) {
        Log.w(TAG, "onSharingInfo");
        Dsdef.DsSharingInfo dsSharingInfo = data.getSharingInfo();

        DSDefines.DSKE_DU_SHARINGINFO sharingInfo = new DSDefines.DSKE_DU_SHARINGINFO();
        sharingInfo.SetDSInfo(dsSharingInfo);
        if(sink != null) {
            sink.OnDSTpSharingInfo(sharingInfo);
        }
    }

    private void handleCaches(Dsdef.DsData data) {
        DSDefines.Cache[] caches = null;
        int cnt = data.getCachesCount();
        // No array is built when there is no sink to receive it.
        if (cnt > 0 && sink != null) {
            caches = new DSDefines.Cache[cnt];
            for (int i = 0; i < cnt; i++) {
                caches[i] = new DSDefines.Cache(data.getCaches(i));
            }
            sink.OnDSTpCaches(caches, cnt);
        }
    }

    private void handleBlocks(Dsdef.DsData data) {
        DSDefines.Block[] blocks = null;
        int cnt = data.getBlocksCount();
        if (cnt > 0 && sink != null) {
            blocks = new DSDefines.Block[cnt];
            for (int i = 0; i < cnt; i++) {
                blocks[i] = new DSDefines.Block(data.getBlocks(i));
            }

            Dsdef.DsDataType type = data.getType();
            // Blocks arriving in a GET_CACHES message are the peer asking for cache data, so they
            // go to OnDSTpRequestCaches; blocks in any other message go to OnDSTpBlocks.
            if (type == Dsdef.DsDataType.DS_DATA_GET_CACHES) {
                sink.OnDSTpRequestCaches(blocks, cnt);
            } else {
                sink.OnDSTpBlocks(blocks, cnt);
            }
        }
    }

    private void handleMouseInfo(Dsdef.DsData data) {
        Log.w(TAG, "onMouseInfo");
        Dsdef.DsMouseInfo dsMouseInfo = data.getMouseInfo();
        DSDefines.MouseInfo mouseInfo = new DSDefines.MouseInfo(dsMouseInfo);
        if(sink != null) {
            sink.OnDSTpMouseInfo(mouseInfo);
        }
    }
    //endregion
}
