package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.BoardRequestBuilder;

/**
 * Receives the changes of an object the client keeps (the user, a board), by its id.
 */
public interface ObjectListener {

    public void onObjectUpdated(String id, BoardRequestBuilder update);
}
