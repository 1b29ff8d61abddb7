package com.belrazo.binder.ui.transfer;

/**
 * A transfer source protected by a passcode.
 */
public interface TransferPassport {

    /**
     * @return true when a passcode must be entered before the source can be used
     */
    boolean checkPassport();

    /**
     * Asks the user for the passcode.
     */
    void inputPassport();
}
