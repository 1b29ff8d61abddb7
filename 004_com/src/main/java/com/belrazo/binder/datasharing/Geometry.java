/*
 * Plain data holders for a desktop-sharing session, with constructors that turn capture protocol
 * messages (bounds, monitors, blocks, regions, cache entries) into fields built on Android Rect
 * and Point. toRect turns an origin-plus-size box into a Rect with right and bottom edges, and
 * both MonitorInfo and BlockRecord build their rectangles through it. ScreenInfo.readFrom replaces
 * its whole monitor set on each call and caps the monitor count at the set's fixed array size.
 * CacheIndex stamps each entry with wall-clock time when it is built or refreshed, and reset
 * clears its PDU id, cached bytes and time.
 */
package com.belrazo.binder.datasharing;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.belrazo.binder.capture.CaptureProtos;

public class Geometry {

    public static class DesktopShareParams {
        public String serverAddr;

        public String dsId;
        public String rosterId;
        public String token;
        public boolean active;

        /**
         * The active flag is not part of this text.
         */
        @Override
        public String toString() {
            return "ServerAddr=" + serverAddr + " Token=" + token + " RosterId=" + rosterId + " DSId=" + dsId;
        }
    }

    /**
     * Right and bottom are found by adding size to origin, so x=10, y=20, width=100, height=50
     * gives Rect(10, 20, 110, 70). The additions are plain int sums and wrap on overflow.
     */
    public static Rect toRect(CaptureProtos.Bounds box) {
        int right = box.getX() + box.getWidth();
        int bottom = box.getY() + box.getHeight();
        return new Rect(box.getX(), box.getY(), right, bottom);
    }

    public static class MonitorInfo {
        public int monitorId;
        public String monitorName;
        public Rect rcMonitor;
        public int monitorState;
        public int monitorWidth;
        public String monitorDevice;
        public int monitorFlags;

        public MonitorInfo() {
            rcMonitor = new Rect();
        }

        /**
         * Only flags, id, name and a new Rect copied from the source are set here, so state, width
         * and device keep their defaults.
         */
        public MonitorInfo(MonitorInfo anotherInstance) {
            this.monitorFlags = anotherInstance.monitorFlags;
            this.monitorId = anotherInstance.monitorId;
            this.monitorName = anotherInstance.monitorName;
            this.rcMonitor = new Rect(anotherInstance.rcMonitor);
        }

        /**
         * Id, device name, flags and bounds come from the message; state, width and device keep
         * their defaults.
         */
        public MonitorInfo(CaptureProtos.Monitor srcMonitor) {
            monitorId = srcMonitor.getId();
            monitorName = srcMonitor.getDeviceName();
            monitorFlags = srcMonitor.getFlags();
            rcMonitor = toRect(srcMonitor.getBounds());
        }

        @Override
        public String toString() {
            return "[MonitorId=" + monitorId + " rcMonitor=" + rcMonitor.toString() + "]";
        }
    }

    /**
     * The array has a fixed 17 slots; monitorCount says how many leading slots are filled, and the
     * rest stay null.
     */
    public static class MonitorSet {
        int monitorCount;
        MonitorInfo[] monitors = new MonitorInfo[17];
    }

    /**
     * A general pair of longs: ScreenInfo uses it as a timestamp, and BlockUpdate stores a width
     * and height in it.
     */
    public static class LongPair {
        public LongPair() {

        }

        public LongPair(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long start;
        public long end;

        @Override
        public String toString() {
            return "[" + start + ":" + end + "]";
        }
    }


    public static class BlockRecord {

        public int blkIndex;
        public int blockPduId = 0;

        public int pos;
        public int cacheIndex;
        public int size;
        public int flags;
        public Rect rcBlock;

        @Override
        public String toString() {
            return "[blkIndex=" + blkIndex + " blockPduId=" + blockPduId + " pos=" + pos +
                    " cacheIndex=" + cacheIndex + " rcBlock=" + rcBlock.toString() + "]";
        }

        public BlockRecord() {

        }

        /**
         * The data size is narrowed with an int cast, so a value above Integer.MAX_VALUE wraps.
         */
        public BlockRecord(CaptureProtos.Block record) {
            blkIndex = record.getIndex();
            blockPduId = record.getPduId();
            pos = record.getPosition();
            cacheIndex = record.getCacheIndex();
            size = (int) record.getDataSize();
            flags = record.getFlags();
            rcBlock = Geometry.toRect(record.getBounds());

        }


    }

