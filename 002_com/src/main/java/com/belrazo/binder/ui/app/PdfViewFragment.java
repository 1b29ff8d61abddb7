/*
 * Shows a PDF file read-only inside this fragment. The file path, password and display name come
 * from the fragment arguments. onCreate initialises the library globally. onViewCreated opens the
 * Document and passes the result code to onOpenResult. A result of 0 attaches the document to the
 * layout view and builds the controller; an error result closes the document, shows a toast and
 * finishes the activity. Plugin callbacks frame the reader's life: willShowReader before opening,
 * didShowReader on the first rendered page, and willCloseReader and didCloseReader around teardown
 * in onDestroy.
 */
package com.belrazo.binder.ui.app;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;
import com.radaee.viewlib.R;

/**
 * Simple wrapper of PDFViewController
 */
public class PdfViewFragment extends MXFragment implements PDFLayoutView.PDFLayoutListener,
        SimpleBarConfigurationFactory, View.OnClickListener {

    /**
     * Argument keys: the path is required before anything opens, the password goes to
     * Document.Open, and the name becomes the bar title.
     */
    public static final String ARG_PDF_PATH = "PDFPath";
    public static final String ARG_PDF_PWD = "PDFPwd";
    public static final String ARG_PDF_NAME = "PDFName";
    private static final String TAG = PdfViewFragment.class.getSimpleName();
    private Document document;
    private PDFLayoutView pdfLayoutView;
    private PDFViewController viewController;
    /**
     * Set on the first onPDFPageRendered call so that didShowReader fires only once for each
     * fragment instance.
     */
    private boolean pageRendered;

    /**
     * Returns null when there is no arguments bundle; TextUtils.isEmpty(null) is true, so
     * onViewCreated then opens nothing.
     */
    private String getPdfPath() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_PDF_PATH);
    }

    private String getPdfPwd() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_PDF_PWD);
    }

    private String getPdfName() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_PDF_NAME);
    }


    /**
     * Codes -2, -3 and -10 close with their own messages, and any other unlisted code gets the
     * generic one. -1 takes no action, so no view is opened and no message appears.
     */
    private void onOpenResult(int result) {
        switch (result) {
            case 0:
                openDocument();
                break;
            case -1:
                break;
            case -2:
                closeWithError(getString(R.string.failed_encryption));
                break;
            case -3:
                closeWithError(getString(R.string.failed_invalid_format));
                break;
            case -10:
                closeWithError(getString(R.string.failed_invalid_path));
                break;
            default:
                closeWithError(getString(R.string.failed_unknown));
        }
    }


    /**
     * Runs only after a successful Open. PDFOpen registers this fragment as the layout listener,
     * then the controller is built on the root view, which must be a RelativeLayout for the cast
     * to succeed.
     */
    private void openDocument() {
        pdfLayoutView.PDFOpen(document, this);
        pdfLayoutView.setReadOnly(true);
        viewController = new PDFViewController((RelativeLayout) mRootView, pdfLayoutView);
    }

    /**
     * The document is closed and nulled here because on this path the view never received it, so
     * onDestroy's null check skips PDFClose and a second Close.
     */
    private void closeWithError(String error) {
        document.Close();
        document = null;
        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialisation happens in onCreate so it precedes the Document.Open call in
        // onViewCreated.
        Global.debug_mode = false;
        Global.Init(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(com.belrazo.common.framework.R.layout.fragment_pdf_view, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view id comes from the PDF library's own resources, not the app's.
        pdfLayoutView = (PDFLayoutView) view.findViewById(R.id.pdf_view);

        // Sent before the open attempt; the matching didShowReader comes later from
        // onPDFPageRendered.
        RadaeePluginCallback.getInstance().willShowReader();

        String path = getPdfPath();
        if (!TextUtils.isEmpty(path)) {
            document = new Document();
            int ret = document.Open(path, getPdfPwd());
            Log.i(TAG, "onViewCreated: ret={}", ret);
            onOpenResult(ret);
        }
    }

    /**
     * The controller is torn down first, then the layout view releases the document before the
     * document itself closes, then temporary files are removed.
     */
    @Override
    public void onDestroy() {
        RadaeePluginCallback.getInstance().willCloseReader();
        if (viewController != null) {
            viewController.onDestroy();
        }
        if (document != null) {
            pdfLayoutView.PDFClose();
            document.Close();
            document = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
        RadaeePluginCallback.getInstance().didCloseReader();
        super.onDestroy();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean landscape) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView barView) {
                // The title is set only when a name argument exists; the right button always shows
                // Close.
                if (!TextUtils.isEmpty(getPdfName())) {
                    barView.setTitle(getPdfName());
                }
                barView.showRightButtonAsNormal(com.belrazo.common.framework.R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The bar's right text button (Close) finishes the host activity.
        if (v.getId() == com.belrazo.common.framework.R.id.btn_right_text) {
            getActivity().finish();
        }
    }

    @Override
    public void onPDFPageRendered(int pageno) {
        if (pageRendered == false) {
            RadaeePluginCallback.getInstance().didShowReader();
            pageRendered = true;
        }
    }

    @Override
    public void onPDFCacheRendered(int pageno) {

    }

    @Override
    public void onPDFPageDisplayed(Canvas canvas, VPage vPage) {

    }

    @Override
    public void onPDFSearchFinished(boolean found) {

    }

    @Override
    public void OnPDFPageModified(int pageno) {

    }

    @Override
    public void OnPDFPageChanged(int pageno) {

    }

    @Override
    public void OnPDFOpenURI(String url) {

    }

    @Override
    public void OnPDFOpenJS(String script) {

    }

    @Override
    public void OnPDFOpenMovie(String path) {

    }

    @Override
    public void OnPDFOpenSound(int[] sound, String path) {

    }

    @Override
    public boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y) {
        return false;
    }

    @Override
    public void OnPDFLongPressed(PDFLayout layout, float x, float y) {

    }

    @Override
    public void OnPDFOpenAttachment(String path) {

    }

    @Override
    public void OnPDFOpen3D(String path) {

    }

    @Override
    public void OnPDFZoomStart() {

    }

    @Override
    public void OnPDFZoomEnd() {

    }

    @Override
    public void OnPDFSelectEnd(String text) {

    }

    @Override
    public void OnPDFBlankTapped() {

    }

    @Override
    public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation) {

    }

}
