/*
 * Contract for a page list: it exposes its view model and readiness and takes page add, remove,
 * refresh and message notices.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;

public interface BoardPagesListener {
    BoardBase getBoardViewModel();
    boolean isReady();
    void onPageAdded(BoardItem page);
    void onPageRemoved(BoardItem page);
    void refresh();
    void onMessage(String msg);
}
