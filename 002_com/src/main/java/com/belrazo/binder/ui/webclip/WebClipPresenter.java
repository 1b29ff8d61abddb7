package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the web clip screen: what WebClipFragment asks of it.
 */
public interface WebClipPresenter extends MvpPresenter<WebClipView, UserBinder> {

    void createImageFile(BinderFolder folder, String url, String filename, long filesize, long lastModified, String mimeType, String thumbUrl);

    void createUrlFile(String url, BinderFolder folder, String password);
}
