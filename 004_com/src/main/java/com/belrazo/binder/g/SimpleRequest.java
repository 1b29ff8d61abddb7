package com.belrazo.binder.g;

/**
 * The type Simple request.
 */
public class SimpleRequest extends Request {

    /**
     * Instantiates a new Simple request.
     *
     * @param code the code
     */
    public SimpleRequest(int code) {
        // Only the code is set; every other Request field keeps its default.
        super(code);
    }

}
