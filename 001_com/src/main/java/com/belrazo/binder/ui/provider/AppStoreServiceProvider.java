package com.belrazo.binder.ui.provider;

import android.content.Intent;

/**
 * Supplies the intent that opens the app's store detail page.
 */
public interface AppStoreServiceProvider {

    /**
     * Create the intent to open the market detail page.
     *
     * @return return the intent to start the market detail page activity.
     */
    Intent createMarketDetailIntent();

}
