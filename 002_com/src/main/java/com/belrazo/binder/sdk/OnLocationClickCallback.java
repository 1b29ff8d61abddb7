package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * Set by the app to handle the location entry of a chat's add-file menu itself.
 */
public interface OnLocationClickCallback {
    void onLocationClicked(String binderId, Bundle args);
}
