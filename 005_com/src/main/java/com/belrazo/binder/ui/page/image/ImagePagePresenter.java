/*
 * Presenter for an image page that also takes annotation model callbacks; the container calls
 * setContext, then onViewCreate, then downloadBackgroundPath.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PagePresenter;

public interface ImagePagePresenter extends PagePresenter<ImagePageView>, ModelCallback {
    void setContext(Context context);

    void downloadBackgroundPath();

    void downloadOriginalPath(boolean reDownload);


}
