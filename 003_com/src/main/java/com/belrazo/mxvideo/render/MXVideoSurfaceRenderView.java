/*
 * Draws video frames supplied as raw RGB_565 bytes onto a SurfaceView. createByteBuffer allocates
 * a direct buffer and a matching bitmap. A Timer started in surfaceCreated posts a draw to the
 * main looper every mDrawInterval milliseconds. Each draw copies the buffer into the bitmap and
 * scales it onto the surface, cropping or letterboxing as calcSourceRect decides. A read-write
 * lock, taken only in write mode, keeps buffer replacement and drawing from overlapping. The owner
 * container is informed on attach, detach, size change and first render. surfaceChanged must
 * supply the surface size before a draw can succeed.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MXVideoSurfaceRenderView extends SurfaceView implements
        SurfaceHolder.Callback {
    private final static String TAG = MXVideoSurfaceRenderView.class.getSimpleName();

    private boolean mSurfaceCreated;

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer;

    private SurfaceHolder mDrawSurfaceHolder;
    private Rect mCanvasRect;
    private Rect mVideoRect;

    private ViewGroup mOwnerView;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Reentrant, so createByteBuffer can call releaseBuffer while already holding the write lock.
     */
    private ReentrantReadWriteLock mBufLock = new ReentrantReadWriteLock();

    private Timer mDrawTimer;
    private Handler mDrawHandle;
    /**
     * Set when a new buffer is created and cleared by the next draw after it notifies the
     * container of the new size.
     */
    private boolean mIsVideoSizeChanged;
    /**
     * Reset with every new buffer, so the container's first-render signal fires once per buffer.
     */
    private boolean mIsFirstTimeRender;

    /**
     * Period in milliseconds between draw requests posted by the timer.
     */
    private int mDrawInterval = 50; //default: 20 fps
    /**
     * Running average of draw time in ms. Each draw sets it to (previous + latest) / 2, so 10 then
     * 30 gives 20.
     */
    private long mAvgDrawTick = 0;

    /**
     * nativeHandle is only logged. With a non-null owner, the view attaches itself, which adds it
     * into an MXVideoSurfaceContainerView owner.
     */
    public static MXVideoSurfaceRenderView createRender(Context context, int nativeHandle, Object ownerObject) {
        Log.d(TAG, "createRender nativeHandle=" + nativeHandle + " ownerView=" + ownerObject);

        MXVideoSurfaceRenderView renderView = new MXVideoSurfaceRenderView(context);

        if (renderView != null && ownerObject != null) {
            renderView.attachToContainer((ViewGroup)ownerObject);
        }

        return renderView;
    }

    public MXVideoSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private MXVideoSurfaceRenderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getHolder( ).addCallback( this );

        mIsVideoSizeChanged = false;
        mIsFirstTimeRender = true;
        // Lower the frame rate on weaker devices
        mDrawInterval = 50;
        // Two or fewer cores gives 150 ms (about 6.7 fps). A CPU frequency reading under the
        // threshold gives 100 ms (10 fps). Anything else keeps 50 ms.
        if (MXCPUMemoryUtil.getNumCores() <= 2) {
            mDrawInterval = 150;
        } else if (MXCPUMemoryUtil.getCpuFrequence() < 1400000){
            mDrawInterval = 100;
        }
    }

    public boolean drawByteBuffer() {
        return true;
    }

    public void attachToContainer(ViewGroup ownerView) {
        Log.d(TAG, "attachToContainer");
        mOwnerView = ownerView;

        Log.d(TAG, "OwnerView size=" + mOwnerView.getWidth() + ":" + mOwnerView.getHeight());

        if (mOwnerView instanceof MXVideoSurfaceContainerView) {
            ((MXVideoSurfaceContainerView)mOwnerView).addRenderView(this);
        }
    }

    public void deattchFromContainer() {
        Log.d(TAG, "deattchFromContainer");
        if (mOwnerView instanceof MXVideoSurfaceContainerView) {
            ((MXVideoSurfaceContainerView)mOwnerView).removeRenderView(this);
        }

        mOwnerView = null;
    }

    public void releaseView() {
        Log.d(TAG, "releaseView");
        releaseViewInUIThread();
    }

    private void releaseViewInUIThread() {
        // Clearing the flag and stopping the timer before freeing buffers means no new draw is
        // scheduled against memory that is about to be recycled.
        mSurfaceCreated = false;

        stopDrawTimer();

        releaseBuffer();

        Log.d(TAG, "releaseViewInUIThread start deattach");
        deattchFromContainer();

        Log.d(TAG, "releaseViewInUIThread end deattach");
    }

    /**
     * Recycles the bitmap under the write lock so no draw is copying into it meanwhile. Both
     * references are nulled so later draws return false at the null-buffer check.
     */
    public void releaseBuffer() {
        try {
            mBufLock.writeLock( ).lock();
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
            }
            mBitmap = null;
            mByteBuffer = null;
        } catch (Throwable e) {
            e.printStackTrace( );
        } finally {
            mBufLock.writeLock( ).unlock( );
        }
    }

    public ByteBuffer createByteBuffer( int width, int height) {
        Log.d(TAG, "createByteBuffer width=" + width + " height=" + height);
        try {
            mBufLock.writeLock( ).lock( );
            // The old bitmap is recycled before the new one is made, so the two never coexist in
            // memory.
            releaseBuffer();
            createBitmap(width, height);
            // RGB_565: 2 bytes per pixel
            mByteBuffer = ByteBuffer.allocateDirect( width * height * 2 );
            // Nulling the rect makes the next draw rebuild both source and target rects for the
            // new bitmap size.
            mCanvasRect = null;
            mIsFirstTimeRender = true;
            Log.d(TAG, "createByteBuffer mByteBuffer size=" + mByteBuffer.array( ).length
                + " bitmapSize=" + mBitmap.getByteCount());
        } catch (Throwable e) {
            e.printStackTrace( );
        } finally {
            mBufLock.writeLock( ).unlock( );
        }

        // Set after the lock is released. The next draw reports the new bitmap size to the
        // container.
        mIsVideoSizeChanged = true;
        return mByteBuffer;
    }

    public boolean drawByteBufferUIThread() {
        Canvas canvas = null;
        SurfaceHolder lockedHolder = null;
        long time1 = System.currentTimeMillis();
        // The write lock is held for the entire copy and draw, so createByteBuffer and
        // releaseBuffer block until this frame is posted.
        mBufLock.writeLock( ).lock( );
        try {
            if (mIsVideoSizeChanged) {
                if (mOwnerView instanceof MXVideoSurfaceContainerView) {
                    ((MXVideoSurfaceContainerView)mOwnerView).onVideoSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
                }
                mIsVideoSizeChanged = false;
            }

            if (mByteBuffer == null) {

                return false;
            }
            // Copying starts from the buffer's current position, so it is rewound to 0 before each
            // frame.
            mByteBuffer.rewind();
            mBitmap.copyPixelsFromBuffer( mByteBuffer );

            // The bitmap has already been updated at this point. Without a surface, only the
            // on-screen draw is skipped.
            if (null == mDrawSurfaceHolder || !mSurfaceCreated) {
                Log.e(TAG, "drawByteBufferUIThread surfaceHolder is NULL!");
                return false;
            }

            // Rebuilt only after createByteBuffer reset it. Otherwise the rects computed earlier
            // by surfaceChanged are reused.
            if (mCanvasRect == null) {
                mVideoRect = new Rect();
                mVideoRect.left = 0;
                mVideoRect.right = mBitmap.getWidth();
                mVideoRect.top = 0;
                mVideoRect.bottom = mBitmap.getHeight();

                mCanvasRect = new Rect();
                mCanvasRect.left = 0;
                mCanvasRect.right = mSurfaceWidth;
                mCanvasRect.bottom = mSurfaceHeight;
                calcSourceRect(mVideoRect, mCanvasRect);
            }

            lockedHolder = mDrawSurfaceHolder;
            canvas = lockedHolder.lockCanvas();

            if (canvas != null && mBitmap != null) {
                // Only a container owner is told that rendering started.
                if (mIsFirstTimeRender && mOwnerView instanceof MXVideoSurfaceContainerView) {
                    ((MXVideoSurfaceContainerView)mOwnerView).onVideoRenderStarted();
                    mIsFirstTimeRender = false;
                }
                // Fills the whole canvas opaquely first, so letterbox margins left by a centred
                // rect do not show older content.
                canvas.drawARGB(0xff, 0x0a, 0x09, 0x08);

                canvas.drawBitmap( mBitmap, mVideoRect, mCanvasRect, null );
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "drawByteBufferUIThread exception=" + e.getMessage());
            e.printStackTrace();
            // Any failure stops drawing until surfaceCreated starts a new timer. A canvas that
            // was already locked is still posted in finally.
            mDrawSurfaceHolder = null;
            mDrawTimer.cancel();
            return false;
        }
        finally {
            if (canvas != null && lockedHolder != null)
                lockedHolder.unlockCanvasAndPost(canvas);
            canvas = null;
            mBufLock.writeLock( ).unlock( );
            // Draw time includes waiting for the lock and posting the canvas.
            long tDiff = System.currentTimeMillis() - time1;
            mAvgDrawTick += tDiff;
            mAvgDrawTick /= 2;

            if (tDiff >= 20) {
                Log.w(TAG, "drawByteBufferUIThread tickTake=" + tDiff +
                        " mDrawInterval=" + mDrawInterval + " mAvgDrawTick=" + mAvgDrawTick);
            }
        }

        return true;
    }

    private void drawBlackScreen() {
        if (mDrawSurfaceHolder == null)
            return;
        Canvas canvas = null;
        try {
            canvas = mDrawSurfaceHolder.lockCanvas();
            if (canvas != null)
                canvas.drawARGB(0xff, 0x00, 0x00, 0x00);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                mDrawSurfaceHolder.unlockCanvasAndPost(canvas);
            canvas = null;
        }
    }

    /**
     * Chooses source and destination rects, cropping when video and surface share an orientation
     * and fitting otherwise. Example: a 640x480 video (1.33) on a 1280x600 surface (2.13) is both
     * landscape, so it is cropped to rows 90-390 and stretched across the full surface.
     */
    private void calcSourceRect(Rect targetVideoRect, Rect targetCanvasRect) {
        if (mBitmap == null)
            return;
        int srcWidth = mBitmap.getWidth();
        int srcHeight = mBitmap.getHeight();
        float ratioWH = srcWidth * 1.0f / srcHeight;
        float ratioWHCanvas = mSurfaceWidth * 1.0f / mSurfaceHeight;
        Log.d(TAG, "ratioWHCanvas=" + ratioWHCanvas + " ratioWHSrcVideo=" + ratioWH +
                " mSurfaceWidth=" + mSurfaceWidth + " mSurfaceHeight=" + mSurfaceHeight);
        targetVideoRect.left = 0;
        targetVideoRect.top = 0;
        targetVideoRect.right = srcWidth;
        targetVideoRect.bottom = srcHeight;
        targetCanvasRect.left = 0;
        targetCanvasRect.top = 0;
        targetCanvasRect.right = mSurfaceWidth;
        targetCanvasRect.bottom = mSurfaceHeight;

        // Exact float equality: identical ratios draw the whole bitmap onto the whole surface.
        if (ratioWHCanvas == ratioWH) {
            Log.d(TAG, "targetCanvasRect=" + targetCanvasRect + " targetVideoRect=" + targetVideoRect);
            return;
        }

        // Same orientation: crop the video to fill the surface; otherwise fit it centered
        if (ratioWHCanvas >= 1.0f) {
            if (ratioWH >= 1.0f) {
                setVideoOffsetForFullScreen(targetVideoRect, ratioWH, ratioWHCanvas);

                targetCanvasRect.left   = 0;
                targetCanvasRect.right  = mSurfaceWidth;
                targetCanvasRect.top    = 0;
                targetCanvasRect.bottom = mSurfaceHeight;

            } else {
                setCanvasOffsetForCenterScreen(targetCanvasRect);
            }

        } else {

            if (ratioWH < 1.0f) {
                setVideoOffsetForFullScreen(targetVideoRect, ratioWH, ratioWHCanvas);

                targetCanvasRect.left   = 0;
                targetCanvasRect.right  = mSurfaceWidth;
                targetCanvasRect.top    = 0;
                targetCanvasRect.bottom = mSurfaceHeight;

            } else {
                setCanvasOffsetForCenterScreen(targetCanvasRect);
            }
        }
        Log.d(TAG, "Final targetCanvasRect=" + targetCanvasRect + " targetVideoRect=" + targetVideoRect);
    }

    /**
     * Scales by the smaller of the two factors and centres the result. A 480x640 video on 1280x720
     * scales by min(2.67, 1.125) = 1.125 to 540x720, placed at left 370, right 910.
     */
    private void setCanvasOffsetForCenterScreen(Rect targetCanvasRect)
    {
        int srcWidth = mBitmap.getWidth();
        int srcHeight = mBitmap.getHeight();
        float scaleWCanvas = mSurfaceWidth * 1.0f / srcWidth;
        float scaleHCanvas = mSurfaceHeight * 1.0f / srcHeight;
        float scaleRatio = scaleWCanvas;

        if (scaleWCanvas > scaleHCanvas) {
            scaleRatio = scaleHCanvas;
        }

        int dstWidth = (int)(scaleRatio * srcWidth);
        int dstHeight = (int)(scaleRatio * srcHeight);
        targetCanvasRect.left   = (mSurfaceWidth - dstWidth) / 2;
        targetCanvasRect.right  = targetCanvasRect.left + dstWidth;
        targetCanvasRect.top    = (mSurfaceHeight - dstHeight) / 2;
        targetCanvasRect.bottom = targetCanvasRect.top + dstHeight;
    }

    private void setVideoOffsetForFullScreen(Rect targetVideoRect, float ratioWH, float ratioWHCanvas)
    {
        int srcWidth = mBitmap.getWidth();
        int srcHeight = mBitmap.getHeight();

        Log.d(TAG, "ratioWHVideo=" + ratioWH + " ratioWHCanvas=" + ratioWHCanvas
                + " srcWidth=" + srcWidth + " srcHeight=" + srcHeight);

        // Wider video than surface: scale to the surface height and crop the sides. Otherwise
        // scale to the width and crop top and bottom. The crop is always centred.
        if (ratioWH > ratioWHCanvas) {
            float scaleH = mSurfaceHeight * 1.0f / srcHeight;
            int cropWidth = (int)(mSurfaceWidth / scaleH);
            targetVideoRect.left = (srcWidth - cropWidth) / 2;
            targetVideoRect.right = targetVideoRect.left + cropWidth;
            targetVideoRect.top = 0;
            targetVideoRect.bottom = srcHeight;
        } else {
            float scaleW = mSurfaceWidth * 1.0f / srcWidth;
            int cropHeight = (int)(mSurfaceHeight / scaleW);

            targetVideoRect.left = 0;
            targetVideoRect.right = srcWidth;
            targetVideoRect.top = (srcHeight - cropHeight) / 2;
            targetVideoRect.bottom = targetVideoRect.top + cropHeight;
        }
    }

    private Bitmap createBitmap(int width, int height) {
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        // RGB_565 uses 2 bytes per pixel, matching the direct buffer sized width*height*2.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        return mBitmap;
    }

    private void startDrawTimer() {
        if (mDrawTimer != null) {
            stopDrawTimer();
        }

        // The TimerTask runs on the Timer's own thread, and drawing is posted to the main looper
        // so canvas work happens on the UI thread. The first request comes 50 ms after start.
        mDrawHandle = new Handler(Looper.getMainLooper());
        mDrawTimer = new Timer();
        mDrawTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After stopDrawTimer nulls the handler, remaining ticks post nothing.
                if (mDrawTimer == null || mDrawHandle == null)
                    return;
                mDrawHandle.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runnables already queued before the surface was destroyed skip drawing
                        // because the holder is nulled there.
                        if (mDrawSurfaceHolder != null) {
                            drawByteBufferUIThread();
                        }
                    }
                });
            }
        }, 50, mDrawInterval);
    }

    /**
     * Cancelling stops future ticks but does not remove draws already posted to the main looper.
     */
    private void stopDrawTimer() {
        if (mDrawTimer != null)
            mDrawTimer.cancel();

        if (mDrawHandle != null)
            mDrawHandle = null;
    }

    // SurfaceHolder.Callback
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
        Log.d(TAG, "surfaceChanged width=" + width + " height=" + height + " format=" + format);
        // The surface size recorded here is what calcSourceRect scales against. Until this runs,
        // drawing is refused because mSurfaceCreated stays false.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        mSurfaceCreated = true;

        mDrawSurfaceHolder = holder;

        // If a bitmap exists, the rects are recomputed right away for the new surface size. With
        // no bitmap, calcSourceRect returns without changing them.
        if (mCanvasRect == null) {
            mCanvasRect = new Rect();
            mVideoRect = new Rect();
        }

        mCanvasRect.right = mSurfaceWidth;
        mCanvasRect.bottom = mSurfaceHeight;
        calcSourceRect(mVideoRect, mCanvasRect);
    }

    // SurfaceHolder.Callback
    public void surfaceCreated( SurfaceHolder holder )
    {
        Log.d(TAG, "surfaceCreated ");
        // A new timer is started on each creation, replacing any earlier one, including one
        // cancelled after a draw failure.
        mDrawSurfaceHolder = holder;
        startDrawTimer();
    }

    // SurfaceHolder.Callback
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        Log.d(TAG, "surfaceDestroyed this=" + this);
        // The timer stops first, then the holder is cleared, so pending posted draws find no
        // holder and do nothing.
        stopDrawTimer();
        mSurfaceCreated = false;
        mDrawSurfaceHolder = null;
        Log.d(TAG, "surfaceDestroyed end");
    }
}
