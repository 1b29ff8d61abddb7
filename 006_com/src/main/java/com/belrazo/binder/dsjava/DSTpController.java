/*
 * Carries one desktop-sharing session over a websocket: outgoing calls build `Dsdef.DsData`
 * protobuf messages (start, stop, join, leave, sharing info, caches, blocks), and incoming frames
 * are parsed and forwarded to an `IDSTpInstanceSink`. `DSTpInit` must come first. It stores the
 * config and queues socket creation on the `XeBinderReactor` thread, so `mDSClientSocket` stays
 * null until that event has run. Every send is also queued onto the reactor, which serializes and
 * writes it there. The session id kept in `mDsId` by `DSStart` or `DSTpJoin` is stamped on all
 * later messages. `onDisconnect` clears the socket, so `DSTpInit` is needed again to reconnect.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.websocket.MXProxyInfo;
import com.belrazo.binder.websocket.XeBinderAbstractEvent;
import com.belrazo.binder.websocket.XeBinderEvent;
import com.belrazo.binder.websocket.XeBinderReactor;
import com.belrazo.binder.websocket.XeBinderWebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DSTpController extends DSClientSocketSink implements IDSTpInstance {

    private static String TAG = DSTpController.class.getSimpleName();
    /**
     * Receiver of connection and response callbacks; set by `setSink` and cleared by `release`.
     */
    private IDSTpInstanceSink mSink = null;
    /**
     * Created on the reactor thread by `initClientSocket` and set back to null by `onDisconnect`
     * or `release`; `sendRequest` drops requests while it is null.
     */
    private XeBinderWebSocket mDSClientSocket;
    private DSDefines.MX_DESKTOPSHARINGCONFIG mDsConfig;
    /**
     * Session id recorded when a start or join request is queued; stop, leave, cache, block and
     * sharing-info messages reuse it.
     */
    private String mDsId;


    //***************  IDSTpInstance *****************//
    public void setSink(IDSTpInstanceSink sink) {
        this.mSink = sink;
    }

    /**
     * Detaches the sink here and on the socket so no more callbacks are delivered, then drops the
     * socket reference; `clearSink` is the only call made on the socket.
     */
    public void release(){
        mSink = null;
        if (mDSClientSocket != null) {
            mDSClientSocket.clearSink();
        }
        mDSClientSocket = null;
    }

    /**
     * Returns true at once, because the connection is made later on the reactor thread; the
     * outcome arrives through `onConnect` (leading to `OnOpened`) or `onDisconnect` (leading to
     * `OnClosed`).
     */
    @Override
    public boolean DSTpInit(DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo) {
        // `dsConfig` must be non-null, since `toString` is called on it before anything else.
        Log.w(TAG, "DSTpInit dsConfig=" + dsConfig.toString());
        this.mDsConfig = dsConfig;

        // Socket creation runs as a reactor event, so a `DSStart` or `DSTpJoin` issued before it
        // fires finds no socket and returns false.
        XeBinderEvent event = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                initClientSocket();
            }
        };
        XeBinderReactor.getInstance().postEvent(event);
        return true ;
    }

    /**
     * A null id returns false and sends nothing. True means the request was queued, not that the
     * server accepted it; the answer comes back as a `DS_DATA_START` frame and reaches
     * `OnDSTpStart`.
     */
    @Override
    public boolean DSStart(String dsId) {
        Log.w(TAG, "DSStart dsId=" + dsId);
        if (dsId == null) return false;

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_START);
        cliReqBuilder.setDsId(dsId);
        // Each request gets a fresh random UUID string as its sequence.
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(TAG, "DSStart request=" + clientRequest.toByteString());

        if (mDSClientSocket != null) {
            sendRequest(clientRequest);
            // The id is remembered only when a socket exists, so a failed call leaves any earlier
            // session id in place.
            mDsId = dsId;
            return true;
        }
        return false;
    }

    /**
     * With no session id, returns true without sending anything; with an id but no socket, returns
     * false. The server's answer reaches `OnDSTpStop`.
     */
    @Override
    public boolean DSStop() {
        Log.w(TAG, "DSStop mDsId=" + mDsId);
        if (mDsId == null) return true;

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_STOP);
        cliReqBuilder.setDsId(mDsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(TAG, "DSStop request=" + clientRequest.toByteString());

        if (mDSClientSocket != null) {
            sendRequest(clientRequest);
            return true;
        }
        return false;
    }

    /**
     * Same flow as `DSStart` but with the `JOIN` type; the reply reaches `OnDSTpJoin` with 0 on
     * success or the code's ordinal.
     */
    @Override
    public boolean DSTpJoin(String dsId) {
        Log.w(TAG, "DSTpJoin dsId=" + dsId);

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_JOIN);
        cliReqBuilder.setDsId(dsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(TAG, "DSTpJoin request=" + clientRequest.toByteString());

        if (mDSClientSocket != null) {
            sendRequest(clientRequest);
            mDsId = dsId;
            return true;
        }
        return false;
    }

    /**
     * Unlike `DSStop`, it returns true even when there is no socket and nothing is sent.
     */
    @Override
    public boolean DSTpLeave() {
        Log.w(TAG, "DSTpLeave mDsId=" + mDsId);
        if (mDsId == null) return true;

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_LEAVE);
        cliReqBuilder.setDsId(mDsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(TAG, "DSTpLeave request=" + clientRequest.toByteString());

        if (mDSClientSocket != null) {
            sendRequest(clientRequest);
        }

        return true;
    }

    @Override  // request caches for the given blocks
    public boolean DSTpRequestCaches(DSDefines.Block[] arrBlocks, int blkCnt) {
        Log.w(TAG, "DSTpRequestCaches blkCnt=" + blkCnt + " mDsId=" + mDsId);

        if (mDsId == null) return false;

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_GET_CACHES);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(mDsId);

        for (int i = 0; i < blkCnt; i++) {
            Dsdef.DsBlock.Builder blkBuilder = Dsdef.DsBlock.newBuilder();
            blkBuilder.setIndex(arrBlocks[i].blockIndex);
            blkBuilder.setPduId(arrBlocks[i].blockPduId);
            blkBuilder.setPosition(arrBlocks[i].blockPostion);
            blkBuilder.setCacheIndex(arrBlocks[i].cacheIndex);
            blkBuilder.setCachePduId(arrBlocks[i].cachePduId);
            blkBuilder.setMonitorId(arrBlocks[i].monitorId);

            Dsdef.DsRect.Builder dsRectBuilder = Dsdef.DsRect.newBuilder();
            Rect rcBlock = arrBlocks[i].rcBlock;
            dsRectBuilder.setX(rcBlock.left);
            dsRectBuilder.setY(rcBlock.top);
            // Width and height come from the edges: left 10 and right 74 give width 64.
            dsRectBuilder.setWidth(rcBlock.right - rcBlock.left);
            dsRectBuilder.setHeight(rcBlock.bottom - rcBlock.top);

            blkBuilder.setRect(dsRectBuilder);
            cliReqBuilder.addBlocks(blkBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);

        return true;
    }

    @Override
    public boolean DSSendSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo) {
        Log.w(TAG, "DSSendSharingInfo dsSharingInfo=" + dsSharingInfo.toString() + " mDsId=" + mDsId);

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_SHARINGINFO);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(mDsId);

        Dsdef.DsSharingInfo.Builder sharingInfoBuilder = Dsdef.DsSharingInfo.newBuilder();
        sharingInfoBuilder.setCaptureMode(dsSharingInfo.captureMode);

        // The flag is sent as bit 0 of a long: true gives 1, false gives 0.
        long isDesktopSharing = dsSharingInfo.isDesktopSharing ? (1 << 0) : 0;
        sharingInfoBuilder.setIsDesktopSharing(isDesktopSharing);
        sharingInfoBuilder.setRect(toDsRect(dsSharingInfo.rcAllSharedMonitors));

        // Only the first `nMonitorsCount` entries of `mon` are sent; the count must not exceed the
        // array length.
        for (int i = 0; i < dsSharingInfo.Monitors.nMonitorsCount; i++) {
            Dsdef.DsMonitor dsMonitor = toDsMonitor(dsSharingInfo.Monitors.mon[i]);
            sharingInfoBuilder.addMonitors(dsMonitor);
        }

        cliReqBuilder.setSharingInfo(sharingInfoBuilder.build());

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);

        return true;
    }

    /**
     * Copies the monitor's colour, depth, id and name, and converts its rectangle with `toDsRect`.
     */
    private Dsdef.DsMonitor toDsMonitor(DSDefines.MX_MONITOR mon) {
        Dsdef.DsMonitor.Builder monBuilder = Dsdef.DsMonitor.newBuilder();
        monBuilder.setBackgroundColor(mon.backgroundColor);
        monBuilder.setBitsPixel(mon.bitsPixel);
        monBuilder.setMonitorId(mon.MonitorId);
        monBuilder.setMonitorName(mon.MonitorName);
        monBuilder.setRect(toDsRect(mon.rcMonitor));
        return monBuilder.build();
    }

    /**
     * Uses `Rect.width()` and `height()`, that is right−left and bottom−top: `Rect(0,0,1920,1080)`
     * gives x 0, y 0, width 1920, height 1080.
     */
    private Dsdef.DsRect toDsRect(Rect rect) {
        Dsdef.DsRect.Builder builder = Dsdef.DsRect.newBuilder();
        builder.setX(rect.left);
        builder.setY(rect.top);
        builder.setWidth(rect.width());
        builder.setHeight(rect.height());
        return builder.build();
    }

    @Override
    public boolean DSSendCaches(ArrayList<DSDefines.Cache> caches) {
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_CACHES);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(mDsId);
        for (DSDefines.Cache aCache : caches) {
            Dsdef.DsCache.Builder cacheBuilder = Dsdef.DsCache.newBuilder();
            cacheBuilder.setIndex(aCache.cacheIndex);
            cacheBuilder.setPduId(aCache.cachePduId);
            Dsdef.DsCacheData.Builder cachDataBuilder = Dsdef.DsCacheData.newBuilder();
            // The protobuf `valueOf(int)` returns null for a number with no matching constant; the
            // type is then logged and left at its default.
            Dsdef.DsCacheType type =  Dsdef.DsCacheType.valueOf(aCache.cacheType1);
            if(type != null) {
                cachDataBuilder.setType(type);
            }
            else {
                Log.e(TAG ,"DsCacheType = "+ aCache.cacheType1);
            }
            cachDataBuilder.setDataSize(aCache.dataSize1);
            // `ByteString.copyFrom` copies the whole array, so `dataSize1` is sent as its own
            // field and does not trim the data.
            cachDataBuilder.setData(ByteString.copyFrom(aCache.buf1));
            cacheBuilder.addCacheData(cachDataBuilder.build());
            cliReqBuilder.addCaches(cacheBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);
        return true;
    }

    @Override
    public boolean DSSendBlocks(ArrayList<DSDefines.Block> blocks) {
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_BLOCKS);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(mDsId);
        for (DSDefines.Block aBlock : blocks) {
            Dsdef.DsBlock.Builder blockBuilder = Dsdef.DsBlock.newBuilder();
            blockBuilder.setIndex(aBlock.blockIndex);
            blockBuilder.setPduId(aBlock.blockPduId);
            blockBuilder.setCacheIndex(aBlock.cacheIndex);
            blockBuilder.setCachePduId(aBlock.cachePduId);
            blockBuilder.setMonitorId(aBlock.monitorId);
            blockBuilder.setPosition(aBlock.blockPostion);
            blockBuilder.setRect(toDsRect(aBlock.rcBlock));
            cliReqBuilder.addBlocks(blockBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);
        return true;
    }


    //************************** DSClientSocketSink ********************************//
    //***************************initClientSocket**************************************//
    private boolean initClientSocket() {
        // Runs on the reactor thread. While a socket already exists a repeated init does nothing,
        // so a reconnect only happens after `onDisconnect` or `release` has cleared the field.
        // This object is passed as the socket's sink, so `onConnect`, `onDisconnect`, `onReceive`
        // and `onProxyAuthFailed` are delivered here.
        Log.w(TAG, "initClientSocket");
        if (mDSClientSocket == null) {
            mDSClientSocket = new XeBinderWebSocket();
            // Headers are built from `mDsConfig` at connect time, so the config must be stored
            // first, as `DSTpInit` does.
            mDSClientSocket.connect(mDsConfig.ServerAddr, this, generateWebSocketHttpHeaders());
        }
        return true;
    }

    //***************************sendRequest**********************************************//
    private void sendRequest(Dsdef.DsData request) {
        // With no socket, the request is logged and discarded, and callers get no signal of this.
        if (mDSClientSocket == null) {
            Log.e(TAG, "mDSClientSocket is null");
            return;
        }
        // The socket is captured at queue time, so the event writes to that socket even if
        // `onDisconnect` or `release` clears the field before the event fires; serialization to
        // bytes also happens on the reactor thread.
        final XeBinderWebSocket socket = mDSClientSocket;
        XeBinderEvent event = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                if (socket != null) {
                    socket.send(request.toByteArray());
                }
            }
        };
        XeBinderReactor.getInstance().postEvent(event);
    }


    //***************************WebSocketHeader***********************************//
    protected HashMap<String, String> generateWebSocketHttpHeaders() {
        // Both `RosterId` and `Token` are sent as given; the `Cookie` and `Authorization` headers
        // carry them without any prefix.
        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("User-Agent", "Belrazo-DS:Android");
        httpHeaders.put("Cookie", mDsConfig.RosterId);
        //Authorization: Token
        httpHeaders.put("Authorization", mDsConfig.Token);
        return httpHeaders;
    }


    //***************************************DSClientSockerSink**********************************//
    @Override
    public void onConnect(Reason reason, DSClientSocketSink sink) {
        // Forwards a successful connection to the sink as `OnOpened`.
        Log.w(TAG, "onConnect reason=" + reason);
        if (mSink != null) {
            mSink.OnOpened();
        }
    }

    @Override
    public void onDisconnect(Reason reason, DSClientSocketSink sink) {
        Log.w(TAG, "onDisconnect reason=" + reason);
        if (mSink != null) {
            // The disconnect reason is passed to the sink as its enum ordinal.
            mSink.OnClosed(reason.ordinal());
        }
        // With the field cleared, later sends are dropped until `DSTpInit` creates a new socket.
        mDSClientSocket = null;
    }

    @Override
    public void onReceive(byte[] data, DSClientSocketSink sink) {
        // A frame that fails to parse only prints a stack trace and is dropped; the sink is not
        // told.
        try {
            Dsdef.DsData rep = Dsdef.DsData.parseFrom(data);
            handleResponse(rep);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(Dsdef.DsData rep) {
        // The four control types go to their own handlers whatever their code; any other type is
        // handed on only when its code is `DS_CODE_SUCCESS`, otherwise it is logged and ignored.
        switch (rep.getType()) {

            case DS_DATA_START:
                onStartedResp(rep);
                break;

            case DS_DATA_STOP:
                onStopResp(rep);
                break;

            case DS_DATA_JOIN:
                onJoinedResp(rep);
                break;

            case DS_DATA_LEAVE:
                onLeftResp(rep);
                break;

            default:
                if (rep.getCode() != Dsdef.DsDataCode.DS_CODE_SUCCESS) {
                    Log.e(TAG, "handleDataResponse error, type=" + rep.getType() + " code=" + rep.getCode());
                    return;
                }
                handleDataResponse(rep);
                break;
        }
    }

    private void onStartedResp(Dsdef.DsData rep) {
        Log.d(TAG, "onStartedResp code=" + rep.getCode());
        // Success is reported as 0; any other result as the ordinal of its `DsDataCode`.
        if (rep.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            mSink.OnDSTpStart(0);
        } else {
            mSink.OnDSTpStart(rep.getCode().ordinal());
        }
    }

    private void onStopResp(Dsdef.DsData rep) {
        Log.d(TAG, "onStopResp code=" + rep.getCode());
        if(mSink == null) return;

        // The stop reply's code is only logged; the sink gets `OnDSTpStop` in either case.
        mSink.OnDSTpStop();
    }

    private void onJoinedResp(Dsdef.DsData rep) {
        Log.w(TAG, "onJoinedResp code=" + rep.getCode());
        if (rep.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            mSink.OnDSTpJoin(0);
        } else {
            mSink.OnDSTpJoin(rep.getCode().ordinal());
        }
    }

    private void onLeftResp(Dsdef.DsData rep) {
        Log.w(TAG, "onLeftResp code=" + rep.getCode());
        // The leave reply's code is only logged; the sink gets `OnDSTpLeave` in either case.
        mSink.OnDSTpLeave();
    }

    private void handleDataResponse(Dsdef.DsData rep) {
        // One message can carry several parts. Each part that is present is delivered in this
        // order: sharing info, caches, blocks, mouse info.
        if (rep.hasSharingInfo()) {
            onSharingInfo(rep);
        }

        if (rep.getCachesCount() > 0) {
            onCaches(rep);
        }

        if (rep.getBlocksCount() > 0) {
            onBlocks(rep);
        }

        if (rep.hasMouseInfo()) {
            onMouseInfo(rep);
        }
    }

    private void onSharingInfo(Dsdef.DsData rep) {
        Log.w(TAG, "onSharingInfo");
        Dsdef.DsSharingInfo dsSharingInfo = rep.getSharingInfo();
        DSDefines.DSKE_DU_SHARINGINFO dsKeSharingInfo = new DSDefines.DSKE_DU_SHARINGINFO();
        // The protobuf sharing info is converted into the sink's own `DSKE_DU_SHARINGINFO` type
        // before delivery.
        dsKeSharingInfo.SetDSInfo(dsSharingInfo);
        dsSharingInfo = null;
        rep = null;
        if (mSink != null) {
            mSink.OnDSTpSharingInfo(dsKeSharingInfo);
        }
    }

    private void onCaches(Dsdef.DsData rep) {
        int cacheCounts = rep.getCachesCount();
        // Nothing is converted when no sink is set; otherwise each `DsCache` becomes a `Cache`,
        // and the array is passed along with its length.
        if (cacheCounts > 0 && mSink != null) {
            DSDefines.Cache[] caches = new DSDefines.Cache[cacheCounts];
            for (int i = 0; i < cacheCounts; i++) {
                caches[i] = new DSDefines.Cache(rep.getCaches(i));
            }
            rep = null;
            mSink.OnDSTpCaches(caches, cacheCounts);
        }
    }

    private void onBlocks(Dsdef.DsData rep) {
        int blocksCnt = rep.getBlocksCount();
        if (blocksCnt > 0 && mSink != null) {
            DSDefines.Block[] blocks = new DSDefines.Block[blocksCnt];
            for (int i = 0; i < blocksCnt; i++) {
                blocks[i] = new DSDefines.Block(rep.getBlocks(i));
            }

            // The type is read before the local is cleared. Blocks that arrive in a
            // `DS_DATA_GET_CACHES` message go to `OnDSTpRequestCaches`; blocks in any other type
            // go to `OnDSTpBlocks`.
            Dsdef.DsDataType type = rep.getType();
            rep = null;
            if (type == Dsdef.DsDataType.DS_DATA_GET_CACHES) {
                mSink.OnDSTpRequestCaches(blocks, blocksCnt);
            } else {
                mSink.OnDSTpBlocks(blocks, blocksCnt);
            }
        }
    }

    private void onMouseInfo(Dsdef.DsData rep) {
        Log.w(TAG, "onMouseInfo");
        Dsdef.DsMouseInfo dsMouse = rep.getMouseInfo();
        DSDefines.MouseInfo mouseInfo = new DSDefines.MouseInfo(dsMouse);
        if (mSink != null) {
            mSink.OnDSTpMouseInfo(mouseInfo);
        }
    }

    @Override
    public void onProxyAuthFailed(DSClientSocketSink sink) {
        // Forwards a proxy authentication failure reported by the socket to the sink.
        Log.w(TAG, "onProxyAuthFailed");
        if(mSink != null) {
            mSink.onDSProxyFailed();
        }
    }
}
