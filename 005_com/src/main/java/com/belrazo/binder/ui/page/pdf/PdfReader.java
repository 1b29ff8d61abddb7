/*
 * Opens a PDF from a file path and renders one page at a time into a single reusable bitmap scaled
 * to fit given bounds. Call open before getBitmap, which returns null until a document is open.
 * Each render recycles the bitmap from the previous call, and close releases the document, stream
 * and bitmap.
 */
package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfReader {
    private static final Logger logger = LoggerFactory.getLogger(PdfReader.class);

    private Document document;
    private PDFFileStream stream;
    private Bitmap bitmap;

    public PdfReader() {
    }

    public Bitmap getBitmap(int page_no, int max_w, int max_h) {
        if (document == null) {
            return null;
        }

        logger.debug("getBitmap()");
        Page page = document.GetPage(page_no);

        int bmp_w, bmp_h;
        float wnd_w = max_w;
        float wnd_h = max_h;
        float page_w = document.GetPageWidth(page_no);
        float page_h = document.GetPageHeight(page_no);
        // Takes the smaller scale factor so the whole page fits; a 600x800 page in 300x300 bounds
        // gives 0.5 and 0.375, so 0.375 and a 225x300 bitmap.
        float ratio = wnd_w / page_w;
        float ratio1 = wnd_h / page_h;
        if (ratio > ratio1) {
            ratio = ratio1;
        }
        bmp_w = (int) (page_w * ratio);
        bmp_h = (int) (page_h * ratio);
        // Negative y scale plus the page-height offset flips PDF's bottom-up y axis onto the
        // bitmap's top-down rows.
        Matrix mat = new Matrix(ratio, -ratio, 0, page_h * ratio);

        if (bitmap != null) {
            // Any bitmap returned earlier becomes unusable here, so callers must not keep it.
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(bmp_w, bmp_h, Bitmap.Config.ARGB_8888);
        // Opaque white fill gives transparent page areas a white background.
        bitmap.eraseColor(0xffffffff);
        page.RenderToBmp(bitmap, mat);
        page.Close();
        mat.Destroy();

        return bitmap;
    }

    public int open(String path) {
        logger.debug("open(), path={}", path);
        // Releases any previous document so one reader can be reopened.
        close();
        document = new Document();
        stream = new PDFFileStream();
        if (!stream.open(path)) {
            document = null;
            return -1;
        }
        int ret = document.OpenStream(stream, null);
        // Nonzero OpenStream codes are returned after the document is dropped; 0 means success.
        if (ret != 0) {
            document.Close();
            document = null;
        } else {
            return 0;
        }

        return ret;
    }

    public void close() {
        logger.debug("close()");

        if (document != null) {
            document.Close();
            document = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
