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
 * Singleton screen-capture source. A one-second timer fills mBmpScreen when it is empty, and a
 * background thread polls every 100 ms, hands any pending bitmap to the sink and clears it.
 * mBmpScreen is the handoff slot between the two.
 */
public class DSCaptureProvider implements UITimer.OnTimerListener
{
	static final String TAG = DSCaptureProvider.class.getSimpleName();

	public interface DSCaptureProviderSink
	{
		public void onDSKeSharingInfo(DSDefines.DSKE_DU_SHARINGINFO data);
		public void onDSKeScreenData(DSDefines.DSKE_DU_SCREENDATA data);
		public void onDSCaptureStopped();
	}

	private static DSCaptureProvider gInst = null;

	/**
	 * If an instance already exists, the sink passed here is ignored; use setSink to replace it.
	 */
	public static DSCaptureProvider createInst(DSCaptureProviderSink sink)
	{
		if (gInst == null) {
			gInst = new DSCaptureProvider(sink);
		}
		return gInst;
	}

	/**
	 * A running capture is stopped before the instance is dropped, so the capture thread's loop
	 * can end.
	 */
	public static void destroyInst()
	{
		if (gInst != null) {
			if (gInst.mStartCapture) {
				gInst.stopCapture();
			}
			gInst.mSink = null;
			gInst = null;
		}
	}

	private DSCaptureProviderSink mSink;
	private Bitmap mBmpScreen;
	private boolean mStartCapture = false;
	private boolean mCapturePaused = false;
	private Rect mCapturedRect;
	private View mSharedView;
	private List<View> mViews = null;
	private List<String> viewClasses;

	private Thread mCaptureThread;
	private UITimer mTimer;

	private DSCaptureProvider(DSCaptureProviderSink sink)
	{
		mSink = sink;
		mCapturedRect = new Rect();
	}

	public void setSink(DSCaptureProviderSink sink)
	{
		mSink = sink;
	}

	/**
	 * Always returns true. The refresh timer is restarted with a 1000 ms period on every call.
	 */
	public boolean startCapture(View sharedView)
	{
		Log.d(TAG, "startCapture sharedView=" + sharedView);
		mStartCapture = true;
		mSharedView = sharedView;
		if (mCaptureThread == null) {
			createCaptureThread();
		}
		if (!mCaptureThread.isAlive()) {
			mCaptureThread.start();
		}
		// Start capture refresh timer
		if (mTimer==null) {
			mTimer = new UITimer();
		}
		mTimer.startTimer(this, 1000);
		return true;
	}

	/**
	 * The sink is read once here, so onDSCaptureStopped goes to this sink even if setSink changes
	 * mSink later.
	 */
	private void createCaptureThread()
	{
		Log.d(TAG, "createCaptureThread");
		final DSCaptureProviderSink fSink = mSink;
		mCaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mStartCapture) {
					refresh();
					Lock lock = new ReentrantLock();
					lock.lock();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					lock.unlock();
				}

