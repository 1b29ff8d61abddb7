/*
 * Holds a chat content's type, byte size and file extension as plain mutable fields that the
 * setters fill and the ChatContent getters read back.
 */
package com.belrazo.sdk.chat.model;

/**
 * Implementation of ChatContent
 */
public class ChatContentImpl implements ChatContent, Cloneable {
    private ChatContentType type;
    private long size;
    private String extension;

    @Override
    public ChatContentType getType() {
        return type;
    }

    public void setType(ChatContentType type) {
        this.type = type;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Object.clone makes a shallow field copy. The three fields are an enum, a primitive and an
     * immutable String, so the copy shares no mutable state with the original.
     */
    @Override
    public ChatContent clone() throws CloneNotSupportedException {
        return (ChatContentImpl) super.clone();
    }

    @Override
    public String toString() {
        return "ChatContentImpl{" +
                "type=" + type +
                ", size=" + size +
                ", extension='" + extension + '\'' +
                '}';
    }
}
