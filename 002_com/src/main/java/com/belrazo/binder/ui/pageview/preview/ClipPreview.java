package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the clip preview screen: what its presenter asks of it.
 */
public interface ClipPreview extends MvpView {

    void dismiss();

    void showClipFile(BinderFile file);
}
