/*
 * Pairs a view that renders one BinderFile's details with a presenter whose initialization data is
 * that BinderFile.
 */
package com.belrazo.binder.ui.files2;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

public interface FileInfoContract {
    interface View extends MvpView {
        void showFileInfo(BinderFile file);
    }

    interface Presenter extends MvpPresenter<View, BinderFile> {
    }
}
