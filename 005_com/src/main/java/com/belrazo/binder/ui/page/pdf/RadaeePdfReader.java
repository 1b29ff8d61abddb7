/*
 * Renders pages of a PDF file into Android bitmaps through the Radaee library. open() closes
 * anything already open, then opens a document on a file stream for the path. getBitmap() returns
 * null unless a document is open, and close() releases the document, the stream and the last
 * rendered bitmap.
 */
package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;

import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

public class RadaeePdfReader extends PdfReader {

    private static final String logTag = "RadaeePdfReader";
    private Document document;
    private PDFFileStream fileStream;
    private Bitmap bitmap;


    @Override
    public Bitmap getBitmap(int pageNo, int width, int height) {

        if (document == null) {
            return null;
        }
        Log.d(logTag, "getBitmap()");

        Page page = document.GetPage(pageNo);
        float dw = document.GetPageWidth(pageNo);
        float dh = document.GetPageHeight(pageNo);

        // The page is fitted inside the requested box without distortion by taking the smaller
        // ratio: a 600 by 800 page asked for 300 by 300 gives 0.5 and 0.375, so 0.375 wins and the
        // bitmap becomes 225 by 300.
        float scale0 = width / dw;
        float scale1 = height / dh;

        float scale = scale0 > scale1 ? scale1 : scale0;

        width = (int) (dw * scale);
        height = (int) (dh * scale);

        // Negates the vertical scale and shifts by the scaled height, turning the PDF's upward y
        // axis into the bitmap's downward rows.
        Matrix mat = new Matrix(scale, -scale, 0, dh * scale);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        page.RenderToBmp(bitmap, mat);
        page.Close();
        mat.Destroy();
        return bitmap;
    }


    @Override
    public int open(String path) {
        Log.d(logTag, "open(), path={}", path);

        close();

        document = new Document();
        fileStream = new PDFFileStream();
        if (!fileStream.open(path)) {
            document = null;
            return -1;
        }
        // A non-zero result is the library's error code and is passed back as is; a stream that
        // cannot be opened yields -1.
        int ret = document.OpenStream(fileStream, null);
        if (ret != 0) {
            document.Close();
            document = null;

            return ret;
        }

        return 0;
    }


    @Override
    public void close() {
        Log.d(logTag, "close()");

        if (document != null) {
            document.Close();
            document = null;
        }

        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }

        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
