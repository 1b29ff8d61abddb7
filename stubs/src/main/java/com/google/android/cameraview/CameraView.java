// Stand-in for the cameraview library's CameraView (com.google.android.cameraview), which no
// registry serves: a plain view for a device whose camera sees one solid colour. The camera opens
// when started and closes when stopped, telling each callback; a picture taken while it is open
// reaches each callback, on the main looper, as a small JPEG of that colour. While open, the view
// shows that colour as its preview; no preview frame reaches a callback.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    /** What the camera sees: a pale yellow sheet, 640x480. */
    private static final int PICTURE_COLOR = 0xFFF2E6A0;
    private static final int PICTURE_WIDTH = 640;
    private static final int PICTURE_HEIGHT = 480;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int cameraType, int width, int height, int displayOrientation);
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private PreviewCallback previewCallback;
    private int facing = FACING_BACK;
    private int flash;
    private boolean opened;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        if (!opened) {
            opened = true;
            invalidate();
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onCameraOpened(this);
            }
        }
    }

    public void stop() {
        if (opened) {
            opened = false;
            invalidate();
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onCameraClosed(this);
            }
        }
    }

    /** The preview: what the camera sees, while it is open. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (opened) {
            canvas.drawColor(PICTURE_COLOR);
        }
        super.dispatchDraw(canvas);
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setManualPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    /** Asks for one more preview frame; none comes without a camera. */
    public void nextPreviewFrame() {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    /** Takes a picture while the camera is open; it arrives after this call returns. */
    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap sheet = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        sheet.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sheet.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        sheet.recycle();
        final byte[] data = jpeg.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<Callback>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }
}
