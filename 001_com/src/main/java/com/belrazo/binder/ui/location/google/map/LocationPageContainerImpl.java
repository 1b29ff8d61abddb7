/*
 * Shows one page's stored location on a Google map inside a container view. Constructors create
 * the MapView. Attaching to a window lays it out with an action-bar-height margin above and below,
 * adds it as the bottom child, reads the page from the view tag and requests the map
 * asynchronously. onMapReady then configures the map, loads the pin icon and calls getLocation,
 * which parses the page's "geo_location" tag, centers the camera and places a pin marker.
 * onCreate, onResume, onPause and onDestroy, called from outside, are passed on to the MapView.
 */
package com.belrazo.binder.ui.location.google.map;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.util.JSONUtil;
import com.belrazo.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPageContainerImpl extends AbsLocationPageContainer implements OnMapReadyCallback {
    private static final String logTag = LocationPageContainerImpl.class.getSimpleName();

    private MapView mapView;
    private GoogleMap googleMap;
    private UiSettings uiSettings;
    private Marker marker;
    /**
     * Stays null until onMapReady, so showMarker draws nothing before the map is ready.
     */
    private BitmapDescriptor pinIcon = null;

    public LocationPageContainerImpl(Context context) {
        super(context);

        initMapView();
    }

    public LocationPageContainerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initMapView();
    }

    public LocationPageContainerImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initMapView();
    }

    private void initMapView() {
        mapView = new MapView(getContext());

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //using LayoutParam to set MapView
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The same dimension serves as both top and bottom margin, so with a 56-pixel value the
        // map fills the container minus 56 pixels at each of those edges.
        int actionEntryRightMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
        lps.setMargins(0, actionEntryRightMargin, 0, actionEntryRightMargin);
        mapView.setLayoutParams(lps);

        // A view may have only one parent, so a re-attach skips adding the MapView again; index 0
        // places it beneath the container's other children.
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }

        // Runs on each attach, so every attach requests the map again and onMapReady then repeats
        // getLocation.
        initMap();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The Maps SDK is initialized here because BitmapDescriptorFactory, used below, needs it.
        MapsInitializer.initialize(getContext());

        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        uiSettings = this.googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);

        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);

        // Called last: moveCamera needs googleMap and showMarker needs pinIcon, and each does
        // nothing while its value is null.
        getLocation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The MapView needs these lifecycle calls forwarded from the host to start, render and
        // release the map.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }


    private void initMap() {
        // Stored before the asynchronous request because onMapReady reads it through getLocation;
        // the view tag must hold a BinderPage or the cast fails.
        mPage = (BinderPage) super.getTag();

        if (mapView != null) {
            mapView.getMapAsync(this);

        }
    }

    /**
     * Any missing step ends the method with nothing drawn: no page, no tags, an empty tag,
     * unparsable JSON, or a location that is not a JSONObject. For example
     * {"title":"Cafe","location":{"lat":48.1,"lng":11.5}} centers on 48.1, 11.5 and shows a marker
     * titled and described Cafe.
     */
    private void getLocation() {
        if (mPage != null) {
            Map<String, String> tags = mPage.getPageTags();
            if (tags != null) {
                String geoLocation = tags.get("geo_location");
                if (TextUtils.isEmpty(geoLocation)) {
                    Log.e(logTag, "getLocation() geoLocation null ");
                    return;
                }

                Map<String, Object> map = JSONUtil.parse(geoLocation);
                if (map == null) {
                    Log.e(logTag, "getLocation() map null ");
                    return;
                }

                String title = (String) map.get("title");
                String address = (String) map.get("address");
                Object location = map.get("location");
                if (!(location instanceof JSONObject)) {
                    Log.e(logTag, "getLocation() ! location instanceof JSONObject ");
                    return;
                }
                double lat = 0;
                double lng = 0;
                // If reading fails, a coordinate not yet read stays 0 and is still used; a missing
                // lng gives the point (lat, 0).
                try {
                    lat = ((JSONObject) location).getDouble("lat");
                    lng = ((JSONObject) location).getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LatLng latLng = new LatLng(lat, lng);
                moveCamera(latLng);
                showMarker(latLng, title, address);
            }
        }
    }

    private void moveCamera(LatLng latLng) {
        if (googleMap != null && latLng != null) {
            // Center the camera on this location with a fixed zoom
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void showMarker(LatLng latLng, String title, String address) {
        if (googleMap != null && latLng != null && pinIcon != null) {
            // Each empty text is filled from the other: title "" with address "Main St" gives
            // "Main St" as both title and snippet. With neither, the marker gets no text, yet its
            // info window is still opened below.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                title = address;
            } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                address = title;
            }

            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(pinIcon));

            } else {
                marker = googleMap.addMarker(new MarkerOptions().title(title)
                    .snippet(address).position(latLng).icon(pinIcon));
            }
            marker.showInfoWindow();

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Toggles the info window of the last marker added, not necessarily the one
                    // clicked; returning false also lets the map run its default click handling.
                    if (LocationPageContainerImpl.this.marker.isInfoWindowShown()) {
                        LocationPageContainerImpl.this.marker.hideInfoWindow();

                    } else {
                        LocationPageContainerImpl.this.marker.showInfoWindow();

                    }
                    mapView.invalidate();
                    return false;
                }
            });
        }
    }

    // Logs detected gestures; the event is always passed on to the default handler
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mGestureDetector.onTouchEvent(ev)) {
            Log.d(logTag, "onInterceptTouchEvent gesture is detected");
        }

        return super.onInterceptTouchEvent(ev);
    }
}
