package com.belrazo.binder.ui.location;

import java.util.List;

/**
 * What the location screen offers to its LocationServiceProvider: the provider reports the
 * selected place, the nearby and search results, and the snapshot of the map through it.
 */
public interface LocationPresenter {

    void showProgress();

    void hideProgress();

    void showList(boolean show);

    void setAutoCompleteAdapter(AbsPlaceAutocompleteAdapter adapter);

    void setListItems(List<MXPlace> items);

    void setSearchResultListItems(List<MXPlace> items);

    void clearListItems();

    /**
     * @param isUpdateUI     whether the screen shows the place again
     * @param pendingGeocode whether an address lookup for the place is still running
     */
    void setPlace(MXPlace place, boolean isUpdateUI, boolean pendingGeocode);

    void setFilePath(String path, String thumbnailPath);

    void closeForResult();
}
