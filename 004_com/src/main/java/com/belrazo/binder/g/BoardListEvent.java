package com.belrazo.binder.g;

/**
 * The type Board list event.
 */
public class BoardListEvent extends Request {

    /**
     * Instantiates a new Board list event.
     *
     * @param code the code
     */
    public BoardListEvent(int code) {
        // Carries only a code; every other field keeps the Request defaults.
        super(code);
    }

}
