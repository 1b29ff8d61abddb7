/*
 * Read-only view of a chat message: sender, text and creation time.
 */
package com.belrazo.meetsdk;

public interface ChatMessage {
    Participant getSender();

    String getMessage();

    long getCreatedTime();
}