    public static class ScreenInfo {
        public Rect screenRect;
        public MonitorSet monitors = new MonitorSet();
        public int flags;
        public LongPair timestamp;
        public boolean fullScreen;

        public ScreenInfo() {
            screenRect = new Rect();
            timestamp = new LongPair();
        }

        // Copies the screen bounds and the monitor list from the protocol message.
        public void readFrom(CaptureProtos.ScreenUpdate screenInfo) {
            CaptureProtos.Bounds rect = screenInfo.getBounds();
            // The edges are summed here and cast to int for the Rect, the same origin-plus-size
            // rule that toRect uses.
            long right = rect.getX() + rect.getWidth();
            long bottom = rect.getY() + rect.getHeight();
            screenRect = new Rect(rect.getX(), rect.getY(), (int) right, (int) bottom);
            // A fresh set is made each time, so no monitor from an earlier update outlives a
            // shorter list. With 20 monitors in the message, the count becomes 17 and the last
            // three are dropped.
            monitors = new MonitorSet();
            monitors.monitorCount = Math.min(screenInfo.getMonitorCount(), monitors.monitors.length);
            for (int i = 0; i < monitors.monitorCount; i++) {
                monitors.monitors[i] = new MonitorInfo(screenInfo.getMonitor(i));
            }
        }
    }

    /**
     * Source and destination rectangles are created up front, so code that fills them in place
     * never meets null.
     */
    public static class Block {
        public Block() {
            srcRect = new Rect();
            dstRect = new Rect();
        }
        int index;
        Rect srcRect;
        Rect dstRect;
        int blockWidth;
        int blockHeight;
        Bitmap bitmap;
    }

    public static class BlockInfo {
        public BlockData block;
        public Point position;
        public int index;

        public BlockInfo() {
            block = new BlockData();
        }
    }

    public static class BlockData {
        public byte[] data;
        public Point origin;
        public LongPair range;
        public int width;
        public int height;

        public BlockData() {
            range = new LongPair();
            origin = new Point();
        }
    }

    public static class BlockUpdate {
        public int index;

        public LongPair range;
        public Point origin;
        public Point offset;


        public BlockUpdate() {
        }

        public int widthHint;
        public int heightHint;

        /**
         * Range.start holds the bounds' width and range.end its height, not a start and end.
         */
        public BlockUpdate(CaptureProtos.Region updateStructure) {
            widthHint = updateStructure.getWidthHint();
            heightHint = updateStructure.getHeightHint();
            index = updateStructure.getIndex();
            CaptureProtos.Bounds rect = updateStructure.getBounds();
            // When bounds are null, range and origin stay null, while offset is still filled from
            // the position.
            if (rect != null) {
                range = new LongPair();
                range.start = rect.getWidth();
                range.end = rect.getHeight();
                origin = new Point();
                origin.x = rect.getX();
                origin.y = rect.getY();
            }
            offset = new Point();
            offset.x = updateStructure.getPosition().getX();
            offset.y = updateStructure.getPosition().getY();
        }
    }

    public static class CacheIndex {
        public int index;
        public int pduId;
        public int dataSize;
        public int type;
        public int secondType;
        public int secondDataSize;
        public int count;
        public byte[] data;
        public byte[] cachedData;

        public long timestamp;

        public CaptureProtos.PduCache pdu;

        public CacheIndex() {

        }

        /**
         * Only the PDU id, cached bytes and time are cleared; index, sizes, types, data and pdu
         * keep their values.
         */
        public void reset() {
            pduId = 0;
            cachedData = null;
            timestamp = 0;
        }


        /**
         * Blob 0 is read without a check, so the message must carry at least one blob.
         */
        public CacheIndex(CaptureProtos.PduCache msg) {
            index = msg.getIndex();
            pduId = msg.getPduId();
            count = msg.getBlobCount();
            type = msg.getBlob(0).getType().getNumber();
            dataSize = (int) msg.getBlob(0).getDataSize();

            pdu = msg;

            if (count > 1) {
                // This type is stored as the enum's ordinal, while the first blob's type is stored
                // as its protocol number. When there is only one blob, both second fields stay 0.
                secondType = msg.getBlob(1).getType().ordinal();
                secondDataSize = (int) msg.getBlob(1).getDataSize();
            }
            timestamp = System.currentTimeMillis();
        }

        /**
         * Sets the same wall-clock stamp the constructor sets.
         */
        public void refreshTimestamp() {
            timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "cache Index=" + index + " pduId=" + pduId + " dataSize1=" + dataSize + " type1=" + type;
        }

    }

}
