/*
 * Runs one desktop-sharing session in one of two roles. As presenter, it takes screen updates from
 * the capture provider and cuts each updated area into fixed-size blocks. It finds each block's
 * cache by MD5 through the cache controller, compresses new caches to JPEG and sends caches and
 * then blocks through the transport controller. As attendee, it stores incoming caches, gathers
 * blocks into a pending keyframe and requests any missing caches; once all are present it paints
 * them into monitor data and posts updates to the sink on the UI thread. Transport callbacks drive
 * the state field. Release is two-step when capture cannot stop at once, finishing later in
 * onDSCaptureStopped.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.dsjava.DSDefines.Block;
import com.belrazo.binder.dsjava.DSDefines.Cache;
import com.belrazo.binder.dsjava.DSDefines.DSKE_DU_SCREENDATA;
import com.belrazo.binder.dsjava.DSDefines.DSKE_DU_SHARINGINFO;
import com.belrazo.binder.dsjava.DSDefines.MX_DESKTOPSHARINGCONFIG;
import com.belrazo.binder.dsjava.DSDefines.MX_MONITOR;
import com.belrazo.binder.dsjava.DSDefines.MX_MOUSEINFO;
import com.belrazo.binder.dsjava.DSDefines.MouseInfo;
import com.belrazo.binder.dsjava.DSDefines.Size;
import com.belrazo.binder.websocket.MXProxyInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DSEngineController implements DSCaptureProvider.DSCaptureProviderSink, IDSTpInstanceSink {
	private static final String TAG = DSEngineController.class.getSimpleName();

	/**
	 * DS_JONING is set by JoinDS and DS_STARTING by StartDS. DS_JOINED and DS_STARTED are set from
	 * transport callbacks, DS_STOPING by stopTpSession and DS_PROXY_AUTH_FAILED by
	 * onDSProxyFailed; the other paths reset to DS_NOT_INIT.
	 */
	public enum DSEngineState {
		DS_NOT_INIT, DS_JOINED, DS_JONING, DS_STARTED, DS_STARTING, DS_STOPING,DS_PROXY_AUTH_FAILED
	}

	/**
	 * Most of these calls come from runnables posted to the UI thread handler; refreshSharingInfo
	 * and onDSProxyFailed call the sink directly on the caller's thread.
	 */
	public interface IDSProviderSink {
		void OnMointorShared(MX_MONITOR monitor, int[] screenData);

		void OnMointorUpdatedWithBuf(MX_MONITOR monitors, Rect rectUpdate, int[] screenData);

		void OnMonitorUnshared(MX_MONITOR monitor);

		void OnMouseUpdate(MX_MOUSEINFO mouseInfo);

		void OnDisconnected();

		void OnConnected();

		void OnProxyFailed();
	}

	public interface IDSEngineReleaseSink {
		void OnDSEngineStopped();
	}

	/**
	 * Process-wide instance; mReleasing stays true while a release waits for capture to stop.
	 */
	private static DSEngineController sInstance = null;
	private boolean mReleasing ;
	private MX_DESKTOPSHARINGCONFIG mConfig;
	private DSCaptureProvider mCaptureProvider;
	private DSTpController mTpController;
	private DSKE_DU_SHARINGINFO mSharingInfo;
	/**
	 * One counter supplies both new cache ids and keyframe block ids through nextPduId.
	 */
	private int mPduIdCounter;
	/**
	 * mPixelBuffer (16384 ints), mJpegBuffer (16384 bytes) and mMd5Buffer (65536 bytes) are
	 * scratch buffers reused by every block, so their contents only hold until the next block is
	 * handled.
	 */
	private int[] mPixelBuffer;
	private byte[] mMd5Buffer;
	private byte[] mJpegBuffer;
	private IDSProviderSink mSink;
	private IDSEngineReleaseSink mReleaseSink;
	private KeyFrameController mKeyFrameController;
	private CacheController mCacheController;
	private MouseInfo mMouseInfo;
	/**
	 * Last mouse info handed to the sink, replayed by refreshSharingInfo.
	 */
	private MX_MOUSEINFO mSentMouseInfo;
	/**
	 * Sixteen fixed slots; only the first mMonitorCount entries are treated as live by the lookup,
	 * unshare and update loops.
	 */
	private CMonitorData[] mMonitors;
	private int mMonitorCount;
	private DSEngineState mState;

	/**
	 * Returns null while a release is pending: the nested releaseDSEngineInst call sees mReleasing
	 * set and returns false without changing anything, so callers must handle null here.
	 */
	public static DSEngineController getDSEngineInst() {
		if (sInstance == null) {
			sInstance = new DSEngineController();
		}
		if(sInstance.mReleasing)
		{
			releaseDSEngineInst(null);
			return null;
		}
		return sInstance;
	}

	/**
	 * Returns true when there is no instance or it was torn down at once. Returns false when a
	 * release is already pending, which leaves the first stored sink in place, or when stopping
	 * must wait. In that case the sink is kept and called from onDSCaptureStopped, which retries
	 * the release.
	 */
	public static boolean releaseDSEngineInst(IDSEngineReleaseSink sink) {
		if (sInstance != null) {
			if(sInstance.mReleasing)
			{
				return false;
			}
			sInstance.mReleasing = true;
			if(!sInstance.releaseMe())
			{
				sInstance.mReleaseSink=sink;
				return false;
			}
			sInstance.mReleasing = false;
			sInstance=null;
		}
		return true;
	}

	private DSEngineController() {
		Log.d(TAG, "DSEngineController");
		initFields();
	}

	private void initFields() {
		mMonitorCount = 0;
		mMonitors = new CMonitorData[16];
		mCacheController = new CacheController();
		mKeyFrameController = new KeyFrameController();
		mJpegBuffer = new byte[65536 / 4];
		mPixelBuffer = new int[65536 / 4];
		mMd5Buffer = new byte[65536];
		mMouseInfo = new MouseInfo();
		mSentMouseInfo = null;
		mReleasing = false;
		mPduIdCounter = 0;
		mState = DSEngineState.DS_NOT_INIT;
	}

	public void setSink(IDSProviderSink sink) {
		mSink = sink;
	}

	/**
	 * Sharing must stop first; the capture provider singleton, transport and controllers are
	 * dropped only when that stop completes now.
	 */
	private boolean releaseMe() {
		Log.w(TAG, "releaseMe start");
		if(!stopDesktopShare()) {
			Log.w(TAG, "releaseMe need wait to stop DS");
			return false;
		}
		DSCaptureProvider.destroyInst();
		mSink = null;
		releaseTpController();
		mCacheController = null;
		mKeyFrameController = null;
		if(mMonitors!=null)
		mMonitors = null;
		mConfig = null;
		return true;
	}

	private void releaseTpController() {
		// The sink is cleared before release so the transport cannot call back into this object
		// while it shuts down.
		if (mTpController != null) {
			mTpController.setSink(null);
			mTpController.release();
			mTpController = null;
		}
	}

	public boolean isInited() {
		return mState != DSEngineState.DS_NOT_INIT;
	}

	public boolean isStarted() {
		return mState == DSEngineState.DS_STARTED;
	}

	public boolean isCapturePaused() {
		// With no capture provider, capture counts as paused.
		if (mCaptureProvider == null) {
			return true;
		}
		return mCaptureProvider.isCapturePaused();
	}

	/**
	 * State resets before anything else. With no config nothing was ever started, so it returns
	 * true. For a presenter the result is stopCapture's, so false means capture is still stopping.
	 * For an attendee it is the transport's leave result.
	 */
	public boolean stopDesktopShare() {
		Log.w(TAG, "stopDesktopShare ");
		mState = DSEngineState.DS_NOT_INIT;
		if (mConfig == null)
			return true;
		if (mConfig.IsPresenter) {
			stopTpSession();
			return stopCapture();
		}
		return leaveDS();
	}

	private void stopTpSession() {
		Log.w(TAG, "stopDS mState=" + mState);
		// Guards against sending DSStop twice for the same session.
		if (mState == DSEngineState.DS_STOPING) {
			return;
		}
		if (mTpController != null) {
			mTpController.DSStop();
		}
		mState = DSEngineState.DS_STOPING;
	}

	public boolean isPresenter() {
		if (mConfig != null)
			return mConfig.IsPresenter;
		else
			return false;
	}

	/**
	 * Replays every known monitor and the last mouse info to an attendee's sink, for example after
	 * the view is rebuilt. The loop stops at whichever is smaller, the announced monitor count or
	 * the slot array length; empty slots are skipped.
	 */
	public void refreshSharingInfo() {
		if (mSharingInfo == null || mMonitors == null) {
			return;
		}
		for (int i = 0; (i < mSharingInfo.Monitors.monitorCount) && (i < mMonitors.length); i++) {
			CMonitorData monitor = mMonitors[i];
			if(monitor==null)
			{
				continue;
			}
			if(mSink!=null&&!mConfig.IsPresenter) {
				mSink.OnMointorShared(monitor.m_Monitor, monitor.GetScreenDataAsInt());
				mSink.OnMouseUpdate(mSentMouseInfo);
			}
		}
	}

	/**
	 * Reconnects through the new proxy using the stored config, so a StartDS or JoinDS call must
	 * already have set one.
	 */
	public void setProxyInfo(MXProxyInfo proxyInfo) {
		if (mConfig == null || proxyInfo == null) {
			Log.w(TAG, "setProxyInfo DSConfig isn't set");
			return;
		}
		Log.d(TAG, "setProxyInfo host=" + proxyInfo.proxyHost);
		if (mConfig.IsPresenter) {
			StartDS(mConfig, proxyInfo);
		} else {
			JoinDS(mConfig, proxyInfo);
		}
	}

	/**
	 * Reuses any existing transport. The join itself is sent later from OnOpened once the channel
	 * is open, so the true returned here only means the attempt began.
	 */
	public boolean JoinDS(MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo) {
		Log.d(TAG, "JoinDS dsConfig=" + dsConfig.toString());
		mConfig = dsConfig;
		if (mTpController == null) {
			mTpController = new DSTpController();
			mTpController.setSink(this);
		}
		if (mTpController != null) {
			mTpController.DSTpInit(dsConfig, proxyInfo);
		}
		this.mState = DSEngineState.DS_JONING;
		return true;
	}

	/**
	 * The capture provider is created before the transport with this object as its sink; DSStart
	 * is issued from OnOpened.
	 */
	public boolean StartDS(MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo) {
		Log.d(TAG, "StartDS dsConfig=" + dsConfig.toString());
		mConfig = dsConfig;
		if (mCaptureProvider == null) {
			mCaptureProvider = DSCaptureProvider.createInst(this);
		}
		if (mTpController == null) {
			mTpController = new DSTpController();
			mTpController.setSink(this);
		}
		if (mTpController != null) {
			mTpController.DSTpInit(dsConfig, proxyInfo);
		}
		this.mState = DSEngineState.DS_STARTING;
		return true;
	}

	private boolean leaveDS() {
		Log.w(TAG, "Leave DS ");
		if (mTpController != null)
			return mTpController.DSTpLeave();
		return true;
	}

	public boolean SendCommand() {
		return false;
	}

	// /////////////////IDSTpInstanceSink
	@Override
	public boolean OnOpened() {
		Log.w(TAG, "OnOpened");
		if (mTpController != null && mConfig != null) {
			// Start or join is posted to the UI thread, and both fields are checked again inside
			// the runnable because a release may null them before it runs. Returns false when
			// there is no transport or config.
			HandlerOnUIThread.getInstance().post(new Runnable() {
				@Override
				public void run() {
					if (mTpController != null) {
						if (mConfig != null) {
							if (mConfig.IsPresenter)
								mTpController.DSStart(mConfig.DSId);
							else
								mTpController.DSTpJoin(mConfig.DSId);
						}
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean OnClosed(final int errCode) {
		Log.w(TAG, "OnClosed errCode=" + errCode);
		HandlerOnUIThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				mState = DSEngineState.DS_NOT_INIT;
				if (mSink != null) {
					mSink.OnDisconnected();
				}
			}
		});
		return true;
	}

	@Override
	public boolean OnDSTpStart(final int errCode) {
		Log.w(TAG, "OnDSTpStart errCode=" + errCode);
		if (mSink != null) {
			// A positive code is a failure; zero or negative counts as started. When no sink is
			// set at callback time nothing is posted and the state stays DS_STARTING.
			if (errCode > 0) {
				HandlerOnUIThread.getInstance().post(new Runnable() {
					@Override
					public void run() {
						mState = DSEngineState.DS_NOT_INIT;
						if (mSink != null) {
							mSink.OnDisconnected();
						}
					}
				});
			} else {
				HandlerOnUIThread.getInstance().post(new Runnable() {
					@Override
					public void run() {
						mState = DSEngineState.DS_STARTED;
						if (mSink != null) {
							mSink.OnConnected();
						}
					}
				});
			}
		}
		return true;
	}

	@Override
	public boolean OnDSTpStop() {
		Log.w(TAG, "OnDSTpStop");
		HandlerOnUIThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				mState = DSEngineState.DS_NOT_INIT;
				if (mSink != null) {
					mSink.OnDisconnected();
				}
			}
		});
		return true;
	}

	@Override
	public boolean OnDSTpJoin(final int errCode) {
		HandlerOnUIThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				Log.w(TAG, "OnDSTpJoin errCode=" + errCode + " mEngineSink=" + mSink);
				// Same rule as OnDSTpStart: a positive code means failure. Unlike start, the
				// runnable is always posted.
				if (errCode > 0) {
					mState = DSEngineState.DS_NOT_INIT;
					if (mSink != null) {
						mSink.OnDisconnected();
					}
				} else {
					mState = DSEngineState.DS_JOINED;
					if (mSink != null) {
						mSink.OnConnected();
					}
				}
			}
		});
		return true;
	}

	@Override
	public boolean OnDSTpLeave() {
		Log.w(TAG, "OnDSTpLeave");
		// Leaving only resets state; the sink gets no disconnect call.
		HandlerOnUIThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				mState = DSEngineState.DS_NOT_INIT;
			}
		});
		return true;
	}

	// [DS-RECV] The presenter share his/her desktop
	@Override
	public boolean OnDSTpSharingInfo(final DSKE_DU_SHARINGINFO dsSharingInfo) {
		Log.w(TAG, "OnDSTpSharingInfo dsSharingInfo=" + dsSharingInfo);
		notifyMonitorsUnshared();
		mKeyFrameController.Reset();
		mSharingInfo = dsSharingInfo;
		for (int index = 0; index < dsSharingInfo.Monitors.monitorCount; index++) {
			CMonitorData monitor = mMonitors[index];
			Log.e(TAG, "OnDSTpSharingInfo i=" + index + " monInfo=" + dsSharingInfo.Monitors.monitors[index].toString());
			if (monitor == null) {
				mMonitors[index] = new CMonitorData(dsSharingInfo.Monitors.monitors[index]);
			} else {
				mMonitors[index].update(dsSharingInfo.Monitors.monitors[index]);
			}
			// The count was zeroed above and grows with index, so this is the slot just filled.
			final CMonitorData monitor1 = mMonitors[mMonitorCount];
			if (mSink != null&&!mConfig.IsPresenter) {
				HandlerOnUIThread.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (mSink != null)
							mSink.OnMointorShared(monitor1.m_Monitor, monitor1.GetScreenDataAsInt());
					}
				});
			}
			mMonitorCount++;
			// Matches the sixteen slots allocated in initFields.
			if (mMonitorCount >= 16) {
				break;
			}
		}
		return true;
	}

	// [DS-RECV] Received CACHE PDU(s)
	@Override
	public boolean OnDSTpCaches(Cache[] cacheArray, int cacheCount) {
		for (int index = 0; index < cacheCount; index++) {
			mCacheController.AddCacheToHashMap(cacheArray[index]);
		}
		return true;
	}

	// [DS-RECV] Received BLOCK PDU(s)
	@Override
	public boolean OnDSTpBlocks(Block[] blockArray, int blockCount) {
		Block[] requestBlocks = new Block[blockCount];
		int requestCount = 0;
		for (int index = 0; index < blockCount; index++) {
			Block block = blockArray[index];
			mKeyFrameController.AttendeePushBlock(block);

			Cache cache = mCacheController.GetCacheByIndexAndPduIdFromMap(
					block.cacheIndex, block.cachePduId);

			if (cache == null) {
				boolean bFound = false;
				for (int i = 0; i < requestCount; i++) {
					Block reqBlock = requestBlocks[i];
					if (reqBlock.cachePduId == block.cachePduId && reqBlock.cacheIndex == block.cacheIndex) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					requestBlocks[requestCount++] = block;
				}
			}
		}

		// With missing caches but no transport, the else branch runs and checkPendingKeyframe
		// returns false, so the blocks stay pending.
		if (requestCount > 0 && mTpController != null) {
			Log.w(TAG, "OnDSTpBlocks miss blocks=" + requestCount);
			if (!mTpController.DSTpRequestCaches(requestBlocks, requestCount)) {
				Log.e(TAG, "OnDSTpBlocks failed to request missed blocks");
			}
		} else {
			checkPendingKeyframe();
		}
		
		/* touch all caches referenced by the pending keyframe */
		touchPendingCaches();
		return true;
	}
	
	/**
	 * Touches the cache of every block still in the pending keyframe, on both the attendee and
	 * presenter paths.
	 */
	private void touchPendingCaches(){
		if(mKeyFrameController == null || mCacheController == null) {
			return;
		}
		for (int i = 0; i < mKeyFrameController.GetBlockCount(); i++) {
			Block block1 = mKeyFrameController.GetIndexedBlock(i);
			mCacheController.touchCacheByIndex(block1.cacheIndex); 
		}
	}

	/**
	 * First pass: any block with a non-zero cache index or PDU id whose cache is absent makes it
	 * return false, leaving the keyframe pending. Second pass: paints each cached block into its
	 * monitor and unions the block rectangles in monitor coordinates. It then clears the keyframe
	 * and posts one update per monitor the union overlaps, in screen coordinates.
	 */
	private boolean checkPendingKeyframe() {
		for (int index = 0; index < mKeyFrameController.GetBlockCount(); index++) {
			Block block1 = mKeyFrameController.GetIndexedBlock(index);
			if (block1 != null) {
				Cache cache = mCacheController.GetCacheByIndexAndPduIdFromMap(
						block1.cacheIndex, block1.cachePduId);
				if (cache == null) {
					if (block1.cacheIndex != 0 || block1.cachePduId != 0) {
						Log.e(TAG,
								"AttendeeCheckPendingKeyframe have pending request, block="
										+ block1.toString());
						return false;
					}	
				}
			}
		}

		Rect unionRect = new Rect(0, 0, 0, 0);
		for (int index = 0; index < mKeyFrameController.GetBlockCount(); index++) {
			Block block = mKeyFrameController.GetIndexedBlock(index);
			// Blocks with any zero id carry no cache to paint, so they add nothing to the union.
			if (block.monitorId == 0 || block.cachePduId == 0 || block.cacheIndex == 0) {
				continue;
			}
			CMonitorData monitorData = findMonitorById(block.monitorId);
			if (monitorData == null) {
				Log.w(TAG, "Not this monitor");
				continue;
			}
			Cache cache = mCacheController.GetCacheByIndexAndPduIdFromMap(block.cacheIndex, block.cachePduId);
			if (cache != null) {
				updateMonitorFromCache(cache, monitorData,block.rcBlock);
			}
			Rect rcUpdate = new Rect(block.rcBlock);
			monitorData.ScreenToMonitor(rcUpdate);
			if (rcUpdate.left == 0 && rcUpdate.right == 0 && rcUpdate.top == 0 && rcUpdate.bottom == 0) {
				Log.w(TAG, "Empty update block RECT");
			}
			// Rect.union sets an empty rectangle to its argument, so the zero start still works
			// when block 0 was skipped.
			if (index == 0) {
				unionRect = rcUpdate;
			} else {
				unionRect.union(rcUpdate);
			}
		}

		mKeyFrameController.AttendeeCleanBlocks();

		// Nothing visible changed; the blocks were already cleared above, so this keyframe is
		// finished.
		if ((unionRect.right - unionRect.left == 0) || (unionRect.bottom - unionRect.top == 0)) {
			Log.w(TAG, "update Rect is zero");
			return true;
		}

		for (int index = 0; index < mMonitorCount; index++) {
			Rect rcUpdate1 = new Rect(unionRect);
			// intersect shrinks the copy to the overlap with this monitor, so each monitor gets
			// its own clip from the same union.
			if (!rcUpdate1.intersect(mMonitors[index].m_Monitor.rcMonitor)) {
				continue;
			}
			mMonitors[index].MonitorToScreen(rcUpdate1);
			final CMonitorData monitorData = mMonitors[index];
			// The runnable reads the monitor's screen data when it runs, not when it is posted.
			final Rect clip = rcUpdate1;
			Log.d(TAG, "AttendeeCheckPendingKeyframe ready to update UI");
			HandlerOnUIThread.getInstance().post(new Runnable() {
				public void run() {
					if (mSink != null) {
						mSink.OnMointorUpdatedWithBuf(monitorData.m_Monitor, clip,
								monitorData.GetScreenDataAsInt());
					} else {
						Log.e(TAG, "mEngineSink is NULL, fail to update UI");
					}
				}
			});
		}
		return true;
	}

	private CMonitorData findMonitorById(int monitorId) {
		for (int index = 0; index < mMonitorCount; index++) {
			if (mMonitors[index].m_Monitor.MonitorId == monitorId) {
				return mMonitors[index];
			}
		}
		return null;
	}

	/**
	 * Each sink call gets a new MX_MONITOR built from the slot's monitor, because the slot object
	 * itself is reused by the next sharing info. Resetting the count makes the next fill start at
	 * slot 0.
	 */
	private void notifyMonitorsUnshared() {
		for (int index = 0; index < mMonitorCount; index++) {
			CMonitorData monitor = mMonitors[index];
			final MX_MONITOR monitor1 = new MX_MONITOR(monitor.m_Monitor);
			if (mSink != null) {
				HandlerOnUIThread.getInstance().post(new Runnable() {
					public void run() {
						if (mSink != null)
							mSink.OnMonitorUnshared(monitor1);
					}
				});
			}
		}
		mMonitorCount = 0;
	}

	/**
	 * Only type 10 data is decoded; any other type logs and returns false. The decoded pixel count
	 * is checked against mPixelBuffer, computed as a long so the product cannot overflow. For
	 * example, 128x128 is 16384 and fits, while 129x128 does not. Rows are stored with a stride
	 * equal to the bitmap width, then painted into rcBlock.
	 */
	private boolean updateMonitorFromCache(Cache pCache,CMonitorData pMonitorData,Rect rcBlock) {
		int bmpBuf[] = null;
		// 10: JPEG cache data
		if (pCache.cacheType1 == 10) {
			if (!copyCacheData(pCache)) {
				Log.e(TAG, "Cache data doesn't fit the buffer");
				return false;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(mJpegBuffer, 0, pCache.dataSize1);
			if (bitmap == null) {
				Log.e(TAG, "Fail to decode cache data");
				return false;
			}
			if ((long) bitmap.getWidth() * bitmap.getHeight() > mPixelBuffer.length) {
				Log.e(TAG, "Decoded block is larger than the pixel buffer");
				bitmap.recycle();
				return false;
			}
			bmpBuf = mPixelBuffer;
			bitmap.getPixels(bmpBuf, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			bitmap.recycle();
		} else {
			Log.w(TAG, "The data isn't JPEG");
		}
		if (bmpBuf == null || pMonitorData == null) {
			Log.e(TAG, "pBmpBuf is null or pMonitorData is null");
			return false;
		}
		if (pMonitorData.UpdateBlockData(bmpBuf, rcBlock) == false) {
			Log.e(TAG, "Update Mointor Dta Failed");
			return false;
		}
		return true;
	}

	private boolean copyCacheData(Cache cache) {
		// The declared size must fit mJpegBuffer. The copy uses the data's own length, so a copy
		// that runs past the buffer is caught and also returns false.
		if (cache.dataSize1 < 0 || cache.dataSize1 > mJpegBuffer.length) {
			return false;
		}
		try {
			cache.dsCache.getCacheData(0).getData().copyTo(mJpegBuffer, 0);
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean OnDSTpRequestCaches(Block[] blockArray, int blockCount) {
		// A single block at position 0 is the reply to the cursor request built in
		// OnDSTpMouseInfo; any other reply retries the pending keyframe.
		if (blockCount == 1 && blockArray[0].blockPostion == 0) {
			Log.w(TAG, "Mouse cache come back");
			sendCachedMouseCursor();
		} else {
			checkPendingKeyframe();
		}
		return true;
	}

	@Override
	public boolean OnDSTpMouseInfo(final MouseInfo pMouseInfo) {
		// Zero monitor id and zero cache id hide the cursor. The sink gets null, and
		// mSentMouseInfo is cleared only when a sink is set.
		if (pMouseInfo.monitorId == 0 && pMouseInfo.cachePduId == 0) {
			if (mSink != null) {
				mSentMouseInfo=null;
				HandlerOnUIThread.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (mSink != null)
							mSink.OnMouseUpdate(null);
					}
				});
			}
			return true;
		}

		// A new non-zero cursor cache means a new cursor image. mMouseInfo is replaced first
		// because sendCachedMouseCursor reads it. Returns false when the image had to be
		// requested.
		if (mMouseInfo.cachePduId != pMouseInfo.cachePduId && pMouseInfo.cachePduId != 0) {
			mMouseInfo = pMouseInfo;
			if (sendCachedMouseCursor() == false) {

				Block[] pBlocks = new Block[1];
				pBlocks[0] = new Block();

				// position 0 marks the cursor cache request
				pBlocks[0].blockIndex = 0;
				pBlocks[0].blockPduId = 0;
				pBlocks[0].blockPostion = 0;

				int left = pMouseInfo.mousePoint.x;
				int top = pMouseInfo.mousePoint.y;
				// The request rectangle covers the cursor at its position: point (100,50) with
				// size 32x32 gives (100,50,132,82).
				int right = (int) (pMouseInfo.mousePoint.x + pMouseInfo.cursorSize.cx);
				int bottom = (int) (pMouseInfo.mousePoint.y + pMouseInfo.cursorSize.cy);
				Rect rc = new Rect(left, top, right, bottom);
				pBlocks[0].rcBlock = rc;
				pBlocks[0].cachePduId = pMouseInfo.cachePduId;
				pBlocks[0].cacheIndex = pMouseInfo.cacheIndex;
				DSTpController connV2 = mTpController;
				if (connV2 != null) {
					Log.w(TAG, "OnDSTpMouseInfo reqyest cursor");
					connV2.DSTpRequestCaches(pBlocks, pBlocks.length);
				}
				return false;
			}
			return true;
		} else {
			// Same cursor image, or a zero cache id: only monitor and position are sent, with no
			// image data.
			this.mMouseInfo = pMouseInfo;
			final MX_MOUSEINFO monInfo = new MX_MOUSEINFO();
			monInfo.monitorId = mMouseInfo.monitorId;
			monInfo.mousePoint = mMouseInfo.mousePoint;
			mSentMouseInfo = monInfo;
			HandlerOnUIThread.getInstance().post(new Runnable() {
				@Override
				public void run() {
					if (mSink != null) {
						mSink.OnMouseUpdate(monInfo);
					}
				}
			});
			return true;
		}
	}

	/**
	 * Builds the cursor update from mMouseInfo and its cache. The image bytes are copied to an
	 * array of exactly dataSize1 bytes because mJpegBuffer is reused for the next cache. Returns
	 * false when the cache is absent or its data does not fit.
	 */
	boolean sendCachedMouseCursor() {
		Cache pCache = mCacheController.GetCacheByIndexAndPduIdFromMap(mMouseInfo.cacheIndex, mMouseInfo.cachePduId);
		if (pCache != null) {
			final MX_MOUSEINFO monInfo = new MX_MOUSEINFO();
			monInfo.monitorId = mMouseInfo.monitorId;
			monInfo.mousePoint = mMouseInfo.mousePoint;
			monInfo.cursorInfo.szSize = mMouseInfo.cursorSize;
			monInfo.cursorInfo.ptHotSpot = mMouseInfo.cursorHotSpot;
			monInfo.cursorInfo.nDataType = pCache.cacheType1;
			monInfo.cursorInfo.nDataSize = pCache.dataSize1;
			if (!copyCacheData(pCache)) {
				Log.e(TAG, "AttendeeCheckPendingMouseInfo cursor data doesn't fit the buffer");
				return false;
			}
			monInfo.cursorInfo.pDataBits = Arrays.copyOf(mJpegBuffer, pCache.dataSize1);
			if (mSink != null) {
				mSentMouseInfo = monInfo;
				HandlerOnUIThread.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (mSink != null) {
							mSink.OnMouseUpdate(monInfo);
						}
					}
				});
			}
			return true;
		} else {
			Log.e(TAG, "AttendeeCheckPendingMouseInfo not found");
		}
		return false;
	}

	/**
	 * With a provider, the view change is passed on; otherwise startCapture is tried.
	 */
	public void onViewChanged(View sharedView) {
		Log.w(TAG, "onViewChanged sharedView=" + sharedView);
		if (mCaptureProvider != null) {
			mCaptureProvider.onViewChanged(sharedView);
		} else {
			startCapture(sharedView);
		}
	}

	/**
	 * A provider exists only after StartDS created it.
	 */
	public boolean startCapture(View sharedView) {
		Log.w(TAG, "startCapture");
		if(mCaptureProvider == null) {
			return false;
		}

		return mCaptureProvider.startCapture(sharedView);
	}

	public boolean stopCapture() {
		Log.w(TAG, "stopCapture");
		if (mCaptureProvider != null) {
			// False means the provider could not stop now; it is kept and the release finishes
			// through onDSCaptureStopped.
			if(!mCaptureProvider.stopCapture())
				return false;
			mCaptureProvider.setSink(null);
			mCaptureProvider = null;
		}
		return true;
	}

	public void pauseCapture() {
		Log.w(TAG, "pauseCapture");
		if (mCaptureProvider != null) {
			// Only sets the provider's pause flag; the provider itself and its sink stay in place.
			mCaptureProvider.setPauseFlag(true);
		}
	}

	public void resumeCapture() {
		if (mCaptureProvider != null) {
			mCaptureProvider.setPauseFlag(false);
		}
	}

	// //////////////////////DSCaptureProviderSink
	@Override
	public void onDSCaptureStopped() {
		Log.w(TAG, "onDSCaptureStopped");
		HandlerOnUIThread.getInstance().post(new Runnable() {
			public void run() {
				if (sInstance != null) {
					sInstance.mReleasing = false;
				}
				if (mReleaseSink != null) {
					mReleaseSink.OnDSEngineStopped();
				}
				releaseDSEngineInst(null);
			}
		});
	}

	@Override
	public void onDSKeSharingInfo(final DSKE_DU_SHARINGINFO sharingInfo) {
		Log.w(TAG, "onDSKeSharingInfo sharingInfo=" + sharingInfo.toString());
		OnDSTpSharingInfo(sharingInfo);
		DSTpController tpController = mTpController;
		if (tpController != null) {
			tpController.DSSendSharingInfo(sharingInfo);
		}
	}

	@Override
	public void onDSKeScreenData(DSKE_DU_SCREENDATA dsScreenData) {
		Log.w(TAG, "onDSKeScreenData");

		CacheController cacheController = mCacheController;
		KeyFrameController keyframeController = mKeyFrameController;
		DSTpController tpController = mTpController;

		if (cacheController == null || keyframeController == null || tpController == null) {
			return;
		}
		CMonitorData monitor = findMonitorById(dsScreenData.monitorId);
		if (monitor == null) {
			return;
		}
		if (!monitor.UpdateScreenData(dsScreenData)) {
			Log.e(TAG, "onDSKeScreenData update screen data failed!");
			return;
		}
		int monitorWidth = monitor.m_Monitor.rcMonitor.width();
		int monitorHeight = monitor.m_Monitor.rcMonitor.height();

		ArrayList<Cache> newCachesToSend = new ArrayList<Cache>();
		ArrayList<Block> pendingKeyframesToSend = new ArrayList<Block>();

		Rect rcUpdate = new Rect(dsScreenData.rcDest);
		// With 64x64 blocks, rcDest (70,10,200,130) becomes (64,0,256,192): left and top round
		// down, right and bottom step to the next multiple even when already on one, then both are
		// clamped to the rcSource size.
		alignRectToBlocks(dsScreenData.rcSource, mSharingInfo.szBlockSize, rcUpdate);

		for (int x, y = rcUpdate.top; y < rcUpdate.bottom; y += (int) mSharingInfo.szBlockSize.cy) {
			for (x = rcUpdate.left; x < rcUpdate.right; x += (int) mSharingInfo.szBlockSize.cx) {
				if(mReleasing)
				{
					Log.w(TAG, "onDSKeScreenData engine is releasing, quit");
					return;
				}
				// Edge blocks are clipped to the monitor; see blockRect.
				Rect rcBlock = blockRect(monitorWidth, monitorHeight, y, x);
				
				{
					// compressBlockToJpeg reads mPixelBuffer, the buffer just handed to
					// GetBlockMD5. The two calls must stay in this order with no other use of the
					// buffer between them.
					byte[] md5 = cacheController.GetBlockMD5(monitor, rcBlock, mMd5Buffer, mPixelBuffer);
					Cache cache = cacheController.getMD5Cache(md5);
					if (cache == null) {
						Log.e(TAG, " onDSKeScreenData Can't find cache for MD5=" + md5 + " blockRect=" + rcBlock.toString());
						return;
					}

					int blockId = computeBlockId(monitor.m_Monitor.MonitorId, rcBlock, mSharingInfo.szBlockSize);
					// A zero PDU id marks a cache that has not been sent yet; it gets type, id,
					// size and JPEG bytes here.
					if (cache.cachePduId == 0) {
						byte[] jpegBuffer = compressBlockToJpeg(monitor, rcBlock,blockId);
						if (jpegBuffer != null) {
							// 10: JPEG cache data
							cache.cacheType1 = 10;
							cache.cachePduId = nextPduId();
							cache.dataSize1 = jpegBuffer.length;
							cache.buf1 = jpegBuffer;
						}
						newCachesToSend.add(cache);
					}

					// The same cache already sits at this block position in the keyframe, so
					// nothing needs resending.
					if (keyframeController.isSameCacheInPosition(blockId,cache.cachePduId)) {
						continue;
					}

					int keyframePduId = nextPduId();
					Block block = keyframeController.getScreenBlock(
							monitor.m_Monitor.MonitorId, keyframePduId,
							blockId, rcBlock, cache.cacheIndex, cache.cachePduId);
					if (block == null) {
						return;
					}
					pendingKeyframesToSend.add(block);
				}
			}
		}

		// Checked again so nothing is sent once a release has begun during the scan.
		if (mReleasing) {
			return;
		}
		
		if (newCachesToSend.size() > 0) {
			tpController.DSSendCaches(newCachesToSend);
		}

		touchPendingCaches();
		if (pendingKeyframesToSend.size() > 0) {
			tpController.DSSendBlocks(pendingKeyframesToSend);
		}
	}
	
	/**
	 * For 64-wide blocks on a 1366-wide monitor, x=1344 gives right 1408, clamped to 1366, a
	 * 22-pixel block.
	 */
	private Rect blockRect(int monitorWidth, int monitorHeight, int y, int x) {
		Rect rcBlock = new Rect();
		/*
		 * blocks are formed around monitor origin (0, 0).
		 */
		rcBlock.left = x;
		rcBlock.top = y;
		rcBlock.right = rcBlock.left + (int) mSharingInfo.szBlockSize.cx;
		rcBlock.bottom = rcBlock.top + (int) mSharingInfo.szBlockSize.cy;
		if (rcBlock.right > monitorWidth) {
			rcBlock.right = monitorWidth;
		}
		if (rcBlock.bottom > monitorHeight) {
			rcBlock.bottom = monitorHeight;
		}
		return rcBlock;
	}

	/**
	 * Zero is skipped because other code treats a zero PDU id as "none". After overflow the ids
	 * turn negative and count up through -1, then jump to 1.
	 */
	private int nextPduId() {
		mPduIdCounter++;
		if (mPduIdCounter == 0) {
			mPduIdCounter = 1;
		}
		return mPduIdCounter;
	}

	/**
	 * Column and row are 1-based. Monitor 2 with a block at left 128, top 64 and 64x64 blocks
	 * gives column 3, row 2 and id 20203.
	 */
	int computeBlockId(int monitorId, Rect rcBlock, Size szBlock) {
		int positionX = (rcBlock.left / (int) szBlock.cx) + 1;
		int positionY = (rcBlock.top / (int) szBlock.cy) + 1;
		return monitorId * 10000 + positionY * 100 + positionX;
	}

	/**
	 * The bitmap takes its first width*height pixels from mPixelBuffer in row order and is
	 * compressed at JPEG quality 75. An empty rectangle yields null.
	 */
	private byte[] compressBlockToJpeg(CMonitorData monitor, Rect rc, int blockId) {
		if (rc.width() <= 0 || rc.height() <= 0) {
			// problem blocks
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(mPixelBuffer,rc.width(), rc.height(), Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			Log.e(TAG,"CompressBlockDataToJpeg fail to create Bitmap by buffer");
			return null;
		}
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(16384);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
		bitmap.recycle();
		bitmap = null;
		return stream.toByteArray();
	}

	boolean alignRectToBlocks(Rect rcScreen, Size szBlock, Rect rect) {
		// With a zero or negative block size no rounding happens and only the clamp below applies.
		// The method always returns true.
		if (szBlock.cx > 0 && szBlock.cy > 0) {
			rect.left = (int) (rect.left / szBlock.cx) * (int) szBlock.cx;
			rect.right = ((int) (rect.right / szBlock.cx) + 1)* (int) szBlock.cx;
			rect.top = (int) (rect.top / szBlock.cy) * (int) szBlock.cy;
			rect.bottom = ((int) (rect.bottom / szBlock.cy) + 1)* (int) szBlock.cy;
		}

		int screenWidth = rcScreen.width();
		int screenHeight = rcScreen.height();

		if (rect.right > screenWidth) {
			rect.right = screenWidth;
		}
		if (rect.bottom > screenHeight) {
			rect.bottom = screenHeight;
		}

		return true;
	}
	
	@Override
	public void onDSProxyFailed() {
		releaseTpController();
		mState = DSEngineState.DS_PROXY_AUTH_FAILED;
		if (mSink != null) {
			mSink.OnProxyFailed();
		}
	}

	public boolean isProxyAuthError() {
		return mState == DSEngineState.DS_PROXY_AUTH_FAILED;
	}

	public void setIgnoredViews(List<String> ignoredViews) {
		// Without a capture provider the list is ignored.
		if (mCaptureProvider != null) {
			mCaptureProvider.setIgnoredViews(ignoredViews);
		}
	}

}
