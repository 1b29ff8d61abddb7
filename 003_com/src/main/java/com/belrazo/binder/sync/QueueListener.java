/*
 * Callback contract for a request queue: four methods report per-key queue and state events, and
 * four report what happened to one queued item, by task id and timestamp or by error code and
 * message.
 */
package com.belrazo.binder.sync;

import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;

public interface QueueListener {
    public void onQueueUpdated(String key, RequestQueue queue);
    public void onStateReceived(String key, ConnectResponse response);
    public void onRequestReceived(String key, AccountInfo response);
    public void onQueueSynced(String key, RequestQueue queue);

    public void onRequestSent(BoardItem req, long taskId, long timestamp);
    public void onRequestFailed(BoardItem req, long taskId, long timestamp);
    public void onRequestError(BoardItem req, int error_code, String error_msg);
    public void onRequestCompleted(BoardItem req, ConnectResponse response);
} // interface
