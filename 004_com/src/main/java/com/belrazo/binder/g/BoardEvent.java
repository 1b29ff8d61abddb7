package com.belrazo.binder.g;

import android.os.Bundle;

/**
 * The type Board event.
 */
public class BoardEvent {

    /**
     * Fixed at construction: there is no setter, so one event instance always keeps the same code.
     */
    private int code;
    /**
     * The Primary.
     */
    public Object primary;
    /**
     * The Secondary.
     */
    public Object secondary;
    /**
     * The Tertiary.
     */
    public Object tertiary;
    /**
     * extra, value and bundle are separate slots that all start null; setting one never touches
     * the others, and primary, secondary and tertiary are separate again.
     */
    private Object extra;
    private Object value;
    private Bundle bundle;

    /**
     * Gets value.
     *
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets value.
     *
     * @param value the value
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Instantiates a new Board event.
     *
     * @param code the code
     */
    public BoardEvent(int code) {
        this.code = code;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets bundle.
     *
     * @return the bundle
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Sets bundle.
     *
     * @param bundle the bundle
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Gets extra.
     *
     * @return the extra
     */
    public Object getExtra() {
        return extra;
    }

    /**
     * Sets extra.
     *
     * @param extra the extra
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * The constant DEFAULT.
     */
    public static final BoardEvent DEFAULT = new BoardEvent(116);
}
