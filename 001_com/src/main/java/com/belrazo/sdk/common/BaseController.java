package com.belrazo.sdk.common;

/**
 * A controller of an SDK screen; cleanup releases the listeners set on it.
 */
public interface BaseController {

    void cleanup();
}
