/*
 * Runs a map-based place picker. It shows the device position and a pin at the map centre, and
 * after each camera move it reverse-geocodes the centre and searches for nearby places in several
 * keyword categories. Location fixes, camera callbacks and autocomplete picks all write into one
 * shared selectedPlace and report it to the presenter through updatePlace. The flags isDrag and
 * pendingGeocode, together with mItemClickCount, decide whether a finished camera move counts as
 * the user's choice, only needs an address, or is skipped. onCreate must run before onViewCreated,
 * and onViewCreated before the other lifecycle calls, because initMap needs context and those
 * calls use mapView without a null check. getCurrentLocation is a separate one-shot path that
 * returns a single fix with a static-map cover image.
 */
package com.belrazo.binder.ui.location.tencent.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.belrazo.binder.R;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.location.AbsPlaceAutocompleteAdapter;
import com.belrazo.binder.ui.location.LocationFragment;
import com.belrazo.binder.ui.location.LocationPresenter;
import com.belrazo.binder.ui.location.MXPlace;
import com.belrazo.binder.ui.provider.LocationServiceProvider;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.util.Log;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;

/**
 * Serves as click, location and camera listener for its own map, so the SDK calls back into the
 * shared fields below, all on the map's callback flow.
 */
public class LocationServiceProviderImpl implements View.OnClickListener, LocationServiceProvider,
        TencentLocationListener, TencentMap.OnMapCameraChangeListener {
    private static final String LOG_TAG = LocationServiceProviderImpl.class.getSimpleName();

    /**
     * Set from the fragment's activity in onCreate, and replaced by whatever context
     * getCurrentLocation is given.
     */
    private Context context;

    private Fragment fragment;

    private LocationPresenter presenter;

    private MapView mapView;

    private TencentMap tencentMap = null;

    /**
     * Decoded once in initMap and used as the device marker icon on every redraw. It is recycled
     * in onDestroy.
     */
    private Bitmap currentLocationBitmap = null;

    /**
     * Icon for the pin drawn at the camera target. It is decoded in initMap and recycled in
     * onDestroy.
     */
    private Bitmap centerPinBitmap = null;

    /**
     * Last successful fix. It stays null until the first code-0 callback, and until then no device
     * marker is drawn and nearby places get no distance.
     */
    private LatLng currentLatLng = null;

    /**
     * When true, the next camera finish takes the map centre as the selected place. Programmatic
     * moves clear it first, and every camera finish that is not skipped sets it back to true.
     */
    public boolean isDrag = true;

    /**
     * True while a programmatic move still needs the address of its target. It is cleared only
     * when a camera-finish reverse geocode answers, and it is passed to the presenter on every
     * updatePlace.
     */
    private boolean pendingGeocode = false;

    private TencentLocation currentLocation;

    /**
     * The one place object that every path mutates. The presenter receives this same instance each
     * time, not a copy.
     */
    MXPlace selectedPlace = new MXPlace();

    /**
     * City name from the latest successful reverse geocode. Keyword search uses it as its region.
     */
    private String city = "";

    /**
     * Number of camera finishes still to skip. notifyItemClick adds one and each finish with a
     * positive count consumes one. After two quick clicks, for example, the next two finishes do
     * no geocode and no nearby search.
     */
    public int mItemClickCount = 0;

    /**
     * Each entry gets its own nearby search. The length, six, is also the number of answers a
     * nearby round waits for.
     */
    private String[] nearbyCategories = new String[] {
            "写字楼", "酒店", "学校", "小区", "商店", "银行"
    };

    private static final int requestLevels[] = new int[] {
            0, 1, 3, 4
    };

    /**
     * Level passed to every location request; it defaults to the second entry of requestLevels.
     */
    private int requestLevel = requestLevels[1];

    private TencentLocationManager locationManager;

    /**
     * Created in initMap, handed to the presenter on each onResume, and given the city as its
     * region by updateCity.
     */
    public AbsPlaceAutocompleteAdapter mAutoCompleteAdapter;

    @Override
    public void initialize(LocationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(LocationFragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
        this.context = this.fragment.getActivity();
    }

    @Override
    public void onViewCreated(LocationFragment fragment, View view, Bundle savedInstanceState) {
        // A ViewStub can inflate only once, so this path expects one call per fragment view.
        ViewStub mapStub = (ViewStub) view.findViewById(R.id.mx_map_view_stub);
        mapStub.setLayoutResource(R.layout.layout_map_view);
        View inflated = mapStub.inflate();
        initMap(inflated);
    }

    /**
     * The camera listener is registered before startLocation, so the animateTo from the first fix
     * reaches onCameraChangeFinish and triggers the first geocode and nearby round.
     */
    private void initMap(View rootView) {
        Log.d(LOG_TAG, "initMap");
        mapView = (MapView) rootView.findViewById(R.id.mx_qq_map);
        currentLocationBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.mark_location);
        centerPinBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.location_pin);
        tencentMap = mapView.getMap();
        tencentMap.setOnMapCameraChangeListener(this);
        tencentMap.setZoom(15);
        locationManager = TencentLocationManager.getInstance(this.context);
        locationManager.setCoordinateType(1);

        tencentMap.setOnMapLoadedListener(new TencentMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                Log.d(LocationServiceProviderImpl.LOG_TAG, "onMapLoaded");
                // The list is shown only once the map has loaded, and only if a presenter was
                // given in initialize.
                if (presenter != null) {
                    presenter.showList(true);
                }
            }
        });

        startLocation(this);
        // Built after location starts. The presenter receives it in onResume, which follows
        // onViewCreated.
        mAutoCompleteAdapter = new PlaceAutocompleteAdapter(this.context,
                android.R.layout.simple_list_item_1);
    }

    @Override
    public void onResume(LocationFragment fragment) {
        mapView.onResume();
        // Resets pending skips so clicks made before a pause cannot swallow camera moves made
        // after it.
        mItemClickCount = 0;
        if (presenter != null && mAutoCompleteAdapter != null) {
            presenter.setAutoCompleteAdapter(mAutoCompleteAdapter);
        }
        // Location updates stopped in onPause start again here.
        startLocation(this);
    }

    @Override
    public void onPause(LocationFragment fragment) {
        mapView.onPause();
        // Removes this provider as listener. The one-shot listener from getCurrentLocation is
        // removed separately, by itself.
        stopLocation(this);
    }

    @Override
    public void onActivityResult(LocationFragment fragment, int requestCode, int resultCode,
            Intent data) {
    }

    @Override
    public void onStop(LocationFragment fragment) {
        mapView.onStop();
    }

    @Override
    public void onDestroy(LocationFragment fragment) {
        // The map is destroyed before its marker bitmaps are recycled, so no further redraw should
        // use them.
        mapView.onDestroy();
        this.fragment = null;
        if (currentLocationBitmap != null) {
            if (!currentLocationBitmap.isRecycled()) {
                currentLocationBitmap.recycle();
            }
        }
        if (centerPinBitmap != null) {
            if (!centerPinBitmap.isRecycled()) {
                centerPinBitmap.recycle();
            }
        }
        // Interrupting a worker that is still waiting ends its wait and flags its request as
        // cancelled.
        if (nearbyTask != null) {
            if (nearbyTask.getStatus() != AsyncTask.Status.FINISHED) {
                nearbyTask.cancel(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Shows progress before requesting updates. That progress is hidden only when a nearby task
     * reaches onPostExecute. A null listener shows progress but requests nothing.
     */
    private void startLocation(TencentLocationListener locationListener) {
        showProgress();
        Log.d(LOG_TAG, "startLocation");
        TencentLocationRequest request = TencentLocationRequest.create();
        // Interval in milliseconds: 5 × 60 × 1000 = 300000, so one update every five minutes.
        request.setInterval(5 * 60 * 1000);
        request.setRequestLevel(requestLevel);

        if (locationListener != null) {
            int resultCode = locationManager.requestLocationUpdates(
                    request, locationListener);
            Log.d(LOG_TAG, "startLocation resultCode:" + resultCode);
        }
    }

    private void stopLocation(TencentLocationListener locationListener) {
        // Removes only the given listener, so the provider and the one-shot listener can be
        // stopped independently.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(LOG_TAG, "onCameraChange");

        tencentMap.clearAllOverlays();
        if (this.currentLatLng != null && this.currentLocationBitmap != null) {
            tencentMap.addMarker(new MarkerOptions()
                    .position(this.currentLatLng)
                    .icon(new BitmapDescriptor(this.currentLocationBitmap)));
        }

        LatLng latLng = new LatLng(cameraPosition.getTarget().getLatitude(),
                cameraPosition.getTarget().getLongitude());
        if (latLng != null && this.centerPinBitmap != null) {
            tencentMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(new BitmapDescriptor(this.centerPinBitmap)));
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Redraws the overlays as onCameraChange does, then decides what the finished move means.
        // A user drag makes the centre the selected place, geocodes it and searches nearby. A move
        // caused by a fix or animateToCurrentLocation keeps the coordinates and geocodes because
        // pendingGeocode is set. A move after a list click is skipped entirely.
        Log.d(LOG_TAG, "onCameraChangeFinish");

        tencentMap.clearAllOverlays();
        if (this.currentLatLng != null && this.currentLocationBitmap != null) {
            tencentMap.addMarker(new MarkerOptions()
                    .position(this.currentLatLng)
                    .icon(new BitmapDescriptor(this.currentLocationBitmap)));
        }

        LatLng latLng = new LatLng(cameraPosition.getTarget().getLatitude(),
                cameraPosition.getTarget().getLongitude());
        if (latLng != null && this.centerPinBitmap != null) {
            tencentMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(new BitmapDescriptor(this.centerPinBitmap)));
        }

        // A move that follows notifyItemClick keeps the clicked item as the selection and starts
        // no nearby search. It also restores isDrag, because this early return skips the reset
        // below.
        if (mItemClickCount > 0) {
            mItemClickCount--;
            isDrag = true;
            return;
        }

        double latitude = cameraPosition.getTarget().getLatitude();
        double longitude = cameraPosition.getTarget().getLongitude();

        if (isDrag) {
            // The coordinates are shown at once with updatePlace(true). The address follows when
            // the reverse geocode answers.
            selectedPlace.setLatitude(latitude);
            selectedPlace.setLongitude(longitude);
            updatePlace(true);
        }

        if (pendingGeocode || isDrag) {
            // Coordinates are narrowed to float for the geocode request.
            Geo2AddressParam param = new Geo2AddressParam()
                    .location(new Location()
                            .lat(Double.valueOf(latitude).floatValue())
                            .lng(Double.valueOf(longitude).floatValue()));

            TencentSearch tencentSearch = new TencentSearch(this.context);
            tencentSearch.geo2address(param, new HttpResponseListener() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                    // On success the address replaces the old one, the title is cleared, and the
                    // city is updated. A null result leaves pendingGeocode set, so the next finish
                    // geocodes again.
                    if (object != null) {
                        Geo2AddressResultObject oj = (Geo2AddressResultObject) object;
                        if (oj.result != null) {
                            selectedPlace.setAddress(oj.result.address);
                            selectedPlace.setTitle("");
                            updatePlace(false);
                            city = oj.result.ad_info.city;
                            pendingGeocode = false;
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                        Throwable throwable) {
                    Log.e(LOG_TAG, responseString);
                    pendingGeocode = false;
                }
            });
        }

        // Resets to drag mode so the next move counts as the user's unless a programmatic move
        // clears it again.
        isDrag = true;
        nearbySearch(cameraPosition.getTarget().getLatitude(),
                cameraPosition.getTarget().getLongitude());
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int code, String reason) {
        Log.d(LOG_TAG, "onLocationChanged");
        if (code == 0) {
            currentLocation = tencentLocation;
            mapView.invalidate();
            this.currentLatLng = new LatLng(tencentLocation.getLatitude(),
                    tencentLocation.getLongitude());
            if (this.currentLocation != null) {
                isDrag = false;
                pendingGeocode = true;
                tencentMap.animateTo(this.currentLatLng);
            }
            // The fix's own coordinates and address are published at once. The camera-finish
            // geocode later overwrites the address and clears the title.
            selectedPlace.setLatitude(tencentLocation.getLatitude());
            selectedPlace.setLongitude(tencentLocation.getLongitude());
            selectedPlace.setAddress(tencentLocation.getAddress());
            updatePlace(true);
            updateCity(tencentLocation.getLatitude(), tencentLocation.getLongitude());
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {
        Log.d(LOG_TAG, "onStatusUpdate");
    }

    /**
     * Reverse geocode used only for the city and the autocomplete region. It does not touch
     * selectedPlace or pendingGeocode, and on failure the previous city stays.
     */
    private void updateCity(double latitude, double longitude) {
        Geo2AddressParam param = new Geo2AddressParam()
                .location(new Location()
                        .lat(Double.valueOf(latitude).floatValue())
                        .lng(Double.valueOf(longitude).floatValue()));
        TencentSearch tencentSearch = new TencentSearch(this.context);
        tencentSearch.geo2address(param, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                if (object != null) {
                    Geo2AddressResultObject oj = (Geo2AddressResultObject) object;
                    if (oj.result != null) {
                        city = oj.result.ad_info.city;
                        if (mAutoCompleteAdapter != null) {
                            mAutoCompleteAdapter.setRegion(city);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                Log.e(LOG_TAG, responseString);
            }
        });
    }

    /**
     * Starts a fresh nearby round for the given centre. It first clears the presenter's list and
     * shows progress, and nearbyTask always ends up pointing to the new task.
     */
    private void nearbySearch(double latitude, double longitude) {
        Log.d(LOG_TAG, "nearbySearch");

        if (this.presenter != null) {
            presenter.clearListItems();
        }
        showProgress();

        // An unfinished earlier task is cancelled with interrupt. Its wait then ends and its
        // request is flagged, so its searches add no places.
        if (nearbyTask != null) {
            if (nearbyTask.getStatus() != AsyncTask.Status.FINISHED) {
                nearbyTask.cancel(true);
            }
        }
        nearbyTask = new NearbyHttpTask(this.context);
        nearbyTask.execute(latitude, longitude);
    }

    /**
     * The worker thread only waits. The searches are started and answered outside it, and
     * finishNearby delivers the combined list and wakes the worker, whose return lets
     * onPostExecute hide progress.
     */
    class NearbyHttpTask extends AsyncTask<Double, Integer, ArrayList<MXPlace>> {
        // Set once all nearby searches have answered, guarded by this task's monitor.
        boolean searchesDone = false;

        // Set to true by the interrupt handler below, so answers that arrive after cancellation
        // still count but add no places.
        volatile boolean interrupted = false;

        /**
         * Assigned on the worker before the message is sent, then read by handleNearbyResult when
         * the message is handled.
         */
        Location location;

        NearbyHttpTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<MXPlace> doInBackground(Double... params) {
            Log.d(LOG_TAG, "NearbyHttpTask doInBackground");
            // params[0] is the latitude and params[1] the longitude, in the order nearbySearch
            // passes them.
            location = new Location()
                    .lat(params[0].floatValue())
                    .lng(params[1].floatValue());
            // The searches are started through the handler rather than from this worker. The
            // task travels in the message so each callback can read this worker's cancel flag and
            // wake it.
            Message msg = new Message();
            msg.obj = this;
            // Must match the case in handler.handleMessage.
            msg.what = 1;
            handler.sendMessage(msg);

            // Blocks until all nearby searches for this location have answered
            synchronized (this) {
                try {
                    // The loop rechecks the flag, so a round that finished before this wait began
                    // causes no wait at all, and a spurious wakeup just waits again.
                    while (!searchesDone) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, "InterruptedException NearbyHttpTask cancel");
                    interrupted = true;
                }
            }
            // The places reach the presenter through finishNearby, not through this return value.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            handleProgress(values);
        }

        protected void handleProgress(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<MXPlace> result) {
            super.onPostExecute(result);
            handleResult(result);
        }

        /**
         * Hides the progress shown by nearbySearch and startLocation once the worker has been
         * woken.
         */
        protected void handleResult(ArrayList<MXPlace> result) {
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(LOG_TAG, "NearbyHttpTask onCancelled");
        }
    }

    /**
     * The latest nearby round. It is replaced in nearbySearch and cancelled there or in onDestroy
     * while unfinished.
     */
    private NearbyHttpTask nearbyTask = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this provider, so
     * nearby searches start on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    handleNearbyResult(msg);
                    break;
            }
        }
    };

    /**
     * The result and counter lists are new for each message and captured by that round's
     * callbacks, so answers from different rounds never share a list.
     */
    private void handleNearbyResult(Message msg) {
        final ArrayList<MXPlace> mMXPlaceListData = new ArrayList<MXPlace>();
        final ArrayList<String> countList = new ArrayList<String>();
        mMXPlaceListData.clear();
        countList.clear();
        final NearbyHttpTask task = (NearbyHttpTask) msg.obj;
        final Location location = task.location;

        // One search per category, 10 results within 1000 m, all in flight at once. countList
        // counts answers, and the last to arrive, whether success or failure, sorts the combined
        // list, wakes the waiting worker and publishes it unless the task was cancelled. For
        // example, with six categories the
        // list goes out on the sixth answer and holds up to 60 places.
        for (int i = 0; i < nearbyCategories.length; i++) {
            SearchParam.Nearby nearBy = new SearchParam.Nearby()
                    .point(location)
                    .r(1000);

            SearchParam object = new SearchParam()
                    .keyword(nearbyCategories[i])
                    .boundary(nearBy)
                    .page_index(1)
                    .page_size(10);

            final TencentSearch tencentSearch = new TencentSearch(this.context);
            // Each category's answer appends its places to the shared round list in whatever order
            // answers arrive.
            tencentSearch.search(object, new HttpResponseListener() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                    Log.d(LOG_TAG, "nearbySearch onSuccess {} ", countList.size());

                    // An interrupted worker's answer adds no places but still counts toward the
                    // total, so the waiting worker is still woken.
                    if (object != null && !task.interrupted) {
                        SearchResultObject oj = (SearchResultObject) object;
                        if (oj.data != null) {
                            for (SearchResultObject.SearchResultData data : oj.data) {
                                MXPlace mxPlace = new MXPlace();
                                mxPlace.setTitle(data.title);
                                mxPlace.setAddress(data.address);
                                // Distance is measured from the last fix with the map projection.
                                // Before any fix it is left unset.
                                mxPlace.setLatitude(data.location.lat);
                                mxPlace.setLongitude(data.location.lng);
                                LatLng latLng = new LatLng(data.location.lat, data.location.lng);

                                if (currentLatLng != null) {
                                    mxPlace.setDistance(mapView.getProjection().distanceBetween(
                                            currentLatLng, latLng));
                                }
                                mMXPlaceListData.add(mxPlace);
                            }
                        }
                    }

                    countList.add("onSuccess");

                    // Only the answer that brings the count to the number of categories finishes
                    // the round.
                    if (countList.size() >= nearbyCategories.length) {
                        finishNearby(task, mMXPlaceListData);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                        Throwable throwable) {
                    // A failure counts like a success, so one failed category still lets the round
                    // finish with the others' places.
                    countList.add("onFailure");
                    Log.e(LOG_TAG, "nearbySearch onFailure");

                    // Finishing happens before the null check below, so a null response string
                    // cannot stop the round from completing.
                    if (countList.size() >= nearbyCategories.length) {
                        finishNearby(task, mMXPlaceListData);
                    }

                    if (responseString == null) {
                        return;
                    }
                    Log.e(LOG_TAG, responseString);
                }
            });
        }
    }

    /**
     * Sorts by MXPlace's natural order and then wakes the worker. notify needs the task's monitor,
     * which is why it runs inside the synchronized block. A cancelled round still wakes its worker
     * but its list is dropped.
     */
    private void finishNearby(NearbyHttpTask task, ArrayList<MXPlace> places) {
        Collections.sort(places);
        synchronized (task) {
            task.searchesDone = true;
            task.notify();
        }
        if (!task.isCancelled()) {
            addAll(places);
        }
    }

    /**
     * A null list is ignored. Otherwise the presenter's list is replaced by these items.
     */
    public void addAll(ArrayList<MXPlace> items) {
        if (items == null) {
            return;
        }
        if (presenter != null) {
            presenter.setListItems(items);
        }
    }

    @Override
    public void animateTo(MXPlace mxPlace) {
        if (mxPlace != null) {
            tencentMap.animateTo(new LatLng(mxPlace.getLatitude(), mxPlace.getLongitude()));
        }
    }

    @Override
    public void animateToCurrentLocation() {
        if (this.tencentMap != null && this.currentLatLng != null) {
            isDrag = false;
            pendingGeocode = true;
            tencentMap.animateTo(this.currentLatLng);
        }
    }

    @Override
    public void notifyItemClick() {
        mItemClickCount += 1;
        isDrag = false;
    }

    @Override
    public void getSnapshot() {
        tencentMap.getScreenShot(new TencentMap.OnScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                Log.d(LOG_TAG, "Tencent Map onMapScreenShot");
                String basePath = context.getCacheDir().getPath();
                String fileName = "Location_" + String.valueOf(System.currentTimeMillis());
                File file = new File(basePath, fileName + ".png");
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
     * No effect when no presenter was given in initialize.
     */
    public void showProgress() {
        if (presenter != null) {
            presenter.showProgress();
        }
    }

    public void hideProgress() {
        if (presenter != null) {
            presenter.hideProgress();
        }
    }

    @Override
    public void OnItemClickAutoTextView(int position) {
        isDrag = false;
        AbsPlaceAutocompleteAdapter.PlaceAutocomplete item = mAutoCompleteAdapter.getItem(position);
        String.valueOf(item.placeId);
        Log.i(LOG_TAG, "Autocomplete item selected: " + item.description);
        selectedPlace.setTitle(item.description.toString());
        selectedPlace.setLatitude(item.latitude);
        selectedPlace.setLongitude(item.longitude);
        selectedPlace.setAddress(item.description.toString());
        animateTo(selectedPlace);
        updatePlace(false);

        Geo2AddressParam param = new Geo2AddressParam()
                .location(new Location()
                        .lat(Double.valueOf(item.latitude).floatValue())
                        .lng(Double.valueOf(item.longitude).floatValue()));
        TencentSearch tencentSearch = new TencentSearch(this.context);
        // This answer does not touch city or pendingGeocode, unlike the camera-finish geocode.
        tencentSearch.geo2address(param, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                if (object != null) {
                    Geo2AddressResultObject oj = (Geo2AddressResultObject) object;
                    if (oj.result != null) {
                        selectedPlace.setAddress(oj.result.address);
                        updatePlace(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                Log.e(LOG_TAG, responseString);
            }
        });
    }

    @Override
    public void searchPlaceByKeyWord(String keyWord) {
        showProgress();

        Location location = new Location()
                .lat((float) selectedPlace.getLatitude())
                .lng((float) selectedPlace.getLongitude());
        SearchParam.Region r = new SearchParam.Region()
                .poi(this.city)
                .autoExtend(true);

        SearchParam object = new SearchParam()
                .keyword(keyWord)
                .boundary(r)
                .page_index(1)
                .page_size(20);

        final TencentSearch tencentSearch = new TencentSearch(this.context);
        tencentSearch.search(object, new HttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                ArrayList<MXPlace> mMXPlaceListData = new ArrayList<MXPlace>();
                if (object != null) {
                    SearchResultObject oj = (SearchResultObject) object;
                    if (oj.data != null) {
                        for (SearchResultObject.SearchResultData data : oj.data) {
                            MXPlace mxPlace = new MXPlace();
                            mxPlace.setTitle(data.title);
                            mxPlace.setAddress(data.address);
                            mxPlace.setLatitude(data.location.lat);
                            mxPlace.setLongitude(data.location.lng);
                            LatLng latLng = new LatLng(data.location.lat, data.location.lng);
                            mMXPlaceListData.add(mxPlace);
                        }
                    }
                }
                if (presenter != null) {
                    presenter.setSearchResultListItems(mMXPlaceListData);
                }
                hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                if (presenter != null) {
                    presenter.setSearchResultListItems(new ArrayList<MXPlace>());
                }
                hideProgress();
                if (responseString == null) {
                    return;
                }
                Log.e(LOG_TAG, responseString);
            }
        });
    }

    @Override
    public void getCurrentLocation(Context context, final Interactor.Callback<MXPlace> apiCallback) {
        this.context = context;
        locationManager = TencentLocationManager.getInstance(this.context);
        locationManager.setCoordinateType(1);
        startLocation(new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation tencentLocation, int code, String reason) {
                if (code == 0) {
                    if (apiCallback != null) {
                        final MXPlace place = new MXPlace();
                        place.setLatitude(tencentLocation.getLatitude());
                        place.setLongitude(tencentLocation.getLongitude());
                        place.setAddress(tencentLocation.getAddress());

                        String path = "";
                        try {
                            // The map key is read from the application meta-data entry
                            // "TencentMapSDK".
                            ApplicationInfo appInfo = LocationServiceProviderImpl.this.context.getPackageManager()
                                    .getApplicationInfo(
                                            LocationServiceProviderImpl.this.context.getPackageName(),
                                            PackageManager.GET_META_DATA);
                            String mapKey = appInfo.metaData.getString("TencentMapSDK");
                            path = String
                                    .format("http://apis.map.qq.com/ws/staticmap/v2/?center=%s,%s&zoom=12&size=600*400&maptype=roadmap&markers=size:large|color:red|%s,%s&key=%s",
                                            place.getLatitude(), place.getLongitude(), place.getLatitude(),
                                            place.getLongitude(),
                                            mapKey);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        AsyncTask<String, Void, String> downloader = new AsyncTask<String, Void, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                return downloadCover(params);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                onCoverDownloaded(result);
                            }

                            // Falls back to a bundled pin image whenever the static map can't be fetched
                            protected String downloadCover(String... params) {
                                String coverPath = null;
                                // Glide downloads the image at 600 by 400 into its cache. get
                                // blocks, which is acceptable here only because this runs in
                                // doInBackground.
                                FutureTarget<File> future = Glide.with(LocationServiceProviderImpl.this.context)
                                        .load(params[0])
                                        .downloadOnly(600, 400);
                                try {
                                    File cacheFile = future.get();
                                    coverPath = cacheFile.getPath();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } finally {
                                    // A failed or empty download falls back to a fixed cover file,
                                    // so the callback always gets a path.
                                    if (TextUtils.isEmpty(coverPath)) {
                                        String basePath = LocationServiceProviderImpl.this.context.getCacheDir().getPath();
                                        String fileName = "Location_Cover";
                                        File file = new File(basePath, fileName + ".png");
                                        // The fallback image is written only once and reused by
                                        // every later fallback.
                                        if (!file.exists()) {
                                            Bitmap basemap = BitmapFactory.decodeResource(LocationServiceProviderImpl.this.context
                                                    .getResources(), R.drawable.location_pin_2);
                                            ImageUtil.saveAsPNG(basemap, file, 100);
                                        }
                                        coverPath = file.getPath();
                                    }
                                    return coverPath;
                                }
                            }

                            protected void onCoverDownloaded(String coverPath) {
                                place.setOriginalPath(coverPath);
                                apiCallback.onCompleted(place);
                            }
                        };

                        downloader.execute(path);
                    }
                } else {
                    if (apiCallback != null) {
                        apiCallback.onError(code, reason);
                    }
                }
                // Here this is the anonymous listener, so only the one-shot request stops and the
                // provider's own updates continue.
                stopLocation(this);
            }

            @Override
            public void onStatusUpdate(String s, int i, String s1) {
            }
        });
    }

    /**
     * Hands the presenter the shared place, whether to refresh the UI now, and whether an address
     * lookup is still pending.
     */
    private void updatePlace(boolean isUpdateUI) {
        if (this.presenter != null) {
            this.presenter.setPlace(selectedPlace, isUpdateUI, pendingGeocode);
        }
    }
}
