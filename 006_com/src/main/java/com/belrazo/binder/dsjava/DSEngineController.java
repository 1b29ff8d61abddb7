/*
 * Runs one desktop-sharing session as either presenter or attendee, behind a singleton that is
 * created on first use. On the presenter path, captured screen data arrives from DSCaptureProvider
 * and the changed area is cut into blocks. Each block reuses a cache or gets a new JPEG-compressed
 * one, and caches and blocks go out through DSTpController. On the attendee path, sharing info,
 * caches, blocks and mouse info arrive from DSTpController, and any missing caches are requested.
 * Once every keyframe block has its cache, the blocks are decoded into per-monitor pixels and the
 * changed rectangle is reported. Most sink calls and state changes are posted to the UI thread,
 * while decoding runs on the calling thread. StartDS or JoinDS must run first, because they store
 * the config and create the transport.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.dsjava.DSCaptureProvider.DSCaptureProviderSink;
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

/**
 * Gets transport events through IDSTpInstanceSink and capture events through
 * DSCaptureProviderSink, and reports results to the single IDSProviderSink given to setSink.
 */
public class DSEngineController implements IDSTpInstanceSink, DSCaptureProviderSink {

    private static final String TAG = DSEngineController.class.getSimpleName();

    private DSTpController mTpController;
    private CacheController mCacheController;
    private KeyFrameController mKeyframeController;
    /**
     * Scratch space of 16384 bytes that each JPEG or cursor cache is copied into before use, so
     * its contents are only valid until the next copy.
     */
    private byte[] mCacheBuffer;
    /**
     * Pixel scratch of 16384 ints. On the attendee side it holds a decoded JPEG; on the presenter
     * side it holds the block pixels that CompressBlockDataToJpeg reads. A block therefore fits
     * only if width times height is at most 16384, for example 128 by 128.
     */
    private int[] mCacheBmpBuf;
    /**
     * Second scratch buffer of 65536 bytes, handed to GetBlockMD5 together with mCacheBmpBuf.
     */
    private byte[] mBlockBmpBuf;
    private IDSProviderSink mEngineSink;
    private MX_DESKTOPSHARINGCONFIG mDsConfig;
    /**
     * The instance handed out by getDSEngineInst; it goes back to null only when
     * releaseDSEngineInst completes a release.
     */
    private static DSEngineController gDSEngine = null;
    private DSKE_DU_SHARINGINFO mSharingInfo;
    /**
     * Sixteen slots, of which only the first m_nMonitorsCount are current; later slots keep older
     * objects that OnDSTpSharingInfo reuses through update.
     */
    private CMonitorData[] m_arrMonitorData;
    private int m_nMonitorsCount;
    private MouseInfo mMouseInfo;
    /**
     * Last mouse state sent to the sink, which refreshSharingInfo replays; null means the cursor
     * is hidden or nothing has been reported yet.
     */
    private MX_MOUSEINFO mMouseInfoBak;
    private DSCaptureProvider mCaptureProvider;
    /**
     * Kept when a release has to wait, and told through OnDSEngineStopped once capture has
     * stopped.
     */
    private IDSEngineReleaseSink mEngineReleaseSink;
    /**
     * Stays true while a release waits for capture to stop; it makes getDSEngineInst return null
     * and stops the presenter block loop.
     */
    private boolean mIsInRelease;
    /**
     * Counter behind getUniqueGlobalPduID, shared by cache and block PDU ids.
     */
    private int mUniqueGlobalID;

    /**
     * DS_NOT_INIT holds before any start or join and again after a stop, close or error. The -ING
     * values are set when a request goes out, and DS_STARTED or DS_JOINED only when the transport
     * confirms. DS_PROXY_AUTH_FAILED is set only by onDSProxyFailed.
     */
    public enum DSEngineState {
        DS_NOT_INIT,
        DS_JOINED,
        DS_JONING,
        DS_STARTED,
        DS_STARTING,
        DS_STOPING,
        DS_PROXY_AUTH_FAILED,
    }

    private DSEngineState mState;

    /**
     * Creates the engine on first use. It returns null instead of the engine while an earlier
     * release is still waiting for capture to stop.
     */
    public static DSEngineController getDSEngineInst() {

        if (gDSEngine == null) {
            gDSEngine = new DSEngineController();
        }

        if (gDSEngine.mIsInRelease) {
            // release again.
            releaseDSEngineInst(null);
            return null;
        }

        return gDSEngine;
    }

    /**
     * Marks the engine as releasing and tries releaseMe. If releaseMe must wait, the sink is
     * stored, the flag stays set and false is returned. onDSCaptureStopped later clears the flag,
     * calls that sink and calls this method again. Any call made while the flag is set returns
     * false at once. The result is true only when the instance has been dropped or none existed.
     */
    public static boolean releaseDSEngineInst(IDSEngineReleaseSink sink) {

        if (gDSEngine != null) {
            if (gDSEngine.mIsInRelease) {
                return false; // re-enter
            }
            gDSEngine.mIsInRelease = true;
            if (!gDSEngine.releaseMe()) {
                gDSEngine.mEngineReleaseSink = sink;
                return false;
            }
            gDSEngine.mIsInRelease = false;
            gDSEngine = null;
        }

        return true;
    }

    // interface of notification delegate
    public interface IDSProviderSink {

        public void OnConnected();

        public void OnDisconnected();

        public void OnMointorShared(MX_MONITOR monitor, int[] imageBuffer);

        public void OnMonitorUnshared(MX_MONITOR monitor);

        public void OnMointorUpdatedWithBuf(MX_MONITOR monitor, Rect updateRect, int[] imageBuffer);

        public void OnMouseUpdate(MX_MOUSEINFO mouseInfo);

        public void OnProxyFailed();
    }

    /**
     * Told once a release that had to wait for capture to stop has completed.
     */
    public interface IDSEngineReleaseSink {

        public void OnDSEngineStopped();
    }

    private DSEngineController() {
        Log.d(TAG, "DSEngineController");
        initDatas();
    }

