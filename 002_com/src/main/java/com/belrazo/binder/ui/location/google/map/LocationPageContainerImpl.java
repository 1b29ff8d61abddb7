/*
 * Shows a page's saved location on an embedded Google map inside a page container. The
 * constructors create the MapView. onAttachedToWindow puts it beneath any other children and calls
 * loadPage, which takes the page from the view tag and asks for the map asynchronously. When
 * onMapReady arrives, it sets up the map and the pin icon and calls getLocation. getLocation reads
 * the page's geo_location tag as JSON, centers the camera there and drops one marker. The host
 * must forward its lifecycle calls so the MapView receives them, and saveMapAsBitmap copies what
 * the map view currently draws into a bitmap.
 */
package com.belrazo.binder.ui.location.google.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.util.JSONUtil;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPageContainerImpl extends AbsLocationPageContainer
        implements OnMapReadyCallback {
    private static final String logTag = LocationPageContainerImpl.class.getSimpleName();

    private MapView mapView;
    /**
     * Null until onMapReady; moveCamera and addMarker do nothing while it is unset.
     */
    private GoogleMap googleMap;
    private UiSettings uiSettings;
    /**
     * Holds the marker from the latest addMarker call; the click listener toggles this marker
     * whichever marker was tapped.
     */
    private Marker marker;
    /**
     * Created in onMapReady before getLocation runs; until then addMarker places no marker at all.
     */
    private BitmapDescriptor pinIcon = null;

    public LocationPageContainerImpl(Context context) {
        super(context);
        initMapView();
    }

    public LocationPageContainerImpl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initMapView();
    }

    public LocationPageContainerImpl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initMapView();
    }

    /**
     * Builds the MapView without adding it to the hierarchy; onAttachedToWindow adds it later.
     * Every constructor calls this, so mapView is set before any lifecycle call is forwarded to
     * it.
     */
    private void initMapView() {
        mapView = new MapView(getContext());
        mapView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Each touch is passed to the inherited gesture handling, and returning false
                // leaves the event to the map so panning and zooming keep working.
                detectGeneralGesture(event);
                return false;
            }
        });
    }

    /**
     * A BinderPage tag is used as is, a BinderFile tag gives its first page, and any other tag
     * leaves mPage unchanged. The map is requested on every call, so onMapReady and getLocation
     * run again each time the view is attached.
     */
    private void loadPage() {
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }
        if (mapView != null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Expects geo_location to be a JSON object with optional title and address strings and a
     * location object holding lat and lng. An empty or missing tag, a null parse result, or a
     * location that is not a JSONObject is logged and nothing is shown.
     */
    private void getLocation() {
        if (mPage != null) {
            Map<String, String> localTags = mPage.getPageTags();
            if (null != localTags) {
                String geo_location = localTags.get("geo_location");
                if (TextUtils.isEmpty(geo_location)) {
                    Log.e(logTag, "getLocation() geoLocation null ");
                    return;
                }
                Map<String, Object> map = JSONUtil.parse(geo_location);
                if (map == null) {
                    Log.e(logTag, "getLocation() map null ");
                    return;
                }
                // Absent keys give null here, and addMarker treats null the same as empty text.
                String title = (String) map.get("title");
                String address = (String) map.get("address");

                Object location = map.get("location");
                if (location instanceof JSONObject) {
                    // If lat or lng is missing or not numeric, getDouble throws and the value not
                    // yet read stays at 0.0, but the camera and marker are still set. For example,
                    // a valid lat of 48.8 with no lng gives the point (48.8, 0.0).
                    double latitude = 0.0, longitude = 0.0;
                    try {
                        latitude = ((JSONObject) location).getDouble("lat");
                        longitude = ((JSONObject) location).getDouble("lng");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LatLng pos = new LatLng(latitude, longitude);
                    moveCamera(pos);
                    addMarker(pos, title, address);

                } else {
                    Log.e(logTag, "getLocation() ! location instanceof JSONObject ");
                }
            }
        }
    }

    /**
     * Jumps to pos with no animation at a fixed zoom of 15; does nothing before the map is ready.
     */
    private void moveCamera(LatLng pos) {
        if (googleMap != null && pos != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(pos).zoom(15).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Net effect of the branches below: with title A and address B, the swap gives title B and
     * snippet A, and these are passed crossed to MarkerOptions, so A shows as the marker title and
     * B as its snippet. With only one of the two set, that text becomes both title and snippet.
     * Nothing is placed unless the map and pinIcon both exist.
     */
    private void addMarker(LatLng pos, String title, String snippet) {
        if (googleMap != null && pos != null && pinIcon != null) {
            // if only one of title and snippet is set, use it for both; otherwise swap them
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(snippet)) {
                title = snippet;
            } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(snippet)) {
                snippet = title;
            } else {
                String temp = title;
                title = snippet;
                snippet = temp;
            }
            // if title and snippet both are empty, just add a marker
            if (TextUtils.isEmpty(snippet) && TextUtils.isEmpty(title)) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .icon(pinIcon));
            } else {
                marker = googleMap.addMarker(new MarkerOptions()
                        .title(snippet)
                        .snippet(title)
                        .position(pos)
                        .icon(pinIcon));
            }
            // show information window as default
            marker.showInfoWindow();
            // toggle the information window on marker click
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                // Toggles the stored marker's info window and redraws the map view. Returning
                // false lets the map run its default marker click handling as well.
                @Override
                public boolean onMarkerClick(Marker marker) {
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

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(params);
        // The parent check stops a re-attached container from adding the same MapView twice, which
        // addView would reject. Index 0 keeps the map behind any other children.
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }

        // Runs on every attach, so a tag set after construction but before attach is still picked
        // up.
        loadPage();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Maps is initialized before BitmapDescriptorFactory is used, because the factory needs
        // it. The pin icon is then created before getLocation so that addMarker does not skip the
        // marker.
        MapsInitializer.initialize(getContext());
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        uiSettings = this.googleMap.getUiSettings();
        // All map gestures stay enabled; the MapView's touch listener only watches events and
        // never blocks them.
        uiSettings.setAllGesturesEnabled(true);
        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);
        getLocation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This and the next three overrides pass the host's lifecycle on to the MapView, which
        // relies on them to create, resume, pause and release the map.
        super.onCreate(savedInstanceState);
        if (mapView != null)
            mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The inherited detector sees each intercepted event only for logging. The return value is
        // super's, so this container takes no events away from its children.
        if (mGestureDetector.onTouchEvent(ev)) {
            Log.d(logTag, "onInterceptTouchEvent gesture is detected");
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Create a bitmap for current view.
     *
     * @return A null Bitmap will be returned on error.
     */
    @Override
    public Bitmap saveMapAsBitmap() {
        // Works through the view's drawing cache. Caching is forced on, any old cache with a
        // non-transparent background is dropped, a new cache is built and copied, and the caching
        // flag and background color are restored afterwards.
        Bitmap bitmap = null;
        try {
            // Clearing focus and pressed state keeps those highlights out of the captured image.
            mapView.clearFocus();
            mapView.setPressed(false);
            boolean willNotCache = mapView.willNotCacheDrawing();
            mapView.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = mapView.getDrawingCacheBackgroundColor();
            mapView.setDrawingCacheBackgroundColor(0);

            // A cache left over from a non-transparent background is discarded, so the rebuilt
            // cache uses the transparent color set above.
            if (color != 0) {
                mapView.destroyDrawingCache();
            }
            mapView.buildDrawingCache();
            Bitmap cacheBitmap = mapView.getDrawingCache();
            // the drawing cache stays null if the view is empty or too large to cache
            if (cacheBitmap != null) {
                // Copies the cache so the result survives the destroyDrawingCache call that
                // follows.
                bitmap = Bitmap.createBitmap(cacheBitmap);
            }
            mapView.destroyDrawingCache();
            mapView.setWillNotCacheDrawing(willNotCache);
            mapView.setDrawingCacheBackgroundColor(color);
        } catch (Exception e) {
            Log.e(logTag, "create map error=" + e.getMessage());
        }
        return bitmap;
    }
}
