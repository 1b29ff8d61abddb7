/*
 * Adds media capture and picking, activity-result dispatch and deferred events to the activity
 * hierarchy. takePhoto and takeVideo lock orientation and launch the camera, and the pick methods
 * launch the gallery, each with its own request code. onActivityResult posts every result to the
 * event bus, then sends successful results to PageSourceHelper with this activity as the callback,
 * and cancellations to onActionCancelled. PageSourceHelper answers through onPostExecute, whose
 * message handleMessage routes to an overridable hook that by default releases the orientation
 * lock. Events queued with addPendingEvent are replayed and cleared each time the activity
 * resumes.
 */
package com.belrazo.binder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.g.ActivityResultEvent;
import com.belrazo.binder.media.MediaItems;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity handling photo/video capture and picking, activity results and pending events.
 */
public class BaseBinderActivity extends AppStateHelper implements PageSourceHelper.PageSourceCallback {
    private static final String TAG = BaseBinderActivity.class.getSimpleName();

    public static final String ACTION_NETWORK_INDICATION = "belrazo.intent.action.NETWORK_INDICATION";
    public static final String EXTRA_NETWORK_CONNECTED = "network_connected";

    public static final String EXTRA_CLICKED_MENU_ID = "clickedMenuId";
    public static final String EXTRA_PHOTO_TAKEN_PATH = "PhotoTakenPath";

    //the request code should be less than 0xffff
    public static final int REQUEST_CODE_GET_CLICKED_ITEM = 1;
    /**
     * Each code is passed to GalleryUtil or CameraUtils when launching a pick or capture and comes
     * back through onActivityResult; onActionCancelled only checks TAKE_PHOTO and TAKE_VIDEO.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 3;
    public static final int REQUEST_CODE_CROP_FROM_CAMERA = 4;
    public static final int REQUEST_CODE_PICK_VIDEOS = 5;
    public static final int REQUEST_CODE_TAKE_VIDEO = 6;
    public static final int REQUEST_CODE_PICK_PHOTOS = 7;
    public static final int REQUEST_CODE_INSERT_PICTURE = 8;

    /**
     * Values for Message.what; handleMessage acts only on MSG_PROCESS_BITMAP_COMPLETED, and any
     * other value falls through the switch with no effect.
     */
    public static final int MSG_BASE = 0;
    public static final int MSG_PROCESS_BITMAP = 1;
    public static final int MSG_PROCESS_BITMAP_COMPLETED = 2;
    public static final int MSG_RECORD_COMPLETED = 3;

    /**
     * Set true in onPause and false in onResume, so after either has run it is the opposite of
     * mIsResumed. Before the first onResume both are false, so isPaused reports true while
     * isRunningInBackground reports false.
     */
    private boolean mIsRunningInBackground;

    /**
     * Events queued while the activity is not resumed, replayed in insertion order by
     * processPendingEvents on the next onResume.
     */
    private ArrayList<Object> mPendingEventsList = new ArrayList<Object>();

