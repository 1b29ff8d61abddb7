package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.TodoItem;

/**
 * Callbacks a host supplies to page views, including access to its view model.
 */
public interface BoardPagesListener {
    BoardBase getBoardViewModel();
    boolean isReady();
    void onPageAdded(TodoItem page);
    void onPageRemoved(TodoItem page);
    void refresh();
    void onMessage(String msg);
}
