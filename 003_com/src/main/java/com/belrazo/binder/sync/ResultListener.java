/*
 * Callback for blob results delivered per key, and for reconnection.
 */
package com.belrazo.binder.sync;

import com.belrazo.board.BoardProto.Blob;

public interface ResultListener {
    public void onResultReceived(String key, Blob response);
    public void onReconnected();
} // interface
