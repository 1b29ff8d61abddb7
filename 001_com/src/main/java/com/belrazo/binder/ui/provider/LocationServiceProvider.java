/*
 * Contract for a location UI delegate tied to LocationPresenter and LocationFragment. It adds
 * pause and stop hooks, camera moves, place search, snapshots and an asynchronous current-location
 * lookup.
 */
package com.belrazo.binder.ui.provider;

import android.content.Context;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.UIDelegate;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.location.LocationPresenter;
import com.belrazo.binder.ui.location.MXPlace;

public interface LocationServiceProvider extends UIDelegate<LocationPresenter, LocationFragment> {
    void onPause(final LocationFragment fragment);

    void onStop(final LocationFragment fragment);

    void animateTo(final MXPlace place);

    void notifyItemClick();

    void getSnapshot();

    void animateToCurrentLocation();

    void OnItemClickAutoTextView(int position);

    void searchPlaceByKeyWord(String keyWords);

    /**
     * The place is delivered through the callback instead of being returned.
     */
    void getCurrentLocation(Context ctx, Interactor.Callback<MXPlace> callback);
}
