package com.belrazo.binder.g;

/**
 * The type Count request.
 */
public class CountRequest extends Request {

    /**
     * Instantiates a new Count request.
     *
     * @param code the code
     */
    public CountRequest(int code) {
        // Only the code is set; every other Request field keeps its default.
        super(code);
    }

}