    /**
     * Routes a local broadcast into the same path as the back key through
     * onActionBarBackButtonClicked; it is unregistered from LocalBroadcastManager in onPause.
     */
    private BroadcastReceiver mBackButtonReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onActionBarBackButtonClicked();
        }
    };

    private boolean mIsResumed;

    /**
     * Flag indicates whether the activity is in resumed state or not (onResume)
     */
    public boolean isMyResumed() {
        return mIsResumed;
    }

    /**
     * Flag indicates whether the activity is in paused state (onPause)
     */
    public boolean isPaused() {
        return !mIsResumed;
    }

    protected void onPickVideos(MediaItems.VideoItem videoItem) {
    }

    protected void onTakeVideo(MediaItems.VideoItem videoItem) {
        // Releases the orientation lock taken by takeVideo; overrides should call super so the
        // screen can rotate again.
        AndroidUtils.lockOrientation(false, this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog shown through ProgressDialogs before the base teardown
        // runs.
        ProgressDialogs.dismiss();
        super.onDestroy();

    }

    /**
     * When back action to leave this page is detected, then we call this API
     */
    protected void onActionBarBackButtonClicked() {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        mIsRunningInBackground = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackButtonReceiver);
    }

    /**
     * Determine whether the activity is running in background
     *
     * @return true if the activity is running in background
     */
    protected boolean isRunningInBackground() {
        return mIsRunningInBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        mIsRunningInBackground = false;
        // Pending events are replayed only after both flags are updated, so handlers see
        // isMyResumed() return true.
        processPendingEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result, whatever its codes, is posted to the bus first, so subscribers see it even
        // when the switch below ignores it.
        ActivityResultEvent event = new ActivityResultEvent();
        event.requestCode = requestCode;
        event.resultCode = resultCode;
        event.data = data;
        EventBusHolder.getBus().post(event);

        Log.d(TAG, "onActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only RESULT_OK and RESULT_CANCELED are dispatched; a custom code such as
        // RESULT_FIRST_USER reaches only the bus. Successful results go to PageSourceHelper, which
        // reports back through onPostExecute.
        switch (resultCode) {
            case Activity.RESULT_OK:
                PageSourceHelper.onActivityResult(this.getApplicationContext(), this, requestCode, resultCode, data);
                break;
            case Activity.RESULT_CANCELED:
                onActionCancelled(requestCode);
                break;
        }
    }

    protected void onActionCancelled(int requestCode) {
        Log.d(TAG, "onActionCancelled requestCode=" + requestCode);
        // Only the camera flows lock orientation before launching, so only their cancellations
        // need the lock released; gallery cancellations have nothing to undo.
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                onCancelTakePhoto();
                break;
            case REQUEST_CODE_TAKE_VIDEO:
                AndroidUtils.lockOrientation(false, this);
                break;
        }
    }

    private void handleMessage(Message msg) {
        // arg1, set by the sender of the message, picks which hook receives msg.obj, cast to a
        // single VideoItem, a single ImageItem or a list of ImageItems; any other arg1 value is
        // ignored.
        switch (msg.what) {
            case MSG_PROCESS_BITMAP_COMPLETED:
                if (msg.arg1 == 4) {
                    onPickVideos((MediaItems.VideoItem) msg.obj);
                } else if (msg.arg1 == 5) {
                    onTakeVideo((MediaItems.VideoItem) msg.obj);
                } else if (msg.arg1 == 1) {
                    onTakePhoto((MediaItems.ImageItem) msg.obj);
                } else if (msg.arg1 == 2) {
                    onPickPhotos((List<MediaItems.ImageItem>) msg.obj);
                } else if (msg.arg1 == 6) {
                    onPickPhoto((MediaItems.ImageItem) msg.obj);
                } else if (msg.arg1 == 7) {
                    onInsertPicture((MediaItems.ImageItem) msg.obj);
                }
                break;
        }
    }

    protected void onInsertPicture(MediaItems.ImageItem image) {

    }

    private void onPickPhoto(MediaItems.ImageItem imageItem) {

    }

    public void pickVideos() {
        GalleryUtil.pickVideos(this, REQUEST_CODE_PICK_VIDEOS);
    }

    public void openDesktops() {

    }

    protected void onPickPhotos(List<MediaItems.ImageItem> images) {
        AndroidUtils.lockOrientation(false, this);
    }

    public void takePhoto() {
        Log.d(TAG, "takePhoto()");
        // Orientation stays locked while the camera runs and is released by onTakePhoto or
        // onCancelTakePhoto when the result returns.
        AndroidUtils.lockOrientation(true, this);
        CameraUtils.takePhoto(this, REQUEST_CODE_TAKE_PHOTO);
    }

    public void takeVideo() {
        Log.d(TAG, "takeVideo()");
        AndroidUtils.lockOrientation(true, this);
        CameraUtils.recordVideo(this, REQUEST_CODE_TAKE_VIDEO);
    }

    public void addBlankPage() {
    }

    protected void onTakePhoto(MediaItems.ImageItem imageItem) {
        AndroidUtils.lockOrientation(false, this);
    }

    protected void onCancelTakePhoto() {
        AndroidUtils.lockOrientation(false, this);
    }

    public void pickPhotos(boolean enableMulti) {
        Log.d(TAG, "pickPhotos()");
        // Multi-select and single-select use different request codes so their results can be told
        // apart.
        if (enableMulti) {
            GalleryUtil.pickPhotos(this, REQUEST_CODE_PICK_PHOTOS);
        } else {
            GalleryUtil.pickPhoto(this, REQUEST_CODE_PICK_PHOTO);
        }
    }

    public void selectPicture() {
        // Uses the single-photo picker with its own request code, so the result is distinct from
        // pickPhotos(false).
        GalleryUtil.pickPhoto(this, REQUEST_CODE_INSERT_PICTURE);
    }

    protected void addPendingEvent(Object event) {
        mPendingEventsList.add(event);
    }

    /**
     * Passes the events saved by {@link #addPendingEvent(Object)} to {@link #onHandleEvent(Object)} and clears the list.
     */
    protected void processPendingEvents() {
        // onHandleEvent must not call addPendingEvent during this loop, because adding to an
        // ArrayList while iterating it throws ConcurrentModificationException. The list is cleared
        // only after every event is handled, so an exception in a handler leaves all events
        // queued.
        for (Object event : mPendingEventsList) {
            onHandleEvent(event);
        }
        mPendingEventsList.clear();
    }

    /**
     * Does nothing by default; subclasses override it to act on each replayed event.
     */
    protected void onHandleEvent(Object event) {

    }

    /**
     * Finishes the current activity, then starts dst with args through AppUtils.
     */
    public static void switchDialog(Activity activity, Class<? extends MXStackActivity> dst, Bundle args) {
        AppUtils.finishActivity(activity);
        AppUtils.startStackActivity(activity, dst, args);
    }

    /**
     * Fragment counterpart: dismisses old, then shows the fragment named by dst through this
     * activity's support fragment manager.
     */
    public void switchDialog(Fragment old, String dst, Bundle args) {
        AppUtils.dismissFragment(this, old);
        AppUtils.showFragment(getSupportFragmentManager(), this, dst, args);
    }

    /**
     * Copies the given list into a new list.
     *
     * @param array
     * @return the copied list
     */
    public List<String> makeAssetList(ArrayList<String> array) {
        // Copies element by element; a null array throws NullPointerException and an empty one
        // yields an empty list.
        List<String> sl = new ArrayList<String>();
        for (String stoken : array) {
            sl.add(stoken);
        }
        return sl;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.util.PageSourceHelper.PageSourceCallback#onPostExecute
     * (android.os.Message)
     */
    @Override
    public void onPostExecute(Message msg) {
        // PageSourceHelper calls this after processing a successful result; the message is routed
        // by handleMessage.
        handleMessage(msg);
    }
}
