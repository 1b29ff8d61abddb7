/*
 * Renders PDF pages to bitmaps through PdfiumCore. open must succeed before getBitmap or close are
 * called, because both use the document it stores. close recycles the last rendered bitmap and
 * closes the document.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class BartekscPdfReader implements PdfReader {
    private final PdfiumCore pdfiumCore;
    private PdfDocument pdfDocument;
    private Bitmap bitmap;

    public BartekscPdfReader(Context context) {
        this.pdfiumCore = new PdfiumCore(context);
    }

    /**
     * Returns 0 on success and -1 when the file or document cannot be opened; on failure the
     * stored document is left unchanged.
     */
    @Override
    public int open(String path, String password) {
        Log.i("BartekscPdfReader", "open(), path={}", new Object[]{path});
        ParcelFileDescriptor pfd = null;

        try {
            File file = new File(path);
            pfd = ParcelFileDescriptor.open(file, 268435456);
            // On success the descriptor stays open for the document.
            this.pdfDocument = this.pdfiumCore.newDocument(pfd, password);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    @Override
    public Bitmap getBitmap(int pageIndex, int width, int height) {
        Log.i("BartekscPdfReader", "getBitmap(), pdfDocument={}", new Object[]{this.pdfDocument});
        // The page is opened before its size is queried and before it is rendered.
        this.pdfiumCore.openPage(this.pdfDocument, pageIndex);
        float pageWidth = (float) this.pdfiumCore.getPageWidthPoint(this.pdfDocument, pageIndex);
        float pageHeight = (float) this.pdfiumCore.getPageHeightPoint(this.pdfDocument, pageIndex);
        float scaleX = (float) width / pageWidth;
        float scaleY = (float) height / pageHeight;
        // Uses the smaller scale so the whole page fits inside width by height with its aspect
        // ratio kept. Example: a 600x800 point page asked for 300x300 gives scaleX 0.5 and scaleY
        // 0.375, so the bitmap is 225x300.
        if (scaleX > scaleY) {
            scaleX = scaleY;
        }

        int scaledX = (int) (scaleX * pageWidth);
        int scaledY = (int) (scaleX * pageHeight);
        this.bitmap = Bitmap.createBitmap(scaledX, scaledY, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with opaque white (ARGB -1) so areas the page leaves undrawn are not
        // transparent.
        this.bitmap.eraseColor(-1);
        this.pdfiumCore.renderPageBitmap(this.pdfDocument, this.bitmap, pageIndex, 0, 0, scaledX, scaledY, true);
        // The returned bitmap is also kept in a field, and close recycles it, so callers must not
        // use it after close.
        return this.bitmap;
    }

    @Override
    public void close() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        this.pdfiumCore.closeDocument(this.pdfDocument);
    }
}
