/*
 * A PageEntry that also stores a board record, which plays no part in ordering.
 */
package com.belrazo.binder.board;

import com.belrazo.board.BoardProto;

class TodoEntry extends PageEntry {
    private BoardProto.BoardInfo3  t;

    public void setBoard(BoardProto.BoardInfo3  t) {
        this.t = t;
    }

}
