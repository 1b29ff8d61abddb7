package com.belrazo.binder.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.binder.capture.CaptureTypes.CaptureFrame;
import com.belrazo.binder.capture.CaptureTypes.FrameUpdate;
import com.belrazo.binder.capture.CaptureTypes.LongSize;
import com.belrazo.binder.capture.CaptureTypes.MonitorInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ScreenCapture
 * <p>
 * Periodically draws the application's windows into a bitmap and hands
 * the frames to a {@link CaptureCallback}.
 */
public class ScreenCapture implements PeriodicHandler.TickListener {
    /**
     * Singleton; getInstance uses its callback only when it creates the instance, and later
     * arguments are ignored (use setCallback to change it).
     */
    static final String TAG = ScreenCapture.class.getSimpleName();
    private static ScreenCapture instance = null;

    /**
     * Returns the one shared instance, creating it on first call with the given callback.
     */
    public static ScreenCapture getInstance(CaptureCallback callback) {
        if (instance == null)
            instance = new ScreenCapture(callback);
        return instance;
    }

    /**
     * Stops any running capture and drops the instance, so the next getInstance call builds a
     * fresh one with a new callback.
     */
    public static void release() {
        if (instance != null) {
            if (instance.capturing) {
                instance.stopCapture();
            }
            instance.callback = null;
            instance = null;
        }
    }

    private PeriodicHandler timer;   // msec timer
    /**
     * Hand-off slot: onTick fills it on the timer, the capture thread delivers it and sets it back
     * to null, which lets the next tick capture again.
     */
    private Bitmap pendingBitmap;
    /**
     * Starts as an empty Rect, so the first delivered frame always sends a FrameUpdate before it.
     */
    private Rect lastSize;     // size of the last captured bitmap

    private boolean capturing = false;
    private boolean paused = false;
    private Thread captureThread;
    private CaptureCallback callback;
    private List<View> windowViews = null;
    private View sharedView;
    private List<String> excludedClassNames;

    public interface CaptureCallback {
        void onFrameUpdate(FrameUpdate update);

        void onFrameCaptured(CaptureFrame frame);

        void onCaptureStopped();
    }

    private ScreenCapture(CaptureCallback callback) {
        this.callback = callback;
        lastSize = new Rect();
    }

    public void setCallback(CaptureCallback callback) {
        this.callback = callback;
    }

    /**
     * Two loops run while capturing: the timer grabs a bitmap every 1000 ms, and the capture
     * thread checks every 100 ms for one to deliver.
     */
    public boolean startCapture(View view) {
        Log.d(TAG, "startCapture sharedView=" + view);

        capturing = true;
        sharedView = view;

        if (captureThread == null)
            createCaptureThread();

        if (!captureThread.isAlive())
            captureThread.start();

        if (timer == null)
            timer = new PeriodicHandler();
        timer.start(this, 1000);

        return true;
    }

