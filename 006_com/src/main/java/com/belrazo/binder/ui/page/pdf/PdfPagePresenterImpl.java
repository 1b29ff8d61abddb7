/*
 * Links a PDF page view to its page's vector file download. initialize stores the page, and
 * onViewCreate shows progress and starts the download. The listener forwards progress, hides the
 * indicator on completion or error, and passes the completed id to showBackground. onViewDestroy
 * drops the view, and every callback checks it for null, so results arriving after detach are
 * ignored.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

public class PdfPagePresenterImpl implements PdfPagePresenter {
    private PdfPageView mView;
    private BinderPage mPage;

    @Override
    public void initialize(BinderPage page) {
        mPage = page;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(PdfPageView view) {
        mView = view;

        mView.showProgress();
        if (mPage != null) {
            mPage.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String entityId) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.showBackground(entityId);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(long bytesCopied, long bytesTotal) {
                    if (mView != null) {
                        // Byte counts are narrowed to int for the view's progress indicator.
                        mView.setProgress((int) bytesCopied, (int) bytesTotal);
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        mView = null;
    }


}
