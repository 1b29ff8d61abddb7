/*
 * A sign element variant that differs only in its order value.
 */
package com.syvilor.element;

public final class StampElement extends SignElement {
    /**
     * {@inheritDoc}
     */
    @Override
    public final int getOrder() {
        return 70;
    }

}
