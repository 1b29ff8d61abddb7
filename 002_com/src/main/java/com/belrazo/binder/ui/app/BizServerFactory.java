package com.belrazo.binder.ui.app;

/**
 * Hands out the provider of the server settings the SDK connects with.
 *
 * @see BizServerProvider
 */
public interface BizServerFactory {
    BizServerProvider getProvider();
}
