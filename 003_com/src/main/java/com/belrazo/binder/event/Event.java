/*
 * Base event that carries an int code plus optional payload, flags, tag, extra and label, all
 * settable after construction. Subclasses pass their code to the constructor, and the no-argument
 * form uses code 0.
 */
package com.belrazo.binder.event;

/**
 * Base class that represents different types of events
 *
 */
public abstract class Event {

    private int code;
    private Object payload;
    /**
     * A plain int; no bits are defined or checked here.
     */
    private int     flags;
    private String  tag;
    private Object  extra;
    private String label;

    public Event() {
        this(0);
    }

    public Event(int code) {
        setCode(code);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
