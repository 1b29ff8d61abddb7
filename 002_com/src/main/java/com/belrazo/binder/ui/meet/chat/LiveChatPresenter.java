package com.belrazo.binder.ui.meet.chat;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the live chat screen: what LiveChatFragment asks of it.
 */
public interface LiveChatPresenter extends MvpPresenter<LiveChatView, Void> {

    void sendMessage(String msg);
}
