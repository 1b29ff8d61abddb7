package com.belrazo.binder.g;

/**
 * The type Board view event.
 */
public class BoardViewEvent extends Request {

    /**
     * The Data.
     */
    public Object data;

    /**
     * The error detail a failure event carries (PagesFragment sets and reads it).
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Instantiates a new Board view event.
     *
     * @param code the code
     */
    public BoardViewEvent(int code) {
        // Delegates with a null value, so extra starts out null.
        this(code, null);
    }

    /**
     * Instantiates a new Board view event.
     *
     * @param code  the code
     * @param value the value
     */
    public BoardViewEvent(int code, Object value) {
        super(code);
        // The value goes into Request's extra slot; the public data field is left unset.
        setExtra(value);
    }

}
