package com.belrazo.sdk.chat.model;

/**
 * A category the user sorts chats into.
 */
public interface Category {

    String getId();

    String getName();

    /**
     * Whether this is the default category.
     */
    boolean isDefault();
}
