package com.belrazo.binder.ui.location;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * Autocomplete adapter of the location search box. A subclass asks its map service for the
 * places matching the typed text in getAutocomplete, either returning them (it runs off the UI
 * thread) or setting mResultList later and notifying the adapter.
 */
public abstract class AbsPlaceAutocompleteAdapter extends ArrayAdapter<AbsPlaceAutocompleteAdapter.PlaceAutocomplete>
        implements Filterable {

    /**
     * The results shown in the drop-down.
     */
    protected ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();

    public AbsPlaceAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * @param constraint the characters that the user has typed
     * @return the matching places, or null when the query failed
     */
    public abstract ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint);

    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> list = getAutocomplete(constraint);
                    if (list != null) {
                        results.values = list;
                        results.count = list.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof PlaceAutocomplete) {
                    return ((PlaceAutocomplete) resultValue).description;
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * One suggestion: the place id and description from the map service, and its position where
     * the service gives one.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;

        public CharSequence description;

        public double latitude;

        public double longitude;

        public PlaceAutocomplete() {
        }

        public PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description == null ? "" : description.toString();
        }
    }
}