    /**
     * The 16 monitor slots match the cap of 16 in OnDSTpSharingInfo. The PDU counter starts at 0,
     * so the first id handed out is 1.
     */
    private void initDatas() {
        m_nMonitorsCount = 0;
        m_arrMonitorData = new CMonitorData[16];
        mCacheController = new CacheController();
        mKeyframeController = new KeyFrameController();
        mCacheBuffer = new byte[16384];
        mCacheBmpBuf = new int[16384];
        mBlockBmpBuf = new byte[65536];
        mMouseInfo = new MouseInfo();
        mMouseInfoBak = null;
        mIsInRelease = false;
        mUniqueGlobalID = 0;
        mState = DSEngineState.DS_NOT_INIT;
    }

    public void setSink(IDSProviderSink sink) {
        this.mEngineSink = sink;
    }

    /**
     * Stops the share first. If stopDesktopShare reports false, nothing else is released and false
     * tells releaseDSEngineInst to wait; mDsConfig is kept, so a retry takes the same path.
     * Otherwise it destroys the capture provider instance and drops the sink, the transport and
     * the controllers.
     */
    private boolean releaseMe() {

        Log.w(TAG, "releaseMe start");

        if (!stopDesktopShare()) {
            Log.w(TAG, "releaseMe need wait to stop DS");
            return false;
        }

        DSCaptureProvider.destroyInst();

        // release others
        mEngineSink = null;
        releaseTpController();
        mCacheController = null;
        mKeyframeController = null;
        m_arrMonitorData = null;
        mDsConfig = null;
        return true;
    }

    /**
     * The engine is removed as the transport's sink before the transport is released. After this,
     * a later StartDS or JoinDS creates a new DSTpController.
     */
    private void releaseTpController() {
        if (mTpController != null) {
            mTpController.setSink(null);
            mTpController.release(); // release TP instance
            mTpController = null;
        }
    }

    public boolean isInited() {
        return this.mState != DSEngineState.DS_NOT_INIT;
    }

    public boolean isStarted() {
        return this.mState == DSEngineState.DS_STARTED;
    }

    /**
     * Without a capture provider, capture counts as paused.
     */
    public boolean isCapturePaused() {
        if (mCaptureProvider == null) {
            return true;
        }
        return mCaptureProvider.isCapturePaused();
    }

    /**
     * Sets DS_NOT_INIT at once, without waiting for the transport to confirm. A presenter asks the
     * transport to stop and returns whether capture stopped; an attendee returns the leave result.
     * With no config nothing was started, so the result is true.
     */
    public boolean stopDesktopShare() {

        Log.w(TAG, "stopDesktopShare ");
        mState = DSEngineState.DS_NOT_INIT;
        if (mDsConfig == null) {
            return true;
        }

        if (mDsConfig.IsPresenter) {
            stopDS();
            return stopCapture();
        } else {
            return leaveDS();
        }
    }

    /**
     * Sends the stop request and marks DS_STOPING; OnDSTpStop later posts DS_NOT_INIT.
     */
    private void stopDS() {

        Log.w(TAG, "stopDS mState=" + mState);

        // check state boolean
        if (mState == DSEngineState.DS_STOPING) {
            return; // break re-entry
        }

        if (mTpController != null) {
            mTpController.DSStop();
        }

        mState = DSEngineState.DS_STOPING;
    }

    public boolean isPresenter() {
        if (mDsConfig != null) {
            return mDsConfig.IsPresenter;
        }
        return false;
    }

    /**
     * Sends each known monitor's pixels and the last mouse state to an attendee sink again, on the
     * calling thread. It does nothing for a presenter or before sharing info has arrived. The
     * mouse state goes out once per monitor, and a null backup hides the cursor.
     */
    public void refreshSharingInfo() {
        // update UI for attendee

        if ((mSharingInfo == null) || (m_arrMonitorData == null)) {
            return;
        }

        // The count comes from the last sharing info, capped at the 16 slots, rather than from
        // m_nMonitorsCount.
        int monitorCount = Math.min(mSharingInfo.Monitors.nMonitorsCount, m_arrMonitorData.length);
        for (int i = 0; i < monitorCount; ++i) {

            CMonitorData pMointor = m_arrMonitorData[i];
            
            if ((pMointor != null) && (mEngineSink != null) && !mDsConfig.IsPresenter) {
                mEngineSink.OnMointorShared(pMointor.m_Monitor,
                        pMointor.GetScreenDataAsInt());
                mEngineSink.OnMouseUpdate(mMouseInfoBak);
            }
        }

    }

    /**
     * Repeats the start or join with the stored config and the new proxy; without a config or with
     * a null proxy it only logs.
     */
    public void setProxyInfo(MXProxyInfo proxyInfo) {
        if (mDsConfig != null && proxyInfo != null) {
            Log.d(TAG, "setProxyInfo host=" + proxyInfo.proxyHost);
            if (mDsConfig.IsPresenter) {
                StartDS(mDsConfig,proxyInfo);
            } else {
                JoinDS(mDsConfig,proxyInfo);
            }
        } else {
            Log.w(TAG, "setProxyInfo DSConfig isn't set");
        }
    }

    /**
     * Attendee entry point. It stores the config, creates the transport once with this engine as
     * its sink, and starts transport init. The join request itself is sent from OnOpened. It
     * always returns true, and the result arrives in OnDSTpJoin.
     */
    public boolean JoinDS(MX_DESKTOPSHARINGCONFIG dsConfig,MXProxyInfo proxyInfo) {
        
        Log.d(TAG, "JoinDS dsConfig=" + dsConfig.toString());

        // 1. set config
        mDsConfig = dsConfig;

        // 2. create objects
        if (mTpController == null) {
            mTpController = new DSTpController();
            mTpController.setSink(this);
        }

        // 3. TP init
        if (mTpController != null) {
            mTpController.DSTpInit(dsConfig,proxyInfo);
        }

        mState = DSEngineState.DS_JONING;

        return true;
    }

