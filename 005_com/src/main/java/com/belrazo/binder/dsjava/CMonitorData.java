package com.belrazo.binder.dsjava;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

/**
 * Holds one monitor's rectangle and a row-major ARGB int pixel buffer with one entry per pixel of
 * that rectangle.
 */
public class CMonitorData {
	public DSDefines.MX_MONITOR m_Monitor;    
	private int[] screenData;  

    final int backgroundColor = 0xFF585F61;
    
    public CMonitorData (DSDefines.MX_MONITOR monitor) {
        m_Monitor = monitor;
        // For example, a 1280×800 monitor gives 1,024,000 ints, about 4 MB.
        int screenDataSize = m_Monitor.rcMonitor.width() * m_Monitor.rcMonitor.height();
        screenData = null;
        try {
            screenData = new int[screenDataSize];
        } catch (Exception e) {
            System.gc();
        }

        Arrays.fill(screenData, backgroundColor);   
    }

    /**
     * Copies the monitor description and refills the existing buffer. The buffer keeps its current
     * length; only UpdateScreenData grows it.
     */
    public void update(DSDefines.MX_MONITOR monitor) {
        m_Monitor = new DSDefines.MX_MONITOR(monitor);
        Arrays.fill(screenData, backgroundColor);
    }

    public void releaseScreenData() {
        screenData = null;
        System.gc();
    }

    public int[] GetScreenDataAsInt () {
        return screenData;  
    }

    public boolean ScreenToMonitor (Rect rect) {
    	rect.offset(m_Monitor.rcMonitor.left, m_Monitor.rcMonitor.top);
        return true;
    }

    /**
     * Makes a screen point monitor-relative by subtracting the monitor's top-left. For example, a
     * monitor at (100,50) turns (130,70) into (30,20). Always returns true.
     */
    public boolean ScreenToMonitor (Point pt) {
    	pt.x -= m_Monitor.rcMonitor.left;
    	pt.y -= m_Monitor.rcMonitor.top;
        return true;
    }

    /**
     * Inverse of the Point form of ScreenToMonitor: adds the monitor's top-left back. Always
     * returns true.
     */
    public boolean MonitorToScreen (Point pt) {
    	pt.x += m_Monitor.rcMonitor.left;
    	pt.y += m_Monitor.rcMonitor.top;
        return true;
    }

    public boolean MonitorToScreen (Rect rect) {
        rect.offset(-m_Monitor.rcMonitor.left, -m_Monitor.rcMonitor.top);
        return true;
    }
    
    /**
     * Copies the bitmap's pixels into the buffer with a row stride equal to the bitmap width.
     * Returns false for null data, a null bitmap or a recycled bitmap.
     */
    public boolean UpdateScreenData(DSDefines.DSKE_DU_SCREENDATA screenData) {
        if (screenData == null) {
            Log.w("CMonitorData", "UpdateScreenData screenData is NULL");
            return false;
        }
        if (screenData.bitmap == null) {
            Log.w("CMonitorData", "UpdateScreenData screenData.bmpScreen is NULL");
            return false;
        }

        int bmpWidth = screenData.bitmap.getWidth();
        int bmpHeight = screenData.bitmap.getHeight();
        // The buffer is only reallocated when it is too small. A larger buffer is reused, so
        // entries past width×height keep their earlier pixels.
        if (this.screenData == null || this.screenData.length < bmpWidth*bmpHeight) {
            this.screenData = new int[bmpWidth*bmpHeight];
        }

        if (!screenData.bitmap.isRecycled()) {
            screenData.bitmap.getPixels(this.screenData, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            return true;
        }
        else{
            Log.w("CMonitorData", "UpdateScreenData screenData.bmpScreen is recycled");
            return false;
        }
    }    
    
    /**
     * Writes a packed block into this monitor's buffer at blockRect's position. Returns false on
     * null data or when nothing was copied.
     */
    public boolean UpdateBlockData(int[] blockData, Rect blockRect) {
        if (blockData == null) {
            return false;
        }
        
        if (ConvertBuffer2RECT(blockData, blockRect, this.screenData, m_Monitor.rcMonitor, 32) <= 0){
            return false;
        }

        return true;
    }    

    /**
     * Copies a tightly packed 32-bit source block into a destination whose row stride is rcDst's
     * width. Returns the pixel count copied, or 0 for null input, a depth other than 32, or a
     * block starting right of or ending below the destination.
     */
    public int ConvertBuffer2RECT(int[] pSrcData,
                                  Rect rcSrc,
                                  int[] pDstData,
                                  Rect rcDst,
                                  int uiBitsPerPixel) {
        if ((pSrcData == null) || (rcSrc == null) || (pDstData == null) || (rcDst == null) || (uiBitsPerPixel != 32)) {
            return 0;
        }
        
        int dstWidth = rcDst.width();
        int dstHeight = rcDst.height();

        int uiSrcWidth = rcSrc.width();
        int uiSrcHeight = rcSrc.height();

        if (rcSrc.bottom > dstHeight || rcSrc.left >= dstWidth) {
            return 0;
        }

        // copy the source block line by line into the destination buffer
        int pDst = rcSrc.top*dstWidth + rcSrc.left;
        int pSrc = 0;
        // Each row advances the source by the block width and the destination by the full row
        // width. For example, with width 1280 and a block at left 128, top 256, copying starts at
        // index 256×1280+128 = 327,808.
        for (int i = rcSrc.top; i < rcSrc.bottom; ++i){
            System.arraycopy(pSrcData, pSrc, pDstData, pDst, uiSrcWidth);
            pSrc += uiSrcWidth;
            pDst += dstWidth;
        }
        return uiSrcWidth*uiSrcHeight;
    }
}
