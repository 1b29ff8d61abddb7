package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * Presenter of the start chat screen.
 */
public interface StartChatPresenter extends MvpPresenter<StartChatView, EntityVO> {

    void startChat();
}
