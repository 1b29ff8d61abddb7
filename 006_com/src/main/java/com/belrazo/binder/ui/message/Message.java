package com.belrazo.binder.ui.message;

public final class Message {
    public Object obj;
    private int what;

    private Message(Object handler, int what) {
        this.what = what;
    }

    public final int getWhat() {
        return what;
    }

    /**
     * Always builds a new instance; what becomes the value returned by getWhat, and obj is stored
     * as given.
     */
    public static Message obtain(Object handler, int what, Object obj) {
        Message message = new Message(handler, what);
        message.obj = obj;
        return message;
    }
}