    /**
     * The thread keeps the callback present at creation time, so onCaptureStopped goes to that
     * callback even after setCallback replaces it.
     */
    private void createCaptureThread() {
        Log.d(TAG, "createCaptureThread");
        final CaptureCallback localCallback = callback;
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until stopCapture clears capturing; an interrupt only cuts the 100 ms
                // sleep short.
                while (capturing) {
                    captureFrame();
                    Lock lock = new ReentrantLock();
                    lock.lock();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    lock.unlock();
                }
                capturing = false;
                if (localCallback != null) {
                    localCallback.onCaptureStopped();
                }
            }
        });
        Log.w(TAG, "createCaptureThread end");
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The timer is stopped first so no new bitmap is produced while the thread is being told to
     * quit.
     */
    public boolean stopCapture() {
        Log.w(TAG, "stopCapture");

        if (timer != null)
            timer.stop();
        timer = null;

        disableDrawingCache();

        Log.w(TAG, "stopCapture clear mStartCapture");
        // this instructs the capture thread to quit.
        capturing = false;
        sharedView = null;

        if (captureThread != null) {
            Log.w(TAG, "stopCapture interrupt");
            captureThread.interrupt();

            // Returns false when the thread is neither flagged interrupted nor finished, and the
            // thread reference is then kept.
            if (captureThread.isInterrupted() || !captureThread.isAlive()) {
                captureThread = null;
            } else {
                Log.w(TAG, "stopCapture thread isAlive");
                return false;
            }
        }
        Log.w(TAG, "stopCapture thread stopped");

        return true;
    }

    // Capture a single frame of screen data
    private void captureFrame() {
        CaptureFrame frame;
        FrameUpdate update;
        Bitmap bitmap;

        if (sharedView == null)
            return;

        if ((bitmap = pendingBitmap) == null || isPaused())
            return;

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!lastSize.equals(rect)) {
            // Screen resolution changed.  Notify the caller
            // with a FrameUpdate structure to set the new dimensions.
            if (callback != null && capturing) {
                update = buildFrameUpdate(bitmap.getWidth(), bitmap.getHeight());
                callback.onFrameUpdate(update);
            }
            // Updated even with no callback, so a size change is reported at most once.
            lastSize = rect;
        }

        frame = new CaptureFrame();
        frame.index = 1;
        frame.clipRect.left = 0;
        frame.clipRect.top = 0;
        frame.clipRect.right = bitmap.getWidth();
        frame.clipRect.bottom = bitmap.getHeight();
        frame.pduId = 0x20;
        // Four bytes per pixel for ARGB_8888, e.g. 1080 x 1920 gives 8,294,400 bytes.
        frame.dataSize = bitmap.getWidth() * bitmap.getHeight() * 4;
        frame.rect = new Rect(frame.clipRect);
        frame.bitmap = bitmap;
        if (callback != null && capturing) {
            callback.onFrameCaptured(frame); // Notify caller with new data, notify once
        }

        // Clearing the slot signals onTick that the next bitmap may be taken.
        pendingBitmap = null;
    }

    /**
     * Describes a single monitor whose bounds equal the whole bitmap.
     */
    private FrameUpdate buildFrameUpdate(int width, int height) {
        FrameUpdate update = new FrameUpdate();
        update.count = 2;
        update.size = new LongSize(128L, 128L);
        update.dirty = true;
        update.rect.left = 0;
        update.rect.top = 0;
        update.rect.right = width;
        update.rect.bottom = height;

        update.monitors.count = 1;
        update.monitors.monitors[0] = new MonitorInfo();
        update.monitors.monitors[0].monitorId = 1;
        update.monitors.monitors[0].rotation = 1;
        update.monitors.monitors[0].deviceName = "Android";
        update.monitors.monitors[0].name = "Android";
        update.monitors.monitors[0].depth = 32;
        update.monitors.monitors[0].primary = 0;
        // A copy, so later changes to update.rect leave the monitor bounds alone.
        update.monitors.monitors[0].rcMonitor = new Rect(update.rect);

        return update;
    }

    @Override
    public void onTick() {
        if (sharedView == null)
            return;

        if (isPaused())
            return;

        // Turning the cache off and back on makes the shared view rebuild it rather than reuse an
        // old image.
        disableDrawingCache();

        // Skips capturing while the previous bitmap is still waiting for delivery, so at most one
        // frame is pending.
        if (pendingBitmap == null) {
            enableDrawingCache();
            long s = System.currentTimeMillis();
            pendingBitmap = captureScreen();
            long e = System.currentTimeMillis();
            Log.w(TAG, "Screen Capture took time=" + (e - s));
            // A failed capture leaves the cache off.
            if (pendingBitmap == null)
                disableDrawingCache();
        }
    }

    public void setExcludedClassNames(List<String> excludedClassNames) {
        this.excludedClassNames = excludedClassNames;
    }

    /**
     * Draws every application window into one display-sized bitmap, falling back to the shared
     * view's own cache when the window list cannot be read.
     */
    private Bitmap captureScreen() {
        if (sharedView == null) return null;

        // for Android < 14
        if (Build.VERSION.SDK_INT < 14) {
            return sharedView.getDrawingCache();
        }

        WindowManager wm = (WindowManager) sharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        windowViews = null;

        // Read the list of window root views through reflection.
        try {
            Object WMGlobalInstance;
            if (Build.VERSION.SDK_INT >= 17) {
                Class<?> wmClazz = wm.getClass();
                // This window manager wraps the real one in mDelegate, which holds the mGlobal
                // field.
                if (wmClazz.getName().equals("amazon.view.AmazonWindowManagerImpl")) {
                    Field mDelegate = wmClazz.getDeclaredField("mDelegate");
                    mDelegate.setAccessible(true);
                    wm = (WindowManager) mDelegate.get(wm);
                    wmClazz = wm.getClass();
                }

                Field mGlobalField = wmClazz.getDeclaredField("mGlobal");
                mGlobalField.setAccessible(true);
                WMGlobalInstance = mGlobalField.get(wm);

                Field mViewsField = WMGlobalInstance.getClass().getDeclaredField("mViews");
                mViewsField.setAccessible(true);
                // From SDK 19 mViews is a List; before that it is an array.
                if (Build.VERSION.SDK_INT >= 19) {
                    windowViews = (List<View>) mViewsField.get(WMGlobalInstance);
                } else {
                    windowViews = Arrays.asList((View[]) mViewsField.get(WMGlobalInstance));
                }
            } else {
                Field mViewsField = wm.getClass().getDeclaredField("mViews");
                mViewsField.setAccessible(true);
                //noinspection unchecked
                windowViews = Arrays.asList((View[]) mViewsField.get(wm));
            }
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.getMessage());
        }

        // Reflection failed, so only the shared view is captured.
        if (windowViews == null) {
            return sharedView.getDrawingCache();
        }

        Bitmap bitmap = null;
        Canvas canvas = null;
        final int[] targetViewLocation = new int[2];
        // Indexes are sorted instead of the views so the reflected list itself is never reordered.
        List<Integer> windowIndexes = new ArrayList<Integer>(windowViews.size());

        for (int i = 0; i < windowViews.size(); i++) {
            windowIndexes.add(i);
        }
        // Collections.sort is stable, so pairs that are not both DecorView keep their window
        // order. DecorViews are ordered by descending mDefaultOpacity, and on a tie MainActivity's
        // window goes first.
        Collections.sort(windowIndexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                View o1View = windowViews.get(lhs);
                View o2View = windowViews.get(rhs);

                if (!o1View.getClass().getName().contains("DecorView") || !o2View.getClass().getName().contains("DecorView")) {
                    return 0;
                }
                try {
                    Field mDefaultOpacityField =
                            o1View.getClass().getDeclaredField("mDefaultOpacity");
                    mDefaultOpacityField.setAccessible(true);

                    int opacity1 = (Integer) mDefaultOpacityField.get(o1View);
                    int opacity2 = (Integer) mDefaultOpacityField.get(o2View);
                    if (opacity1 == opacity2) {
                        // the main activity should be drawn first
                        if (o1View.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                            return -1;
                        }
                        if (o2View.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                            return 1;
                        }
                    }
                    return opacity1 < opacity2 ? 1 : (opacity1 > opacity2 ? -1 : 0);
                } catch (NoSuchFieldException e) {
                    Log.w(TAG, e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.w(TAG, e.getMessage());
                }
                return 0;
            }
        });

        for (int index : windowIndexes) {
            View targetView = windowViews.get(index);
            // Excluded windows are matched by simple class name.
            if (excludedClassNames != null && excludedClassNames.contains(targetView.getClass().getSimpleName())) {
                continue;
            }

            if (targetView == null) {
                continue;
            }

            // The first window drawn creates the bitmap and is drawn at its screen position; later
            // windows are offset from that first window's position.
            if (canvas == null) {
                bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                // Toggling the cache off then on forces a fresh drawing cache for this window.
                if (targetView.isDrawingCacheEnabled()) {
                    targetView.setDrawingCacheEnabled(false);
                }

                targetView.setDrawingCacheEnabled(true);
                final Bitmap targetDrawingCache = targetView.getDrawingCache();
                targetView.getLocationOnScreen(targetViewLocation);
                canvas.drawBitmap(targetDrawingCache, targetViewLocation[0], targetViewLocation[1], new Paint());
            } else {
                final int[] tmpLocation = new int[2];
                targetView.getLocationOnScreen(tmpLocation);

                if (targetView.isDrawingCacheEnabled()) {
                    targetView.setDrawingCacheEnabled(false);
                }

                targetView.setDrawingCacheEnabled(true);
                final Bitmap targetDrawingCache = targetView.getDrawingCache();
                if (targetDrawingCache != null) {
                    canvas.drawBitmap(targetDrawingCache, tmpLocation[0] - targetViewLocation[0], tmpLocation[1] - targetViewLocation[1], new Paint());
                }
            }
        }

        // Null when every window was skipped.
        return bitmap;
    }

    /**
     * Turns the cache off on the old view before switching, so it isn't left enabled.
     */
    public void setSharedView(View sharedView) {
        if (sharedView == this.sharedView) {
            return;
        }
        disableDrawingCache();
        this.sharedView = sharedView;
    }

    private void enableDrawingCache() {
        if (sharedView == null) return;

        if (!sharedView.isDrawingCacheEnabled()) {
            sharedView.setDrawingCacheEnabled(true);
        }
    }

    private void disableDrawingCache() {
        if (sharedView == null) return;

        if (sharedView.isDrawingCacheEnabled()) {
            sharedView.setDrawingCacheEnabled(false);
        }
    }

}// ScreenCapture class
