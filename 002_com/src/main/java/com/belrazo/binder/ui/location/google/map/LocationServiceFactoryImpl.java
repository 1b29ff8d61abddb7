package com.belrazo.binder.ui.location.google.map;

import com.belrazo.binder.ui.app.LocationServiceFactory;
import com.belrazo.binder.ui.provider.LocationServiceProvider;

/**
 * The Google map's location service: each location screen or current-place lookup gets a
 * provider of its own.
 */
public class LocationServiceFactoryImpl implements LocationServiceFactory {

    @Override
    public LocationServiceProvider getLocationProvider() {
        return new LocationServiceProviderImpl();
    }
}
