/*
 * Runs a screen-sharing session in one of two roles, chosen by m_dsConfig.start. As presenter it
 * drives a CaptureSession and turns captured screen data into JPEG blocks and block requests sent
 * through DataSharingClient. As attendee it receives block notices, fetches any cached blocks it
 * lacks, decodes them into AttendeeMonitor pixel buffers and reports changed rectangles. A single
 * lazily created instance is reached through getInstance and torn down through tryRelease, which
 * waits for capture to stop when it must. Network callbacks update m_state and reach the
 * EngineSink mostly by posting to MainThreadRunner, while BlockCache, PendingBlocks and fixed
 * scratch buffers are shared across every callback.
 */
package com.belrazo.binder.datasharing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.MainThreadRunner;
import com.belrazo.binder.datasharing.DataSharingMessage.BlockInfo;
import com.belrazo.binder.datasharing.DataSharingMessage.BlockSize;
import com.belrazo.binder.datasharing.DataSharingMessage.CacheInfo;
import com.belrazo.binder.datasharing.DataSharingMessage.CursorInfo;
import com.belrazo.binder.datasharing.DataSharingMessage.DesktopShareParams;
import com.belrazo.binder.datasharing.DataSharingMessage.MonitorInfo;
import com.belrazo.binder.datasharing.DataSharingMessage.MouseInfo;
import com.belrazo.binder.datasharing.DataSharingMessage.ScreenData;
import com.belrazo.binder.datasharing.DataSharingMessage.SharingInfo;
import com.belrazo.binder.util.ShareConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DSEngineController implements DataSharingListener, CaptureSession.Listener {
    private static final String TAG = DSEngineController.class.getSimpleName();
    /**
     * Shared controller; it is null before the first getInstance call and again after a release
     * has completed.
     */
    private static DSEngineController m_instance = null;

    /**
     * Creates the controller on first use. While a deferred release is in progress it retries the
     * release and returns null, so callers must handle a null result.
     */
    public static DSEngineController getInstance() {
        if (m_instance == null) {
            m_instance = new DSEngineController();
        }
        if (m_instance.m_releasing) {
            tryRelease(null);
            return null;
        }

        return m_instance;
    }

    /**
     * Returns true when there is no instance or its resources were freed at once. It returns false
     * when a release is already under way, or when capture has not stopped yet; in that case
     * m_releasing stays true and onDSCaptureStopped retries later.
     */
    public static boolean tryRelease(CaptureStopListener listener)
    {
        boolean result = false;
        if (m_instance != null) {
            if (m_instance.m_releasing) {
                return false;
            }
            m_instance.m_releasing = true;
            if (m_instance.releaseResources()) {
               m_instance.m_releasing = false;
               m_instance = null;
               result = true;
            } else {
                // The listener is stored only on the waiting path. A second call made while
                // waiting returns false early and does not replace it.
                m_instance.captureStopListener = listener;
            }
        } else {
            result = true;
        }

        return result;
    }

    private DSEngineController() {
        Log.d(TAG, "DSEngineController");
        resetState();
    }

    /**
     * The buffer sizes set hard limits. m_cmpBmpBuf holds 16384 bytes, which is the largest
     * payload copyPayloadToCmpBuf accepts. m_rawBmpBuf holds 16384 ints, so a decoded 128x128
     * block fits but a 129x128 one (16512 pixels) is rejected.
     */
    private void resetState()
    {
        m_attendeeCount = 0;
        // At most 16 monitors are tracked, which matches the break in onDSTpSharingInfo.
        m_attendeeMonitors = new AttendeeMonitor[16];
        m_blockCache = new BlockCache();
        m_pendingBlocks = new PendingBlocks();
        m_cmpBmpBuf = new byte[16 * 1024];
        m_rawBmpBuf = new int[32 * 1024 / 2];
        m_rgbBuf = new byte[64 * 1024];
        m_mouseInfo = new MouseInfo();
        m_cursorInfo = null;
        m_releasing = false;
        // Starting at 0 means the first nextBlockId call returns 1.
        m_blockSeq = 0;
        m_state = DsState.DS_NOT_INIT;
    }

    public void setEngineSink(EngineSink sink) {
        this.m_engineSink = sink;
    }

    /**
     * Stops sharing first. If that cannot finish now, it returns false and leaves every field in
     * place so the release can be retried. Once the caches are nulled, releaseCachedBlocks and
     * onDSKeScreenData return early.
     */
    private boolean releaseResources()
    {
        Log.w(TAG, "releaseMe start");
        if (!stopDesktopShare()) {
            Log.w(TAG, "releaseMe need wait to stop DS");
            return false;
        }
        CaptureSession.releaseInstance();
        m_engineSink = null;
        releaseSession();
        m_blockCache = null;
        m_pendingBlocks = null;
        m_attendeeMonitors = null;
        m_dsConfig = null;

        return true;
    }

    /**
     * The listener is cleared before close. The reference is then dropped, so a later joinDS or
     * startDS builds a fresh client.
     */
    private void releaseSession()
    {
        if (m_session != null) {
            m_session.setListener(null);
            m_session.close();
            m_session = null;
        }
    }

    public boolean isInitialized() {
        // Any state other than DS_NOT_INIT counts, including DS_STOPING and DS_PROXY_AUTH_FAILED.
        return m_state != DsState.DS_NOT_INIT ? true : false;
    }

    public boolean isStarted() {
        return m_state == DsState.DS_STARTED ? true : false;
    }

    /**
     * Without a config it only resets the state and returns true. The presenter path resets to
     * DS_NOT_INIT, then stopSession sets DS_STOPING, so the state stays DS_STOPING until
     * onDSTpStop or onClosed. The method's result is stopCapture's result, or leaveDS's result for
     * an attendee.
     */
    public boolean stopDesktopShare() {
        Log.w(TAG, "stopDesktopShare ");
        boolean result = true;
        m_state = DsState.DS_NOT_INIT;
        if (m_dsConfig == null) {
            return true;
        }

        if (m_dsConfig.start) {
            stopSession();
            result = stopCapture();
        } else {
            result = leaveDS();
        }

        return result;
    }

    private void stopSession() {
        Log.w(TAG, "stopDS mState=" + m_state);
        if (m_state == DsState.DS_STOPING) {
            return;
        }

        if (m_session != null) {
            m_session.stopDs();
        }

        m_state = DsState.DS_STOPING;
    }

    /**
     * Re-sends each monitor's whole pixel buffer and the last cursor, for attendees only. Unlike
     * the network callbacks, it calls the sink directly on the caller's thread. Empty monitor
     * slots are skipped.
     */
    public void refreshAttendees() {
        if (m_sharingInfo == null || m_attendeeMonitors == null) {
            return;
        }

        for (int i = 0; i < m_sharingInfo.monitors.count; i++) {
            AttendeeMonitor mon = this.m_attendeeMonitors[i];
            if (mon == null) {
                continue;
            }

            if (this.m_engineSink != null && !this.m_dsConfig.start) {
                this.m_engineSink.onAttendeeFrame(mon.info, mon.getPixels());
                this.m_engineSink.onMouseInfo(this.m_cursorInfo);
            }
        }
    }

    /**
     * Attendee entry point. It connects with the given config, and the actual joinDs is issued
     * from onOpened once the connection is up. It always returns true; the outcome arrives later
     * through onDSTpJoin or onClosed.
     */
    public boolean joinDS(DesktopShareParams dsConfig, ShareConfig shareConfig) {
        Log.d(TAG, "JoinDS dsConfig=" + dsConfig.toString());
        m_dsConfig = dsConfig;
        if (m_session == null) {
            m_session = new DataSharingClient();
            m_session.setListener(this);
        }
        if (m_session != null) {
            m_session.connect(dsConfig, shareConfig);
        }
        m_state = DsState.DS_JONING;

        return true;
    }

    /**
     * Presenter entry point. It also gets a CaptureSession with this controller as its listener,
     * so captured data comes back through onDSKeSharingInfo and onDSKeScreenData.
     */
    public boolean startDS(DesktopShareParams dsConfig, ShareConfig shareConfig) {
        Log.d(TAG, "StartDS dsConfig=" + dsConfig.toString());
        m_dsConfig = dsConfig;

        if (m_captureSession == null) {
            m_captureSession = CaptureSession.getInstance(this);
        }
        if (m_session == null) {
            m_session = new DataSharingClient();
            m_session.setListener(this);
        }
        if (m_session != null) {
            m_session.connect(dsConfig, shareConfig);
        }

        m_state = DsState.DS_STARTING;

        return true;
    }

    /**
     * Returns true when there is no session to leave.
     */
    private boolean leaveDS() {
        boolean result = true;
        Log.w(TAG, "Leave DS ");

        if (m_session != null) {
            result = m_session.leaveDs();
        }

        return result;
    }

    /**
     * The start or join request is posted, and the fields are checked again inside the runnable
     * because they can be cleared before it runs. It returns false only if the session or config
     * is already missing when the callback arrives.
     */
    @Override
    public boolean onOpened() {
        Log.w(TAG, "OnOpened");
        boolean result = true;
        if (m_session != null && m_dsConfig != null) {
            MainThreadRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (m_session != null && m_dsConfig != null) {
                        if (m_dsConfig.start) {
                            m_session.startDs(m_dsConfig.dsId);
                        } else {
                            m_session.joinDs(m_dsConfig.dsId);
                        }
                    }
                }
            });
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onClosed(int errCode) {
        // Every close, whatever its errCode, resets the state and reports the share as stopped.
        Log.w(TAG, "OnClosed errCode=" + errCode);
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                m_state = DsState.DS_NOT_INIT;
                if (m_engineSink != null) {
                    m_engineSink.onShareStopped();
                }
            }
        });

        return true;
    }

    /* Data Sharing Listener */
    @Override
    public boolean onDSTpStart(int errCode) {
        // A positive errCode is a failure; zero or a negative value counts as success. With no
        // sink nothing is posted, so m_state stays DS_STARTING.
        Log.w(TAG, "OnDSTpStart errCode=" + errCode);

        if (m_engineSink != null) {
            if (errCode > 0) {
                MainThreadRunner.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        m_state = DsState.DS_NOT_INIT;
                        if (m_engineSink != null) {
                            m_engineSink.onShareStopped();
                        }
                    }
                });
            } else {
                MainThreadRunner.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        m_state = DsState.DS_STARTED;
                        if (m_engineSink != null) {
                            m_engineSink.onShareStarted();
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onDSTpStop() {
        // Resets the state on the main thread and reports that the share stopped.
        Log.w(TAG, "OnDSTpStop");
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                m_state = DsState.DS_NOT_INIT;
                if (m_engineSink != null) {
                    m_engineSink.onShareStopped();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onDSTpJoin(final int errCode) {
        // errCode is final because the posted runnable captures it. As in onDSTpStart, the state
        // changes only when a sink is present.
        Log.w(TAG, "OnDSTpJoin errCode=" + errCode);

        if (m_engineSink != null) {
            MainThreadRunner.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (errCode > 0) {
                                m_state = DsState.DS_NOT_INIT;
                                if (m_engineSink != null) {
                                    m_engineSink.onShareStopped();
                                }
                            } else {
                                m_state = DsState.DS_JOINED;
                                if (m_engineSink != null) {
                                    m_engineSink.onShareStarted();
                                }
                            }
                        }
                    });
        }

        return true;
    }

    @Override
    public boolean onDSTpLeave() {
        // Resets the state without notifying the sink.
        Log.w(TAG, "OnDSTpLeave");
        MainThreadRunner.getInstance().post(
                new Runnable() {
                    @Override
                    public void run() {
                        m_state = DsState.DS_NOT_INIT;
                    }
                });

        return true;
    }

    @Override
    public boolean onDSTpSharingInfo(SharingInfo dsSharingInfo) {
        // Rebuilds the monitor table. clearAttendees posts a removal for each current monitor and
        // sets the count to 0, and the pending blocks are dropped. Each listed monitor then reuses
        // the AttendeeMonitor at its index or creates one. The presenter reaches this through
        // onDSKeSharingInfo.
        Log.w(TAG, "OnDSTpSharingInfo dsSharingInfo=" + dsSharingInfo);
        this.clearAttendees();
        this.m_pendingBlocks.reset();

        this.m_sharingInfo = dsSharingInfo;
        for (int i = 0; i < this.m_sharingInfo.monitors.count; i++) {
            AttendeeMonitor mon = this.m_attendeeMonitors[i];
            Log.e(TAG, "OnDSTpSharingInfo i=" + i + " monInfo=" + this.m_sharingInfo.monitors.list[i].toString());

            if (mon == null) {
                this.m_attendeeMonitors[i] = new AttendeeMonitor(this.m_sharingInfo.monitors.list[i]);
            } else {
                this.m_attendeeMonitors[i].update(this.m_sharingInfo.monitors.list[i]);
            }

            // Because clearAttendees reset m_attendeeCount to 0 and the loop raises it once per
            // pass, this index equals i.
            final AttendeeMonitor attendee = this.m_attendeeMonitors[this.m_attendeeCount];
            if (this.m_engineSink != null && !this.m_dsConfig.start) {
                MainThreadRunner.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_engineSink != null) {
                            m_engineSink.onAttendeeFrame(attendee.info, attendee.getPixels());
                        }
                    }
                });
            }

            this.m_attendeeCount++;
            // The array holds 16 entries, so any monitors listed after the 16th are ignored.
            if (m_attendeeCount >= 16) {
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onDSTpKeyframeData(BlockInfo[] keyframes, int keyCnt) {
        // Reads only the first keyCnt entries, so keyCnt must not exceed the array length.
        for (int i = 0; i < keyCnt; i++) {
            BlockInfo block = keyframes[i];
            this.m_blockCache.add(block);
        }
        return true;
    }

    @Override
    public boolean onDSTpBlocks(CacheInfo[] dsBlocks, int blockCnt) {
        // Every notified block is queued. Misses are de-duplicated and requested in a single call,
        // and rendering waits for onDSTpCacheReturned. Example: if three blocks arrive, two share
        // an uncached md5 and length, and one is cached, then reqCnt becomes 1. The tail of
        // missBlocks stays null, so reqCnt tells requestCaches how many entries to read.
        CacheInfo[] missBlocks = new CacheInfo[blockCnt];
        int reqCnt = 0;

        for (int i = 0; i < blockCnt; i++) {
            CacheInfo block = dsBlocks[i];
            this.m_pendingBlocks.add(block);
            BlockInfo info = this.m_blockCache.lookup(block.md5, block.length);

            if (info == null) {
                boolean dup = false;
                for (int j = 0; j < reqCnt; j++) {
                    CacheInfo c = missBlocks[j];
                    // Duplicates are matched on both length and md5.
                    if (c.length == block.length && c.md5 == block.md5) {
                        // Duplicated
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    missBlocks[reqCnt] = block;
                    reqCnt++;
                }
            }
        }

        if (reqCnt > 0 && this.m_session != null) {
            Log.w(TAG, "OnDSTpBlocks miss blocks=" + reqCnt);
            if (!this.m_session.requestCaches(missBlocks, reqCnt)) {
                Log.e(TAG, "OnDSTpBlocks failed to request missed blocks");
            }
        } else {
            // Nothing is missing, so the queued blocks can be drawn now.
            this.refreshPendingKeyframes();
        }

        // Runs after both branches. If refreshPendingKeyframes has already cleared the queue it
        // releases nothing; otherwise each pending block's md5 is passed to BlockCache.release.
        this.releaseCachedBlocks();
        return true;
    }

    private void releaseCachedBlocks()
    {
        if (m_pendingBlocks == null || m_blockCache == null) {
            return;
        }

        for (int i = 0; i < m_pendingBlocks.size(); i++) {
            CacheInfo bk = m_pendingBlocks.get(i);
            this.m_blockCache.release(bk.md5);
        }
    }

    /**
     * Works in two passes. The first confirms that every pending block is cached and returns false
     * on any real miss, keeping the queue for a later retry. The second decodes each block into
     * its monitor and merges the rectangles. Each monitor then receives one posted update, clipped
     * to its own bounds.
     */
    private boolean refreshPendingKeyframes() {
        for (int i = 0; i < this.m_pendingBlocks.size(); i++) {
            CacheInfo bk = this.m_pendingBlocks.get(i);
            if (bk == null)
                continue;

            BlockInfo cache = this.m_blockCache.lookup(bk.md5, bk.length);

            if (cache == null) {
                // An entry with md5 0 and length 0 needs no data, so its absence from the cache
                // does not block rendering.
                if (!(bk.md5 == 0 && bk.length == 0)) {
                    Log.e(TAG, "AttendeeCheckPendingKeyframe have pending request, block=" + bk.toString());
                    return false;
                }
            }
        }

        Rect updateRect = new Rect(0, 0, 0, 0);
        for (int i = 0; i < this.m_pendingBlocks.size(); i++) {
            CacheInfo block = this.m_pendingBlocks.get(i);
            // Entries with a zero cacheId, length or md5 have nothing to draw.
            if (block.cacheId == 0 || block.length == 0 || block.md5 == 0)
                continue;

            // The block's cacheId is matched against the monitor ids.
            AttendeeMonitor attendee = this.findMonitor(block.cacheId);
            if (attendee == null) {
                Log.w(TAG, "Not this monitor");
                continue;
            }

            BlockInfo bmp = this.m_blockCache.lookup(block.md5, block.length);
            if (bmp != null) {
                this.updateMonitorFromJpeg(bmp, attendee, block.rect);
            }

            // Copies block.rect so that the union below does not change the queued entry.
            final Rect r = new Rect(block.rect);
            attendee.markDirty(r);

            if (r.left == 0 && r.right == 0 && r.top == 0 && r.bottom == 0) {
                Log.w(TAG, "Empty update block RECT");
            }


            // The first entry takes its rect directly, and later ones are merged with Rect.union.
            // That call ignores empty rects and replaces an empty accumulator, so the bounds come
            // out right even if entry 0 was skipped. Example: (0,0,64,64) and (64,0,128,64) give
            // (0,0,128,64).
            if (i == 0)
                updateRect = r;
            else {
                updateRect.union(r);
            }

        }

        this.m_pendingBlocks.clear();

        // The queue has already been cleared, so an empty union simply ends the refresh.
        if ((updateRect.right - updateRect.left) == 0 || (updateRect.bottom - updateRect.top) == 0) {
            Log.w(TAG, "update Rect is zero");
            return true;
        }

        for (int i = 0; i < this.m_attendeeCount; i++) {
            Rect clipRect = new Rect(updateRect);
            // Rect.intersect shrinks clipRect to the overlap and returns false when there is none.
            // Example: (0,0,128,64) against a monitor at (0,0,1920,1080) stays (0,0,128,64).
            if (!clipRect.intersect(this.m_attendeeMonitors[i].info.rect)) {
                continue;
            }

            // A new clipRect is made on each pass, so every posted runnable keeps its own
            // rectangle.
            final Rect cr = clipRect;
            this.m_attendeeMonitors[i].setPendingRect(cr);
            final AttendeeMonitor attendee = this.m_attendeeMonitors[i];
            Log.d(TAG, "AttendeeCheckPendingKeyframe ready to update UI");

            MainThreadRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (m_engineSink != null) {
                        m_engineSink.onAttendeeBlock(attendee.info, cr, attendee.getPixels());
                    } else {
                        Log.e(TAG, "mEngineSink is NULL, fail to update UI");
                    }
                }
            });
        }

        return true;
    }

    /**
     * Searches only the first m_attendeeCount slots and returns the first match, or null.
     */
    private AttendeeMonitor findMonitor(int id) {
        AttendeeMonitor attendee = null;

        for (int i = 0; i < this.m_attendeeCount; i++) {
            if (this.m_attendeeMonitors[i].info.id == id) {
                attendee = this.m_attendeeMonitors[i];
                break;
            }
        }

        return attendee;
    }

    /**
     * The AttendeeMonitor objects are kept for reuse, so a copy of each info is captured for the
     * posted removal; only the count is reset.
     */
    private void clearAttendees() {
        for (int i = 0; i < this.m_attendeeCount; i++) {
            AttendeeMonitor attendee = this.m_attendeeMonitors[i];

            final MonitorInfo removed = new MonitorInfo(attendee.info);
            if (this.m_engineSink != null) {
                MainThreadRunner.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_engineSink != null) {
                            m_engineSink.onAttendeeRemoved(removed);
                        }
                    }
                });
            }
        }

        this.m_attendeeCount = 0;
    }

    /**
     * Only format 10 produces pixels; any other format is logged and returns false. The payload is
     * copied into m_cmpBmpBuf, its first length bytes are decoded, and the pixels are read into
     * m_rawBmpBuf with the row stride equal to the width. The monitor then applies them to
     * dirtyRect.
     */
    private boolean updateMonitorFromJpeg(BlockInfo b, AttendeeMonitor mon, Rect dirtyRect) {
        int[] pixels = null;
        if (b.format == 10) {
            if (!this.copyPayloadToCmpBuf(b)) {
                Log.e(TAG, "Block payload does not fit the buffer, length=" + b.length);
                return false;
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(this.m_cmpBmpBuf, 0, b.length);
            if (bmp == null) {
                Log.e(TAG, "Failed to decode block data");
                return false;
            }
            // The product is computed as a long so large dimensions cannot wrap around below the
            // limit. Example: 200x100 = 20000, which exceeds 16384 and is rejected.
            if ((long) bmp.getWidth() * (long) bmp.getHeight() > this.m_rawBmpBuf.length) {
                Log.e(TAG, "Decoded block is larger than the pixel buffer");
                bmp.recycle();
                return false;
            }
            pixels = this.m_rawBmpBuf;
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            bmp.recycle();
        } else {
            Log.w(TAG, "The data isn't JPEG");
        }

        if (pixels == null || mon == null) {
            Log.e(TAG, "pBmpBuf is null or pMonitorData is null");
            return false;
        }

        if (!mon.updateFromPixels(pixels, dirtyRect)) {
            Log.e(TAG, "Update Mointor Dta Failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rejects a negative length or one above 16384, then copies the first payload's decoded bytes
     * to the start of the buffer. An empty payload list makes get(0) throw
     * IndexOutOfBoundsException, which is reported as false.
     */
    private boolean copyPayloadToCmpBuf(BlockInfo b) {
        if (b.length < 0 || b.length > this.m_cmpBmpBuf.length) {
            return false;
        }
        try {
            b.payloads.get(0).decode().copyTo(this.m_cmpBmpBuf, 0);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onDSTpCacheReturned(CacheInfo[] dsBlocks, int blockCnt) {
        // A single returned entry of type 0 matches the cursor request built in onDSTpMouseInfo.
        // Anything else is treated as keyframe data and triggers a retry of the pending blocks.
        if (blockCnt == 1 && dsBlocks[0].type == 0) {
            Log.w(TAG, "Mouse cache come back");
            this.sendPendingMouseInfo();
        } else {
            this.refreshPendingKeyframes();
        }

        return true;
    }

    @Override
    public boolean onDSTpMouseInfo(MouseInfo mouseInfo) {
        // An id and a length of 0 together mean no cursor. The stored cursor is cleared and null
        // is posted, but only when a sink exists.
        if (mouseInfo.id == 0 && mouseInfo.length == 0) {
            if (this.m_engineSink != null) {
                this.m_cursorInfo = null;
                MainThreadRunner.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_engineSink != null) {
                            m_engineSink.onMouseInfo((CursorInfo) null);
                        }
                    }
                });
            }
            return true;
        } else {
            boolean result = true;

            // The image has changed when its length or md5 differs and the new length is nonzero.
            // Example: if the length stays 500 but the md5 changes, the cursor is re-sent from the
            // cache or requested.
            if ((this.m_mouseInfo.length != mouseInfo.length || this.m_mouseInfo.md5 != mouseInfo.md5) && mouseInfo.length != 0) {
                this.m_mouseInfo = mouseInfo;
                result = this.sendPendingMouseInfo();
                if (!result) {
                    CacheInfo[] cacheInfo = new CacheInfo[1];
                    cacheInfo[0] = new CacheInfo();
                    cacheInfo[0].keyframeId = 0;
                    cacheInfo[0].blockId = 0;
                    cacheInfo[0].type = 0;
                    // The request covers the cursor's area. Example: position (100,50) with a
                    // 32x32 size gives (100,50,132,82).
                    int right = (int) (mouseInfo.position.x + mouseInfo.size.width);
                    int bottom = (int) (mouseInfo.position.y + mouseInfo.size.height);
                    Rect rect = new Rect(mouseInfo.position.x, mouseInfo.position.y, right, bottom);
                    cacheInfo[0].rect = rect;
                    cacheInfo[0].length = mouseInfo.length;
                    cacheInfo[0].md5 = mouseInfo.md5;
                    DataSharingClient session = this.m_session;
                    if (session != null) {
                        Log.w(TAG, "OnDSTpMouseInfo reqyest cursor");
                        session.requestCaches(cacheInfo, 1);
                    }
                    return false;
                }

                return result;
            }

            // The shape is unchanged, so only the position is sent, in a cursor with no image.
            this.m_mouseInfo = mouseInfo;
            final CursorInfo cursor = new CursorInfo();
            cursor.id = this.m_mouseInfo.id;
            cursor.position = this.m_mouseInfo.position;
            this.m_cursorInfo = cursor;
            MainThreadRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (m_engineSink != null) {
                        m_engineSink.onMouseInfo(cursor);
                    }
                }
            });

            return result;
        }
    }

    /**
     * Looks up the current cursor image in the cache and returns false on a miss. Arrays.copyOf
     * gives the cursor its own bytes, so later reuse of m_cmpBmpBuf does not change it. It returns
     * true even with no sink, but then m_cursorInfo is left as it was.
     */
    boolean sendPendingMouseInfo() {
        BlockInfo cache = this.m_blockCache.lookup(this.m_mouseInfo.md5, this.m_mouseInfo.length);
        if (cache == null) {
            Log.e(TAG, "AttendeeCheckPendingMouseInfo not found");
            return false;
        }

        final CursorInfo cursor = new CursorInfo();
        cursor.id = this.m_mouseInfo.id;
        cursor.position = this.m_mouseInfo.position;
        cursor.image.size = this.m_mouseInfo.size;
        cursor.image.hotspot = this.m_mouseInfo.hotspot;

        if (!this.copyPayloadToCmpBuf(cache)) {
            Log.e(TAG, "AttendeeCheckPendingMouseInfo cursor data does not fit the buffer, length=" + cache.length);
            return false;
        }
        cursor.image.format = cache.format;
        cursor.image.length = cache.length;
        cursor.image.data = Arrays.copyOf(this.m_cmpBmpBuf, cache.length);

        if (this.m_engineSink != null) {
            this.m_cursorInfo = cursor;
            MainThreadRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (m_engineSink != null) {
                        m_engineSink.onMouseInfo(cursor);
                    }
                }
            });
        }

        return true;
    }

    /**
     * JONING and JOINED are set by joinDS and onDSTpJoin, STARTING and STARTED by startDS and
     * onDSTpStart, STOPING by stopSession, and PROXY_AUTH_FAILED by onProxyAuthFailed.
     */
    public enum DsState {
        DS_NOT_INIT,
        DS_JOINED,
        DS_JONING,
        DS_STARTED,
        DS_STARTING,
        DS_STOPING,
        DS_PROXY_AUTH_FAILED,
    }

    /**
     * Calls from refreshAttendees and onProxyAuthFailed happen directly on the calling thread. All
     * other calls are posted through MainThreadRunner.
     */
    public interface EngineSink {
         public void onShareStarted();

         public void onShareStopped();

         public void onAttendeeFrame(MonitorInfo info, int[] pixels);

         public void onAttendeeRemoved(MonitorInfo info);

         public void onAttendeeBlock(MonitorInfo info, Rect rect, int[] pixels);

         public void onMouseInfo(CursorInfo cursor);

         public void onSessionProxyAuthFailed();
    }

    /**
     * Notified by onDSCaptureStopped when a deferred tryRelease can go ahead.
     */
    public interface CaptureStopListener {
        public void onCaptureStopped();
    }

    public void onViewChanged(View sharedView) {
        Log.w(TAG, "onViewChanged sharedView=" + sharedView);
        // With no capture session, startCapture finds none and returns false, so nothing is
        // captured.
        if (m_captureSession != null) {
            m_captureSession.updateView(sharedView);
        } else {
            startCapture(sharedView);
        }
    }

    public boolean startCapture(View sharedView) {
        Log.w(TAG, "startCapture");
        if (m_captureSession != null) {
            return m_captureSession.start(sharedView);
        }
        return false;
    }

    /**
     * On failure the session is kept and false is returned, which makes tryRelease wait. On
     * success the listener is detached and the session is dropped.
     */
    public boolean stopCapture() {
        Log.w(TAG, "stopCapture");
        if (m_captureSession != null) {
            if (!m_captureSession.stop()) {
                return false;
            }
            m_captureSession.setListener(null);
            m_captureSession = null;
        }

        return true;
    }

    public void pauseCapture() {
        Log.w(TAG, "pauseCapture");
        // Pausing and resuming are passed on only when a capture session exists.
        if (m_captureSession != null) {
            m_captureSession.setPaused(true);
        }
    }

    public void resumeCapture() {
        if (m_captureSession != null) {
            m_captureSession.setPaused(false);
        }
    }

    @Override
    public void onDSCaptureStopped() {
        Log.w(TAG, "onDSCaptureStopped");
        // m_releasing must be cleared before tryRelease, or that call would return false at once.
        // The stored listener is told first, and the release is then retried with no listener.
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                m_releasing = false;
                if (captureStopListener != null) {
                    captureStopListener.onCaptureStopped();
                }
                DSEngineController.tryRelease(null);

            }
        });
    }

    @Override
    public void onDSKeSharingInfo(SharingInfo sharingInfo)
    {
        // Applies the presenter's own monitor layout locally, so findMonitor works in
        // onDSKeScreenData, then forwards the layout to the server.
        Log.w(TAG, "onDSKeSharingInfo sharingInfo=" + sharingInfo.toString() );
        onDSTpSharingInfo(sharingInfo);
        DataSharingClient session = m_session;
        if (session != null) {
            session.sendSharingInfo(sharingInfo);
        }
    }

    @Override
    public void onDSKeScreenData(ScreenData screenData) {
        Log.w(TAG, "onDSKeScreenData");

        // Fields are read once into locals and checked, so later steps do not see values that
        // releaseResources nulled partway through.
        BlockCache blockCache = this.m_blockCache;
        PendingBlocks pendingBlocks = this.m_pendingBlocks;
        DataSharingClient session = this.m_session;

        if (blockCache == null || pendingBlocks == null || session == null) {
            return;
        }

        AttendeeMonitor attendee = this.findMonitor(screenData.monitorId);
        if (attendee == null) {
            return;
        }

        if (!attendee.updateFromScreenData(screenData)) {
            Log.e(TAG, "onDSKeScreenData update screen data failed!");
            return;
        }

        ArrayList<BlockInfo> missedBlocks = new ArrayList<BlockInfo>();
        ArrayList<CacheInfo> missedKFReq = new ArrayList<CacheInfo>();
        int monWidth = attendee.info.rect.width();
        int monHeight = attendee.info.rect.height();

        // The dirty rect is widened to the block grid and walked row by row. Example: with 64x64
        // blocks, (70,10,100,40) becomes (64,0,128,64), which is a single cell at (64,0). A cache
        // miss on any cell drops the whole frame.
        Rect updateBlocks = new Rect(screenData.dirtyRect);
        alignRectToGrid(screenData.monitorRect, this.m_sharingInfo.blockSize, updateBlocks);

        for (int i = updateBlocks.top; i < updateBlocks.bottom; i = (int) (i + this.m_sharingInfo.blockSize.height)) {
            for (int j = updateBlocks.left; j < updateBlocks.right; j = (int) (j + this.m_sharingInfo.blockSize.width)) {
                // The release flag is checked in every cell so that a release can stop a long
                // frame part-way.
                if (this.m_releasing) {
                    Log.w(TAG, "onDSKeScreenData engine is releasing, quit");
                    return;
                }
                // The row position i is passed as the top and the column position j as the left.
                Rect updateBlock = this.blockRectAt(monWidth, monHeight, i, j);
                byte[] md5 = blockCache.computeMd5(attendee, updateBlock, this.m_rgbBuf, this.m_rawBmpBuf);
                BlockInfo bmp = blockCache.lookup(md5);
                if (bmp == null) {
                    Log.e(TAG, " onDSKeScreenData Can't find cache for MD5=" + md5 + " blockRect=" + updateBlock.toString());
                    return;
                }

                int blockId = this.computeBlockId(attendee.info.id, updateBlock, this.m_sharingInfo.blockSize);

                // A blockId of 0 marks a cache entry with no data yet. It is compressed, given a
                // new id, and queued for createCaches.
                if (bmp.blockId == 0) {
                    byte[] jpeg = this.compressBlockToJpeg(attendee, updateBlock, blockId);
                    if (jpeg != null) {
                        bmp.format = 10;
                        bmp.blockId = this.nextBlockId();
                        bmp.length = jpeg.length;
                        bmp.data = jpeg;
                    }

                    missedBlocks.add(bmp);
                }

                // Cells already pending with the same cell id and cached block id are not
                // requested again.
                if (pendingBlocks.isPending(blockId, bmp.blockId)) {
                    continue;
                }

                // Keyframe ids come from the same sequence as block ids.
                int keyframeId = this.nextBlockId();
                CacheInfo cacheInfo = pendingBlocks.createRequest(attendee.info.id, keyframeId, blockId, updateBlock, bmp.cacheId, bmp.blockId);
                // A null request ends the frame without sending anything collected so far.
                if (cacheInfo == null) {
                    return;
                }

                missedKFReq.add(cacheInfo);
            }
        }
        if (this.m_releasing) {
            return;
        }

        // The new cache entries are sent before the block requests that refer to their block ids.
        if (missedBlocks.size() > 0) {
            session.createCaches(missedBlocks);
        }
        this.releaseCachedBlocks();
        if (missedKFReq.size() > 0) {
            session.createBlocks(missedKFReq);
        }
    }

    /**
     * Clips the cell to the monitor size. Example: with width 1000, left 960 and 64-wide blocks,
     * right becomes 1000 instead of 1024.
     */
    private Rect blockRectAt(int monWidth, int monHeight, int top, int left) {
        Rect blockRect = new Rect();
        blockRect.left = left;
        blockRect.top = top;
        blockRect.right = blockRect.left + (int) this.m_sharingInfo.blockSize.width;
        blockRect.bottom = blockRect.top + (int) this.m_sharingInfo.blockSize.height;

        if (blockRect.right > monWidth) {
            blockRect.right = monWidth;
        }
        if (blockRect.bottom > monHeight) {
            blockRect.bottom = monHeight;
        }

        return blockRect;
    }

    /**
     * Skips 0, which onDSKeScreenData treats as unassigned. After Integer.MAX_VALUE the int
     * overflows into negative ids, and 1 replaces 0 when the count reaches it.
     */
    private int nextBlockId() {
        m_blockSeq++;
        if (m_blockSeq == 0) {
            m_blockSeq = 1;
        }

        return m_blockSeq;
    }

    /**
     * Packs the monitor, row and column into one number. Example: monitor 2 with 64x64 blocks and
     * a cell at left 128, top 64 is row 1, column 2, giving 20000 + 200 + 3 = 20203.
     */
    int computeBlockId(int monitorId, Rect block, BlockSize blockSize) {
        int h = block.top / (int) blockSize.height;
        int w = block.left / (int) blockSize.width;
        return 10000 * monitorId + 100 * (h + 1) + w + 1;
    }

    /**
     * Builds an ARGB_8888 bitmap of the block's size from the start of m_rawBmpBuf, the buffer
     * just given to computeMd5. It then compresses it as JPEG at quality 75. A zero-sized block
     * returns null.
     */
    private byte[] compressBlockToJpeg(AttendeeMonitor attendee, Rect blockRect, int dsMonitorId) {
        if (blockRect.width() <= 0 || blockRect.height() <= 0) {
            return null;
        }
        byte[] imageData = null;
        Bitmap bmp = Bitmap.createBitmap(this.m_rawBmpBuf, blockRect.width(), blockRect.height(), Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            Log.e(TAG, "CompressBlockDataToJpeg fail to create Bitmap by buffer");
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(16 * 1024);
        bmp.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        bmp.recycle();
        bmp = null;
        imageData = outputStream.toByteArray();
        return imageData;
    }

    /**
     * Left and top round down to the grid. Right and bottom go one whole cell past their floor, so
     * an edge on a boundary still gains a cell: right 128 with 64-wide blocks becomes 192. Both
     * are then clipped to the monitor size. A non-positive block size only clips, and the method
     * always returns true.
     */
    boolean alignRectToGrid(Rect dsMonitor, BlockSize dsBlockSize,  Rect blocks) {
        if (dsBlockSize.width > 0 && dsBlockSize.height > 0) {
            blocks.left = (int) ((int) (blocks.left / dsBlockSize.width) * dsBlockSize.width);
            blocks.right = (int) (((int) (blocks.right / dsBlockSize.width) + 1) * dsBlockSize.width);
            blocks.top = (int) ((int) (blocks.top / dsBlockSize.height) * dsBlockSize.height);
            blocks.bottom = (int) (((int) (blocks.bottom / dsBlockSize.height) + 1) * dsBlockSize.height);
        }

        int monWidth = dsMonitor.width();
        int monHeight = dsMonitor.height();
        if (blocks.right > monWidth) {
            blocks.right = monWidth;
        }
        if (blocks.bottom > monHeight) {
            blocks.bottom = monHeight;
        }

        return true;
    }

    @Override
    public void onProxyAuthFailed() {
        releaseSession();
        m_state = DsState.DS_PROXY_AUTH_FAILED;
        if (this.m_engineSink != null) {
            m_engineSink.onSessionProxyAuthFailed();
        }
    }

    /**
     * Targets are dropped when no capture session exists.
     */
    public void setCaptureTargets(List<String> pkgNames) {
        if (m_captureSession != null) {
            m_captureSession.setCaptureTargets(pkgNames);
        }
    }

    private DesktopShareParams  m_dsConfig;
    private DataSharingClient   m_session;
    private DataSharingMessage.SharingInfo m_sharingInfo;
    private AttendeeMonitor[]   m_attendeeMonitors;
    private int                 m_attendeeCount;
    /**
     * Filled by onDSTpBlocks and emptied by refreshPendingKeyframes once every block it lists is
     * cached.
     */
    private PendingBlocks       m_pendingBlocks;
    private DsState             m_state;
    private EngineSink m_engineSink;
    private CaptureStopListener captureStopListener;
    private BlockCache          m_blockCache;
    private CaptureSession      m_captureSession;
    /**
     * A 16384-int pixel scratch buffer shared by updateMonitorFromJpeg, computeMd5 and
     * compressBlockToJpeg.
     */
    private int[] m_rawBmpBuf;
    private byte[] m_cmpBmpBuf;
    private byte[] m_rgbBuf;
    /**
     * The last cursor shape and position, compared against incoming ones to spot image changes.
     */
    private DataSharingMessage.MouseInfo m_mouseInfo;
    private DataSharingMessage.CursorInfo m_cursorInfo;
    /**
     * Set while a release waits for capture to stop. While it is set, getInstance returns null and
     * onDSKeScreenData stops part-way.
     */
    private boolean m_releasing;
    private int m_blockSeq;
}
