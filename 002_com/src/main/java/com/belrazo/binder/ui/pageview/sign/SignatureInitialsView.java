/*
 * Callbacks the initials presenter uses to update the screen, finish signing or report errors.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.base.MvpView;

public interface SignatureInitialsView extends MvpView {

    void showInitials(String initials);

    void showSignature(String path);

    void clearSignatureResult(boolean isSuccess);

    void gotoSign();

    void showSomeError();

    void showFileWasDeletedError(String fileName);
}
