package com.belrazo.binder.g;

/**
 * The type User contact event.
 */
public class UserContactEvent extends Request {

    /**
     * Instantiates a new User contact event.
     *
     * @param code the code
     */
    public UserContactEvent(int code) {
        // Only the code is set; every other Request field keeps its default.
        super(code);
    }

}
