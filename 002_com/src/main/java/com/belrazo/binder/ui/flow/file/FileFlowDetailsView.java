package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.flow.FlowDetailsView;
import com.belrazo.binder.model.entity.BinderFile;

/**
 * View of a file or page flow's details: what AbsFilePageDetailsPresenter asks of it besides the
 * flow details.
 */
public interface FileFlowDetailsView extends FlowDetailsView {

    void onPagePublicViewUrlRequestSuccess(BinderPage page, String url, String originalUrl, String longUrl);

    void onPagePublicViewUrlRequestFailed(int errorCode, String errorMsg);

    void onRequestDownloadUrlSuccess(String urlStr, String name);

    void onRequestDownloadUrlFailed(int errorCode, String errorMsg);

    void onResourcePublicViewUrlRequestSuccess(BinderFile feed, String url, String originalUrl, String longUrl);

    void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMsg);
}
