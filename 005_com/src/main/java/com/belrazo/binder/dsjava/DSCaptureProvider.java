package com.belrazo.binder.dsjava;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The UI timer captures into pendingBitmap, and a background thread polls every 100 ms to hand it
 * to the sink. Only one bitmap is in flight: the timer captures only while pendingBitmap is null,
 * and the thread clears it after delivery.
 */
public class DSCaptureProvider implements UITimer.OnTimerListener {
	static final String TAG = DSCaptureProvider.class.getSimpleName();

	private static DSCaptureProvider instance = null;

	public interface DSCaptureProviderSink {
        //note: these 3 functions are called from Child thread.
		void onDSKeSharingInfo(DSDefines.DSKE_DU_SHARINGINFO sharingInfo);

		void onDSKeScreenData(DSDefines.DSKE_DU_SCREENDATA screenData);

		void onDSCaptureStopped();
	}

	/**
	 * If an instance already exists, the sink argument is ignored; use setSink to change it.
	 */
	public static DSCaptureProvider createInst(DSCaptureProviderSink sink) {
		if (instance == null) {
			instance = new DSCaptureProvider(sink);
		}
		return instance;
	}

	/**
	 * Stops an active capture before dropping the sink and the singleton.
	 */
	public static void destroyInst() {
		if (instance != null) {
			if (instance.capturing)
				instance.stopCapture();
	
			instance.sink = null;
			instance = null;
		}
	}

	private DSCaptureProviderSink sink;
	private boolean capturing = false;
    private boolean paused = false;
	private View sharedView; // the shared view
	private UITimer timer;
	private Rect lastScreenRect;
	private Bitmap pendingBitmap;
	private Thread captureThread;
	
    private List<String> ignoredViews;   // class names of the views which are not captured
    private List<View> windowViews = null;

	private DSCaptureProvider(DSCaptureProviderSink sink) {
		this.sink = sink;
		lastScreenRect = new Rect();
	}

	public void setSink(DSCaptureProviderSink sink) {
		this.sink = sink;
	}

	/**
	 * A new thread is created only while captureThread is null; stopCapture clears it when it
	 * returns true.
	 */
	public boolean startCapture(final View sharedView) {
		Log.d(TAG, "startCapture sharedView=" + sharedView);
		capturing = true;
		this.sharedView = sharedView;
		if (captureThread == null) {
			createCaptureThread();
		}
        if (!captureThread.isAlive()) {
            captureThread.start();
        }
		
		if (timer == null) {
			timer = new UITimer();
		}
		timer.startTimer(DSCaptureProvider.this, 1000);
		return true;
	}

