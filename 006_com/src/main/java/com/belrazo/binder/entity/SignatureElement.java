package com.belrazo.binder.entity;

/**
 * Signature element.
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class SignatureElement extends ResourceElement {
    /**
     * Held only on this object, not read from the SDK, and false by default.
     */
    private boolean signCompleted;

    /**
     * Get completed status
     *
     * @return completed status
     */
    public final boolean isSignCompleted() {
        return signCompleted;
    }

    /**
     * Set completed status
     *
     * @param completed status
     */
    public final void setSignCompleted(boolean completed) {
        this.signCompleted = completed;
    }
}
