/*
 * Defines shared constants and mutable data holders for desktop sharing: session configuration,
 * monitors, cursor and mouse state, overall sharing info, cache entries and screen blocks. Several
 * holders have constructors that copy from Dsdef objects, narrowing numeric fields to int. Those
 * constructors turn x/y/width/height rectangles into Android Rect edges through newRect. SetDSInfo
 * builds the monitor list from a native sharing-info object, capped by the fixed array size.
 * Blocks and mouse info point at a cache entry by its index and pdu id, and cache entries carry a
 * millisecond timestamp that touch refreshes.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class DSDefines {
    /**
     * MX_MONITORSINFO and MX_APPLICATIONSINFO size their arrays one slot larger than these limits.
     */
    public final static int DSKE_MAX_MONITORS_SUPPORT = 16;
    public final static int DSKE_MAX_APPLICATIONS_SUPPORT = 64;
    public final static int DSKE_CAPTURE_MODE_KEYFRAME = 2;
    public final static int DSKE_CAPTURE_MODE_COMPACT = 1;
    public final static int DEFAULT_DS_GRIDDEFAULT_WIDTH  = 128;
    public final static int DEFAULT_DS_GRIDDEFAULT_HEIGHT = 128;
    public final static int DS_DATA_TYPE_JPEG = 10;

    public final static int DEFAULT_BLOCK_SIZE = 1024 * 16;
    public final static int DEFAULT_JPEGBUF_SIZE = 1024 * 16;

    /**
     * Turns an origin-plus-size rectangle into edge coordinates, so x=10, y=20, width=100,
     * height=50 gives Rect(10, 20, 110, 70). Each value is cast to int before the addition.
     */
    public static Rect newRect(Dsdef.DsRect nativeRect) {
        int left =   (int)nativeRect.getX();
        int top =    (int)nativeRect.getY();
        int right =  (int)nativeRect.getX() + (int)nativeRect.getWidth();
        int bottom = (int)nativeRect.getY() + (int)nativeRect.getHeight();
        return new Rect(left, top, right, bottom);
    }

    public static class MXDesktopSharingConfig {
        /*host name or ip address string*/
        public String mServerIp;
        /*token string*/
        public String mToken;
        //ID string of roster
        public String mRosterId;
        //true if acting as a presenter, false if acting as a viewer
        public boolean isPresenter;
        //DesktopSharing ID
        public String mDsID;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ServerAddr=");
            sb.append(mServerIp);
            sb.append(" Token=");
            sb.append(mToken);
            sb.append(" rosterId=");
            sb.append(mRosterId);
            sb.append(" dsId=");
            sb.append(mDsID);
            return sb.toString();
        }

        public MXDesktopSharingConfig() {}

        /**
         * Always starts in the viewer role; a caller that presents must set isPresenter
         * afterwards.
         */
        public MXDesktopSharingConfig(String ip, String token, String rosterId, String dsID) {
            mServerIp = ip;
            mToken = token;
            mRosterId = rosterId;
            mDsID = dsID;
            isPresenter = false;
        }
    };



   public static class MX_DESKTOPSHARINGCONFIG {
        public String ServerAddr;   /*host name or ip address string*/
        public int Port;            /*port number*/
        public String Token;        /*token string*/
        public String RosterId;     /*ID string of roster*/
        public boolean IsPresenter; /*true if acting as a presenter, false if acting as a viewer*/
        public String DSId;         /*DesktopSharing ID*/

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ServerAddr=");
            sb.append(ServerAddr);
            sb.append(" Token=");
            sb.append(Token);
            sb.append(" RosterId=");
            sb.append(RosterId);
            sb.append(" DSId=");
            sb.append(DSId);
            return sb.toString();
        }
    };

    public static class MX_MONITOR {
        public int MonitorId;
        public String MonitorName;   /*monitor name */
        public Rect rcMonitor;/*rect of monitor */
        public int bitsPixel; /*color quality:bit color count*/
        public int DeviceId;
        public String DeviceName; /*monitor device name */
        public int backgroundColor;

        public MX_MONITOR() {
            rcMonitor = new Rect();
        }

        /**
         * Copies only the id, name, bit depth and rectangle, so DeviceId, DeviceName and
         * backgroundColor keep their defaults of 0 or null.
         */
        public MX_MONITOR(Dsdef.DsMonitor m) {
            MonitorId = (int)m.getMonitorId();
            MonitorName = m.getMonitorName();
            bitsPixel = (int)m.getBitsPixel();
            rcMonitor = newRect(m.getRect());
        }

        /**
         * Builds a new Rect from the source's rectangle, so later edits to either monitor's
         * rectangle do not reach the other. Device fields and backgroundColor are not copied.
         */
        public MX_MONITOR(MX_MONITOR src) {
            MonitorId = src.MonitorId;
            MonitorName = src.MonitorName;
            bitsPixel = src.bitsPixel;
            rcMonitor = new Rect(src.rcMonitor);
        }

        /**
         * Empties the existing Rect in place rather than replacing it, so a reference to rcMonitor
         * held elsewhere sees the zeroed bounds. backgroundColor is left as is.
         */
        public void clear() {
            MonitorId = 0;
            MonitorName = null;
            bitsPixel = 0;
            rcMonitor.setEmpty();
            DeviceId = 0;
            DeviceName = null;
        }
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[MonitorId=");
            sb.append(MonitorId);
            sb.append(" rcMonitor=");
            sb.append(rcMonitor.toString());
            sb.append("]");
            return sb.toString();
        }
    }
    /*info about monitors:*/
    public static class MX_MONITORSINFO {
        int monitorCount;
        MX_MONITOR[] monitors;

        public MX_MONITORSINFO() {
            // Holds up to 17 entries. Slots past monitorCount stay null.
            monitors = new MX_MONITOR[DSKE_MAX_MONITORS_SUPPORT + 1];
        }
    }

    /*info about applications:*/
    public static class MX_APPLICATION {
    }
    public static class MX_APPLICATIONSINFO {
        MX_APPLICATION[] applications;
        public MX_APPLICATIONSINFO() {
            applications = new MX_APPLICATION[DSKE_MAX_APPLICATIONS_SUPPORT+1];
        }
    }


    /**
     * Width and height are held as long even where the values come from int casts, as in
     * MouseInfo.
     */
    public static class Size {
        public long cx;
        public long cy;

        public Size() {}

        public Size(long width, long height) {
            cx = width;
            cy = height;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(cx);
            sb.append(":");
            sb.append(cy);
            sb.append("]");
            return  sb.toString();
        }
    }

    /*mouse cursor info*/
    public static class MX_CURSORINFO {
        public Size szSize;
        public Point ptHotSpot;
        public int nDataType;
        public int nDataSize;
        /**
         * Stays null until assigned; nDataSize is kept separately from the array.
         */
        public byte [] pDataBits;
        public MX_CURSORINFO() {
            szSize = new Size();
            ptHotSpot = new Point();
        }
    }

    /*mouse info struct*/
    public static class MX_MOUSEINFO {
        public int monitorId;
        /**
         * Not allocated by the constructor, so it is null until a caller assigns a Point.
         */
        public Point mousePoint;
        public MX_CURSORINFO cursorInfo;
        public MX_MOUSEINFO() {
            cursorInfo = new MX_CURSORINFO();
        }
    }

    /*sharing info*/
    public static class DSKE_DU_SHARINGINFO {
        public MX_MONITORSINFO Monitors;
        public MX_APPLICATIONSINFO Applications;
        public int captureMode; //DSKE_CAPTURE_MODE_COMPACT | DSKE_CAPTURE_MODE_KEYFRAME
        public Rect rcAllSharedMonitors; /* bounds covering all shared monitors*/
        public boolean isDesktopSharing; //Is desktop sharing now?
        public Size szBlockSize;

        public DSKE_DU_SHARINGINFO() {
            Monitors = new MX_MONITORSINFO();
            rcAllSharedMonitors = new Rect();
            szBlockSize = new Size();
        }

        /**
         * Replaces Monitors with a new object on each call, so an MX_MONITORSINFO held from an
         * earlier call is not updated. captureMode, isDesktopSharing, szBlockSize and Applications
         * are not touched here.
         */
        public void SetDSInfo(Dsdef.DsSharingInfo nativeDSInfo) {
            Dsdef.DsRect dsRect = nativeDSInfo.getRect();
            // The right and bottom edges are summed before the cast to int, unlike newRect, which
            // casts each part first.
            long right = dsRect.getX() + dsRect.getWidth();
            long bottom = dsRect.getY() + dsRect.getHeight();

            rcAllSharedMonitors = new Rect((int)dsRect.getX(), (int)dsRect.getY(),
                    (int)right, (int)bottom);

            Monitors = new MX_MONITORSINFO();
            // Caps the count at the array length of 17. If the native side reports 20 monitors,
            // only the first 17 are converted and the rest are dropped.
            Monitors.monitorCount = Math.min(nativeDSInfo.getMonitorsCount(),
                    Monitors.monitors.length);
            for (int i=0; i<Monitors.monitorCount; i++) {
                Monitors.monitors[i] = new MX_MONITOR(nativeDSInfo.getMonitors(i));
            }
        }
    }

    /*shared screen data*/
    public static class DSKE_DU_SCREENDATA {
        int monitorId;
        /**
         * Both rectangles start empty, and every field has package access only.
         */
        Rect rcSource = new Rect();
        Rect rcDest = new Rect();
        int width;
        int height;
        Bitmap bitmap;
    }

    public static class DS_MOUSEEVENT {

    }

    public static class DS_COMMAND {
    }

    public static class Cache {
        public int cacheIndex; //cache index
        public int cachePduId;
        public int cacheDataCnt;
        public int cacheType1;
        public int dataSize1;
        public int cacheType2;
        public int dataSize2;
        public byte[] buf1;
        public byte[] buf2;
        public byte[] md5;
        /**
         * Set to the current time at construction and by touch, and reset to 0 by makeResuable.
         */
        public long time; //cached timestamp in milliseconds
        public Dsdef.DsCache dsCache;

        public Cache() {
        }

        /**
         * Clears the pdu id, digest and timestamp but keeps cacheIndex, the sizes and both
         * buffers, so the slot can take new content under the same index.
         */
        public void makeResuable() {
            cachePduId = 0;
            md5 = null;
            time = 0;
        }

        /**
         * Reads the first cache-data entry without checking cacheDataCnt, so the block is expected
         * to hold at least one entry. The second type and size are read only when there are two or
         * more entries, and otherwise stay 0.
         */
        public Cache(Dsdef.DsCache block) {
            cacheIndex = (int)block.getIndex();
            cachePduId = (int)block.getPduId();
            cacheDataCnt = block.getCacheDataCount();
            cacheType1 = block.getCacheData(0).getType().getNumber();
            dataSize1 = (int)block.getCacheData(0).getDataSize();

            // Keeps a reference to the source object alongside the copied fields.
            dsCache = block;

            if(cacheDataCnt > 1) {
                cacheType2 = block.getCacheData(1).getType().ordinal();
                dataSize2 = (int)block.getCacheData(1).getDataSize();
            }
            time = System.currentTimeMillis();
        }

        public void touch() {
            time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("cache ");
            sb.append("Index=");
            sb.append(cacheIndex);
            sb.append(" pduId=");
            sb.append(cachePduId);
            sb.append(" dataSize1=");
            sb.append(dataSize1);
            sb.append(" type1=");
            sb.append(cacheType1);

            return sb.toString();
        }
    }

    public static class Block {
        public int blockIndex;
        public int blockPduId;
        public int blockPostion;
        /**
         * Together with cachePduId, this identifies the Cache entry the block's data belongs to.
         */
        public int cacheIndex; //cache index which the block is located in
        public int cachePduId; //cache pduid which the block is located in
        public int monitorId;
        public Rect rcBlock;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[blkIndex=");
            sb.append(blockIndex);
            sb.append(" blockPduId=");
            sb.append(blockPduId);
            sb.append(" pos=");
            sb.append(blockPostion);
            sb.append(" cacheIndex=");
            sb.append(cacheIndex);
            sb.append(" rcBlock=");
            sb.append(rcBlock.toString());
            sb.append("]");
            return  sb.toString();
        }

        public Block() {
            blockPduId = 0;
        }

        /**
         * Takes origin and size and stores edges, so left=0, top=128, width=128, height=128 gives
         * Rect(0, 128, 128, 256).
         */
        public Block(int blkIndex, int pduId, int pos, int cIndex, int cPduId, int monId, int left, int top, int width, int height) {
            blockIndex = blkIndex;
            blockPduId = pduId;
            blockPostion = pos;
            cacheIndex = cIndex;
            cachePduId = cPduId;
            monitorId = monId;
            rcBlock = new Rect(left, top, left + width, top + height);
        }

        public Block(Dsdef.DsBlock block) {
            blockIndex = (int)block.getIndex();
            blockPduId = (int)block.getPduId();
            blockPostion = (int)block.getPosition();
            cacheIndex = (int)block.getCacheIndex();
            cachePduId = (int)block.getCachePduId();
            monitorId = (int)block.getMonitorId();
            // Converts with the shared newRect, so the block gets the same edge layout as the
            // monitors.
            rcBlock = newRect(block.getRect());
        }
    }

    public static class MouseInfo {
        public int monitorId;
        public Point mousePoint;
        public Size cursorSize;
        public Point cursorHotSpot;
        public int cacheIndex; //cache index which the cache is located in
        public int cachePduId; //cache pdu id which the cache is located in
        public MouseInfo() {

        }

        /**
         * The rectangle carries both the cursor size and the mouse position.
         */
        public MouseInfo(Dsdef.DsMouseInfo dsMouseInfo) {
            cacheIndex = (int)dsMouseInfo.getCacheIndex();
            cachePduId = (int)dsMouseInfo.getCachePduId();
            monitorId = (int)dsMouseInfo.getMonitorId();

            Dsdef.DsRect dsRect = dsMouseInfo.getRect();
            // When there is no rectangle, cursorSize and mousePoint stay null, and only the cache
            // reference, monitor id and hotspot are set.
            if (dsRect != null) {
                cursorSize = new Size();
                cursorSize.cx = (int)dsRect.getWidth();
                cursorSize.cy = (int)dsRect.getHeight();
                mousePoint = new Point();
                mousePoint.x = (int)dsRect.getX();
                mousePoint.y = (int)dsRect.getY();
            }
            cursorHotSpot = new Point();
            // The hotspot is read on every call, with no null check like the one used for the
            // rectangle.
            cursorHotSpot.x = (int)dsMouseInfo.getHotspot().getX();
            cursorHotSpot.y = (int)dsMouseInfo.getHotspot().getY();
        }
    }
};
