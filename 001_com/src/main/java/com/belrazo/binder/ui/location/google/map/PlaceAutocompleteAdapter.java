package com.belrazo.binder.ui.location.google.map;

import android.content.Context;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belrazo.binder.ui.location.AbsPlaceAutocompleteAdapter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that handles autocomplete requests from the Places Geo Data API.
 * Results are encoded as {@link AutocompletePrediction} objects to
 * represent the place ID and description that the API returns.
 * Used to display place suggestion lists matching autocomplete query text.
 */

public class PlaceAutocompleteAdapter extends AbsPlaceAutocompleteAdapter implements Filterable {

    private static final String logTag = AbsPlaceAutocompleteAdapter.class.getSimpleName();

    private GoogleApiClient apiClient;

    private LatLngBounds bounds;

    private AutocompleteFilter filter;

    public PlaceAutocompleteAdapter(Context context, int resource,
                                    GoogleApiClient googleApiClient, LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        super(context, resource);
        apiClient = googleApiClient;
        this.bounds = bounds;
        this.filter = filter;
    }

    /**
     * Sets the bounds for all subsequent queries.
     */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }


    /**
     * Getting a new set of autocomplete suggestions.
     * This call will block until the API responds with a list of results.
     * This method *must* be called off of the UI thread since it may be doing disk/network access.
     *
     * @param constraint The characters that the user has typed.
     * @return The list of autocomplete results.
     */
    @Override
    public ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // Returns null, not an empty list, when the client is not connected or the query fails.
        // Callers must handle null.
        if (apiClient.isConnected()) {
            Log.i(logTag, "Starting autocomplete query for: " + constraint);

            // Getting a new set of autocomplete suggestions.
            PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi.getAutocompletePredictions(apiClient, constraint.toString(),
                    bounds, filter);

            // Blocking this method to wait for a response.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60,
                TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(logTag, "Error getting autocomplete prediction API call: " + status.toString());
                // The buffer is released on the failure path too, since it must be released
                // whatever the outcome.
                autocompletePredictions.release();
                return null;
            }

            Log.i(logTag, "Query completed. Received " + autocompletePredictions.getCount()
                + " predictions.");

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description)
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // Sized from the prediction count, so the list never has to grow while it is filled.
            ArrayList resultList = new ArrayList<>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Passing null as the style returns plain text with no highlighting of matched
                // characters.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getPrimaryText(null)));
            }

            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();

            // The entries are copies, so they stay valid after the buffer is released.
            return resultList;
        }
        Log.e(logTag, "Google API client is not connected for autocomplete query.");
        return null;
    }

}
