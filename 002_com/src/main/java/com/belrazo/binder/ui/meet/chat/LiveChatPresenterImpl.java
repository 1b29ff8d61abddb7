/*
 * Connects the chat view to the meeting chat provider held by LiveMeetManager. It listens on the
 * meet event bus between initialize and cleanup and holds the view between onViewCreate and
 * onViewDestroy. Chat events are passed on only while a view is held. Outgoing text goes straight
 * to the provider, whose callback only logs.
 */
package com.belrazo.binder.ui.meet.chat;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LiveChatPresenterImpl implements LiveChatPresenter {
    private static final String TAG = "LiveChatPresenterImpl";

    /**
     * Null before onViewCreate and after onViewDestroy; event handling checks it before every
     * call.
     */
    private LiveChatView view;

    @Override
    public void initialize(Void data) {
        MxMeetBusProvider.register(this);
    }

    @Override
    public void cleanup() {
        MxMeetBusProvider.unregister(this);
    }

    @Override
    public void onViewCreate(LiveChatView view) {
        this.view = view;
        // Start the chat session
        LiveMeetManager.getInst().joinChat();
        if (LiveMeetManager.getInst().getChatProvider() != null) {
            this.view.setListItems(LiveMeetManager.getInst().getChatProvider().getMessages());
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void sendMessage(String msg) {
        // Without a chat provider, the text is dropped without any callback or log.
        if (LiveMeetManager.getInst().getChatProvider() != null) {
            LiveMeetManager.getInst().getChatProvider().sendMessage(msg, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // The outcome only goes to the log; the list is not changed here.
                    Log.d(TAG, "sendChat(), success={}", result);
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetChatEvent event) {
        switch (event.getId()) {
            case 2058:
                if (view != null) {
                    view.notifyItemsAdded((List<ChatMessage>) event.param1);
                }
                break;
            case 2059:
                if (view != null) {
                    view.notifyItemUpdated((List<ChatMessage>) event.param1);
                }
                break;
            case 2060:
                if (view != null) {
                    view.notifyItemRemoved((List<ChatMessage>) event.param1);
                }
                break;
        }
    }
}
