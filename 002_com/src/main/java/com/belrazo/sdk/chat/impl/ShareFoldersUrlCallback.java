package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

/**
 * Last step of shareFolders. It packs the view url and download url into one ShareData, and the
 * filename is not used. Failures pass on the mapped SDK code and its own message.
 */
class ShareFoldersUrlCallback implements OnRequestPublicViewUrlCallback {

    final ShareFoldersCallback parent;

    ShareFoldersUrlCallback(ShareFoldersCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onRequestPublicViewUrlSuccess(String filename, String url, String downloadUrl) {
        Log.i(FolderRepoImpl.TAG, "shareFiles() done with download url = {}", downloadUrl);
        parent.callback.onCompleted(new ShareData(url, downloadUrl));
    }

    @Override
    public void onRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        Log.e(FolderRepoImpl.TAG, "shareFiles requestPublicViewUrl(), code={}, message={}", errorCode, errorMsg);
        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        parent.callback.onError(code, ErrorCodeUtils.convertToSDKErrorMessage(code));
    }
}
