package com.belrazo.binder.ui.flaggr;

/**
 * Thrown when a flag that may not be changed at run time is enabled or disabled.
 */
public class FlagNotOverridableException extends RuntimeException {

    public FlagNotOverridableException(int flag) {
        super("Flag " + flag + " is not overridable");
    }
}
