package com.belrazo.binder.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.provider.LocationServiceProvider;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place on the map of the configured LocationServiceProvider: a search box, the map and
 * the list of nearby places. "Send" takes a snapshot of the map and closes the screen with the
 * place as the "place" extra.
 */
public class LocationFragment extends Fragment implements LocationPresenter, View.OnClickListener,
        SimpleBarConfigurationFactory {

    private LocationServiceProvider provider;
    private AutoCompleteTextView searchView;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private final List<MXPlace> places = new ArrayList<>();
    private MXPlace selectedPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = ApplicationDelegate.getInstance().getLocationServiceFactory().getLocationProvider();
        provider.initialize(this);
        provider.onCreate(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);

        searchView = new AutoCompleteTextView(getContext());
        searchView.setHint(R.string.Search);
        searchView.setSingleLine(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        root.addView(searchView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewStub mapStub = new ViewStub(getContext());
        mapStub.setId(R.id.mx_map_view_stub);
        root.addView(mapStub, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        ImageButton myLocationButton = new ImageButton(getContext());
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(this);
        root.addView(myLocationButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(getContext());
        listView.setVisibility(View.GONE);
        listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(listAdapter);
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MXPlace place = places.get(position);
                // The camera move this causes must not replace the tapped place.
                provider.notifyItemClick();
                provider.animateTo(place);
                selectedPlace = place;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                provider.OnItemClickAutoTextView(position);
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(v.getText())) {
                    provider.searchPlaceByKeyWord(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        provider.onViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        provider.onResume(this);
    }

    @Override
    public void onPause() {
        provider.onPause(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        provider.onStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        provider.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        provider.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean showBack) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Location);
                actionbar.showLeftButtonAsNormal(R.string.Cancel);
                actionbar.showRightButtonAsNormal(R.string.Send);
            }
        };
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == R.id.btn_right_text) {
            if (selectedPlace != null) {
                // The provider answers with setFilePath and closeForResult.
                provider.getSnapshot();
            }
        } else {
            provider.animateToCurrentLocation();
        }
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showList(boolean show) {
        if (listView != null) {
            listView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAutoCompleteAdapter(AbsPlaceAutocompleteAdapter adapter) {
        if (searchView != null) {
            searchView.setAdapter(adapter);
        }
    }

    @Override
    public void setListItems(List<MXPlace> items) {
        places.clear();
        places.addAll(items);
        if (listAdapter != null) {
            listAdapter.clear();
            for (MXPlace place : items) {
                listAdapter.add(TextUtils.isEmpty(place.getTitle()) ? place.getAddress() : place.getTitle());
            }
        }
    }

    @Override
    public void setSearchResultListItems(List<MXPlace> items) {
        setListItems(items);
        showList(true);
    }

    @Override
    public void clearListItems() {
        places.clear();
        if (listAdapter != null) {
            listAdapter.clear();
        }
    }

    @Override
    public void setPlace(MXPlace place, boolean isUpdateUI, boolean pendingGeocode) {
        selectedPlace = place;
    }

    @Override
    public void setFilePath(String path, String thumbnailPath) {
        if (selectedPlace != null) {
            selectedPlace.setOriginalPath(path);
        }
    }

    @Override
    public void closeForResult() {
        Intent data = new Intent();
        data.putExtra("place", selectedPlace);
        UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, data);
    }
}
