/*
 * Final stage of sharing files: it turns the interactor's public view URL result into a ShareData
 * for the app callback held by ShareFilesCallback. On failure it converts the code into an SDK
 * error.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

/**
 * Callback for shareFiles when requesting the public view url
 */

class ShareFilesUrlCallback implements OnRequestPublicViewUrlCallback {
    final ShareFilesCallback shareCallback;

    ShareFilesUrlCallback(ShareFilesCallback filesCallback) {
        this.shareCallback = filesCallback;
    }

    @Override
    public void onRequestPublicViewUrlSuccess(String requestId, String url, String downloadUrl) {

        Log.i(FileRepoImpl.TAG, "shareFiles() done with download url = {}", downloadUrl);
        // The view URL and the download URL go into ShareData in that order; requestId is not
        // passed on.
        shareCallback.callback.onCompleted(new ShareData(url, downloadUrl));
    }

    @Override
    public void onRequestPublicViewUrlFailed(int errorCode, String errorMsg) {

        Log.e(FileRepoImpl.TAG, "shareFiles requestPublicViewUrl(), code={}, message={}", errorCode, errorMsg);
        // The message comes from the mapped SDK code; the interactor's errorMsg is only logged.
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
        shareCallback.callback.onError(code, msg);
    }
}
