package com.belrazo.binder.ui.location.google.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.location.LocationPresenter;
import com.belrazo.binder.ui.location.MXPlace;
import com.belrazo.binder.ui.provider.LocationServiceProvider;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Location provider backed by the Google map. The map view replaces the fragment's map stub; the
 * device position comes from the platform LocationManager and addresses from the platform
 * Geocoder.
 */
public class LocationServiceProviderImpl implements LocationServiceProvider, OnMapReadyCallback,
        LocationListener {
    private static final String LOG_TAG = LocationServiceProviderImpl.class.getSimpleName();

    private Context context;

    private LocationPresenter presenter;

    private MapView mapView;

    private GoogleMap googleMap;

    private LocationManager locationManager;

    private LatLng currentLatLng;

    private MXPlace selectedPlace = new MXPlace();

    @Override
    public void initialize(LocationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(LocationFragment fragment, Bundle savedInstanceState) {
        this.context = fragment.getActivity();
    }

    @Override
    public void onViewCreated(LocationFragment fragment, View view, Bundle savedInstanceState) {
        View mapStub = view.findViewById(R.id.mx_map_view_stub);
        ViewGroup parent = (ViewGroup) mapStub.getParent();
        int index = parent.indexOfChild(mapStub);
        ViewGroup.LayoutParams params = mapStub.getLayoutParams();
        parent.removeView(mapStub);
        mapView = new MapView(context);
        parent.addView(mapView, index, params);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (presenter != null) {
            presenter.showList(true);
        }
        startLocation();
    }

    @Override
    public void onResume(LocationFragment fragment) {
        if (mapView != null) {
            mapView.onResume();
        }
        // Location updates stopped in onPause start again here; the first start waits for the map.
        if (googleMap != null) {
            startLocation();
        }
    }

    @Override
    public void onPause(LocationFragment fragment) {
        if (mapView != null) {
            mapView.onPause();
        }
        // Location updates stop while paused.
        stopLocation();
    }

    @Override
    public void onStop(LocationFragment fragment) {
    }

    @Override
    public void onActivityResult(LocationFragment fragment, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy(LocationFragment fragment) {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private void startLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "startLocation", e);
        }
    }

    private void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean firstFix = currentLatLng == null;
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (firstFix) {
            animateToCurrentLocation();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Looks up the address of the place off the UI thread and hands the place on again.
     */
    private void geocode(final MXPlace place) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(
                            place.getLatitude(), place.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        return addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "geocode", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String address) {
                if (address != null) {
                    place.setAddress(address);
                    updatePlace(false);
                }
            }
        }.execute();
    }

    @Override
    public void animateTo(MXPlace place) {
        if (googleMap != null && place != null) {
            LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(latLng).zoom(15).build()));
            googleMap.addMarker(new MarkerOptions().position(latLng).title(place.getTitle()));
            selectedPlace = place;
        }
    }

    @Override
    public void animateToCurrentLocation() {
        if (currentLatLng != null) {
            MXPlace place = new MXPlace();
            place.setLatitude(currentLatLng.latitude);
            place.setLongitude(currentLatLng.longitude);
            animateTo(place);
            updatePlace(true);
            geocode(place);
        }
    }

    @Override
    public void notifyItemClick() {
    }

    @Override
    public void getSnapshot() {
        if (mapView == null || googleMap == null || mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            return;
        }
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                String basePath = context.getCacheDir().getPath();
                File file = new File(basePath, "Location_" + System.currentTimeMillis() + ".png");
                ImageUtil.saveAsPNG(bitmap, file, 100);
                String thumbPath = ImageUtil.createThumbnailImage(basePath, bitmap);
                if (presenter != null) {
                    presenter.setFilePath(file.getPath(), thumbPath);
                    presenter.closeForResult();
                }
            }
        });
    }

    /**
     * This provider gives the search box no autocomplete adapter, so no item can be picked there.
     */
    @Override
    public void OnItemClickAutoTextView(int position) {
    }

    @Override
    public void searchPlaceByKeyWord(final String keyWords) {
        if (presenter != null) {
            presenter.showProgress();
        }
        new AsyncTask<Void, Void, ArrayList<MXPlace>>() {
            @Override
            protected ArrayList<MXPlace> doInBackground(Void... params) {
                ArrayList<MXPlace> places = new ArrayList<>();
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocationName(keyWords, 20);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            MXPlace place = new MXPlace();
                            place.setTitle(address.getFeatureName());
                            place.setAddress(address.getAddressLine(0));
                            place.setLatitude(address.getLatitude());
                            place.setLongitude(address.getLongitude());
                            places.add(place);
                        }
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "searchPlaceByKeyWord", e);
                }
                return places;
            }

            @Override
            protected void onPostExecute(ArrayList<MXPlace> places) {
                if (presenter != null) {
                    presenter.hideProgress();
                    presenter.setSearchResultListItems(places);
                }
            }
        }.execute();
    }

    /**
     * One-shot lookup of the last known position; the place gets the bundled pin image as its
     * cover.
     */
    @Override
    public void getCurrentLocation(Context ctx, final Interactor.Callback<MXPlace> callback) {
        this.context = ctx;
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "getCurrentLocation", e);
        }
        if (location == null) {
            if (callback != null) {
                callback.onError(-1, "no location");
            }
            return;
        }
        final MXPlace place = new MXPlace();
        place.setLatitude(location.getLatitude());
        place.setLongitude(location.getLongitude());
        File file = new File(ctx.getCacheDir().getPath(), "Location_Cover.png");
        if (!file.exists()) {
            Bitmap basemap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.location_pin_2);
            ImageUtil.saveAsPNG(basemap, file, 100);
        }
        place.setOriginalPath(file.getPath());
        if (callback != null) {
            callback.onCompleted(place);
        }
    }

    private void updatePlace(boolean isUpdateUI) {
        if (presenter != null) {
            presenter.setPlace(selectedPlace, isUpdateUI, false);
        }
    }
}