    /**
     * Presenter entry point. It also creates the capture provider, which startCapture and
     * onViewChanged need. DSStart is sent from OnOpened, and the result arrives in OnDSTpStart.
     */
    public boolean StartDS(MX_DESKTOPSHARINGCONFIG dsConfig,MXProxyInfo proxyInfo) {
        
        Log.d(TAG, "StartDS dsConfig=" + dsConfig.toString());

        // 1. set config
        mDsConfig = dsConfig;

        // 2. create objects
        if (mCaptureProvider == null) {
            mCaptureProvider = DSCaptureProvider.createInst(this);
        }
        if (mTpController == null) {
            mTpController = new DSTpController();
            mTpController.setSink(this);
        }

        // 3. TP init
        if (mTpController != null) {
            mTpController.DSTpInit(dsConfig,proxyInfo);
        }

        mState = DSEngineState.DS_STARTING;

        return true;
    }

    /**
     * False means the transport could not leave yet, which makes stopDesktopShare and releaseMe
     * return false as well.
     */
    private boolean leaveDS() {

        Log.w(TAG, "Leave DS ");

        if (mTpController != null) {
            return mTpController.DSTpLeave();
        }
        return true;
    }

    public boolean SendCommand() {

        return false;
    }

    // TP Event callbacks
    @Override
    public boolean OnOpened() {
        // Note: async method.

        Log.w(TAG, "OnOpened");

        // The start or join request is posted to the UI thread. Fields are checked again inside
        // the Runnable because a release or proxy failure may clear them before it runs. The
        // method returns false when there is no transport or config.
        if ((mTpController != null) && (mDsConfig != null)) {

            HandlerOnUIThread.getInstance().post(new Runnable() {
                @Override
                public void run() {

                    if ((mTpController != null) && (mDsConfig != null)) {
                        if (mDsConfig.IsPresenter) {
                            mTpController.DSStart(mDsConfig.DSId);
                        } else {
                            mTpController.DSTpJoin(mDsConfig.DSId);
                        }
                    }                    
                }
            });
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any close, whatever errCode is, ends the session: the state goes back to DS_NOT_INIT and the
     * sink gets OnDisconnected on the UI thread.
     */
    @Override
    public boolean OnClosed(int errCode) {

        Log.w(TAG, "OnClosed errCode=" + errCode);

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {

                mState = DSEngineState.DS_NOT_INIT;

                if (mEngineSink != null) {
                    mEngineSink.OnDisconnected();
                }
            }
        });

        return true;
    }

