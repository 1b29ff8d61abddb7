package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the w editor screen: what WEditorFragment asks of it.
 */
public interface WEditorPresenter extends MvpPresenter<WEditorView, UserBinder> {

    void createWebFile(BinderFolder folder, String html, String title, int width, int height, String thumbUrl);
}
