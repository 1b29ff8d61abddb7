package com.belrazo.binder.model.interactor;

/**
 * The answer to a request for the public view URL of a file, page, folder or meet recording.
 */
public interface OnRequestPublicViewUrlCallback {

    void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl);

    void onRequestPublicViewUrlFailed(int errorCode, String errorMsg);
}
