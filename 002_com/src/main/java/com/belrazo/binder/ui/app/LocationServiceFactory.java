package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.provider.LocationServiceProvider;

/**
 * Hands out the location provider (map, current place, place search) of the map service in use.
 *
 * @see LocationServiceProvider
 */
public interface LocationServiceFactory {
    LocationServiceProvider getLocationProvider();
}
