// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {
    public interface PDFLayoutListener {
        void onPDFPageRendered(int pageno);

        void onPDFCacheRendered(int pageno);

        void onPDFPageDisplayed(Canvas canvas, VPage vpage);

        void onPDFSearchFinished(boolean found);

        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFLongPressed(PDFLayout layout, float x, float y);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFSelectEnd(String text);

        void OnPDFBlankTapped();

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
    }

    private Document document;
    private PDFLayoutListener listener;
    private boolean readOnly;

    public PDFLayoutView(Context context) {
        super(context);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the document; its first page counts as rendered once drawn. */
    public void PDFOpen(Document document, PDFLayoutListener listener) {
        this.document = document;
        this.listener = listener;
        invalidate();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void PDFClose() {
        document = null;
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document != null) {
            canvas.drawColor(0xFFFFFFFF);
            if (listener != null && document.GetPageCount() > 0) {
                listener.onPDFPageRendered(0);
                listener.onPDFPageDisplayed(canvas, new VPage(0));
            }
        }
    }
}
