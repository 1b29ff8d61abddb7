/*
 * Extends the public ScreenShareProvider with the internal screen-share contract. That contract
 * covers setup and cleanup, pausing and resuming a share, the view that shows a shared screen,
 * annotation commands, and listener registration. Raw sharing data reaches a registered
 * OnDataEventListener as Monitor descriptions, int pixel buffers and MouseInfo objects.
 * Connecting, connected, paused and resumed transitions go to MxOnScreenShareEventListener, and a
 * stop goes to OnLifeCycleEventListener. DSAnnotationType gives each annotation event an integer
 * code, and ScreenShareStatus maps numeric codes back to a state, defaulting to Stopped.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;

import java.util.List;

public interface MxScreenShareProvider extends ScreenShareProvider {

    void init();

    void cleanup();

    void refreshSharingInfo();

    Bitmap getMonitorBitmap();

    void setAttendeeViewContainer(ViewGroup viewGroup);

    void pauseShare(boolean bClearRemoteScreenView, final ApiCallback<Void> callback);

    void resumeShare(boolean bRefreshScreenShareingImage, final ApiCallback<Void> callback);

    ViewGroup createScreenShareView(Context context);

    void setIgnoreViews(List<String> ignoreViews);

    void setScreenShareEventListener(MxScreenShareProvider.MxOnScreenShareEventListener listener);

    void setOnLifeCycleEventListener(MxScreenShareProvider.OnLifeCycleEventListener scheduleOnLifeCycleEventListener);


    // ------- Annotation APIs

    void annoUndo();

    void annoRedo();

    void annoClear();

    void annoEraser(Point point);

    void annoIndicator(Point point, int type);

    /**
     * Sends one annotation whose kind comes from type. The colour arrives as a single packed argb
     * int, and points carries the coordinates.
     */
    void annoElement(DSAnnotationType type, int argb, int weight, List<Point> points);

    void setAnnotator(final IMxScreenShareAnnotator annotator);

    IMxScreenShareAnnotator getAnnotator();

    boolean isSupportAnnotation();

    boolean isSupportRemoteControl();


    /**
     * Enums nested in an interface are implicitly public and static. Codes 0 to 5 and 11 to 16 are
     * assigned, and 6 to 10 are not, so a code cannot be used as an ordinal or array index.
     */
    enum DSAnnotationType {
        DS_ANNOTATIONEVENT_NONE(0),
        DS_ANNOTATIONEVENT_INDICATOR(1),
        DS_ANNOTATIONEVENT_ERASER(2),
        DS_ANNOTATIONEVENT_REDO(3),
        DS_ANNOTATIONEVENT_UNDO(4),
        DS_ANNOTATIONEVENT_CLEAR(5),
        DS_ANNOTATIONEVENT_STROKE_POINTS(11),
        DS_ANNOTATIONEVENT_FILL_POINTS(12),
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(13),
        DS_ANNOTATIONEVENT_FILL_RECTANGLE(14),
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15),
        DS_ANNOTATIONEVENT_FILL_ELLIPSE(16);

        private int value;

        private DSAnnotationType(int value) {
            this.value = value;
        }

        /**
         * Package-private, so only types in the screenshare package can read the code.
         */
        int getValue() {
            return this.value;
        }
    }

    enum ScreenShareStatus {
        Stopped(0),
        Started(10),
        Paused(20),
        Resumed(25);

        /**
         * Held as a long although the constructor takes an int; the int widens on assignment, and
         * it matches the long taken by valueOf(long).
         */
        private long value;

        ScreenShareStatus(int value) {
            this.value = value;
        }

        /**
         * Linear scan over values() that returns the first constant whose code matches, with
         * Stopped for anything else. For example, valueOf(25) gives Resumed and valueOf(30) gives
         * Stopped. It overloads the generated valueOf(String) by parameter type.
         */
        public static ScreenShareStatus valueOf(long value) {
            ScreenShareStatus[] statuses;
            int length = (statuses = values()).length;

            for(int index = 0; index < length; ++index) {
                ScreenShareStatus state = statuses[index];
                if (state.getValue() == value) {
                    return state;
                }
            }
            return Stopped;
        }

        public long getValue() {
            return this.value;
        }
    }

    interface OnLifeCycleEventListener {
        void onScreenShareStopped();
    }

    interface OnDataEventListener {
        void onMonitorShared(Monitor mon, int[] pMonitorBuf);

        void onMonitorUpdated(Monitor mon, Rect updateRect, int[] scrnBuf);

        void onMonitorUnShared(Monitor mon);

        void onMouseUpdate(MouseInfo mouseInfo);
    }

    class Monitor {
        public String name;
        public int id;
        public Rect rcMonitor;
        public String deviceName;
        public int deviceId;
        public int bitPixel;
    }

    /**
     * ptHotspot is created with the object and so is never null by default; arrDataBits stays null
     * until assigned.
     */
    class CursorInfo {
        public long cx;
        public long cy;
        public Point ptHotspot = new Point();
        public int nDataType;
        public int nDataSize;
        public byte[] arrDataBits; //encoded cursor image
    }

    /**
     * cursor is created eagerly, so mouseInfo.cursor.ptHotspot can be read without null checks,
     * but mousePos starts null.
     */
    class MouseInfo { //the mouse
        public Point mousePos;
        public int monitorId;
        public CursorInfo cursor = new CursorInfo();
    }

    void setDataEventListener(OnDataEventListener dataEventListener);

    interface MxOnScreenShareEventListener {

        void onScreenShareConnecting(ScreenShareProvider provider);
        /**
         * Invoked when the screen sharing is connected
         * @param provider - The screen sharing provider object
         */
        void onScreenShareConnected(ScreenShareProvider provider);

        void onScreenSharePaused(ScreenShareProvider provider);

        /**
         * Invoked when the screen sharing is resumed
         * @param provider - The screen sharing provider object
         */
        void onScreenShareResumed(ScreenShareProvider provider);
    }
}
