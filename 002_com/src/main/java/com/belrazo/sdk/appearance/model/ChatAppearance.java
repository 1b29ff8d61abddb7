package com.belrazo.sdk.appearance.model;

/**
 * The appearance of the chat screens.
 */
public class ChatAppearance extends Appearance {
}
