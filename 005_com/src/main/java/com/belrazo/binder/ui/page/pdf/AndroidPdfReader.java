/*
 * PdfReader backed by the platform PdfRenderer. open builds a renderer over the file, getBitmap
 * renders one page into a new white bitmap scaled to fit the requested box, and close releases the
 * renderer and the last bitmap. getBitmap returns null until open has succeeded; open reports
 * success as 0 and any exception as -1.
 */
package com.belrazo.binder.ui.page.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;

import java.io.File;

public class AndroidPdfReader extends PdfReader {
    private static final String TAG = "AndroidPdfReader";

    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    /**
     * Keeps the most recent rendered bitmap so close can recycle it; each getBitmap call replaces
     * it.
     */
    private Bitmap bitmap;

    public AndroidPdfReader() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int open(String path) {
        Log.i(TAG, "android sdk open(), path={}", path);
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_WRITE);
            renderer = new PdfRenderer(fd);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Bitmap getBitmap(int index, int width, int height) {
        if (renderer == null) {
            Log.w(TAG, "getBitmap: mPdfRenderer is null!");
            return null;
        }

        Log.d(TAG, "android sdk getBitmap");

        // PdfRenderer allows only one open page at a time, so the page is closed after rendering,
        // before a later call opens another.
        currentPage = renderer.openPage(index);

        float pdfWidth = currentPage.getWidth();
        float pdfHeight = currentPage.getHeight();

        float scaleX = width * 1.0f / pdfWidth;
        float scaleY = height * 1.0f / pdfHeight;

        // Fit the page inside the requested size
        float scale = scaleX > scaleY ? scaleY : scaleX;
        // For example, a 612x792 page asked to fit 1080x1920 gives scaleX about 1.76 and scaleY
        // about 2.42, so 1.76 is used and the bitmap is roughly 1080x1397.
        int realWidth = (int) (scale * pdfWidth);
        int realHeight = (int) (scale * pdfHeight);
        bitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
        // PdfRenderer draws onto the existing bitmap contents, so filling it with white first
        // gives the page a paper background instead of transparency.
        bitmap.eraseColor(Color.WHITE);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        currentPage.close();

        return bitmap;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void close() {
        Log.d(TAG, "android sdk close()");

        if (renderer != null) {
            // Nulling the renderer makes a later getBitmap return null rather than use a closed
            // renderer.
            renderer.close();
            renderer = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
