package com.belrazo.binder.ui.app;

/**
 * Hands out the provider that turns a meet's recurrence rule (RRULE) into a repeat entity and
 * back.
 *
 * @see IcalProvider
 */
public interface IcalFactory {
    IcalProvider getProvider();
}
