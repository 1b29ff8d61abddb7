package com.belrazo.binder.ui.flaggr;

/**
 * Thrown when a flag is named that has no bool resource.
 */
public class FlagNotFoundException extends RuntimeException {

    public FlagNotFoundException(String flag) {
        super("Flag " + flag + " not found");
    }
}