				// Clean up when exit
				mStartCapture = false;
				if (fSink != null) {
					fSink.onDSCaptureStopped();
				}
			}

		});

		Log.w(TAG, "createCaptureThread end");
	}

	public void setPauseFlag(boolean pauseCapture)
	{
		mCapturePaused = pauseCapture;
	}

	public boolean isCapturePaused()
	{
		return mCapturePaused;
	}

	public boolean stopCapture()
	{
		Log.w(TAG, "stopCapture");
		// Stop capture refresh timer
		if (mTimer!=null) mTimer.stopTimer();
		mTimer = null;

		// This must run before mSharedView is nulled, since disableDrawCache does nothing without
		// a view.
		disableDrawCache();
		Log.w(TAG, "stopCapture clear mStartCapture");
		mStartCapture = false;
		mSharedView = null;
		if (mCaptureThread != null) {
			Log.w(TAG, "stopCapture interrupt");
			mCaptureThread.interrupt();
			if (!mCaptureThread.isInterrupted() && mCaptureThread.isAlive()) {
				Log.w(TAG, "stopCapture thread isAlive");
				return false;
			}
			mCaptureThread = null;
		}
		Log.w(TAG, "stopCapture thread stopped");
		return true;
	}

	/**
	 * Runs on the capture thread. Sharing info is sent only when the bitmap size differs from the
	 * last one, so the receiver learns new dimensions before it gets screen data that uses them.
	 */
	private void refresh() {
		if (mSharedView == null || mBmpScreen == null || mCapturePaused) {
			return;
		}

		final Bitmap bitmap = mBmpScreen;
		// Rect of the shared area
		Rect sharedRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (!mCapturedRect.equals(sharedRect)) {
			//update SharingInfo
			if (mSink != null && mStartCapture) {
				mSink.onDSKeSharingInfo(createSharingInfo(bitmap.getWidth(), bitmap.getHeight()));
			}
			mCapturedRect = sharedRect;
		}

		DSDefines.DSKE_DU_SCREENDATA sd = new DSDefines.DSKE_DU_SCREENDATA();
		sd.nMonitorId = 1;
		sd.rcBitmap.left = 0;
		sd.rcBitmap.top = 0;
		sd.rcBitmap.right = (int)bitmap.getWidth();
		sd.rcBitmap.bottom = (int)bitmap.getHeight();
		sd.clrBits = 32;
		// 32-bit pixels take 4 bytes each; a 1080x1920 bitmap gives 8,294,400.
		sd.dwBitmapSize = bitmap.getWidth()*bitmap.getHeight()*4;
		sd.rcMonitor = new Rect(sd.rcBitmap);
		sd.bmpScreen = bitmap;

		if (mSink != null && mStartCapture) {
			mSink.onDSKeScreenData(sd);
		}
		// Clear the bitmap for the next one
		mBmpScreen = null;
	}

	/**
	 * Describes one monitor with id 1, matching nMonitorId in refresh, split into 128x128 blocks.
	 */
	private DSDefines.DSKE_DU_SHARINGINFO createSharingInfo(int viewWidth, int viewHeight) {
		DSDefines.DSKE_DU_SHARINGINFO si = new DSDefines.DSKE_DU_SHARINGINFO();
		si.captureMode = 2;
		si.szBlockSize = new DSDefines.Size(128L, 128L);

		si.isDesktopSharing = true;
		si.rcAllSharedMonitors = new Rect(0, 0, viewWidth, viewHeight);
		si.Monitors.nMonitorsCount = 1;
		si.Monitors.mon[0] = new DSDefines.MX_MONITOR();
		si.Monitors.mon[0].MonitorId = 1;
		si.Monitors.mon[0].DeviceId = 1;
		si.Monitors.mon[0].MonitorName = "Android";
		si.Monitors.mon[0].DeviceName = "Android";
		si.Monitors.mon[0].bitsPixel = 32;
		si.Monitors.mon[0].backgroundColor = 0;
		si.Monitors.mon[0].rcMonitor = new Rect(si.rcAllSharedMonitors);

		return si;
	}

	/**
	 * A new capture is taken only after refresh has consumed the previous one. Turning the cache
	 * off first discards the old drawing cache, so the next capture is drawn fresh.
	 */
	@Override
	public void onTimer() {
		if (mSharedView == null) {
			return;
		}
		if (isCapturePaused()) {
			return;
		}

		disableDrawCache();
		if (mBmpScreen==null) {

			enableDrawCache();
			long btick = System.currentTimeMillis();
			mBmpScreen = captureSingle();
			long captureTime = System.currentTimeMillis() - btick;
			Log.w(TAG, "Screen Capture took time=" + captureTime);
			// If the capture failed, the cache is left disabled between ticks.
			if (mBmpScreen==null) {
				disableDrawCache();
			}
		}
	}

	public void setIgnoredViews(List<String> ignoredViews)
	{
		viewClasses = ignoredViews;
	}

	/**
	 * Composites every window into one bitmap the size of the display. Below API 14, or when the
	 * window list cannot be read by reflection, only the shared view's drawing cache is returned.
	 * From API 19 mViews is a List; before that it is an array.
	 */
	private Bitmap captureSingle()
	{
		if (mSharedView == null) return null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return mSharedView.getDrawingCache();
		}

		WindowManager wm = (WindowManager) mSharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		Field fViews = null;
		mViews = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Class<? extends WindowManager> k = wm.getClass();
				// This wrapper class keeps the real window manager in mDelegate, and mGlobal is
				// read from that inner one.
				if (k.getName().equals("amazon.view.AmazonWindowManagerImpl")) {
					Field fDelegate = k.getDeclaredField("mDelegate");
					fDelegate.setAccessible(true);
					wm = (WindowManager)fDelegate.get(wm);
					k = wm.getClass();
				}
				Field fGlobal = k.getDeclaredField("mGlobal");
				fGlobal.setAccessible(true);
				Object global = fGlobal.get(wm);
				fViews = global.getClass().getDeclaredField("mViews");
				fViews.setAccessible(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mViews = (List<View>) fViews.get(global);
				} else {
					View[] views = (View[])fViews.get(global);
					mViews = Arrays.asList(views);
				}
			} else {
				fViews = wm.getClass().getDeclaredField("mViews");
				fViews.setAccessible(true);
				View[] views = (View[])fViews.get(wm);
				mViews = Arrays.asList(views);
			}
		} catch (NoSuchFieldException e) {
			Log.w(TAG, e.getMessage());
		} catch (IllegalAccessException e){
			Log.w(TAG, e.getMessage());
		}

		if (mViews != null)
		{
			View dialogView = null;
			Canvas canvas = null;
			Bitmap bitmap = null;

			int[] mainWinLoc = new int[2];

			List<Integer> mViewsIdx = new ArrayList<Integer>(mViews.size());
			for (int i=0; i<mViews.size();i++) {
				mViewsIdx.add(i);
			}
			// Order windows by opacity, most opaque first
			Collections.sort(mViewsIdx, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					View lview = mViews.get(lhs);
					View rview = mViews.get(rhs);
					// Only two DecorViews are ranked. Every other pair compares equal and, since
					// the sort is stable, keeps its original order.
					if (lview.getClass().getName().contains("DecorView") &&
							rview.getClass().getName().contains("DecorView"))
					{
						Field oField;
						try {
							oField = lview.getClass().getDeclaredField("mDefaultOpacity");
							oField.setAccessible(true);
							int lvalue = (Integer)oField.get(lview);
							int rvalue = (Integer)oField.get(rview);
							if (lvalue == rvalue) {
								// Equal opacity: the main activity's window is drawn first
								if (lview.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
									return -1;
								}
								if (rview.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
									return 1;
								}
							} else if (lvalue < rvalue){
								return 1;
							} else if (lvalue <= rvalue){
								return 0;
							} else {
								return -1;
							}
						} catch (NoSuchFieldException e) {
							Log.w(TAG, e.getMessage());
						} catch (IllegalArgumentException e) {
							Log.w(TAG, e.getMessage());
						} catch (IllegalAccessException e) {
							Log.w(TAG, e.getMessage());
						}
					}
					return 0;
				}
			});

			for (int i:mViewsIdx) {
				dialogView = mViews.get(i);

				if (viewClasses != null && viewClasses.contains(dialogView.getClass().getSimpleName()))
				{
					continue;
				}

				if (dialogView != null) {
					// The first drawn window sets the origin. Later windows are offset by their
					// screen distance from it. For example, if the first window is at (0,63), a
					// dialog at (100,400) is drawn at (100,337).
					if (canvas == null)
					{
						bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
						canvas = new Canvas(bitmap);

						// Turning the cache off and on again forces a fresh drawing cache.
						if (dialogView.isDrawingCacheEnabled())
							dialogView.setDrawingCacheEnabled(false);
						dialogView.setDrawingCacheEnabled(true);
						Bitmap b = dialogView.getDrawingCache();

						dialogView.getLocationOnScreen(mainWinLoc);
						if (b != null) {
							canvas.drawBitmap(b, mainWinLoc[0], mainWinLoc[1], new Paint());
						}
					} else {
						int[] location = new int[2];
						dialogView.getLocationOnScreen(location);
						if (dialogView.isDrawingCacheEnabled())
							dialogView.setDrawingCacheEnabled(false);
						dialogView.setDrawingCacheEnabled(true);
						Bitmap b = dialogView.getDrawingCache();
						if (b != null) {
							int offsetX = location[0]-mainWinLoc[0];
							canvas.drawBitmap(b, offsetX, location[1]-mainWinLoc[1], new Paint());
						}
					}
				}
			}
			// This is null if every window was skipped.
			return bitmap;
		} else {
			return mSharedView.getDrawingCache();
		}
	}

	/**
	 * The old view's cache is turned off before it is replaced.
	 */
	public void onViewChanged(View sharedView)
	{
		if (sharedView != mSharedView) {
			disableDrawCache();
			mSharedView = sharedView;
		}
	}

	private void enableDrawCache() {
		if (mSharedView == null) {
			return;
		}
		if (!mSharedView.isDrawingCacheEnabled()) {
			mSharedView.setDrawingCacheEnabled(true);
		}
	}

	private void disableDrawCache() {
		if (mSharedView == null) {
			return;
		}
		if (mSharedView.isDrawingCacheEnabled()) {
			mSharedView.setDrawingCacheEnabled(false);
		}
	}
}
