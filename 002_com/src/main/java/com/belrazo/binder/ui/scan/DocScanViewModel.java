/*
 * Runs a document-scanning session: it checks camera preview frames for a page outline, captures
 * and stores page images, crops them again on request, and can export them as one PDF. The public
 * methods pack their arguments into small holder objects and post messages to a private
 * HandlerThread. mWorkerCallback dispatches each message to PreviewScanner.scan, addPageImpl or
 * cropPageImpl. Results come back through mMainHandler, which is bound to the constructing
 * thread's looper; there the ordered page-path list mPages is updated and the listeners are
 * called. Page PNGs live in a "scan" folder under the app temp folder, which is emptied on
 * startup, and their files are deleted in onCleared.
 */
package com.belrazo.binder.ui.scan;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DocScanViewModel extends ViewModel {

    private static final String TAG = DocScanViewModel.class.getSimpleName();
    private static final String WORKER_NAME = "DocScanWorkerThread";

    private static final String SCAN_DIR = "scan";

    /**
     * Size cap used by calculateScale and calculateQuality; processBitmap uses these values to cap
     * the longer side of a stored page at 1080 pixels.
     */
    private static final int MEAN_HEIGHT = 1440;
    private static final int MEAN_WIDTH = 1080;
    private static final int MAX_DENSITY = 280;
    private static final int QUALITY = 80;

    /**
     * Session-level listener: notified when createPdf has written its file, or when cancel is
     * called.
     */
    interface Listener {
        void onFileCreated(String path);

        void onCanceled();
    }
    /**
     * Told about changes to mPages; every call is made with the absolute path of the affected page
     * file.
     */
    interface EventListener {
        void onPageAdded(String path);

        void onPageCropped(String path);

        void onPageDeleted(String path);
    }
    /**
     * Receives the outcome of addPage or cropPage, always on mMainHandler's thread.
     */
    interface Callback {
        void onSuccess(boolean success);
    }

    /**
     * Receives per-frame scan results on mMainHandler's thread; points are in view coordinates and
     * are null unless the state is SCAN_STATE_SMALL_BORDER, SCAN_STATE_IMPROPER_PERSPECTIVE or
     * SCAN_STATE_VALID_BORDER.
     */
    interface ScanCallback {
        void onScanned(int scanState, Point[] points, boolean autoTakePicture);

        void onAutoTakePicture(boolean success);
    }

    /**
     * Result codes passed as scanState to ScanCallback.onScanned; PreviewScanner.scan picks
     * exactly one per frame.
     */
    static final int SCAN_STATE_INVALID_BORDER = 0;
    static final int SCAN_STATE_SMALL_BORDER = 2;
    static final int SCAN_STATE_IMPROPER_PERSPECTIVE = 3;
    static final int SCAN_STATE_VALID_BORDER = 4;

    private static final int MSG_INIT = 0x1109;
    private static final int MSG_ADD_PAGE = 0x1110;
    private static final int MSG_CROP_PAGE = 0x1111;
    private static final int MSG_SCAN_PREVIEW = 0x1116;

    /**
     * Pixel threshold in bitmap coordinates, used both for "near a corner" and for "two points too
     * close" in isValidCropPoints.
     */
    private static final int MIN_CROP_POINTS_DISTANCE = 8;

    /**
     * Absolute paths of stored pages in capture order; createPdf emits them in this order, and
     * getPages hands out this same list object rather than a copy.
     */
    private final List<String> mPages = new ArrayList<>();
    private EventListener mEventListener;
    private Listener mListener;
    private final File mDir = new File(new File(ApplicationDelegate.getTempFolder()), SCAN_DIR);
    private String mFileName;
    private int mFlashMode = 3;
    private boolean mAutoScan = true;

    /**
     * Runs on the worker thread only; every message is handled to completion before the next, so
     * scans, adds and crops never overlap. Unknown message codes return false.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT: {
                    initDir();
                    return true;
                }
                case MSG_SCAN_PREVIEW: {
                    final ScanPreviewInfo info = (ScanPreviewInfo) msg.obj;
                    mPreviewScanner.scan(info.data, info.imageSize, info.viewSize, info.displayOrientation, info.callback);
                    return true;
                }
                case MSG_ADD_PAGE: {
                    final AddPageInfo info = (AddPageInfo) msg.obj;
                    addPageImpl(info.data, info.callback);
                    return true;
                }
                case MSG_CROP_PAGE: {
                    final CropPageInfo info = (CropPageInfo) msg.obj;
                    cropPageImpl(info.srcBitmap, info.cropPoints, info.file, info.callback);
                    return true;
                }
                default:
                    return false;

            }
        }
    };
    private Handler mWorkerHandler;
    private final Handler mMainHandler = new Handler();
    private final PreviewScanner mPreviewScanner = new PreviewScanner();

    /**
     * The worker thread is started before any message is sent. initDir runs here synchronously and
     * again on the worker via MSG_INIT; each run empties or creates the scan folder.
     */
    public DocScanViewModel() {
        HandlerThread workerThread = new HandlerThread(WORKER_NAME);
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper(), mWorkerCallback);

        mWorkerHandler.obtainMessage(MSG_INIT).sendToTarget();
        initDir();
    }

    /**
     * Holds RenderScript state reused across frames, plus the time at which the current run of
     * valid borders began. Only the worker thread touches it.
     */
    private class PreviewScanner {
        private RenderScript rs;
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        private Allocation in, out;
        private int mPreviousFrameSize;

        private int scanState;
        private long timestamp;

        private PreviewScanner() {
            rs = RenderScript.create(ApplicationDelegate.getContext());
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            mPreviousFrameSize = 0;

            scanState = SCAN_STATE_INVALID_BORDER;
            // Long.MAX_VALUE means "no valid-border run in progress"; every non-valid outcome
            // resets it to this value.
            timestamp = Long.MAX_VALUE;
        }

        /**
         * Converts the frame, finds four corner points, and classifies them: invalid, too small,
         * skewed, or valid. For example, a first valid frame at elapsed time 10000 ms stores
         * 10000; a valid frame at 11600 ms gives 1600 ms, which is at least 1500, so the page is
         * captured automatically. Any invalid frame in between restarts the wait.
         */
        private void scan(byte[] frameData, Size imageSize, Size viewSize, int displayOrientation,
                          final ScanCallback callback) {
            int state = SCAN_STATE_INVALID_BORDER;
            Point[] points = null;
            Point[] viewPoints = null;
            boolean autoTakePicture = false;

            Bitmap bitmap = data2Bitmap(frameData, imageSize);
            if (bitmap == null) {
                Log.w(TAG, "PreviewScanner.scan: create bitmap failed!");
                timestamp = Long.MAX_VALUE;
            } else {
                Size bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                // points stay in processed-bitmap coordinates for cropping; viewPoints are derived
                // from them only for the callback and the size and perspective checks.
                points = SmartCropper.scan(bitmap);
                if (!isValidCropPoints(points, bitmapSize)) {
                    Log.d(TAG, "PreviewScanner.scan: invalid crop points({}) scanned!", Arrays.toString(points));
                    points = null;
                    timestamp = Long.MAX_VALUE;
                } else {
                    viewPoints = getViewPoints(points, bitmapSize, viewSize);
                    Log.d(TAG, "Crop:{}, view:{}", Arrays.toString(points), Arrays.toString(viewPoints));
                    if (isSmallArea(viewPoints, viewSize)) {
                        Log.d(TAG, "PreviewScanner.scan: doc is not large enough!");
                        timestamp = Long.MAX_VALUE;
                        state = SCAN_STATE_SMALL_BORDER;
                    } else if (isImproperPerspective(viewPoints, viewSize)) {
                        Log.d(TAG, "PreviewScanner.scan: improper perspective!");
                        timestamp = Long.MAX_VALUE;
                        state = SCAN_STATE_IMPROPER_PERSPECTIVE;
                    } else {
                        state = SCAN_STATE_VALID_BORDER;
                        final long time = SystemClock.elapsedRealtime();
                        if (timestamp == Long.MAX_VALUE) {
                            timestamp = time;
                        } else if (time - timestamp >= 1500) {
                            autoTakePicture = true;
                        }
                    }
                }
            }

            final int finalState = state;
            final Point[] finalPoints = viewPoints;
            final boolean finalTakePicture = autoTakePicture;
            // The scan result is always reported, even on failure, before any automatic capture
            // begins.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanned(finalState, finalPoints, finalTakePicture);
                }
            });

            if (!autoTakePicture) {
                return;
            }
            // Crops from the same processed bitmap the points were found on, so the coordinates
            // line up.
            Bitmap cropBitmap = SmartCropper.crop(bitmap, points);
            final File file = writePage2File(cropBitmap);
            // Reset after capturing, so another capture needs a fresh 1.5 second run of valid
            // frames.
            timestamp = Long.MAX_VALUE;
            // The path is added to mPages on the main-handler thread, the same thread that
            // addPageImpl's results use.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (file != null) {
                        mPages.add(file.getAbsolutePath());
                        if (mEventListener != null) {
                            mEventListener.onPageAdded(file.getAbsolutePath());
                        }
                    }
                    callback.onAutoTakePicture(file != null);
                }
            });
        }

        /**
         * The RenderScript allocations are rebuilt only when the frame byte length changes; the
         * input is a flat byte array, and the output is RGBA at imageSize. Returns null if
         * RenderScript rejects the copy; otherwise the result is scaled down and turned upright by
         * processBitmap.
         */
        private Bitmap data2Bitmap(byte[] frameData, Size imageSize) {
            if (mPreviousFrameSize != frameData.length) {
                Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs))
                        .setX(frameData.length);
                in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

                Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs))
                        .setX(imageSize.getWidth())
                        .setY(imageSize.getHeight());
                out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

                mPreviousFrameSize = frameData.length;
            }

            final Bitmap bitmap = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                in.copyFrom(frameData);
                yuvToRgbIntrinsic.setInput(in);
                yuvToRgbIntrinsic.forEach(out);
                out.copyTo(bitmap);
            } catch (RSIllegalArgumentException e) {
                Log.e(TAG, "PreviewScanner.data2Bitmap failed!", e);
                return null;
            }
            return processBitmap(bitmap);
        }

        /**
         * Uses one uniform scale, the larger of the two axis ratios, with no offset. For example,
         * a 1080x1440 bitmap in a 1080x1920 view gives ratios 1.0 and 1.333, so (540,720) maps to
         * (720,960).
         */
        private Point[] getViewPoints(Point[] points, Size imageSize, Size viewSize) {
            float scale = Math.max(viewSize.getWidth() * 1.0f / imageSize.getWidth(),
                    viewSize.getHeight() * 1.0f / imageSize.getHeight());

            Point[] viewPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                viewPoints[i] = new Point((int) (points[i].x * scale), (int) (points[i].y * scale));
            }
            return viewPoints;
        }

        /**
         * In a parallelogram, the midpoints of diagonals 0-2 and 1-3 coincide. The farther apart
         * they are, the more skewed the outline is. With a view width of 1080, a gap over 108 is
         * rejected.
         */
        private boolean isImproperPerspective(Point[] points, Size viewSize) {
            final Point c02 = new Point((points[0].x + points[2].x) / 2, (points[0].y + points[2].y) / 2);
            final Point c13 = new Point((points[1].x + points[3].x) / 2, (points[1].y + points[3].y) / 2);
            double distance = distance(c02, c13);
            return distance > 0.1f * (viewSize.getWidth());
        }

        /**
         * Small only when both diagonals are shorter than 70% of the view diagonal. For a
         * 1080x1920 view that limit is about 2202.9 × 0.7 ≈ 1542.
         */
        private boolean isSmallArea(Point[] points, Size viewSize) {
            double d02 = distance(points[0], points[2]);
            double d13 = distance(points[1], points[3]);
            double min = Math.sqrt(Math.pow(viewSize.getWidth(), 2) + Math.pow(viewSize.getHeight(), 2)) * 0.7;
            boolean result = d02 < min && d13 < min;
            if (result) {
                Log.d(TAG, "PreviewScanner.isSmallArea: d01={}, d13={}, MIN={}", d02, d13, min);
            }
            return result;
        }

        /**
         * Expects exactly four points, because the pair loop indexes up to 3. It rejects any null
         * point, an outline whose four points all sit within 8 pixels of an image corner, any pair
         * closer than 8 pixels, and non-convex shapes.
         */
        private boolean isValidCropPoints(final Point[] points, Size imageSize) {
            for (Point p : points) {
                if (p == null) {
                    Log.d(TAG, "PreviewScanner.isValidCropPoints: null point found!");
                    return false;
                }
            }

            Point[] borders = new Point[] {
                    new Point(0, 0),
                    new Point(imageSize.getWidth(), 0),
                    new Point(imageSize.getWidth(), imageSize.getHeight()),
                    new Point(0, imageSize.getHeight())
            };

            //check whether four crop points are near the border!
            int count = 0;
            for (Point p : points) {
                // Starting at the image height bounds the search; each point keeps its distance to
                // the nearest of the four image corners.
                double min = imageSize.getHeight();
                for (Point border : borders) {
                    min = Math.min(min, distance(p, border));
                }
                if (min < MIN_CROP_POINTS_DISTANCE) {
                    count++;
                }
            }
            if (count == 4) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: four crop points are near the border!");
                return false;
            }

            //check any two distance
            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 4; j++) {
                    if (distance(points[i], points[j]) < MIN_CROP_POINTS_DISTANCE) {
                        Log.d(TAG, "PreviewScanner.isValidCropPoints: too near crop points found!");
                        return false;
                    }
                }
            }

            //check whether is convex or not
            if (!isConvex(points)) {
                Log.d(TAG, "PreviewScanner.isValidCropPoints: concave quadrangle scanned!");
                return false;
            }
            return true;
        }

        private double distance(Point p1, Point p2) {
            return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
        }

        /**
         * Convex means every consecutive turn has the same sign. A cross product of zero counts as
         * negative, so a collinear triple among positive turns gives both flags and fails.
         */
        private boolean isConvex(Point[] points) {
            boolean plus = false, minus = false;
            for (int i = 0; i < points.length; i++) {
                if (crossProduct(points[i], points[(i + 1) % points.length], points[(i + 2) % points.length]) > 0) {
                    plus = true;
                } else {
                    minus = true;
                }
            }
            return plus != minus;
        }

        /**
         * Z component of (py − px) × (pz − py) in integer arithmetic; its sign gives the turn
         * direction at py.
         */
        private int crossProduct(Point px, Point py, Point pz) {
            return (py.x - px.x) * (pz.y - py.y) - (py.y - px.y) * (pz.x - py.x);
        }
    }

    /**
     * Deletes each listed page file and then empties the list, without notifying mEventListener.
     */
    private void removePages() {
        for (String file : mPages) {
            File pageFile = new File(file);
            if (pageFile.exists()) {
                try {
                    pageFile.delete();
                } catch (Exception e) {
                    Log.w(TAG, "removePage, delete file({}) failed!", file);
                }
            }
        }
        mPages.clear();
    }

    /**
     * Deletes only plain files in the scan folder, leaving subfolders. If the folder is missing,
     * it is created. Errors are logged, not thrown.
     */
    private void initDir() {
        try {
            if (mDir.exists()) {
                File[] files = mDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return !pathname.isDirectory();
                    }
                });
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } else {
                mDir.mkdirs();
            }
        } catch (Exception e) {
            Log.w(TAG, "Initialize scan directory error caught!", e);
        }
    }

    /**
     * Decodes the captured image bytes as ARGB_8888, scales and rotates them like a preview frame,
     * and writes a PNG. On mMainHandler, mPages is updated before callback.onSuccess, and
     * onPageAdded is called after it.
     */
    private void addPageImpl(final byte[] data, final Callback callback) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        final File file = writePage2File(processBitmap(bitmap));

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = file != null;
                if (success) {
                    mPages.add(file.getAbsolutePath());
                }
                callback.onSuccess(success);
                if (success && mEventListener != null) {
                    mEventListener.onPageAdded(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Returns null when no file could be chosen or when writing threw. PNG is lossless, so the
     * quality argument of 100 has no effect.
     */
    private File writePage2File(Bitmap bitmap) {
        File file = nextFile();
        if (file != null) {
            try {
                final OutputStream out = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    out.flush();
                    out.close();
                    Log.d(TAG, "new page write to " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.w(TAG, "write new page to file failed!", e);
                file = null;
            }
        } else {
            Log.w(TAG, "create file for new page failed!");
        }
        return file;
    }

    /**
     * Overwrites the existing page file in place, so mPages needs no change. The old file is
     * deleted first, and nothing is written unless that delete succeeds; a missing file therefore
     * reports failure.
     */
    private void cropPageImpl(Bitmap srcBitmap, Point[] cropPoints, File file,
                              final Callback callback) {
        boolean success = false;
        try {
            Bitmap bitmap = SmartCropper.crop(srcBitmap, cropPoints);
            if (file.delete()) {
                OutputStream out = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    out.flush();
                    out.close();
                    success = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "crop page failed!", e);
        }

        final boolean finalSuccess = success;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(finalSuccess);
                if (finalSuccess && mEventListener != null) {
                    mEventListener.onPageCropped(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Names come from the current time to the second. Two pages saved within the same second
     * become NAME.png and then NAME_1.png. Returns null if the folder can't be created.
     */
    @Nullable
    private File nextFile() {
        boolean exists = mDir.exists();
        if (!exists) {
            exists = mDir.mkdirs();
        }
        if (!exists) {
            return null;
        }
        final String name = generateName();
        File file = new File(mDir, name + ".png");
        for (int i = 1; file.exists(); i++) {
            file = new File(mDir, name + "_" + i + ".png");
        }
        return file;
    }

    /**
     * Returns a divisor of at least 1, so images are only ever shrunk, never enlarged.
     */
    private static float calculateScale(int width, int height) {
        return Math.max(1.0f, Math.max(height * 1.0f / MEAN_HEIGHT, width * 1.0f / MEAN_WIDTH));
    }

    /**
     * rawSize puts the longer side in width. For a 4000x3000 source, calculateScale returns
     * max(3000/1440 ≈ 2.08, 4000/1080 ≈ 3.70) = 3.70, so the image is scaled to about 1080x810.
     * Landscape results are then rotated 90° clockwise, so every page comes out portrait.
     */
    private static Bitmap processBitmap(Bitmap source) {
        Size rawSize;
        if (source.getWidth() > source.getHeight()) {
            rawSize = new Size(source.getWidth(), source.getHeight());
        } else {
            rawSize = new Size(source.getHeight(), source.getWidth());
        }

        float scale = 1.0f / calculateScale(rawSize.getWidth(), rawSize.getHeight());
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Matrix rotation = new Matrix();
            rotation.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, false);
        }

        return bitmap;
    }

    /**
     * Ratio capped at 1 and turned into a percentage. For example, width 1080, height 1440 and
     * density 2 give min(0.5, 0.5), which is 50.
     */
    private static int calculateQuality(int width, int height, int density) {
        float ratio = Math.min(1.0f, Math.min(MEAN_WIDTH * 1.0f / (width * density),
                MEAN_HEIGHT * 1.0f / (height * density)));

        return (int) (ratio * 100);
    }

    @NonNull
    private static String generateName() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    /**
     * Quitting the looper drops any messages still queued. The stored page files are then deleted.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        mWorkerHandler.getLooper().quit();
        removePages();
    }

    /**
     * Nullable; every caller checks for null before notifying.
     */
    void setEventListener(@Nullable EventListener listener) {
        mEventListener = listener;
    }

    void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    List<String> getPages() {
        return mPages;
    }

    void cancel() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    void scanPreview(byte[] frameData, Size imageSize, Size viewSize, int displayOrientation,
                     final ScanCallback callback) {
        ScanPreviewInfo info = new ScanPreviewInfo();
        info.data = frameData;
        info.imageSize = imageSize;
        info.viewSize = viewSize;
        info.displayOrientation = displayOrientation;
        info.callback = callback;
        mWorkerHandler.obtainMessage(MSG_SCAN_PREVIEW, info).sendToTarget();
    }

    void addPage(byte[] data, Callback callback) {
        AddPageInfo info = new AddPageInfo();
        info.data = data;
        info.callback = callback;
        mWorkerHandler.obtainMessage(MSG_ADD_PAGE, info).sendToTarget();
    }

    void cropPage(Bitmap originalBitmap, Point[] cropPoints, String filePath,
                  final Callback callback) {
        CropPageInfo info = new CropPageInfo();
        info.srcBitmap = originalBitmap;
        info.cropPoints = cropPoints;
        info.file = new File(filePath);
        info.callback = callback;
        mWorkerHandler.obtainMessage(MSG_CROP_PAGE, info).sendToTarget();
    }

    /**
     * onPageDeleted fires only if the path was in mPages, but the file is deleted either way.
     */
    void removePage(String path) {
        if (mPages.remove(path) && mEventListener != null) {
            mEventListener.onPageDeleted(path);
        }

        File file = new File(path);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                Log.w(TAG, "removePage, delete file({}) failed!", path);
            }
        }
    }

    /**
     * Built lazily from a string resource plus the current date and time, then cached until
     * updateFileName replaces it. An empty name counts as unset, so it is rebuilt.
     */
    String getFileName() {
        if (TextUtils.isEmpty(mFileName)) {
            Context context = ApplicationDelegate.getInstance().getApplication();
            int hourOfDay = AndroidUtils.getSystemHourFormat(context);
            int flags = hourOfDay | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            mFileName = context.getString(R.string.Doc_scan) + " " +
                    DateUtils.formatDateTime(context, System.currentTimeMillis(), flags);
        }
        return mFileName;
    }

    void updateFileName(String fileName) {
        mFileName = fileName;
    }

    int getFlashMode() {
        return mFlashMode;
    }

    void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    boolean isAutoScan() {
        return mAutoScan;
    }

    void setAutoScan(boolean autoScan) {
        mAutoScan = autoScan;
    }

    /**
     * Runs on the calling thread and decodes every page file synchronously. 160 divided by the
     * screen density converts pixels to page units. For example, at 480 dpi the scale is 0.333, so
     * an 810x1080 page becomes a 270x360 page. Pages are numbered from 1 in mPages order.
     */
    void createPdf() {
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        int index = 1;
        final float scale = 160f / ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        for (String path : mPages) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int w = (int) (bitmap.getWidth() * scale);
            int h = (int) (bitmap.getHeight() * scale);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(w, h, index++).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(bitmap, matrix, paint);
            document.finishPage(page);
        }

        // Written beside the page images under mFileName; the listener gets the path only if
        // writing succeeded.
        File file = new File(mDir, mFileName + ".pdf");
        try {
            document.writeTo(new FileOutputStream(file));
            document.close();
            Log.d(TAG, "PDF document created at " + file.getAbsolutePath());
            if (mListener != null) {
                mListener.onFileCreated(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "create PDF document failed!", e);
        }
    }

    /**
     * Message payload for MSG_ADD_PAGE, read once by the worker.
     */
    private static class AddPageInfo {
        byte[] data;
        Callback callback;
    }

    /**
     * Message payload for MSG_CROP_PAGE; file is the existing page to overwrite with the crop.
     */
    private static class CropPageInfo {
        Bitmap srcBitmap;
        Point[] cropPoints;
        File file;
        Callback callback;
    }

    /**
     * Message payload for MSG_SCAN_PREVIEW; imageSize must match the YUV frame dimensions for the
     * RenderScript output allocation.
     */
    private static class ScanPreviewInfo {
        byte[] data;
        Size imageSize;
        Size viewSize;
        int displayOrientation;

        ScanCallback callback;
    }
}
