/*
 * Exposes one shared array of five message field key names.
 */
package com.belrazo.binder;

public class MessageKeys {
    public static final String[] messageKeys = new String[]{"delivery_mode", "message", "message_id", "reply_to", "sender"};
}
