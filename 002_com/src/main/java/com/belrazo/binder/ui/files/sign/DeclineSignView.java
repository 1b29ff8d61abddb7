/*
 * View callbacks for the decline-signature flow: deletion notices, generic errors and success.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.ui.base.MvpView;

public interface DeclineSignView extends MvpView {
    void onFileDeleted();

    void showFileWasDeletedError();

    void showGenericError();

    void declineSignSuccess();

}
