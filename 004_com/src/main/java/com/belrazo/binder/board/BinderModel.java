package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.proto.Protocol.BoardProto;

/**
 * The boards and categories of the signed-in user, as {@link Binder} and its one
 * implementation {@link BoardManager} read them from the user's session.
 */
public abstract class BinderModel implements ObjectListener {

    protected BinderClient client = null;
    /**
     * The session of the signed-in user, read in init; null before that or when no user is
     * signed in.
     */
    protected BoardSnapshot boardState = null;
    /**
     * Receives the changes of the user object.
     */
    protected ObjectListener manager = null;

    public BinderModel(BinderClient client) {
        this.client = client;
    }

    /**
     * Sets who receives the user's changes and reads the current session of the user.
     */
    public void init(ObjectListener listener) {
        this.manager = listener;
        if (client != null) {
            this.boardState = client.getSession().getCurrentSession();
        }
    }

    public void release() {
        this.manager = null;
        this.boardState = null;
    }

    /**
     * A board the user has left is still sent in the user's board list, marked deleted.
     */
    protected boolean isVisibleBoard(BoardProto board) {
        return board != null && !board.getDeleted();
    }
}
