/*
 * Message holding a type code, an optional object, an optional Bundle, a reply target and three
 * public argument slots. Only the code is fixed at construction; everything else can be set later.
 */
package com.belrazo.binder.event;

import android.os.Bundle;

/**
 * Class that represents a message with a type code 'what',
 * an optional bundle with parameters and optional objects
 *
 */
public class Message {

    /**
     * One shared instance, so any setter call or argument assignment on it is seen by every user
     * of EMPTY.
     */
    public static final Message EMPTY = new Message(116);

    private int what;
    private Object obj;
    private Bundle bundle;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    private Object replyTo;

    public Object arg1;
    public Object arg2;
    public Object arg3;

    public Message(int what) {
        this.what = what;
    }

    public Message(int what, Object object) {
        this.what = what;
        this.obj = object;
    }

    public int getWhat() {
        return what;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Object getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(Object replyTo) {
        this.replyTo = replyTo;
    }
}
