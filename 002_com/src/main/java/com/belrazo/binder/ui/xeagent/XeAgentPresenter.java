package com.belrazo.binder.ui.xeagent;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the xe agent screen: what XeAgentLoginFragment asks of it.
 */
public interface XeAgentPresenter extends MvpPresenter<XeAgentView, UserObject> {

    void requestDownloadLink();
}
