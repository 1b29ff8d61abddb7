/*
 * Presenter contract that loads a page and feeds its elements to a replay view.
 */
package com.belrazo.binder.ui.page.layer;

import com.belrazo.binder.model.entity.BinderPage;

public interface SvgReplayPresenter {

    void initialize(BinderPage page);

    void cleanup();

    void onViewCreate(SvgReplayView view);

    void onViewDestroy();
}
