/*
 * Image page view that renders page 0 of a downloaded PDF in the background and hands the bitmap
 * to the annotation view as its background. The presenter downloads the file and calls
 * showBackground, which opens it in the reader and renders at the view size once onSizeChanged has
 * supplied one. A double tap or the end of a pinch re-renders at the annotation view's requested
 * size, capped at 4000 per side. Only one render task runs at a time, and the reader is closed on
 * detach, or by the task itself if it ends after detach.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

/**
 * Description: custom view for PDF Page, rendering the page as the annotation view's background
 */
public class PdfPageContainer extends ImagePageContainer implements PdfPageView {
    private static final String TAG = PdfPageContainer.class.getSimpleName();
    private PdfPagePresenter presenter;
    /**
     * Closed on detach, or by a render task that finishes after the view has been detached.
     */
    private PdfReader pdfReader;

    private String pdfPath;
    private int rotation = 0;
    /**
     * The view size is the last non-zero size seen; the render size is what the latest render
     * asked for and is checked against 4000 to stop further zoom renders.
     */
    private int viewWidth, viewHeight, renderWidth, renderHeight;
    private AsyncTask<Void, Void, Bitmap> renderTask;
    /**
     * Only the first constructor sets this; the layout constructors leave it false, so they always
     * get RadaeePdfReader.
     */
    private boolean useAndroidRenderer;

    public PdfPageContainer(Context context, boolean useAndroidRenderer) {
        super(context);
        this.useAndroidRenderer = useAndroidRenderer;
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "init()");
        // The presenter is nulled on detach, so a re-attached view gets a new one here.
        if (presenter == null) {
            presenter = new PdfPagePresenterImpl();
        }
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            // Without a page tag the presenter shows progress but never starts a download.
            presenter.initialize((BinderPage) tag);
        }
        presenter.onViewCreate(this);
        super.onAttachedToWindow();
    }

    private void renderWithCurrentSize() {
        renderWidth = viewWidth;
        renderHeight = viewHeight;
        render(renderWidth, renderHeight, true, true);
    }

    private void render(final int width, final int height, final boolean resetView, boolean showFullProgress) {
        Log.d(TAG, "render()");
        if (mAnnotationView == null) {
            Log.w(TAG, "render(), <mAnnotationView> is null!");
            return;
        }

        // Zero sizes occur before the first layout; onSizeChanged calls render again once a size
        // is known.
        if (width <= 0 || height <= 0) {
            return;
        }

        if (showFullProgress) {
            showProgress();
        }

        // A request made while a render is running is dropped; the progress shown above is hidden
        // when the running task completes.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        renderTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                Log.i(TAG, "doInBackground createBitmap width=" + width + " ,height=" + height);
                if (width > 0 && height > 0) {
                    // Only page 0 is ever rendered.
                    bitmap = pdfReader.getBitmap(0, width, height);
                }
                return bitmap;
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                hideProgress();

                if (bitmap == null || bitmap.isRecycled()) {
                    Log.w(TAG, "render(), <bitmap> is null or recycled!");
                    mAnnotationView.showBackground((Bitmap) null);
                } else {
                    mAnnotationView.showBackground(bitmap, rotation, resetView);
                }
                // If the view was detached while rendering, the reader is closed here, because
                // onDetachedFromWindow left it open while the task was running.
                try {// isAttachedToWindow() may be missing on older platforms
                    if (!isAttachedToWindow()) {
                        Log.d(TAG, "isAttachedToWindow====false");
                        if (pdfReader != null) {
                            pdfReader.close();
                        }
                    } else {
                        Log.d(TAG, "isAttachedToWindow====TRUE");
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            protected void onCancelled(Bitmap bitmap) {
                super.onCancelled(bitmap);
                // A cancelled render's bitmap is recycled since nothing will display it.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                try {// isAttachedToWindow() may be missing on older platforms
                    if (!isAttachedToWindow() && pdfReader != null) {
                        pdfReader.close();
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
        };

        renderTask.execute();
    }

    @Override
    protected void onDoubleTapped() {
        renderWithMaxSize();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        renderWithMaxSize();
    }

    private void renderWithMaxSize() {
        // Once either side has reached the cap, later zoom gestures no longer re-render.
        if (renderWidth == 4000 || renderHeight == 4000) {
            return;
        }

        int[] outSize = mAnnotationView.getBitmapSizeForPDFRender();
        renderWidth = Math.min(4000, outSize[0]);
        // For example, a requested 5200x3000 becomes 4000x3000; this render keeps the current view
        // position and shows no full-screen progress.
        renderHeight = Math.min(4000, outSize[1]);

        render(renderWidth, renderHeight, false, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");

        // A running task is cancelled and closes the reader itself once it stops; otherwise the
        // reader is closed here directly.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            renderTask.cancel(true);
        } else if (pdfReader != null) {
            pdfReader.close();
        }
        if (presenter != null) {
            presenter.onViewDestroy();
            // onViewDestroy stops callbacks reaching this view and cleanup releases the
            // interactor; nulling lets the next attach create a fresh presenter.
            presenter.cleanup();
            presenter = null;
        }

        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean isShowBackground() {
        return false;
    }

    @Override
    public void showBackground(String path, int rotation) {
        this.rotation = rotation;
        this.pdfPath = path;
        // The result of open is not checked, so rendering is attempted either way.
        if (!TextUtils.isEmpty(path) && pdfReader != null) {
            pdfReader.open(path);
        }
        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }
        // Before the view has a size this returns without rendering, and onSizeChanged renders
        // later.
        renderWithCurrentSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero size triggers a render, e.g. 0x0 to 1080x1700; later changes
        // just record the size for the next showBackground.
        if (viewWidth == 0 && viewHeight == 0 && w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
            if (!TextUtils.isEmpty(pdfPath)) {
                renderWithCurrentSize();
            } else if (mAnnotationView != null) {
                mAnnotationView.showBackground((Bitmap) null);
            }
        } else if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    protected void init() {
        Log.d(TAG, "init()");
        // The platform reader needs both Android M or newer and the constructor flag; otherwise
        // RadaeePdfReader is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && useAndroidRenderer) {
            pdfReader = new AndroidPdfReader();
        } else {
            pdfReader = new RadaeePdfReader();
        }
        presenter = new PdfPagePresenterImpl();
    }
}
