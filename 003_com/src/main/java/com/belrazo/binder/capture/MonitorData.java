package com.belrazo.binder.capture;

import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

public class MonitorData {
    /*
     * Description of the monitor device
     */
    public CaptureTypes.MonitorInfo screenInfo;

    /*
     * Pixels of the screen
     */
    private int[] pixels;
    /*
     * Color to clear screen
     */
    final int clearColor = 0xff585f61;

    public MonitorData(CaptureTypes.MonitorInfo info) {
        this.screenInfo = info;

        int size = info.rcMonitor.width() * info.rcMonitor.height();
        pixels = null;
        try {
            pixels = new int[size];
        } catch (Exception e) {
            System.gc();
        }

        Arrays.fill(this.pixels, clearColor);
    }

    public void setScreenInfo(CaptureTypes.MonitorInfo screenInfo) {
        this.screenInfo = new CaptureTypes.MonitorInfo(screenInfo);
        Arrays.fill(this.pixels, clearColor);
    }

    public int[] getPixels() {
        return pixels;
    }

    public boolean toGlobal(Rect rect) {
        rect.offset(screenInfo.rcMonitor.left, screenInfo.rcMonitor.top);
        return true;
    }

    public boolean toLocal(Rect rect) {
        rect.offset(-screenInfo.rcMonitor.left, -screenInfo.rcMonitor.top);
        return true;
    }

    public boolean updateScreen(final CaptureTypes.CaptureFrame screenData) {
        if(null == screenData) {
            Log.w("CMonitorData", "UpdateScreenData screenData is NULL");
            return false;
        }

        if(null == screenData.bitmap) {
            Log.w("CMonitorData", "UpdateScreenData screenData.bmpScreen is NULL");
            return false;
        }

        int w = screenData.bitmap.getWidth(), h = screenData.bitmap.getHeight();
        if(null == pixels || pixels.length < w * h) {
            pixels = new int[w*h];
        }

        if (!screenData.bitmap.isRecycled()) {
            screenData.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        } else {
            Log.w("CMonitorData", "UpdateScreenData screenData.bmpScreen is recycled");
            return false;
        }

        return true;
    }

    public boolean writeRegion(int[] buffer, Rect rect) {
        if (null == buffer) {
            return false;
        }

        int copyLenth = 0;
        copyLenth = copyRegion(buffer, rect, pixels, screenInfo.rcMonitor, 32);

        return copyLenth > 0;
    }

    /*
     * Copies the rows of drawBuffer into imageBuffer at the position of drawArea
     */
    public int copyRegion(int[] drawBuffer, Rect drawArea, int[] imageBuffer, Rect imageArea, int bitsPerPixel) {
        if (null == drawBuffer || null == drawArea || null == imageBuffer || null == imageArea || bitsPerPixel != 32)
            return 0;

        int copyLenth = 0;

        int srcWidth = drawArea.width(), srcHeight = drawArea.height();
        int dstBufferWidth = imageArea.width();
        int dstBufferHeight = imageArea.height();

        int index, dstIndex;

        if(drawArea.left >= 0 && drawArea.top >= 0 && srcWidth >= 0 && srcHeight >= 0
                && drawArea.right <= dstBufferWidth && drawArea.bottom <= dstBufferHeight
                && drawArea.left < dstBufferWidth
                && (long) srcWidth * srcHeight <= drawBuffer.length
                && (long) drawArea.bottom * dstBufferWidth <= imageBuffer.length)
        {
            dstIndex = (drawArea.top * dstBufferWidth + drawArea.left);
            index = 0;

            for (int i = (drawArea.top); i < drawArea.bottom; i++)
            {
                System.arraycopy(drawBuffer, index, imageBuffer, dstIndex, srcWidth);

                index += srcWidth;
                dstIndex += dstBufferWidth;
            }

            copyLenth += srcWidth * srcHeight;

        }

        return copyLenth;
    }

}
