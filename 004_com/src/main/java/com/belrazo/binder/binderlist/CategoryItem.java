/*
 * Wraps one board for the grid and keeps a snapshot of its page, comment and member counts, taken
 * at construction, on setBoard and on each cacheValues call. The has...Changed methods compare the
 * board's live counts with that snapshot, and report false when no board is set or no snapshot has
 * been taken.
 */
package com.belrazo.binder.binderlist;

import com.belrazo.binder.board.BoardItem3;

public class CategoryItem {
    private BoardItem3 board = null;
    /**
     * Holds the snapshot of getPageCount, while cachedPages holds getCommentCount and
     * cachedUpdates holds getMemberCount, each cast to int; -1 means no snapshot has been taken
     * yet.
     */
    private int cachedCount = -1;
    private int cachedPages = -1;
    private int cachedUpdates = -1;
    private boolean selected = false;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public CategoryItem(BoardItem3 board) {
        this.board = board;
        cacheValues();
    }

    protected void cacheValues() {
        if (board != null) {
            cachedCount = (int) board.getPageCount();
            cachedPages = (int) board.getCommentCount();
            cachedUpdates = (int) board.getMemberCount();
        }
    }

    public void setBoard(BoardItem3 board) {
        this.board = board;
        cacheValues();
    }

    public BoardItem3 getBoard() {
        return board;
    }

    public boolean hasCountChanged() {
        if (this.board == null) {
            return false;
        }
        if (cachedCount != -1 && cachedCount != (int) board.getPageCount()) {
            return true;
        }
        return false;
    }

    public boolean hasUpdatesChanged() {
        if(board == null) {
            return false;
        }
        if(cachedUpdates != -1) {
            if(cachedUpdates == board.getMemberCount()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean hasPagesChanged() {
        if(board == null) {
            return false;
        }
        if(cachedPages != -1) {
            if (cachedPages == (int) board.getCommentCount()) {
                return false;
            }
            return true;
        }
        return false;
    }

}
