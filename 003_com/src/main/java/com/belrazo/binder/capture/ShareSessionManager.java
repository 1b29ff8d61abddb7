package com.belrazo.binder.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.MainThreadExecutor;
import com.belrazo.binder.util.ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one screen share over a DataSharingClient. The presenter captures its view with
 * ScreenCapture and sends each changed block as a cache (JPEG) plus a block record; an attendee
 * rebuilds the shared monitors from the blocks and caches it receives. Monitor and connection
 * changes reach the ScreenShareListener on the main thread.
 */
public class ShareSessionManager implements DataSharingListener, ScreenCapture.CaptureCallback {
    private static final String TAG = ShareSessionManager.class.getSimpleName();

    /**
     * Cache type of a JPEG block.
     */
    private static final int JPEG_FORMAT = 10;

    private static ShareSessionManager instance = null;

    public interface ScreenShareListener {
        void onMonitorShared(CaptureTypes.MonitorInfo monitor, int[] pixels);

        void onMonitorUnshared(CaptureTypes.MonitorInfo monitor);

        void onMonitorUpdated(CaptureTypes.MonitorInfo monitor, Rect updatedRect, int[] pixels);

        void onMouseUpdate(CaptureTypes.FrameInfo mouseInfo);

        void onShareReset();

        void onDisconnected();

        void onConnected();
    }

    public interface EngineListener {
        void onEngineStopped();
    }

    private enum State {
        IDLE,
        CONNECTING,
        STARTED,
        JOINED
    }

    private State state = State.IDLE;
    private boolean presenter;
    private boolean releasing;
    private CaptureTypes.ServerAddr serverAddr;
    private DataSharingClient client;
    private ScreenCapture capture;
    private ScreenShareListener listener;
    private EngineListener engineListener;
    private CaptureTypes.FrameUpdate sharingInfo;
    private final List<MonitorData> monitors = new ArrayList<MonitorData>();
    private final BlockCache cacheStore = new BlockCache();
    private final BlockList pendingBlocks = new BlockList();
    private final BlockList sentBlocks = new BlockList();
    private CaptureTypes.FrameInfo cursor;
    private int cacheSeq;

    /**
     * Null while the previous instance is still being released.
     */
    public static ShareSessionManager getInstance() {
        if (instance == null) {
            instance = new ShareSessionManager();
        }
        if (instance.releasing) {
            return null;
        }
        return instance;
    }

    /**
     * True when the share is gone at once. Otherwise the capture thread is still stopping, and the
     * listener gets onEngineStopped when it has.
     */
    public static boolean release(EngineListener listener) {
        if (instance == null) {
            return true;
        }
        if (instance.releasing) {
            return false;
        }
        instance.releasing = true;
        if (instance.releaseResources()) {
            instance = null;
            return true;
        }
        instance.engineListener = listener;
        return false;
    }

    private boolean releaseResources() {
        if (!stopSharing()) {
            return false;
        }
        ScreenCapture.release();
        capture = null;
        listener = null;
        destroy();
        monitors.clear();
        return true;
    }

