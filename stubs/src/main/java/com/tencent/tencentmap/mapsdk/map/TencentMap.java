// Stand-in for the Tencent map SDK, which no registry serves: a plain map that keeps what the
// code puts on it and draws nothing.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;
import android.view.View;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {
    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10);
    private OnMapCameraChangeListener cameraChangeListener;

    TencentMap(View view) {
        this.view = view;
    }

    public void setZoom(int zoom) {
        cameraPosition = new CameraPosition(cameraPosition.getTarget(), zoom);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
            cameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
    }

    public void animateTo(LatLng target) {
        moveCamera(new CameraUpdate(new CameraPosition(target, cameraPosition.getZoom())));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clearAllOverlays() {
        markers.clear();
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /** The plain map is ready at once. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        listener.onMapLoaded();
    }

    /** Hands over a picture of the map view as it is drawn. */
    public void getScreenShot(OnScreenShotListener listener) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        listener.onMapScreenShot(bitmap);
    }
}
