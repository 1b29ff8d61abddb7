package com.belrazo.binder.merge;

import com.belrazo.proto.Protocol.Attachment;

/**
 * Listener of a live session object, registered by session key: it gets each session update
 * (full when the revision base is 0, else partial) and a periodic tick.
 */
public interface BoardListener {
    void onSessionUpdate(String key, Attachment update);

    void onTick();
}
