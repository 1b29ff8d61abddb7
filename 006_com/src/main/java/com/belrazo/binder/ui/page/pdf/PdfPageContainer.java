/*
 * Shows a PDF page as the background bitmap of the inherited annotation view. On attach it hands
 * the page stored in the view tag to a presenter, which downloads it and calls showBackground;
 * that opens the result in the reader and renders. Rendering needs a nonzero view size, so the
 * first size change also renders. On detach the presenter is released, the background cleared and
 * the reader closed, so the next attach starts again from init.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class PdfPageContainer extends ImagePageContainer implements PdfPageView {
    private static final Logger logger = LoggerFactory.getLogger(PdfPageContainer.class);

    private PdfReader mReader;
    private PdfPagePresenter mPresenter;

    /**
     * Last nonzero size seen by onSizeChanged; both stay 0 until first layout, and render draws
     * nothing while they are 0.
     */
    private int mViewWidth;
    private int mViewHeight;

    public PdfPageContainer(Context context) {
        super(context);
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
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first nonzero size triggers a render; later sizes are just stored. For example,
        // a first layout of 1080x1920 renders, while a later 1920x1080 is kept for the next render
        // without redrawing now.
        if (mViewWidth == 0 && mViewHeight == 0 && w > 0 && h > 0) {
            mViewWidth = w;
            mViewHeight = h;
            render();
        } else if (w > 0 && h > 0) {
            mViewWidth = w;
            mViewHeight = h;
        }

    }

    @Override
    protected void onAttachedToWindow() {
        logger.debug("init()");
        // Detach nulls the presenter, so a re-attached container rebuilds both reader and
        // presenter here.
        if (mPresenter == null) {
            init();
        }

        Object tag = super.getTag();
        // The page must reach the presenter before onViewCreate, which starts a download only when
        // a page is set.
        if (tag instanceof BinderPage) {
            mPresenter.initialize((BinderPage) tag);
        }
        mPresenter.onViewCreate(this);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.debug("onDetachedFromWindow()");

        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter = null;
        }

        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap)null);
        }
        if (mReader != null) {
            mReader.close();
            mReader = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void showBackground(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (mReader != null) {
                mReader.open(path);
            }
        }
        // Runs even for an empty path: it shows the reader's current page if one is returned,
        // otherwise it clears the background.
        render();
    }

    // Render the background
    private void render() {
        logger.debug("render()");

        if (mAnnotationView == null) {
            logger.warn("render(), <mAnnotationView> is null!");
            return;
        }

        if (mViewWidth > 0 && mViewHeight > 0) {

            // Requests page 0 at the view's size; a null or recycled bitmap clears the background
            // instead.
            Bitmap bitmap = mReader.getBitmap(0, mViewWidth, mViewHeight);
            if (bitmap == null || bitmap.isRecycled()) {
                logger.warn("render(), <bitmap> is null or recycled!");
                mAnnotationView.showBackground((Bitmap)null);
            } else {
                mAnnotationView.showBackground(bitmap);
            }
        }
    }

    protected void init() {
        logger.debug("init()");

        mReader = new PdfReader();
        mPresenter = new PdfPagePresenterImpl();
    }

}