	private void createCaptureThread() {
		Log.d(TAG, "createCaptureThread");
		// The sink is read once here, so onDSCaptureStopped goes to this sink even if setSink is
		// called later.
		final DSCaptureProviderSink captureSink = sink;
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (capturing) {
					deliverScreenData();					
					Lock lock = new ReentrantLock();
					lock.lock();
					try {
						// An interrupt from stopCapture only ends the sleep early. The loop then
						// exits because capturing is already false.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					lock.unlock();
				}

				capturing = false;
				if (captureSink != null)
					captureSink.onDSCaptureStopped();
			}
		});
		Log.w(TAG, "createCaptureThread end");
	}
	
    public void setPauseFlag(boolean flag) {
        paused = flag;
    }

    public boolean isCapturePaused() {
        return paused;
    }

	/**
	 * Returns false and keeps captureThread when the thread is still alive and its interrupt flag
	 * already reads cleared, for example after the sleep consumed it.
	 */
	public boolean stopCapture() {
		Log.w(TAG, "stopCapture");
		if (timer != null)
			timer.stopTimer();

		timer = null;
        disableDrawingCache();
		Log.w(TAG, "stopCapture clear mStartCapture");
		// capturing must be false before the interrupt, so that the woken loop exits instead of
		// sleeping again.
		capturing = false;
		sharedView = null;	
		
        if (captureThread != null) {
            Log.w(TAG, "stopCapture interrupt");
            captureThread.interrupt();
            if (!captureThread.isInterrupted() && captureThread.isAlive()) {
                Log.w(TAG, "stopCapture thread isAlive");
                return false;
            }
            captureThread = null;
        }
		Log.w(TAG, "stopCapture thread stopped");

		return true;
	}

	/**
	 * Runs on the capture thread. Sharing info is sent before the frame whenever the bitmap size
	 * differs from the last one. pendingBitmap is cleared even without a sink, so the timer can
	 * capture again.
	 */
	private void deliverScreenData() {
		if (this.sharedView == null)
			return;

		if (pendingBitmap == null || isCapturePaused()) {
			return;
		}

        Bitmap screenBitmap = pendingBitmap;

        Rect screenRect = new Rect(0, 0, screenBitmap.getWidth(),
				screenBitmap.getHeight());

		if (!lastScreenRect.equals(screenRect)) {
			// screen size or position changed.

			if (sink != null && capturing) {
				sink.onDSKeSharingInfo(createSharingInfo(
						screenBitmap.getWidth(), screenBitmap.getHeight()));
			}
			lastScreenRect = screenRect;
		}
		// deliver screen
		DSDefines.DSKE_DU_SCREENDATA screenData = new DSDefines.DSKE_DU_SCREENDATA();
		screenData.monitorId = 1;
		screenData.rcDest.left = 0;
		screenData.rcDest.top = 0;
		screenData.rcDest.right = screenBitmap.getWidth();
		screenData.rcDest.bottom = screenBitmap.getHeight();
		// width carries bits per pixel and height carries the byte length. For example, a
		// 1080×1920 bitmap gives height 8,294,400.
		screenData.width = 32;
		screenData.height = screenBitmap.getWidth()
				* screenBitmap.getHeight() * 4;
		screenData.rcSource = new Rect(screenData.rcDest);
		screenData.bitmap = screenBitmap;

		if (sink != null && capturing) {
			sink.onDSKeScreenData(screenData);
		}
		pendingBitmap = null;
	}

	/**
	 * Describes one monitor covering the whole bitmap, with 128×128 blocks and 32 bits per pixel.
	 */
	private DSDefines.DSKE_DU_SHARINGINFO createSharingInfo(int width,
			int height) {
		DSDefines.DSKE_DU_SHARINGINFO sharingInfo = new DSDefines.DSKE_DU_SHARINGINFO();
		sharingInfo.captureMode = 2;
		sharingInfo.szBlockSize = new DSDefines.Size(128, 128);
		sharingInfo.isDesktopSharing = true;
		sharingInfo.rcAllSharedMonitors = new Rect(0, 0, width, height);

		sharingInfo.Monitors.monitorCount = 1; // one device for now
		sharingInfo.Monitors.monitors[0] = new DSDefines.MX_MONITOR();
		sharingInfo.Monitors.monitors[0].MonitorId = 1;
		sharingInfo.Monitors.monitors[0].DeviceId = 1;
		sharingInfo.Monitors.monitors[0].MonitorName = "Android";
		sharingInfo.Monitors.monitors[0].DeviceName = "Android";
		sharingInfo.Monitors.monitors[0].bitsPixel = 32;
		sharingInfo.Monitors.monitors[0].backgroundColor = 0;
		sharingInfo.Monitors.monitors[0].rcMonitor = new Rect(
				sharingInfo.rcAllSharedMonitors);
		return sharingInfo;
	}

	// from UITimer.OnTimerListener
	@Override
	public void onTimer() {
		// Runs on each timer tick. It resets the shared view's drawing cache and captures a new
		// bitmap only if the previous one has been delivered.
		if (sharedView == null)
			return;

		if (isCapturePaused()) {
			return;
		}

		// reset the drawing cache before capturing
		disableDrawingCache();

		if (pendingBitmap == null) { // delivered, capture next screen
			enableDrawingCache();
			long start = System.currentTimeMillis();	
				
			pendingBitmap = captureScreenBitmap();

            long end = System.currentTimeMillis();
			Log.w(TAG, "Screen Capture took time=" + (end - start));			
			
			if (pendingBitmap == null) {
				// capture failed, clean up.
				disableDrawingCache();
			}
		}
	}
	
    // if application wants to ignore the some activity-views, such as chat window, then sets the ignoredViews list here.
    public void setIgnoredViews(List<String> ignoredViews) {
        // Entries are matched against getSimpleName() of each window's root view, not the full
        // class name.
        this.ignoredViews = ignoredViews;
    }

    /**
     * Below API 14 this returns the shared view's drawing cache. Otherwise it reads the window
     * manager's private root-view list by reflection and composites those views into a
     * display-sized ARGB_8888 bitmap. If the list can't be read, it falls back to the shared
     * view's drawing cache.
     */
    private Bitmap captureScreenBitmap() {
        if (sharedView == null) {
            return null;
        }
        
        if (Build.VERSION.SDK_INT < 14) {
            return sharedView.getDrawingCache();
        } else {
            WindowManager windowManager = (WindowManager) sharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            windowViews = null;
            
            try {                
                Class<? extends WindowManager> wmClass = windowManager.getClass();
                if (Build.VERSION.SDK_INT >= 17) {
                    // On this wrapper class the real window manager sits in mDelegate, so it is
                    // unwrapped before mGlobal is read.
                    if (wmClass.getName().equals("amazon.view.AmazonWindowManagerImpl")) {
                        Field f = wmClass.getDeclaredField("mDelegate");
                        f.setAccessible(true);
                        windowManager = (WindowManager) f.get(windowManager);
                        wmClass = windowManager.getClass();
                    }
                    Field f = wmClass.getDeclaredField("mGlobal");
                    f.setAccessible(true);
                    Object globalObj = f.get(windowManager); // WindowManagerGlobal
                    Field f2 = globalObj.getClass().getDeclaredField("mViews");
                    f2.setAccessible(true);
                    // The cast differs by level: from API 19 mViews is a List, while on 17–18 it
                    // is an array wrapped with Arrays.asList.
                    if (Build.VERSION.SDK_INT >= 19) {
                    	windowViews = (List<View>) f2.get(globalObj);
                    } else {
                    	windowViews = Arrays.asList((View[]) f2.get(globalObj)); // WindowManagerGlobal's mViews is array type here
                    }
                }else{
                	 Field f = wmClass.getDeclaredField("mViews");
                     f.setAccessible(true);
                     windowViews = Arrays.asList((View[]) f.get(windowManager)); // WindowManagerImpl's mViews is array type
                }

            } catch (NoSuchFieldException e) {
                Log.w(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.w(TAG, e.getMessage());
            }
            
            if (windowViews != null) {
                
                Bitmap bmpSharedView = null;
                Canvas canvas = null;
                int[] location = new int[2];
                
                
                List<Integer> viewIndexList = new ArrayList<Integer>(windowViews.size());
                for (int i = 0; i < windowViews.size(); ++i) {
                	viewIndexList.add(i);
                }
                
                
                // Only pairs of DecorViews are ordered: higher mDefaultOpacity first, and on equal
                // opacity the main activity first. All other pairs compare equal and keep their
                // window-manager order, because Collections.sort is stable.
                Collections.sort(viewIndexList, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer object1, Integer object2) {
                            int result = 0;
                            View view1 = windowViews.get(object1);
                            View view2 = windowViews.get(object2);

                            if (view1.getClass().getName().contains("DecorView") && view2.getClass().getName().contains("DecorView")) {
                                try {
                                    // f1 comes from view1's class and is also read from view2. If
                                    // either read throws, it is logged and the pair compares
                                    // equal.
                                    Field f1 = view1.getClass().getDeclaredField("mDefaultOpacity");
                                    f1.setAccessible(true);

                                    int mDefaultOpacity1 = (Integer) f1.get(view1);
                                    int mDefaultOpacity2 = (Integer) f1.get(view2);
                                    if (mDefaultOpacity1 == mDefaultOpacity2) {
                                        String u1 = view1.getContext().getClass().getName();
                                        String u2 = view2.getContext().getClass().getName();

                                        // app activity at bottom
                                        if (u1.equals("com.belrazo.binder.tabs.MainActivity"))
                                            result = -1;
                                        else if (u2.equals("com.belrazo.binder.tabs.MainActivity"))
                                            result = 1;

                                    } else {
                                        // higher opacity first, drawn at the bottom
                                        if (mDefaultOpacity1 < mDefaultOpacity2)
                                            result = 1;
                                        else if (mDefaultOpacity1 > mDefaultOpacity2)
                                            result = -1;
                                    }

                                } catch (NoSuchFieldException e) {
                                    Log.w(TAG, e.getMessage());
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, e.getMessage());
                                } catch (IllegalAccessException e) {
                                    Log.w(TAG, e.getMessage());
                                }
                            }
                            return result;
                        }
                    });

                    // The first view that is not skipped fixes the canvas origin at its screen
                    // location. Later views are drawn offset relative to it.
                    for (int i : viewIndexList) {
                        View view = windowViews.get(i);
                        if (ignoredViews != null && ignoredViews.contains(view.getClass().getSimpleName()))
                            continue;

                        if (view != null) {
                            if (canvas == null) {
                                // activity content is 1st of the pass ordering
                                bmpSharedView = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                                canvas = new Canvas(bmpSharedView);
                                // Turning the cache off first discards any existing cache, so
                                // getDrawingCache builds a fresh one.
                                if (view.isDrawingCacheEnabled())
                                    view.setDrawingCacheEnabled(false);
                                view.setDrawingCacheEnabled(true);
                                Bitmap bitmap = view.getDrawingCache();
                                view.getLocationOnScreen(location);
                                canvas.drawBitmap(bitmap, location[0], location[1], new Paint());
                            }
                            else {
                            	int[] curLoc = new int[2];
                            	view.getLocationOnScreen(curLoc);
                               
                            	if (view.isDrawingCacheEnabled())
                                    view.setDrawingCacheEnabled(false);
                            	view.setDrawingCacheEnabled(true);
                            	
                                Bitmap bitmap = view.getDrawingCache();
                                if (bitmap != null)
                                    canvas.drawBitmap(bitmap, (curLoc[0] - location[0]), (curLoc[1] - location[1]), new Paint());

                            }

                        }

                    }
                    
                    // This is null when the list is empty or every view was skipped. The
                    // drawing-cache fallback is used only when the list couldn't be read.
                    return bmpSharedView;
                } 
            }
            
            return sharedView.getDrawingCache();
        }
    
	/**
	 * Before switching to a different view, the old view's drawing cache is turned off.
	 */
	public void onViewChanged(View v) {
		if (v != sharedView) {
			disableDrawingCache();
			sharedView = v;
		}
	}

	private void enableDrawingCache() {
		if (sharedView == null) {
			return;
		}

		if (!sharedView.isDrawingCacheEnabled()) {
			sharedView.setDrawingCacheEnabled(true);
		}
	}

	private void disableDrawingCache() {
		if (sharedView == null) {
			return;
		}

		if (sharedView.isDrawingCacheEnabled()) {
			sharedView.setDrawingCacheEnabled(false);
		}
	}
}
