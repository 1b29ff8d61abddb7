/*
 * Keeps one websocket session to a data-sharing server and exchanges protobuf DsMessage frames
 * over it. Each public request builds a message of one DsDataType with a fresh random request id
 * and the current dsId, and sendRequest posts its serialization onto the shared Reactor, so
 * opening the socket, sends and closing run there in the order they were posted. Incoming binary
 * frames are parsed, routed by type and turned into DataSharingListener callbacks. The socket
 * exists only after the event posted by connect has run, so start, stop and join send nothing
 * until then.
 */
package com.belrazo.binder.datasharing;

import android.graphics.Rect;
import android.util.Log;

import com.c.a.c;
import com.c.a.i;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.transport.WebSocketCallback;
import com.belrazo.binder.transport.WebSocketClient;
import com.belrazo.binder.util.ShareConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DataSharingClient extends ClientCallback {
    /**
     * Tag for every log line written by this class.
     */
    private static String TAG = DataSharingClient.class.getSimpleName();

    /**
     * Created on the Reactor by initSocket and set to null by close and onDisconnect; while it is
     * null, requests are logged and dropped.
     */
    private WebSocketClient socketClient;
    /**
     * Session id recorded by startDs or joinDs once a request has gone out; stop, leave and
     * requestCaches return early while it is null, and the create and sharing-info calls copy it
     * into the message as it is.
     */
    private String dsId;
    /**
     * Stored by connect; initSocket and createHeaders read the url, cookie and authorization from
     * it when the socket is opened.
     */
    private DsTypes.DesktopShareParams dsConfig;
    /**
     * Receives results decoded from server frames; close sets it to null first, so handlers that
     * test for null drop late responses.
     */
    private DataSharingListener listener = null;

    public void setListener(DataSharingListener listener) {
        this.listener = listener;
    }

    /**
     * The field is set to null at once, so requests made after close are dropped by sendRequest
     * even though the real disconnect runs later on the Reactor.
     */
    public void close() {
        listener = null;
        if(socketClient != null) {
            socketClient.clearCallback();
            // Closed on the Reactor, after the sends already queued there, such as a stop.
            final WebSocketClient client = socketClient;
            Reactor.getInstance().post(new NamedEvent("closeClientSocket") {
                @Override
                public void execute() {
                    client.disconnect(null);
                }
            });
        }
        socketClient = null;
    }

    /**
     * Only stores the config and queues initSocket, so the true result does not mean a connection
     * exists; the outcome arrives later through onConnect or onDisconnect.
     */
    public boolean connect(DsTypes.DesktopShareParams dsConfig, ShareConfig shareConfig) {
        Log.w(TAG, "DSTpInit dsConfig=" + dsConfig.toString());
        this.dsConfig = dsConfig;

        NamedEvent event = new NamedEvent("initClientSocket") {
            @Override
            public void execute() {
                initSocket();
            }
        };
        Reactor.getInstance().post(event);

        return true;
    }

    /**
     * A null id returns false without sending anything.
     */
    public boolean startDs(final String dsId) {
        Log.w(TAG, "DSStart dsId=" + dsId);
        if(dsId == null) {
            return false;
        }

        final DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_START);
        builder.setDsId(dsId);
        builder.setRequestId(UUID.randomUUID().toString());
        final DsProtos.DsMessage request = builder.build();

        Log.w(TAG, "DSStart request=" + request.getRequestId());
        // send request to DS server
        if(socketClient != null) {
            sendRequest(request);
            this.dsId = dsId;
            return true;
        }
        return false;
    }

    /**
     * With no session id there is nothing to stop, so it reports true without sending; dsId is not
     * cleared here.
     */
    public boolean stopDs() {
        Log.w(TAG, "DSStop mDsId=" + dsId);
        if(dsId == null) {
            return true;
        }
        DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_STOP);
        builder.setDsId(dsId);
        builder.setRequestId(UUID.randomUUID().toString());
        DsProtos.DsMessage request = builder.build();

        Log.w(TAG, "DSStop request=" + request.getRequestId());
        // send request to DS server
        if(socketClient != null) {
            sendRequest(request);
            return true;
        }
        return false;
    }

    /**
     * Unlike startDs this returns true even when no socket exists and nothing was sent; in that
     * case dsId keeps its old value.
     */
    public boolean joinDs(final String dsId) {
        Log.w(TAG, "DSTpJoin dsId=" + dsId);

        final DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_JOIN);
        builder.setDsId(dsId);
        builder.setRequestId(UUID.randomUUID().toString());
        final DsProtos.DsMessage request = builder.build();

        Log.w(TAG, "DSTpJoin request=" + request.getRequestId());
        // send request to DS server
        if(socketClient != null) {
            sendRequest(request);
            this.dsId = dsId;
        }
        return true;
    }

    /**
     * Returns true whether or not the request was queued, and keeps dsId afterwards.
     */
    public boolean leaveDs() {
        Log.w(TAG, "DSTpLeave mDsId=" + dsId);
        if(dsId == null) {
            return true;
        }
        DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_LEAVE);
        builder.setDsId(dsId);
        builder.setRequestId(UUID.randomUUID().toString());
        final DsProtos.DsMessage request = builder.build();

        Log.w(TAG, "DSTpLeave request=" + request.getRequestId());
        // send request to DS server
        if(socketClient != null) {
            sendRequest(request);
        }
        return true;
    }

    /**
     * Reads only the first blkCnt entries of blocks, so blkCnt must not exceed the array length.
     */
    public boolean requestCaches(DsTypes.BlockInfo[] blocks, final int blkCnt) {
        Log.w(TAG, "DSTpRequestCaches blkCnt=" + blkCnt + " mDsId=" + dsId);
        if(dsId == null) {
            return false;
        }

        DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_GET_CACHES);
        builder.setRequestId(UUID.randomUUID().toString());
        builder.setDsId(dsId);

        for (int i = 0; i < blkCnt; i++) {
            DsProtos.DsBlock.Builder blockBuilder = DsProtos.DsBlock.newBuilder();
            blockBuilder.setId(blocks[i].id);
            blockBuilder.setCacheId(blocks[i].cacheId);
            blockBuilder.setMonitorIndex(blocks[i].monitorIndex);
            blockBuilder.setVersion(blocks[i].version);
            blockBuilder.setSequence(blocks[i].sequence);
            blockBuilder.setType(blocks[i].type);

            DsProtos.DsRect.Builder rectBuilder = DsProtos.DsRect.newBuilder();
            Rect r = blocks[i].rect;
            // Width and height come from the edges: left 10, top 20, right 110 and bottom 70 give
            // x 10, y 20, width 100 and height 50.
            rectBuilder.setX(r.left);
            rectBuilder.setY(r.top);
            rectBuilder.setWidth(r.right - r.left);
            rectBuilder.setHeight(r.bottom - r.top);

            blockBuilder.setRect(rectBuilder);
            builder.addBlock(blockBuilder.build());
        }
        // The reply carries type DS_DATA_GET_CACHES, which onBlockInfo uses to send its blocks to
        // onCachedBlocks rather than onBlocks.
        sendRequest(builder.build());
        return true;
    }

    public boolean sendSharingInfo(DsTypes.SharingInfo dsSharingInfo) {
        Log.w(TAG, "DSSendSharingInfo dsSharingInfo=" + dsSharingInfo.toString() + " mDsId=" + dsId);

        DsProtos.DsMessage.Builder reqBuilder = DsProtos.DsMessage.newBuilder();
        reqBuilder.setType(DsProtos.DsDataType.DS_DATA_CREATE_SHARINGINFO);
        reqBuilder.setRequestId(UUID.randomUUID().toString());
        reqBuilder.setDsId(dsId);

        DsProtos.DsSharingInfo.Builder builder = DsProtos.DsSharingInfo.newBuilder();
        builder.setMode(dsSharingInfo.mode);
        // The boolean is sent as an int: 1 when paused, 0 otherwise.
        builder.setPaused(dsSharingInfo.paused ? 1 : 0);

        builder.setDesktopRect(toPbRect(dsSharingInfo.desktopRect));
        // Only the first monitors.count items are sent, whatever the array length.
        for (int i = 0; i < dsSharingInfo.monitors.count; ++i) {
            builder.addMonitor(toPbCache(dsSharingInfo.monitors.items[i]));
        }

        reqBuilder.setSharingInfo(builder.build());

        sendRequest(reqBuilder.build());
        return true;
    }

    private DsProtos.DsMonitor toPbCache(DsTypes.MonitorInfo info) {
        DsProtos.DsMonitor.Builder builder = DsProtos.DsMonitor.newBuilder();
        builder.setOrientation(info.orientation);
        builder.setDpi(info.dpi);
        builder.setId(info.id);
        builder.setName(info.name);

        builder.setRect(toPbRect(info.rect));
        return builder.build();
    }

    /**
     * Rect.width() and height() are right minus left and bottom minus top, the same values
     * requestCaches works out inline.
     */
    private DsProtos.DsRect toPbRect(Rect rect) {
        DsProtos.DsRect.Builder builder = DsProtos.DsRect.newBuilder();
        builder.setX(rect.left);
        builder.setY(rect.top);
        builder.setWidth(rect.width());
        builder.setHeight(rect.height());
        return builder.build();
    }

    // --------------------Data request ------------------------------------------------
    public boolean createCaches(ArrayList<DsTypes.CacheInfo> cacheInfos) {
        DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_CREATE_CACHES);
        builder.setRequestId(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        for (DsTypes.CacheInfo info : cacheInfos) {
            DsProtos.DsCache.Builder cBuilder = DsProtos.DsCache.newBuilder();
            cBuilder.setId(info.id);
            cBuilder.setSequence(info.sequence);

            DsProtos.DsCacheData.Builder dBuilder = DsProtos.DsCacheData.newBuilder();
            // Maps the raw int onto the enum; a number with no matching constant is only logged,
            // and the data is sent without its type set.
            DsProtos.DsCacheType t = DsProtos.DsCacheType.forNumber(info.type);
            if(t != null) {
                dBuilder.setType(t);
            } else {
                Log.e(TAG, "DsCacheType = " + info.type);
            }
            // The length is copied from the info rather than taken from data, so the two must
            // already agree.
            dBuilder.setLength(info.length);
            dBuilder.setContent(c.a(info.data));
            cBuilder.setData(dBuilder.build());
            builder.addCache(cBuilder.build());
        }
        sendRequest(builder.build());
        return true;
    }

    public boolean createBlocks(ArrayList<DsTypes.BlockInfo> blockInfos) {
        DsProtos.DsMessage.Builder builder = DsProtos.DsMessage.newBuilder();
        builder.setType(DsProtos.DsDataType.DS_DATA_CREATE_BLOCKS);
        builder.setRequestId(UUID.randomUUID().toString());
        builder.setDsId(dsId);
        for (DsTypes.BlockInfo info : blockInfos) {
            DsProtos.DsBlock.Builder aBuilder = DsProtos.DsBlock.newBuilder();
            aBuilder.setId(info.id);
            aBuilder.setCacheId(info.cacheId);
            aBuilder.setVersion(info.version);
            aBuilder.setSequence(info.sequence);
            aBuilder.setType(info.type);
            aBuilder.setMonitorIndex(info.monitorIndex);
            aBuilder.setRect(toPbRect(info.rect));
            builder.addBlock(aBuilder.build());
        }
        sendRequest(builder.build());
        return true;
    }

    // --------------------WebSocket API ----------------------------------------------------
    private boolean initSocket() {
        // Runs on the Reactor. A socket is created only when none exists, so a second connect
        // while one is open keeps the first url and headers.
        Log.w(TAG, "initClientSocket");
        if (null == socketClient) {
            socketClient = new WebSocketClient();
            socketClient.connect(dsConfig.url, this, createHeaders());
        }
        return true;
    }

    /**
     * Sends a request to the socket
     *
     */
    private void sendRequest(DsProtos.DsMessage request) {
        // Checked on the caller's thread, so requests made before the init event has run, or after
        // close or a disconnect, are dropped with this log line.
        if(socketClient == null) {
            Log.e(TAG, "mDSClientSocket is null");
            return;
        }
        // The client is captured now, so setting the field to null later does not stop a send that
        // is already queued.
        final WebSocketClient client = socketClient;
        NamedEvent event = new NamedEvent("initClientSocket") {
            @Override
            public void execute() {
                if (client != null) {
                    // The message is serialized when the event runs on the Reactor, not when it is
                    // posted.
                    client.send(request.toByteArray());
                }
            }
        };
        Reactor.getInstance().post(event);
    }

    //--------------------- implements ClientCallback ------------------------------------------------------
    /*
      User-Agent
      Authorization
      Cookie
    */
    protected HashMap<String, String> createHeaders() {
        // Built once per connection from dsConfig, so cookie or authorization changes take effect
        // only on a new socket.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Belrazo-DS:Android");
        headers.put("Cookie", dsConfig.cookie);
        headers.put("Authorization", dsConfig.authorization);
        return headers;
    }

    @Override
    public void onConnect(final ClientCallback.Reason reason, final WebSocketCallback callback) {
        Log.w(TAG, "onConnect reason=" + reason);
        if(listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onDisconnect(final ClientCallback.Reason reason, final WebSocketCallback callback) {
        Log.w(TAG, "onDisconnect reason=" + reason);
        if(listener != null) {
            listener.onDisconnected(reason.ordinal());
        }
        // Clearing the field lets the next connect build a fresh socket and makes sendRequest drop
        // requests until then.
        socketClient = null;
    }

    @Override
    public void onBinaryMessage(byte[] binaryMessage, WebSocketCallback callback) {
        // A frame that fails to parse is printed and discarded, and no callback fires for it.
        try {
            dispatchResponse(DsProtos.DsMessage.parseFrom(binaryMessage));
        } catch(i e) {
            e.printStackTrace();
        }
    }

    private void dispatchResponse(DsProtos.DsMessage response) {
        DsProtos.DsDataType type = response.getType();
        // Start, stop, join and leave replies reach their handlers whatever their code; every
        // other type is handled only on DS_CODE_SUCCESS and otherwise just logged.
        switch (type) {
            case DS_DATA_START:
                onStartedResponse(response);
                break;
            case DS_DATA_STOP:
                onStopResponse(response);
                break;
            case DS_DATA_JOIN:
                onJoinedResponse(response);
                break;
            case DS_DATA_LEAVE:
                onLeftResponse(response);
                break;
            default:
                if(response.getCode() != DsProtos.DsCode.DS_CODE_SUCCESS) {
                    Log.e(TAG, "handleDataResponse error, type=" + response.getType() + " code=" + response.getCode());
                } else {
                    onDataPayload(response);
                }
        }
    }

    private void onStartedResponse(DsProtos.DsMessage response) {
        Log.d(TAG, "onStartedResp code=" + response.getCode());
        // Success is reported as 0; any other code is passed as its enum ordinal.
        if(response.getCode() == DsProtos.DsCode.DS_CODE_SUCCESS) {
            listener.onStarted(0);
        } else {
            listener.onStarted(response.getCode().ordinal());
        }
    }

    private void onStopResponse(DsProtos.DsMessage response) {
        Log.d(TAG, "onStopResp code=" + response.getCode());
        // The result code is logged but not checked, so the listener hears onStopped for any stop
        // reply.
        if(listener == null) {
            return;
        }
        listener.onStopped();
    }

    private void onJoinedResponse(DsProtos.DsMessage response) {
        Log.w(TAG, "onJoinedResp code=" + response.getCode());
        // Uses the same mapping as onStartedResponse: success gives 0, any other code gives its
        // ordinal.
        if(response.getCode() == DsProtos.DsCode.DS_CODE_SUCCESS) {
            listener.onJoined(0);
        } else {
            listener.onJoined(response.getCode().ordinal());
        }
    }

    private void onLeftResponse(DsProtos.DsMessage response) {
        Log.w(TAG, "onLeftResp code=" + response.getCode());
        listener.onLeft();
    }

    private void onDataPayload(DsProtos.DsMessage response) {
        // One message can carry several payloads; each present part is delivered in turn: sharing
        // info, caches, blocks, then mouse info.
        if(response.hasSharingInfo()) {
            onSharingInfo(response);
        }

        if(response.getCacheCount() > 0) {
            onCacheInfo(response);
        }

        if(response.getBlockCount() > 0) {
            onBlockInfo(response);
        }

        if(response.hasMouseInfo()) {
            onMouseInfo(response);
        }
    }


    private void onSharingInfo(final DsProtos.DsMessage response) {
        Log.w(TAG, "onSharingInfo");
        DsProtos.DsSharingInfo ds = response.getSharingInfo();
        DsTypes.SharingInfo sharingInfo = new DsTypes.SharingInfo();
        sharingInfo.readFrom(ds);
        Object thumb = null;
        Object thumbData = null;
        if(listener != null) {
            listener.onSharingInfo(sharingInfo);
        }
    }

    private void onCacheInfo(final DsProtos.DsMessage response) {
        final int count = response.getCacheCount();
        // A listener that is null skips building the array entirely.
        if (count <= 0 || listener == null) {
            return;
        }

        DsTypes.CacheInfo[] items = new DsTypes.CacheInfo[count];
        for (int i = 0; i < count; i++) {
            DsProtos.DsCache cache = response.getCache(i);
            items[i] = new DsTypes.CacheInfo(cache);
        }
        Object thumb = null;
        listener.onCaches(items, count);
    }

    private void onBlockInfo(final DsProtos.DsMessage response) {
        final int count = response.getBlockCount();
        if (count <= 0 || listener == null) {
            return;
        }

        DsTypes.BlockInfo[] items = new DsTypes.BlockInfo[count];
        for (int i = 0; i < count; i++) {
            DsProtos.DsBlock block = response.getBlock(i);
            items[i] = new DsTypes.BlockInfo(block);
        }
        DsProtos.DsDataType type = response.getType();
        Object thumb = null;
        // Blocks that answer a requestCaches call go to onCachedBlocks; blocks of every other
        // message type go to onBlocks.
        if(type == DsProtos.DsDataType.DS_DATA_GET_CACHES) {
            listener.onCachedBlocks(items, count);
        } else {
            listener.onBlocks(items, count);
        }
    }

    private void onMouseInfo(final DsProtos.DsMessage response) {
        Log.w(TAG, "onMouseInfo");
        DsProtos.DsMouseInfo msg = response.getMouseInfo();
        // Converted before the listener check, so a frame with mouse info is decoded even when no
        // listener is set.
        DsTypes.MouseInfo mouseInfo = new DsTypes.MouseInfo(msg);
        if(listener != null) {
            listener.onMouseInfo(mouseInfo);
        }
    }

    @Override
    public void onProxyAuthFailed(WebSocketCallback callback) {
        Log.w(TAG, "onProxyAuthFailed");
        if(listener != null) {
            listener.onProxyAuthFailed();
        }
    }
}