    /**
     * Only an errCode above 0 is a failure; 0 or below sets DS_STARTED and reports OnConnected.
     * Without a sink nothing is posted, so mState stays DS_STARTING.
     */
    @Override
    public boolean OnDSTpStart(int errCode) {

        Log.w(TAG, "OnDSTpStart errCode=" + errCode);

        // report to UI
        if (mEngineSink != null) {

            if (errCode > 0) {
                // error code
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {

                        mState = DSEngineState.DS_NOT_INIT;

                        if (mEngineSink != null) {
                            mEngineSink.OnDisconnected();
                        }
                    }
                });
            } else {

                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {

                        mState = DSEngineState.DS_STARTED;

                        if (mEngineSink != null) {
                            mEngineSink.OnConnected();
                        }
                    }
                });
            }
        }

        return true;
    }

    /**
     * The transport confirmed the stop that stopDS asked for.
     */
    @Override
    public boolean OnDSTpStop() {

        Log.w(TAG, "OnDSTpStop");

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {

                mState = DSEngineState.DS_NOT_INIT;

                if (mEngineSink != null) {
                    mEngineSink.OnDisconnected();
                }
            }
        });

        return true;
    }

    /**
     * Works like OnDSTpStart, with errCode above 0 meaning failure. Here the state change is
     * posted even when no sink is set.
     */
    @Override
    public boolean OnDSTpJoin(int errCode) {

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {

                Log.w(TAG, "OnDSTpJoin errCode=" + errCode + " mEngineSink=" + mEngineSink);

                if (errCode > 0) {
                    // error code
                    mState = DSEngineState.DS_NOT_INIT;

                    if (mEngineSink != null) {
                        mEngineSink.OnDisconnected();
                    }
                } else {
                    // OK, wait for notify
                    mState = DSEngineState.DS_JOINED;

                    if (mEngineSink != null) {
                        mEngineSink.OnConnected();
                    }
                }
            }
        });

        return true;
    }

    /**
     * Resets the state after a leave but sends the sink no callback.
     */
    @Override
    public boolean OnDSTpLeave() {

        Log.w(TAG, "OnDSTpLeave");

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                mState = DSEngineState.DS_NOT_INIT;
            }
        });

        return true;
    }

    /**
     * Replaces the monitor set on the calling thread. It first posts OnMonitorUnshared for the old
     * monitors, then resets the keyframe controller and stores the info. The same path serves
     * attendees, fed by the transport, and the presenter, fed by onDSKeSharingInfo. It reads
     * mDsConfig.IsPresenter, so a config must already be set.
     */
    @Override
    public boolean OnDSTpSharingInfo(final DSKE_DU_SHARINGINFO dsSharingInfo) {
        Log.w(TAG, "OnDSTpSharingInfo dsSharingInfo=" + dsSharingInfo);

        CleanMointorData();

        mKeyframeController.Reset();

        mSharingInfo = dsSharingInfo;

        // Put all MonitorDatas and notify UI layer
        for (int i = 0; i < dsSharingInfo.Monitors.nMonitorsCount
                && i < m_arrMonitorData.length
                && i < dsSharingInfo.Monitors.mon.length; i++) {
            // The loop stops at the smallest of nMonitorsCount, the 16 slots and mon.length; for
            // example, a count of 3 with 2 entries in mon builds 2 monitors.
            CMonitorData monData = m_arrMonitorData[i];

            Log.e(TAG,
                    "OnDSTpSharingInfo i=" + i + " monInfo=" + dsSharingInfo.Monitors.mon[i].toString());

            if (monData == null) {
                m_arrMonitorData[i] = new CMonitorData(dsSharingInfo.Monitors.mon[i]);
            } else {
                m_arrMonitorData[i].update(dsSharingInfo.Monitors.mon[i]);
            }

            // CleanMointorData reset m_nMonitorsCount to 0 and it rises together with i, so this
            // is the slot just filled.
            final CMonitorData pMointor = m_arrMonitorData[m_nMonitorsCount];

            if ((mEngineSink != null) && !mDsConfig.IsPresenter) {
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMointorShared(pMointor.m_Monitor,
                                    pMointor.GetScreenDataAsInt());
                        }
                    }
                });
            }

            m_nMonitorsCount++;

            // m_nMonitorsCount can only reach 16 on the last slot, where the loop condition would
            // stop anyway.
            if (m_nMonitorsCount >= 16)
                break;

        }
        return true;
    }

    /**
     * cacheCounts is used directly as the bound on arrCaches and must not exceed its length.
     */
    @Override
    public boolean OnDSTpCaches(Cache[] arrCaches, int cacheCounts) {

        for (int i = 0; i < cacheCounts; i++) {
            mCacheController.AddCacheToHashMap(arrCaches[i]);
        }

        return true;
    }

    /**
     * Adds each received block to the pending keyframe and collects the caches it lacks. It then
     * requests those caches, or draws the keyframe at once if none is missing. Example: blocks A
     * and B both need cache index 5 with PDU 7 and block C needs index 6 with PDU 9; if none is
     * cached, the request holds 2 entries.
     */
    @Override
    public boolean OnDSTpBlocks(Block[] arrBlocks, int blockCounts) {

        // Each block adds at most one entry, so blockCounts slots are always enough.
        Block[] requestBlocks = new Block[blockCounts];
        int nIndexReq = 0;

        for (int i = 0; i < blockCounts; i++) {
            final Block aBlock = arrBlocks[i];
            mKeyframeController.AttendeePushBlock(aBlock);

            Cache aCache = mCacheController.GetCacheByIndexAndPduIdFromMap(
                    aBlock.cacheIndex, aBlock.cachePduId);
            if (null == aCache) {
                boolean bAlreadyAdded = false;
                // A linear scan drops repeats of the same cacheIndex and cachePduId pair, so each
                // missing cache is requested only once.
                for (int cI = 0; cI < nIndexReq; ++cI) {
                    Block aCacheRequest = requestBlocks[cI];
                    if (aCacheRequest.cachePduId == aBlock.cachePduId
                            && aCacheRequest.cacheIndex == aBlock.cacheIndex) {
                        bAlreadyAdded = true;
                        break;
                    }
                }
                if (false == bAlreadyAdded) {
                    requestBlocks[nIndexReq++] = aBlock;
                }
            }
        }

        // put all cache we need to the request cache list.
        if (nIndexReq > 0 && mTpController != null) {
            // Missing caches come back through OnDSTpRequestCaches, which runs the keyframe check
            // again. If there is no transport, the else branch runs the check, which reports
            // pending and waits.
            Log.w(TAG, "OnDSTpBlocks miss blocks=" + nIndexReq);
            
            if (!mTpController.DSTpRequestCaches(requestBlocks, nIndexReq)) {
                Log.e(TAG, "OnDSTpBlocks failed to request missed blocks");
            }
        } else {
            // we have all the caches
            AttendeeCheckPendingKeyframe();
        }

        // touch all keyframe blocks, to prevent it be swap out

        touchAllKeyframeBlocks();
        return true;
    }

    /**
     * Touches the cache index of every pending keyframe block in CacheController. It runs after
     * each block batch and after each presenter frame.
     */
    private void touchAllKeyframeBlocks() {

        if ((mKeyframeController == null) || (mCacheController== null)) {
            return;
        }

        for (int i=0; i<mKeyframeController.GetBlockCount(); ++i ) {
            Block blk = mKeyframeController.GetIndexedBlock(i);
            mCacheController.touchCacheByIndex(blk.cacheIndex);
        }
    }

    /**
     * Draws the pending keyframe once all its caches are present. The first pass returns false as
     * soon as one needed cache is missing. The second pass decodes each drawable block into its
     * monitor and merges the block rects into updateRect, then clears the pending blocks. The last
     * pass posts the merged rect, clipped per monitor, to the sink. Returns true when drawn or
     * when there is nothing to draw.
     */
    private boolean AttendeeCheckPendingKeyframe() {
        // check if all blocks is in the cache, if we can create the snapshot now
        Block pBlock;
        for (int i = 0; i < mKeyframeController.GetBlockCount(); ++i) {
            pBlock = mKeyframeController.GetIndexedBlock(i);
            if (pBlock == null)
                continue;
            Cache pCache = mCacheController.GetCacheByIndexAndPduIdFromMap(
                    pBlock.cacheIndex, pBlock.cachePduId);
            // A block whose cacheIndex and cachePduId are both 0 needs no cache and does not hold
            // up drawing.
            if (pCache == null && (pBlock.cacheIndex != 0 || pBlock.cachePduId != 0)) {
                Log.e(TAG, "AttendeeCheckPendingKeyframe have pending request, block=" + pBlock.toString());
                return false; // not all cache is in
            }
        }

        // ok, all caches are in, we can create snap shot

        Rect updateRect = new Rect(0, 0, 0, 0);
        CMonitorData pMonitorData = null;
        for (int i = 0; i < mKeyframeController.GetBlockCount(); ++i) {
            pBlock = mKeyframeController.GetIndexedBlock(i);
            int nMonitorId = pBlock.monitorId;
            // A block is skipped if any of monitorId, cachePduId or cacheIndex is 0; such a block
            // is neither decoded nor added to updateRect.
            if (nMonitorId == 0 || pBlock.cachePduId == 0 || pBlock.cacheIndex == 0)
                continue;

            // find out the corrent monitor data for this block
            pMonitorData = GetMonitorDataByMonitorId(pBlock.monitorId);
            if (pMonitorData == null) {
                Log.w(TAG, "Not this monitor");
                continue;
            }

            // To update cache and keyframe, so that next cache updating can use these caches.
            Cache pCache = mCacheController.GetCacheByIndexAndPduIdFromMap(
                    pBlock.cacheIndex, pBlock.cachePduId);
            if (pCache != null) {
                // The result is not checked, so a block whose decode failed still adds its rect to
                // updateRect.
                if (PushCacheMonitorData(pCache, pMonitorData, pBlock.rcBlock)) {
                    // TODO update keyframe
                }
            }

            // A copy is taken so that ScreenToMonitor does not change the block's own rcBlock.
            Rect rc = new Rect(pBlock.rcBlock);
            pMonitorData.ScreenToMonitor(rc);

            if ( 0==rc.left && 0==rc.right
                    && 0==rc.top&&0==rc.bottom) {
                // Do not return here, an invalid block may exist among valid ones.
                Log.w(TAG, "Empty update block RECT");
            }

            // Only block 0 sets updateRect outright. If block 0 was skipped, updateRect is still
            // empty, and Rect.union then takes the next rect unchanged. Example: (0,0,64,64) and
            // (64,0,128,64) merge to (0,0,128,64).
            if (i == 0) {
                updateRect = rc;
            } else {
                updateRect.union(rc);
            }
        }

        // Now, we got a complete block, we can clean mKeyframeBlocks as it will be later replaced.
        mKeyframeController.AttendeeCleanBlocks();

        // A zero width or height means nothing to show; the pending blocks are already cleared and
        // any decoded pixels stay in the monitor data.
        if ((updateRect.right-updateRect.left) == 0 || (updateRect.bottom-updateRect.top)==0) {
            Log.w(TAG, "update Rect is zero");
            return true;
        }

        // switch to UI thread to refresh the screen buffer

        for (int i = 0; i < m_nMonitorsCount; i++) {

            // A fresh copy is made for each monitor, so clipping for one monitor does not shrink
            // the rect used for the next.
            final Rect screenRect = new Rect(updateRect);

            Rect rc = screenRect; // rc is the update RECT for all monitors
            // rc and screenRect are the same object, so this clip also changes the rect that is
            // converted and posted; monitors that do not overlap are skipped.
            if (!rc.intersect(m_arrMonitorData[i].m_Monitor.rcMonitor)) {
                continue;
            }

            m_arrMonitorData[i].MonitorToScreen(screenRect);

            final android.graphics.Rect unionRect = screenRect;

            final CMonitorData monData = m_arrMonitorData[i];

            Log.d(TAG, "AttendeeCheckPendingKeyframe ready to update UI");
            
            // GetScreenDataAsInt runs when the Runnable runs on the UI thread, not at post time,
            // so the sink sees the pixels as they are at that moment.
            HandlerOnUIThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (mEngineSink != null) {

                        mEngineSink.OnMointorUpdatedWithBuf(monData.m_Monitor, unionRect,
                                monData.GetScreenDataAsInt());

                    } else {
                        Log.e(TAG, "mEngineSink is NULL, fail to update UI");
                    }
                }
            });
        }

        return true;
    }

    /**
     * Linear search over the current monitors only; returns null if no monitor has that id.
     */
    private CMonitorData GetMonitorDataByMonitorId(int monitorId) {

        for ( int i=0; i<this.m_nMonitorsCount; ++i) {
            if (m_arrMonitorData[i].m_Monitor.MonitorId == monitorId) {
                return m_arrMonitorData[i];
            }
        }
        return null;
    }

    /**
     * Posts OnMonitorUnshared for each current monitor, passing a new MX_MONITOR built from
     * m_Monitor, then sets the count to 0. The objects stay in their slots for OnDSTpSharingInfo
     * to reuse.
     */
    private void CleanMointorData()
    {
        for (int i = 0; i < m_nMonitorsCount; ++i) {
            final CMonitorData monData = m_arrMonitorData[i];
            // notify the UI for un-shared.
            final MX_MONITOR mon = new MX_MONITOR(monData.m_Monitor);
            if (mEngineSink != null)
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMonitorUnshared(mon);
                        }
                    }
                });
        }
        m_nMonitorsCount = 0;
    }
    /**
     * Decodes one cache into a monitor's pixels at pRect. Only cacheType1 10 is decoded; any other
     * type ends with false. The result goes through the shared mCacheBuffer and mCacheBmpBuf, so
     * calls must not overlap.
     */
    private boolean PushCacheMonitorData(Cache pCache, CMonitorData pMonitorData, Rect pRect) {
       
        int[] pBmpBuf = null;
        // cache type 10 is JPEG
        if (pCache.cacheType1 == 10) {
            // A negative size, or one larger than the 16384-byte buffer, is refused before
            // copying.
            if (pCache.dataSize1 < 0 || pCache.dataSize1 > mCacheBuffer.length) {
                Log.e(TAG, "PushCacheMonitorData invalid data size=" + pCache.dataSize1);
                return false;
            }
            try {
                // The copy throws IndexOutOfBoundsException when the stored data is longer than
                // the buffer, even if dataSize1 passed the check.
                pCache.dsCache.getCacheData(0).getData().copyTo(mCacheBuffer, 0);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "PushCacheMonitorData cache data exceeds buffer");
                return false;
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(mCacheBuffer, 0, pCache.dataSize1);
            if (bmp == null) {
                Log.e(TAG, "PushCacheMonitorData fail to decode JPEG");
                return false;
            }
            // The product is taken as a long so that large sizes cannot overflow; for example, 128
            // by 129 is 16512 pixels, which exceeds 16384 and is refused.
            if ((long) bmp.getWidth() * bmp.getHeight() > mCacheBmpBuf.length) {
                Log.e(TAG, "PushCacheMonitorData bitmap exceeds buffer");
                bmp.recycle();
                return false;
            }
            pBmpBuf = mCacheBmpBuf;
            // Stride equals width, so rows are packed end to end at the start of mCacheBmpBuf for
            // UpdateBlockData to read.
            bmp.getPixels(pBmpBuf,0,bmp.getWidth(),0,0,bmp.getWidth(),bmp.getHeight());
            bmp.recycle();
        } else {
            Log.w(TAG, "The data isn't JPEG");
        }

        if ((pBmpBuf == null) || (pMonitorData == null)) {
            Log.e(TAG, "pBmpBuf is null or pMonitorData is null");
            return false;
        }

        boolean bRet = pMonitorData.UpdateBlockData(pBmpBuf, pRect);
        if (bRet == false) {
            Log.e(TAG, "Update Mointor Dta Failed");
            return false;
        }

        return true;
    }
 


    /**
     * A lone block with blockPostion 0 is the cursor request built in OnDSTpMouseInfo; any other
     * reply means keyframe caches arrived.
     */
    @Override
    public boolean OnDSTpRequestCaches(Block[] arrBlocks, int blockCounts) {

        //Note: mouse cache is a special cursor block
        if (blockCounts==1 && arrBlocks[0].blockPostion==0) {
            Log.w(TAG, "Mouse cache come back");
            AttendeeCheckPendingMouseInfo();
            return true;
        } else {
            AttendeeCheckPendingKeyframe();
            return true;
        }
    }

    @Override
    public boolean OnDSTpMouseInfo(MouseInfo pMouseInfo) {
        // Update mouse cursor here

        if (pMouseInfo.monitorId == 0 && pMouseInfo.cachePduId==0) {
            // hide mouse
            if (mEngineSink != null) {
                // monitorId 0 together with cachePduId 0 means hide the cursor. The backup becomes
                // null so refreshSharingInfo replays a hidden cursor, but both this and the post
                // happen only when a sink is set.
                mMouseInfoBak = null;
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMouseUpdate(null);
                        }
                    }
                });
            }
            return true;
        }

        // cursor image changed: find or request its cache
        if (mMouseInfo.cachePduId != pMouseInfo.cachePduId
                 && pMouseInfo.cachePduId != 0) {
            // Stored before the check because AttendeeCheckPendingMouseInfo reads the cache index
            // and PDU id from mMouseInfo.
            mMouseInfo = pMouseInfo;      // for update.
            if (false == AttendeeCheckPendingMouseInfo()) {
                // fail to find the cache for the mouse,
                // request it
                Block[] requests = new Block[1];
                // Builds a one-block request that OnDSTpRequestCaches recognizes as the cursor.
                // Its rect covers the cursor at the mouse point; for example, point (100,200) with
                // size 32 by 32 gives (100,200,132,232).
                requests[0] = new Block();
                requests[0].blockIndex = 0;
                requests[0].blockPduId = 0;
                requests[0].blockPostion = 0;
                Rect rc = new Rect(pMouseInfo.mousePoint.x,
                        pMouseInfo.mousePoint.y,
                        pMouseInfo.mousePoint.x + (int) pMouseInfo.cursorSize.cx,
                        pMouseInfo.mousePoint.y + (int) pMouseInfo.cursorSize.cy);

                requests[0].rcBlock = rc;
                requests[0].cachePduId = pMouseInfo.cachePduId;
                requests[0].cacheIndex = pMouseInfo.cacheIndex;

                DSTpController tp = mTpController;      // mTpController may be NULL, keep a local copy
                if (tp != null) {
                    Log.w(TAG, "OnDSTpMouseInfo reqyest cursor");
                    tp.DSTpRequestCaches(requests, 1);
                }
                // False means the cursor image is still pending and will be reported when the
                // cache comes back.
                return false;
            }
            return true;
        } else {
            // Covers an unchanged cursor image or a PDU of 0: only monitor and position are sent,
            // and cursorInfo keeps whatever a new MX_MOUSEINFO holds.
            mMouseInfo = pMouseInfo;

            final MX_MOUSEINFO mxMouseInfo = new MX_MOUSEINFO();
            mxMouseInfo.monitorId = mMouseInfo.monitorId;
            mxMouseInfo.mousePoint = mMouseInfo.mousePoint;

            this.mMouseInfoBak = mxMouseInfo;

            HandlerOnUIThread.getInstance().post(new Runnable() {
                @Override
                public void run() {

                    if (mEngineSink != null) {
                        mEngineSink.OnMouseUpdate(mxMouseInfo);
                    }
                }
            });
            return true;
        }
    }

    /**
     * Returns true whenever the cursor cache is found, even if its data cannot be used, so the
     * caller does not request it again. False means the cache is missing. The sink gets size, hot
     * spot, data type, size and bytes.
     */
    boolean AttendeeCheckPendingMouseInfo() {
        // check if the cursor cache is available

        Cache pCache = mCacheController.GetCacheByIndexAndPduIdFromMap(
                mMouseInfo.cacheIndex, mMouseInfo.cachePduId);
        if (pCache != null) {
            if (pCache.dataSize1 < 0 || pCache.dataSize1 > mCacheBuffer.length) {
                Log.e(TAG, "AttendeeCheckPendingMouseInfo invalid data size=" + pCache.dataSize1);
                return true;
            }
            final MX_MOUSEINFO mxMouseInfo = new MX_MOUSEINFO();
            mxMouseInfo.monitorId = mMouseInfo.monitorId;
            mxMouseInfo.mousePoint = mMouseInfo.mousePoint;

            mxMouseInfo.cursorInfo.szSize = mMouseInfo.cursorSize;
            mxMouseInfo.cursorInfo.ptHotSpot = mMouseInfo.cursorHotSpot;

            mxMouseInfo.cursorInfo.nDataType = pCache.cacheType1;
            mxMouseInfo.cursorInfo.nDataSize = pCache.dataSize1;

            try {
                pCache.dsCache.getCacheData(0).getData().copyTo(mCacheBuffer, 0);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "AttendeeCheckPendingMouseInfo cache data exceeds buffer");
                return true;
            }
            // pDataBits is a copy of the nDataSize bytes that belong to the cursor, so the next
            // cache decoded into mCacheBuffer does not change it.
            mxMouseInfo.cursorInfo.pDataBits = Arrays.copyOf(mCacheBuffer, pCache.dataSize1);

            if (mEngineSink != null) {

                this.mMouseInfoBak = mxMouseInfo;

                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMouseUpdate(mxMouseInfo);
                        }
                    }
                });
            }
            return true;
        }
        else {
            Log.e(TAG, "AttendeeCheckPendingMouseInfo not found");
        }
        return false;
    }

    // Controller methods

    public void onViewChanged(View sharedView) {

        // With a running capture provider, the new view goes straight to it.
        Log.w(TAG, "onViewChanged sharedView=" + sharedView);
        
        if (mCaptureProvider != null) {
            mCaptureProvider.onViewChanged(sharedView);
        } else {
            startCapture(sharedView);
        }
    }

    /**
     * Returns false without a capture provider, which exists only after StartDS.
     */
    public boolean startCapture(View sharedView) {

        Log.w(TAG, "startCapture");

        if (mCaptureProvider == null) {
            return false;
        }

        return this.mCaptureProvider.startCapture(sharedView);
    }

    /**
     * Returns false while the provider cannot stop yet, and keeps it so that a later call can try
     * again. On success the provider is detached and dropped.
     */
    public boolean stopCapture() {

        Log.w(TAG, "stopCapture");

        if (mCaptureProvider != null) {
            if (!this.mCaptureProvider.stopCapture()) {
                return false;
            }

            this.mCaptureProvider.setSink(null);
            this.mCaptureProvider = null;
        }

        return true;
    }

    /**
     * Only sets the provider's flag; transport state is unchanged, and nothing happens without a
     * provider.
     */
    public void pauseCapture() {

        Log.w(TAG, "pauseCapture");

        if (mCaptureProvider != null) {
            mCaptureProvider.setPauseFlag(true);
        }
    }

    public void resumeCapture() {

        if (mCaptureProvider != null) {
            mCaptureProvider.setPauseFlag(false);
        }
    }

    /**
     * Finishes a release that had to wait. The flag must be cleared before releaseDSEngineInst
     * runs, or that call would return false as a re-entry. The stored sink is told before the
     * second release attempt.
     */
    @Override
    public void onDSCaptureStopped() {

        Log.w(TAG, "onDSCaptureStopped");

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                mIsInRelease = false;
                if (mEngineReleaseSink != null) {
                    mEngineReleaseSink.OnDSEngineStopped();
                }
                releaseDSEngineInst(null);
            }
        });
    }

    /**
     * Presenter side: the info is recorded locally first, so monitor data exists for
     * onDSKeScreenData, and then sent to the attendees.
     */
    @Override
    public void onDSKeSharingInfo(DSKE_DU_SHARINGINFO sharingInfo) {

        Log.w(TAG, "onDSKeSharingInfo sharingInfo=" + sharingInfo.toString());

        OnDSTpSharingInfo(sharingInfo); // local record data.

        // send off the sharing info to clients.
        DSTpController tp = mTpController;
        if (tp != null) {
            tp.DSSendSharingInfo(sharingInfo);
        }
    }

    /**
     * Turns one captured update into caches and blocks. The changed rect is snapped to the block
     * grid and walked one block at a time. Each block is matched to a cache by MD5, and unseen
     * content is JPEG-compressed under a new PDU id. A block update is made only where the
     * keyframe holds a different cache at that position. Any failure mid-frame sends nothing for
     * the frame.
     */
    @Override
    public void onDSKeScreenData(DSKE_DU_SCREENDATA screenData) {
        
        Log.w(TAG, "onDSKeScreenData");        

        // Put those data to cache

        final CacheController fCacheCtrl = mCacheController;
        // The controllers are read once into locals, so that releaseMe nulling the fields during
        // the loop does not change the objects used here.
        final KeyFrameController fKeyframeCtrl = mKeyframeController;
        final DSTpController fDSTpCtrl = this.mTpController;
        
        if( fCacheCtrl==null || fKeyframeCtrl==null || fDSTpCtrl==null) {
            return;
        }

        CMonitorData monData = GetMonitorDataByMonitorId(screenData.nMonitorId);

        if (null == monData) {
            return;
        }

        if (!monData.UpdateScreenData(screenData)) {
            Log.e(TAG, "onDSKeScreenData update screen data failed!");
            return;
        }

        int MonitorCX = monData.m_Monitor.rcMonitor.width();
        int MonitorCY = monData.m_Monitor.rcMonitor.height();

        ArrayList<Cache> cacheList = new ArrayList<Cache>();
        ArrayList<Block> blockList = new ArrayList<Block>();

        Rect rectChanged = new Rect(screenData.rcBitmap);

        // Needs mSharingInfo from onDSKeSharingInfo; the block size comes from it.
        RectSnap2Block(screenData.rcMonitor, this.mSharingInfo.szBlockSize, rectChanged);

        // check each block sized rect
        for (int top = rectChanged.top; top < rectChanged.bottom; top += this.mSharingInfo.szBlockSize.cy) {
            for (int left = rectChanged.left; left < rectChanged.right; left += this.mSharingInfo.szBlockSize.cx) {

                // check if engine is releasing
                if ((this.mIsInRelease) ) {
                    Log.w(TAG, "onDSKeScreenData engine is releasing, quit");
                    return; // quit
                }

                // cache data
                Rect blkRect = calcBlockRect(MonitorCX, MonitorCY, top, left);

                // CompressBlockDataToJpeg later reads mCacheBmpBuf, which is passed here, so these
                // two calls must stay in this order for the same block.
                byte[] md5 = fCacheCtrl.GetBlockMD5(monData, blkRect,
                        mBlockBmpBuf, mCacheBmpBuf);
                Cache aCache = fCacheCtrl.getMD5Cache(md5);
                // A missing cache ends the whole frame, and caches and blocks already collected
                // are not sent.
                if (aCache == null) {
                    Log.e(TAG," onDSKeScreenData Can't find cache for MD5="+md5+" blockRect="+blkRect.toString());
                    return;
                }

                // Position id combining monitor, row and column; see GetBlockPosInMonitor.
                int blockPos = GetBlockPosInMonitor(monData.m_Monitor.MonitorId,
                        blkRect, this.mSharingInfo.szBlockSize);

                // A PDU id of 0 marks content not sent before. If compression returns null, the
                // cache is still added to the list with its fields unchanged.
                if (aCache.cachePduId == 0) {
                    // Jpeg this block situation
                    byte[] jpegBuf = CompressBlockDataToJpeg(monData, blkRect, blockPos);
                    if (jpegBuf != null) {
                        aCache.cacheType1 = 10;
                        // assgin a new PDU ID
                        aCache.cachePduId = getUniqueGlobalPduID();
                        aCache.dataSize1 = jpegBuf.length;
                        aCache.buf1 = jpegBuf;
                    }
    
                    // add cache into cache list
    
                    cacheList.add(aCache);
                }
                
                // If the keyframe already holds this cache PDU at this position, the attendees
                // need no update for the block.
                if (fKeyframeCtrl.isSameCacheInPosition(blockPos, aCache.cachePduId)) {
                    continue; // same block
                }
                final int blkPduId = getUniqueGlobalPduID();

                // allocate new block update
                Block blk = fKeyframeCtrl.getScreenBlock(monData.m_Monitor.MonitorId,
                        blkPduId, blockPos, blkRect, aCache.cacheIndex, aCache.cachePduId);
                // Without a block from the keyframe controller the frame is dropped.
                if (blk == null) {
                    return;
                }
                
                blockList.add(blk);
            }
        }
        
        if (this.mIsInRelease) {
            return;
        }

        // send to clients
        if (cacheList.size() > 0) {
            // Caches are sent ahead of the blocks that reference them.
            fDSTpCtrl.DSSendCaches(cacheList);
        }

        // to prevent it be swap out, so we must follow KE engine, as if
        // we have seen these cache ids just now.
        touchAllKeyframeBlocks();

        if (blockList.size() > 0) {
            fDSTpCtrl.DSSendBlocks(blockList);
        }
    }

    /**
     * Block rect at top and left, clipped to the monitor size; for example, left 960 with width 64
     * on a 1000-wide monitor gives right 1000.
     */
    private Rect calcBlockRect(int MonitorCX, int MonitorCY, int top, int left) {
        Rect blkRect = new Rect();
        blkRect.left = left;
        blkRect.top = top;
        blkRect.right = blkRect.left + (int) this.mSharingInfo.szBlockSize.cx;
        blkRect.bottom = blkRect.top + (int) this.mSharingInfo.szBlockSize.cy;
        if (blkRect.right > MonitorCX)
            blkRect.right = MonitorCX;
        if (blkRect.bottom > MonitorCY)
            blkRect.bottom = MonitorCY;
        return blkRect;
    }

    /**
     * Skips 0 when the counter wraps around, because a PDU id of 0 means a cache not yet sent and
     * a hidden mouse. Values past the int maximum come out negative before reaching 1 again.
     */
    private int getUniqueGlobalPduID() {
        this.mUniqueGlobalID++;
        if (this.mUniqueGlobalID == 0) {
            this.mUniqueGlobalID = 1;  // Make sure not allocate 0, as 0 means none and will be treated specially.
        }
        return this.mUniqueGlobalID;
    }

    /**
     * Rows and columns count from 1. Example with 64 by 64 blocks: top 128 and left 64 on monitor
     * 1 give y 3 and x 2, so 2 + 300 + 10000 = 10302.
     */
    int GetBlockPosInMonitor(int nMonitorId, Rect lpBlockRect, Size lpBlockSize)
    {
        int y = (lpBlockRect.top / (int) lpBlockSize.cy) + 1;
        int x = (lpBlockRect.left / (int) lpBlockSize.cx) + 1;

        return x + y * 100 + nMonitorId * 10000;
    }

    /**
     * Wraps the first width times height ints of mCacheBmpBuf as an ARGB_8888 bitmap and encodes
     * it as JPEG at quality 75. An empty rect gives null.
     */
    private byte[] CompressBlockDataToJpeg(CMonitorData monData, Rect blockRect, int blockIndex) {

        if(blockRect.width() <=0 ||
                blockRect.height() <=0) {

            return null;
        }

        Bitmap bmpJpeg = Bitmap.createBitmap(mCacheBmpBuf,
                blockRect.width(),blockRect.height(),Bitmap.Config.ARGB_8888);
        
        if (bmpJpeg == null) {

            Log.e(TAG, "CompressBlockDataToJpeg fail to create Bitmap by buffer");
            return null;
        }
        
        ByteArrayOutputStream osJpeg = new ByteArrayOutputStream( 16384 );
        bmpJpeg.compress(Bitmap.CompressFormat.JPEG, 75, osJpeg);
        
        bmpJpeg.recycle();
        bmpJpeg = null;

        return osJpeg.toByteArray();
    }

    // Snap the changed rect to block boundaries, clipped to the monitor size.
    boolean RectSnap2Block(Rect rcMonitor, Size blockSize, Rect rcChanged) {

        // Left and top round down to the grid, while right and bottom round up by a whole block
        // even when already on it. Example with block size 64: (70,10,128,50) becomes
        // (64,0,192,64) before clipping. With a non-positive block size, only the clipping below
        // applies.
        if (blockSize.cx > 0 && blockSize.cy > 0) {

            rcChanged.left = (int) ((int) (rcChanged.left / blockSize.cx) * blockSize.cx);
            rcChanged.right = (int) (((int) (rcChanged.right / blockSize.cx) + 1) * blockSize.cx);
            rcChanged.top = (int) ((int) (rcChanged.top / blockSize.cy) * blockSize.cy);
            rcChanged.bottom = (int) (((int) (rcChanged.bottom / blockSize.cy) + 1) * blockSize.cy);
        }

        int MonitorCX = rcMonitor.width();
        int MonitorCY = rcMonitor.height();

        // The clip is to the monitor's width and height; the left and top edges are not clipped.
        if (rcChanged.right > MonitorCX)
            rcChanged.right = MonitorCX;
        if (rcChanged.bottom > MonitorCY)
            rcChanged.bottom = MonitorCY;

        return true;
    }

    /**
     * Drops the transport and calls the sink directly on the calling thread. setProxyInfo can
     * later start again with a new transport.
     */
    @Override
    public void onDSProxyFailed() {
        releaseTpController();
        this.mState = DSEngineState.DS_PROXY_AUTH_FAILED;

        if(mEngineSink != null) {
            mEngineSink.OnProxyFailed();
        }
    }

    public boolean isProxyAuthError() {
        return this.mState == DSEngineState.DS_PROXY_AUTH_FAILED;
    }

    /**
     * Has no effect without a capture provider, and the list is not kept for a provider created
     * later.
     */
    public void setIgnoredViews(List<String> viewClasses) {
        if( mCaptureProvider != null ) {
            mCaptureProvider.setIgnoredViews(viewClasses);
        }
    }
}
