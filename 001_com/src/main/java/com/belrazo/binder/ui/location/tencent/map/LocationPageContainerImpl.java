/*
 * Shows one page's stored location on a Tencent map inside a container view, and can render the
 * map to a bitmap. Constructors create the MapView. Attaching to a window lays it out with an
 * action-bar-height margin above and below, adds it as the bottom child and calls initMap, which
 * gets the map synchronously, reads the page from the view tag and runs getLocation. getLocation
 * parses the page's "geo_location" tag, centers the camera and adds one pin marker; once a marker
 * exists, later attaches add none. onCreate, onResume, onPause and onDestroy, called from outside,
 * are passed on to the MapView.
 */
package com.belrazo.binder.ui.location.tencent.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.util.JSONUtil;
import com.belrazo.util.Log;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPageContainerImpl extends AbsLocationPageContainer {
    private static final String logTag = LocationPageContainerImpl.class.getSimpleName();

    private MapView mapView;
    private TencentMap tencentMap;
    private Marker marker;
    /**
     * Decoded from the pin drawable on the first getLocation and kept for later calls.
     */
    private Bitmap pinBitmap;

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
        // The same dimension is both top and bottom margin; a 56-pixel value leaves the map 56
        // pixels short at each of those edges.
        int actionEntryRightMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
        lps.setMargins(0, actionEntryRightMargin, 0, actionEntryRightMargin);
        mapView.setLayoutParams(lps);

        // A view may have only one parent, so re-attaching skips this; index 0 keeps the map
        // beneath the other children.
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }

        initMap();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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


    /**
     * The map is fetched synchronously, so the location is drawn during the attach itself; the
     * view tag must hold a BinderPage or the cast fails.
     */
    private void initMap() {

        if (mapView != null) {
            tencentMap = mapView.getMap();
            tencentMap.setZoom(15);
        }

        mPage = (BinderPage) super.getTag();

        getLocation();
    }

    private void getLocation() {
        if (pinBitmap == null) {
            pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_pin);
        }
        // A marker from an earlier attach ends the method, so re-attaching adds no second pin.
        if (marker != null) {
            return;
        }

        if (tencentMap == null) {
            tencentMap = mapView.getMap();
        }

        // Each missing step ends the method with nothing drawn: no page, no tags, an empty tag,
        // unparsable JSON, or a location that is not a JSONObject. For example {"address":"Main
        // St","location":{"lat":22.5,"lng":114.0}} centers on 22.5, 114.0.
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
                // If reading fails, a coordinate not yet read stays 0 and the camera and marker
                // still use it.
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
        if (tencentMap != null && latLng != null) {
            // Center the camera on this location with a fixed zoom
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
            tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void showMarker(LatLng latLng, String title, String address) {
        if (tencentMap != null && latLng != null) {
            // Each empty text is filled from the other, so title "" with address "Main St" gives
            // "Main St" as both title and snippet.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                title = address;
            } else if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                address = title;
            }

            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                marker = tencentMap.addMarker(new MarkerOptions().position(latLng).icon(new BitmapDescriptor(pinBitmap)));

            } else {
                marker = tencentMap.addMarker(new MarkerOptions().title(title)
                        .snippet(address).position(latLng).icon(new BitmapDescriptor(pinBitmap)));

                // Only a marker with text opens its info window; for one without title or snippet
                // no call opens it.
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }

            }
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

    /**
     * Create a bitmap for current view.
     *
     * @return A null Bitmap will be returned on error.
     */
    @Override
    public Bitmap saveMapAsBitmap() {
        // With zero width or height, such as before layout, createBitmap throws, the catch logs it
        // and null is returned. ARGB_8888 takes 4 bytes per pixel, so a 1080 × 1500 map needs
        // about 6.5 MB.
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bitmap));
        } catch (Exception e) {
            Log.e(logTag, "create map error=" + e.getMessage());
        }
        return bitmap;
    }
}