    public void setListener(ScreenShareListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the connection to the share server.
     */
    public void destroy() {
        if (client != null) {
            client.setListener(null);
            client.release();
            client = null;
        }
    }

    public boolean isStarted() {
        return state == State.STARTED;
    }

    /**
     * True from the start or join request until the share ends.
     */
    public boolean isJoined() {
        return state != State.IDLE;
    }

    public boolean isSharing() {
        return state == State.STARTED || state == State.JOINED;
    }

    public boolean startShare(CaptureTypes.ServerAddr addr, ProxyConfig proxyConfig) {
        Log.d(TAG, "startShare addr=" + addr);
        presenter = true;
        serverAddr = addr;
        if (capture == null) {
            capture = ScreenCapture.getInstance(this);
            capture.setCallback(this);
        }
        connect(proxyConfig);
        return true;
    }

    public boolean joinShare(CaptureTypes.ServerAddr addr, ProxyConfig proxyConfig) {
        Log.d(TAG, "joinShare addr=" + addr);
        presenter = false;
        serverAddr = addr;
        connect(proxyConfig);
        return true;
    }

    private void connect(ProxyConfig proxyConfig) {
        if (client == null) {
            client = new DataSharingClient();
            client.setListener(this);
        }
        client.connect(serverAddr, proxyConfig);
        state = State.CONNECTING;
    }

    /**
     * The presenter stops its session and the capture; an attendee leaves. False while the capture
     * thread is still stopping.
     */
    public boolean stopSharing() {
        State previous = state;
        state = State.IDLE;
        if (serverAddr == null) {
            return true;
        }
        if (presenter) {
            if (previous != State.IDLE && client != null) {
                client.stopSession();
            }
            return stopCapture();
        }
        return client == null || client.leaveSession();
    }

    private boolean stopCapture() {
        if (capture != null) {
            if (!capture.stopCapture()) {
                return false;
            }
            capture.setCallback(null);
            capture = null;
        }
        return true;
    }

    public boolean startCapture(View sharedView) {
        if (capture != null) {
            return capture.startCapture(sharedView);
        }
        return false;
    }

    /**
     * A running capture follows the new view; otherwise capture starts on it.
     */
    public void updateView(View sharedView) {
        if (capture != null && sharedView != null) {
            capture.setSharedView(sharedView);
        } else {
            startCapture(sharedView);
        }
    }

    public void pauseCapture() {
        if (capture != null) {
            capture.setPaused(true);
        }
    }

    public void resumeCapture() {
        if (capture != null) {
            capture.setPaused(false);
        }
    }

    public void setExcludedWindows(List<String> classNames) {
        if (capture != null) {
            capture.setExcludedClassNames(classNames);
        }
    }

    /**
     * Hands every shared monitor and the cursor to the listener again (attendee only).
     */
    public void refreshSharingInfo() {
        if (presenter || sharingInfo == null) {
            return;
        }
        for (final MonitorData monitor : new ArrayList<MonitorData>(monitors)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onMonitorShared(monitor.screenInfo, monitor.getPixels());
                        listener.onMouseUpdate(cursor);
                    }
                }
            });
        }
    }

    private void post(Runnable task) {
        MainThreadExecutor.getInstance().post(task);
    }

    /* DataSharingListener */

    @Override
    public boolean onConnected() {
        if (client == null || serverAddr == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (client == null || serverAddr == null) {
                    return;
                }
                if (presenter) {
                    client.startSession(serverAddr.dsId);
                } else {
                    client.joinSession(serverAddr.dsId);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onDisconnected(int reason) {
        Log.w(TAG, "onDisconnected reason=" + reason);
        post(new Runnable() {
            @Override
            public void run() {
                state = State.IDLE;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStartResult(int code) {
        return onSessionResult(code, State.STARTED);
    }

    @Override
    public boolean onJoinResult(int code) {
        return onSessionResult(code, State.JOINED);
    }

    /**
     * A code above 0 is a failure.
     */
    private boolean onSessionResult(final int code, final State reached) {
        post(new Runnable() {
            @Override
            public void run() {
                state = code > 0 ? State.IDLE : reached;
                if (listener == null) {
                    return;
                }
                if (code > 0) {
                    listener.onDisconnected();
                } else {
                    listener.onConnected();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopped() {
        post(new Runnable() {
            @Override
            public void run() {
                state = State.IDLE;
                if (listener != null) {
                    listener.onShareReset();
                    listener.onDisconnected();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onLeft() {
        post(new Runnable() {
            @Override
            public void run() {
                state = State.IDLE;
                if (listener != null) {
                    listener.onShareReset();
                }
            }
        });
        return true;
    }

    /**
     * The monitors shared so far are dropped and one MonitorData is built per monitor of the
     * new sharing info.
     */
    @Override
    public boolean onSharingInfo(CaptureTypes.FrameUpdate info) {
        clearMonitors();
        pendingBlocks.reset();
        sharingInfo = info;
        for (int i = 0; i < info.monitors.count; i++) {
            final MonitorData monitor = new MonitorData(info.monitors.monitors[i]);
            monitors.add(monitor);
            if (!presenter) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMonitorShared(monitor.screenInfo, monitor.getPixels());
                        }
                    }
                });
            }
        }
        return true;
    }

    private void clearMonitors() {
        for (MonitorData monitor : monitors) {
            final CaptureTypes.MonitorInfo removed = new CaptureTypes.MonitorInfo(monitor.screenInfo);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onMonitorUnshared(removed);
                    }
                }
            });
        }
        monitors.clear();
    }

    /**
     * The cursor's place and size; null when the region is empty.
     */
    @Override
    public boolean onMouseInfo(CaptureTypes.RegionInfo mouseInfo) {
        CaptureTypes.FrameInfo info = null;
        if (mouseInfo != null && mouseInfo.size != null) {
            info = new CaptureTypes.FrameInfo();
            info.offset = mouseInfo.position;
            info.buffer.size = mouseInfo.size;
            info.buffer.origin = mouseInfo.origin;
        }
        final CaptureTypes.FrameInfo update = info;
        cursor = update;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMouseUpdate(update);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onCachesReceived(CaptureTypes.PduCacheEntry[] caches, int count) {
        for (int i = 0; i < count; i++) {
            cacheStore.put(caches[i]);
        }
        applyPendingBlocks();
        return true;
    }

    /**
     * Blocks whose cache is not held yet are asked for; the rest are drawn once every pending
     * block has its cache.
     */
    @Override
    public boolean onBlocksReceived(CaptureTypes.BlockInfo[] blocks, int blkCnt) {
        ArrayList<CaptureTypes.BlockInfo> missing = new ArrayList<CaptureTypes.BlockInfo>();
        for (int i = 0; i < blkCnt; i++) {
            CaptureTypes.BlockInfo block = blocks[i];
            pendingBlocks.updateBlock(block);
            if (block.cacheIndex != 0 && cacheStore.getBlock(block.cacheIndex, block.blockPduId) == null) {
                missing.add(block);
            }
        }
        if (!missing.isEmpty() && client != null) {
            client.requestCaches(missing.toArray(new CaptureTypes.BlockInfo[missing.size()]), missing.size());
        } else {
            applyPendingBlocks();
        }
        return true;
    }

    @Override
    public boolean onBlockCachesReceived(CaptureTypes.BlockInfo[] blocks, int blkCnt) {
        applyPendingBlocks();
        return true;
    }

    @Override
    public void onProxyAuthFailed() {
        Log.w(TAG, "onProxyAuthFailed");
        destroy();
        post(new Runnable() {
            @Override
            public void run() {
                state = State.IDLE;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        });
    }

    private boolean applyPendingBlocks() {
        for (int i = 0; i < pendingBlocks.size(); i++) {
            CaptureTypes.BlockInfo block = pendingBlocks.getBlock(i);
            if (block.cacheIndex != 0 && cacheStore.getBlock(block.cacheIndex, block.blockPduId) == null) {
                return false;
            }
        }
        for (MonitorData monitor : monitors) {
            Rect updated = null;
            for (int i = 0; i < pendingBlocks.size(); i++) {
                CaptureTypes.BlockInfo block = pendingBlocks.getBlock(i);
                if (block.rcBlock == null || !Rect.intersects(block.rcBlock, monitor.screenInfo.rcMonitor)) {
                    continue;
                }
                CaptureTypes.PduCacheEntry cache = cacheStore.getBlock(block.cacheIndex, block.blockPduId);
                if (cache == null || cache.data == null) {
                    continue;
                }
                Rect local = new Rect(block.rcBlock);
                monitor.toLocal(local);
                if (!drawJpeg(monitor, cache.data, local)) {
                    continue;
                }
                if (updated == null) {
                    updated = new Rect(local);
                } else {
                    updated.union(local);
                }
            }
            if (updated != null) {
                final MonitorData target = monitor;
                final Rect rect = updated;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMonitorUpdated(target.screenInfo, rect, target.getPixels());
                        }
                    }
                });
            }
        }
        pendingBlocks.clearBlocks();
        return true;
    }

    private boolean drawJpeg(MonitorData monitor, byte[] jpeg, Rect local) {
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bmp == null) {
            Log.e(TAG, "Failed to decode block data");
            return false;
        }
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        bmp.recycle();
        return monitor.writeRegion(pixels, local);
    }

    /* ScreenCapture.CaptureCallback (presenter) */

    @Override
    public void onFrameUpdate(CaptureTypes.FrameUpdate update) {
        onSharingInfo(update);
        sentBlocks.reset();
        if (client != null) {
            client.sendSharingInfo(update);
        }
    }

    /**
     * Splits the captured area into blocks of the sharing info's block size. A block whose pixels
     * are already held in a cache reuses it; new ones are sent as JPEG caches. Unchanged blocks are
     * not sent again.
     */
    @Override
    public void onFrameCaptured(CaptureTypes.CaptureFrame frame) {
        DataSharingClient session = client;
        if (session == null || sharingInfo == null || releasing) {
            return;
        }
        MonitorData monitor = findMonitor(frame.index);
        if (monitor == null || !monitor.updateScreen(frame)) {
            return;
        }
        int blockWidth = (int) sharingInfo.size.width;
        int blockHeight = (int) sharingInfo.size.height;
        int monWidth = monitor.screenInfo.rcMonitor.width();
        int monHeight = monitor.screenInfo.rcMonitor.height();
        if (blockWidth <= 0 || blockHeight <= 0) {
            return;
        }
        Rect dirty = new Rect(frame.clipRect);
        int left = dirty.left / blockWidth * blockWidth;
        int top = dirty.top / blockHeight * blockHeight;

        ArrayList<CaptureTypes.PduCacheEntry> newCaches = new ArrayList<CaptureTypes.PduCacheEntry>();
        ArrayList<CaptureTypes.BlockInfo> newBlocks = new ArrayList<CaptureTypes.BlockInfo>();
        for (int y = top; y < Math.min(dirty.bottom, monHeight); y += blockHeight) {
            for (int x = left; x < Math.min(dirty.right, monWidth); x += blockWidth) {
                Rect blockRect = new Rect(x, y, Math.min(x + blockWidth, monWidth), Math.min(y + blockHeight, monHeight));
                int[] blockPixels = new int[blockRect.width() * blockRect.height()];
                byte[] digest = cacheStore.digestRegion(monitor, blockRect, new byte[blockPixels.length * 4], blockPixels);
                if (digest == null) {
                    continue;
                }
                CaptureTypes.PduCacheEntry cache = cacheStore.findOrCreate(digest);
                if (cache == null) {
                    continue;
                }
                if (cache.pduId == 0) {
                    byte[] jpeg = compressToJpeg(blockPixels, blockRect.width(), blockRect.height());
                    if (jpeg == null) {
                        continue;
                    }
                    cache.pduId = nextCacheSeq();
                    cache.type1 = JPEG_FORMAT;
                    cache.dataSize1 = jpeg.length;
                    cache.data = jpeg;
                    newCaches.add(cache);
                }
                int pos = 10000 * monitor.screenInfo.monitorId + 100 * (y / blockHeight + 1) + x / blockWidth + 1;
                Rect globalRect = new Rect(blockRect);
                monitor.toGlobal(globalRect);
                if (sentBlocks.matches(pos, cache.dataSize1) && sentSameCache(globalRect, cache)) {
                    continue;
                }
                CaptureTypes.BlockInfo block = sentBlocks.putBlock(blockWidth * blockHeight, cache.pduId, pos, globalRect, cache.index, cache.dataSize1);
                if (block != null) {
                    newBlocks.add(block);
                }
            }
        }
        if (!newCaches.isEmpty()) {
            session.createCaches(newCaches);
        }
        if (!newBlocks.isEmpty()) {
            session.createBlocks(newBlocks);
        }
    }

    @Override
    public void onCaptureStopped() {
        Log.w(TAG, "onCaptureStopped");
        post(new Runnable() {
            @Override
            public void run() {
                EngineListener stopped = engineListener;
                if (instance != null && instance.releasing) {
                    instance.releasing = false;
                    instance.engineListener = null;
                    release(null);
                }
                if (stopped != null) {
                    stopped.onEngineStopped();
                }
            }
        });
    }

    private boolean sentSameCache(Rect globalRect, CaptureTypes.PduCacheEntry cache) {
        for (int i = sentBlocks.size() - 1; i >= 0; i--) {
            CaptureTypes.BlockInfo sent = sentBlocks.getBlock(i);
            if (sent != null && globalRect.equals(sent.rcBlock)) {
                return sent.blockPduId == cache.pduId;
            }
        }
        return false;
    }

    private MonitorData findMonitor(int monitorId) {
        for (MonitorData monitor : monitors) {
            if (monitor.screenInfo.monitorId == monitorId) {
                return monitor;
            }
        }
        return null;
    }

    private int nextCacheSeq() {
        cacheSeq++;
        if (cacheSeq == 0) {
            cacheSeq = 1;
        }
        return cacheSeq;
    }

    private byte[] compressToJpeg(int[] pixels, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(16 * 1024);
        bmp.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        bmp.recycle();
        return outputStream.toByteArray();
    }
}
