/*
 * Declares the contract of a screen share source and the plain data it hands to listeners. Monitor
 * describes a shared screen by id and rectangle, MouseInfo pairs a pointer position with a monitor
 * id and an encoded cursor image, and ScreenShareStatus maps numeric codes to states. Data flows
 * out through OnDataEventListener as share, update, unshare and mouse events, while
 * OnLifeCycleEventListener reports that sharing stopped.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.belrazo.meetsdk.ScreenShareProvider;

import java.util.List;

public interface MxScreenShareProvider extends ScreenShareProvider {
    public interface OnLifeCycleEventListener {
        void onScreenShareStopped();
    }

    public interface OnDataEventListener {
        void onMonitorShared(Monitor mon, int[] pMonitorBuf);

        void onMonitorUpdated(Monitor mon, Rect updateRect, int[] scrnBuf);
	    
        void onMonitorUnShared(Monitor mon);
        
        void onMouseUpdate(MouseInfo mouseInfo);
    }    
    
    class MonitorBitmapData {
        public Monitor mon;
        public Bitmap bmp;
    }
	
    class Monitor{
        public String name;
        public int id;
        /**
         * Monitor rectangle in a shared coordinate space; the attendee view unions these and
         * offsets mouse positions by them.
         */
        public Rect rcMonitor;
        int bgColor;
        public String deviceName;
        public int deviceId;
        public int bitPixel;
    }

    class CursorInfo {
        public long cx;
        public long cy;
        public Point ptHotspot = new Point();
        public int nDataType;
        /**
         * Count of leading bytes in arrDataBits decoded as the cursor image; decoding happens only
         * when it is within the array's length.
         */
        public int nDataSize;
        public byte[] arrDataBits; //encoded cursor image
    }

    class MouseInfo{ //the mouse
        /**
         * Relative to the monitor named by monitorId.
         */
        public Point mousePos;
        public int monitorId;
        public CursorInfo cursor = new CursorInfo();
    }

    enum ScreenShareStatus{
        Stopped (0),
        Started (10),
        Paused (20),
        Resumed (25);

        private long mValue;

        private ScreenShareStatus(int value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }

        /**
         * Any code with no matching state falls back to Stopped, e.g. 15 gives Stopped.
         */
        public static ScreenShareStatus valueOf(long status) {
            for (ScreenShareStatus s : ScreenShareStatus.values())
                if (s.getValue() == status) return s;

            return ScreenShareStatus.Stopped;
        }
    }
    
    public void init();

    public void cleanup();
    
    public void refreshSharingInfo();
    
	/**
	 * The monitor view draws shared pixels into this bitmap; null or recycled means it is not
	 * ready yet.
	 */
	public Bitmap getMonitorBitmap();

    public ViewGroup createScreenShareView(Context context);

    public void setIgnoreViews(List<String> ignoreViews);

    public void setOnLifeCycleEventListener(OnLifeCycleEventListener onLifeCycleEventListener);

    public void setDataEventListener(OnDataEventListener dataEventListener);
}
