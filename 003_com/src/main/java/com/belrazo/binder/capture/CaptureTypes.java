package com.belrazo.binder.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class CaptureTypes {

    /**
     * Converts x/y/width/height into edges, e.g. x=10, width=100 gives left 10, right 110; each
     * field is cast to int before the addition.
     */
    public static Rect toRect(CaptureProtos.Bounds ref) {
        int left = ref.getX();
        int top = ref.getY();
        int right = left + ref.getWidth();
        int bottom = top + ref.getHeight();
        return new Rect(left, top, right, bottom);
    }

    public static class ServerAddr {
        public boolean connected;
        public String serverAddress;
        public String token;
        public String rosterId;
        public String dsId;

        @Override
        public String toString() {
            // Includes the token in plain text.
            return "ServerAddr=" + serverAddress + " Token=" + token + " RosterId=" + rosterId + " DSId=" + dsId;
        }
    }

    // Describes a monitor
    public static class MonitorInfo {
        public int monitorId;         // Unique numerical monitor identifier
        public int rotation;          // Rotation of monitor
        public String deviceName;           // Monitors device name
        public int depth;              // Bit depth
        public String name;
        public int primary;
        public Rect rcMonitor;        // Monitors bounding rectangle

        public MonitorInfo() {
            rcMonitor = new Rect();
        }

        /**
         * Copies only id, device name, depth and bounds; rotation, name and primary keep their
         * defaults.
         */
        public MonitorInfo(CaptureProtos.Monitor ref) {
            monitorId = ref.getId();
            deviceName = ref.getDeviceName();
            depth = ref.getDepth();
            rcMonitor = CaptureTypes.toRect(ref.getBounds());
        }

        /**
         * Same subset as the proto constructor; the Rect is copied so the two objects don't share
         * bounds.
         */
        public MonitorInfo(MonitorInfo ref) {
            monitorId = ref.monitorId;
            deviceName = ref.deviceName;
            depth = ref.depth;
            rcMonitor = new Rect(ref.rcMonitor);
        }

        @Override
        public String toString() {
            return "[MonitorId=" + monitorId + " rcMonitor=" + rcMonitor.toString() + "]";
        }
    }

    // List of monitors
    public static class MonitorList {
        int count;
        MonitorInfo monitors[];

        public MonitorList() {
            // Fixed capacity of 17 monitors; count says how many slots are filled.
            monitors = new MonitorInfo[17];
        }
    }

    // Width and height as longs
    public static class LongSize {
        public long width;
        public long height;

        public LongSize() {
        }

        public LongSize(long x, long y) {
            width = x;
            height = y;
        }

        @Override
        public String toString() {
            return "[" + width + ":" + height + "]";
        }
    }

    // Frame buffer format used with FrameInfo structure
    public static class FrameBuffer {
        public LongSize size;
        public Point origin;
        public int format;
        public int bitsPerPixel;
        public byte[] data;

        public FrameBuffer() {
            size = new LongSize();
            origin = new Point();
            format = 0;
        }
    }

    // Frame Info
    public static class FrameInfo {
        public int index;
        public Point offset;
        public FrameBuffer buffer;

        public FrameInfo() {
            buffer = new FrameBuffer();
        }
    }

    // FrameUpdate
    public static class FrameUpdate {
        public LongSize size;
        public Rect rect;
        public boolean dirty;
        public MonitorList monitors;
        public int count;

        public FrameUpdate() {
            monitors = new MonitorList();
            rect = new Rect();
            size = new LongSize();
        }

        /**
         * Replaces rect and the monitor list only; size, dirty and count keep their values.
         */
        public void update(CaptureProtos.ScreenUpdate ref) {
            CaptureProtos.Bounds rect = ref.getBounds();
            // Right and bottom are summed as longs before the cast, unlike toRect.
            long r = rect.getX() + rect.getWidth();
            long b = rect.getY() + rect.getHeight();
            this.rect = new Rect(rect.getX(), rect.getY(), (int) r, (int) b);
            int i;
            monitors = new MonitorList();
            // Monitors beyond the 17 slots are dropped.
            monitors.count = Math.min(ref.getMonitorCount(), monitors.monitors.length);
            for (i = 0; i < monitors.count; i++) {
                monitors.monitors[i] = new MonitorInfo(ref.getMonitor(i));
            }
        }
    }

    // 32-bit Capture Frame structure
    public static class CaptureFrame {
        // Frame index
        int index;
        // Frame rectangle
        Rect rect;
        // Clipping rectangle
        Rect clipRect;
        // PDU identifier
        int pduId;
        // Data size in bytes
        int dataSize;

        Bitmap bitmap;

        public CaptureFrame() {
            rect = new Rect();
            clipRect = new Rect();
        }
    }

    // PDU cache entry
    public static class PduCacheEntry {
        public int index;
        public int pduId;
        public int blockCount;
        public long timestamp;

        // blob cache info
        public int type1;
        public int dataSize1;
        public int type2;
        public int dataSize2;

        // pdu data
        public byte[] data;
        public byte[] payload;

        public CaptureProtos.PduCache source;

        public PduCacheEntry() {
        }

        /**
         * Resets only pduId, payload and timestamp; index, sizes and data stay.
         */
        public void clear() {
            pduId = 0;
            payload = null;
            timestamp = 0;
        }

        public PduCacheEntry(CaptureProtos.PduCache ref) {
            index = ref.getIndex();
            pduId = ref.getPduId();
            blockCount = ref.getBlobCount();
            // Reads blob 0 unconditionally, so the cache entry must hold at least one blob.
            type1 = ref.getBlob(0).getType().getNumber();
            dataSize1 = (int) ref.getBlob(0).getDataSize();
            source = ref;

            // Only the first two blobs are recorded; any further blobs are ignored.
            if (blockCount > 1) {
                type2 = ref.getBlob(1).getType().ordinal();
                dataSize2 = (int) ref.getBlob(1).getDataSize();
            }

            timestamp = System.currentTimeMillis();
        }

        /**
         * Refreshes the timestamp to the current time, leaving the rest of the entry unchanged.
         */
        public void touch() {
            timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "cache Index=" + index + " pduId=" + pduId + " dataSize1=" + dataSize1 + " type1=" + type1;
        }
    }

    // Block information
    public static class BlockInfo {
        public int blockPduId;
        public int blkIndex;
        public int pos;
        public int cacheIndex;
        public int dataSize;
        public int blockSize;
        public Rect rcBlock;

        @Override
        public String toString() {
            return "[blkIndex=" + blkIndex + " blockPduId=" + blockPduId + " pos=" + pos + " cacheIndex=" + cacheIndex + " rcBlock=" + rcBlock.toString() + "]";
        }

        public BlockInfo() {
            blockPduId = 0;
        }

        public BlockInfo(CaptureProtos.Block ref) {
            blkIndex = ref.getIndex();
            blockPduId = ref.getPduId();
            pos = ref.getPosition();
            cacheIndex = ref.getCacheIndex();
            dataSize = (int) ref.getDataSize();
            blockSize = (int) ref.getBlockSize();
            rcBlock = CaptureTypes.toRect(ref.getBounds());
        }
    }

    // Region info
    public static class RegionInfo {
        public int sequence;
        public int type;
        public int flags;
        public LongSize size;
        public Point origin;
        public Point position;

        public RegionInfo() {
        }

        public RegionInfo(CaptureProtos.Region ref) {
            sequence = (int) ref.getSequence();
            type = ref.getType();
            flags = ref.getFlags();
            CaptureProtos.Bounds rect = ref.getBounds();
            // When bounds is null, size and origin stay null while position is still set.
            if (rect != null) {
                this.size = new LongSize();
                size.width = rect.getWidth();
                size.height = rect.getHeight();
                this.origin = new Point();
                origin.x = rect.getX();
                origin.y = rect.getY();
            }
            position = new Point();
            position.x = ref.getPosition().getX();
            position.y = ref.getPosition().getY();
        }
    }
}
