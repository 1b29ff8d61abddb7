/*
 * Keeps one shared record of the chosen board, binder and folder, made on the first getInstance
 * call; each setter replaces one field and each getter returns it. SelectPageFragment reads the
 * binder and board to start a load, and sets and reads the folder as the user moves between
 * folders.
 */
package com.belrazo.binder.browser;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;

public class BoardSelection {

    private BoardItem3 board;
    private BoardBase binder;
    /**
     * A null folder means the board's top level, which SelectPageFragment stores through
     * openFolder(null).
     */
    private BoardNode folder;

    private static BoardSelection instance;

    private BoardSelection() {
        // deny outside
    }

    public static BoardSelection getInstance() {
        if (instance == null) {
            synchronized(BoardSelection.class) {
                if (instance == null) {
                    instance = new BoardSelection();
                }
            }
        }
        return instance;
    }

    public BoardItem3 getBoard() {
        return board;
    }

    public void setBoard(BoardItem3 board) {
        this.board = board;
    }

    public BoardBase getBinder() {
        return binder;
    }

    public void setBinder(BoardBase binder) {
        this.binder = binder;
    }

    public BoardNode getFolder() {
        return folder;
    }

    public void setFolder(BoardNode folder) {
        this.folder = folder;
    }
}
