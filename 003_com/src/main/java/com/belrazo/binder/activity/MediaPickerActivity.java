/*
 * Base activity that starts photo, video and image pickers or the camera under fixed request
 * codes, then turns their results into callbacks. Every onActivityResult posts an
 * ActivityResultEvent on the EventBus; successful results then go to PageSourceHelper and
 * cancellations to onActionCancelled. As a PageSourceHelper.PageSourceCallback it receives
 * messages in onPostExecute, and dispatchMessage routes completed ones by arg1 to overridable
 * hooks such as onTakePhoto and onPickPhotos. Starting the camera locks the screen orientation,
 * and those hooks or the cancel path unlock it. The resumed and inBackground flags follow onResume
 * and onPause, and events queued with addPendingEvent are replayed on each resume.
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

import com.belrazo.binder.EventBus;
import com.belrazo.binder.g.ActivityResultEvent;
import com.belrazo.binder.media.MediaProcessTask.MediaInfo;
import com.belrazo.binder.media.MediaProcessTask.PhotoInfo;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends DialogStackActivity
        implements PageSourceHelper.PageSourceCallback {
    private static final String logTag = MediaPickerActivity.class.getSimpleName();

    public static final String ACTION_NETWORK_INDICATION =
            "belrazo.intent.action.NETWORK_INDICATION";
    public static final String EXTRA_NETWORK_CONNECTED = "network_connected";
    public static final String EXTRA_CLICKED_MENU_ID = "clickedMenuId";
    public static final String EXTRA_PHOTO_TAKEN_PATH = "PhotoTakenPath";

    /**
     * Request codes passed to the picker and camera launchers and seen again in onActivityResult
     * and onActionCancelled. Only TAKE_PHOTO and TAKE_VIDEO get special cancel handling.
     */
    public static final int REQUEST_CODE_GET_CLICKED_ITEM = 1;
    public static final int REQUEST_CODE_PICK_PHOTO = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 3;
    public static final int REQUEST_CODE_CROP_FROM_CAMERA = 4;
    public static final int REQUEST_CODE_PICK_VIDEOS = 5;
    public static final int REQUEST_CODE_TAKE_VIDEO = 6;
    public static final int REQUEST_CODE_PICK_PHOTOS = 7;
    public static final int REQUEST_CODE_INSERT_PICTURE = 8;
    public static final int REQUEST_CODE_OPEN_IN = 9;


    /**
     * MSG_BASE is 0, so the three messages are 1, 2 and 3; dispatchMessage acts only on
     * MSG_PROCESS_BITMAP_COMPLETED (2) and ignores the rest.
     */
    public static final int
            MSG_BASE = 0, MSG_PROCESS_BITMAP = MSG_BASE + 1, MSG_PROCESS_BITMAP_COMPLETED =
            MSG_BASE + 2, MSG_RECORD_COMPLETED = MSG_BASE + 3;


    /**
     * Set in onPause and cleared in onResume; isRunningInBackground reports it.
     */
    private boolean inBackground;
    /**
     * Events held until the next onResume, when processPendingEvents hands each to onHandleEvent
     * in insertion order and then empties the list.
     */
    private ArrayList<Object> pendingEvents = new ArrayList<Object>();

    protected void onTakeVideo(MediaInfo file) {
        // TODO: Add your code for take video operation
        AndroidUtils.lockOrientation(false, this);
    }

    /**
     * Any broadcast it receives is treated as an action bar back click, which by default runs
     * onBackPressed; it is unregistered in onPause.
     */
    private BroadcastReceiver backButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActionBarBackButtonClicked();
        }
    };

    /**
     * False until the first onResume, so isPaused returns true before the activity has ever
     * resumed.
     */
    private boolean resumed;

    /**
     * Check if the current page is in resumed state.
     */
    public boolean isMyResumed() {
        return resumed;
    }

    /**
     * Check if the current page is in paused
     */
    public boolean isPaused() {
        return !resumed;
    }

    protected void onPickVideos(MediaInfo file) {
        // TODO: Add your code for pick videos operation
    }

    @Override
    protected void onDestroy() {
        // Notifies ProgressHud that this context is being destroyed before the superclass's
        // onDestroy runs.
        ProgressHud.onContextDestroyed(this);
        super.onDestroy();
    }

    protected void onActionBarBackButtonClicked() {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        inBackground = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backButtonReceiver);
    }

    protected boolean isRunningInBackground() {
        return inBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        inBackground = false;
        // Runs after both flags are updated, so handlers see the activity as resumed and not in
        // the background.
        processPendingEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Posted for every result, whatever its request or result code, before the local handling
        // below.
        ActivityResultEvent activityResult = new ActivityResultEvent();
        activityResult.requestCode = requestCode;
        activityResult.resultCode = resultCode;
        activityResult.data = data;
        EventBus.getInstance().post(activityResult);

        Log.d(logTag, "onActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Result codes other than RESULT_OK and RESULT_CANCELED, for example RESULT_FIRST_USER,
        // only reach the event bus.
        if (resultCode == RESULT_OK) {
            PageSourceHelper.onActivityResult(this.getApplicationContext(), this, requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            onActionCancelled(requestCode);
        }
    }

    protected void onActionCancelled(int requestCode) {
        Log.d(logTag, "onActionCancelled requestCode=" + requestCode);
        // Only the camera requests locked the orientation, so only they need unlocking on cancel;
        // a cancelled picker needs nothing.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            onCancelTakePhoto();
        } else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
            AndroidUtils.lockOrientation(false, this);
        }
    }


    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROCESS_BITMAP_COMPLETED:
                // arg1 here uses its own numbering, not the REQUEST_CODE constants: 1 take photo,
                // 2 pick photos, 4 pick videos, 5 take video, 6 attach photo, 7 insert picture. 3
                // and any other value are ignored. msg.obj must be the matching type: a List of
                // PhotoInfo for 2, otherwise a single PhotoInfo or MediaInfo. A mismatched single
                // object throws ClassCastException.
                if (msg.arg1 == 4) {
                    onPickVideos((MediaInfo) msg.obj);
                } else if (msg.arg1 == 5) {
                    onTakeVideo((MediaInfo) msg.obj);
                } else if (msg.arg1 == 1) {
                    onTakePhoto((PhotoInfo) msg.obj);
                } else if (msg.arg1 == 2) {
                    onPickPhotos((List<PhotoInfo>) msg.obj);
                } else if (msg.arg1 == 6) {
                    onAttachPhoto((PhotoInfo) msg.obj);
                } else if (msg.arg1 == 7) {
                    onInsertPicture((PhotoInfo) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    protected void onInsertPicture(PhotoInfo file) {
        // TODO: Add your code to insert picture to the note
    }

    private void onAttachPhoto(PhotoInfo file) {
        // TODO: Add your code to open a file from another app
    }

    public void pickVideos() {
        MediaUtil.startVideoPicker(this, REQUEST_CODE_PICK_VIDEOS);
    }

    public void openDesktops() {
        // TODO: Add your code to open desktops for picking
    }

    protected void onPickPhotos(List<PhotoInfo> files) {
        // TODO: Add your code for pick photos operation
        AndroidUtils.lockOrientation(false, this);
    }

    public void takePhoto() {
        Log.d(logTag, "takePhoto()");
        // Stays locked until onTakePhoto or onCancelTakePhoto unlocks it.
        AndroidUtils.lockOrientation(true, this);
        CameraUtils.takePhoto(this, REQUEST_CODE_TAKE_PHOTO);
    }

    public void takeVideo() {
        Log.d(logTag, "takeVideo()");
        // Stays locked until onTakeVideo, or onActionCancelled for REQUEST_CODE_TAKE_VIDEO,
        // unlocks it.
        AndroidUtils.lockOrientation(true, this);
        CameraUtils.recordVideo(this, REQUEST_CODE_TAKE_VIDEO);
    }

    public void addBlankPage() {
        // TODO: Add your code to add a blank page
    }

    protected void onTakePhoto(PhotoInfo file) {
        // TODO: Add your code for take photo operation
        AndroidUtils.lockOrientation(false, this);
    }

    protected void onCancelTakePhoto() {
        AndroidUtils.lockOrientation(false, this);
    }

    public void pickPhotos(boolean multiple) {
        Log.d(logTag, "pickPhotos()");
        // Single and multiple picks use different request codes, so onActivityResult can tell them
        // apart.
        if (multiple) {
            MediaUtil.startMultiImagePicker(this, REQUEST_CODE_PICK_PHOTOS);
        } else {
            MediaUtil.startImagePicker(this, REQUEST_CODE_PICK_PHOTO);
        }
    }

    public void selectPicture() {
        // Same single-image picker as pickPhotos(false), but under REQUEST_CODE_INSERT_PICTURE.
        MediaUtil.startImagePicker(this, REQUEST_CODE_INSERT_PICTURE);
    }

    protected void addPendingEvent(Object object) {
        // No state check: the caller decides when to queue, and the event waits until the next
        // onResume.
        pendingEvents.add(object);
    }

    protected void processPendingEvents() {
        // onHandleEvent must not call addPendingEvent, since adding to the list while it is
        // iterated throws ConcurrentModificationException.
        for (Object o : pendingEvents) {
            onHandleEvent(o);
        }
        pendingEvents.clear();
    }

    // Handle queued pending events in this method
    protected void onHandleEvent(Object o) {

    }

    public void switchDialog(Fragment currentFragment, String fragmentName, Bundle bundle) {
        // Dismisses the current fragment first, then shows the fragment named by fragmentName with
        // bundle.
        AppUtils.dismissFragment(this, currentFragment);
        AppUtils.showFragment(getSupportFragmentManager(), this, fragmentName, bundle);
    }

    public static void switchDialog(Activity activity, Class<? extends MXStackActivity> activityClazz, Bundle bundle) {
        // Finishes the calling activity, then starts activityClazz as a stack activity with
        // bundle.
        AppUtils.finishActivity(activity);
        // open target activity
        AppUtils.startStackActivity(activity, activityClazz, bundle);
    }

    public List<String> makeAssetList(ArrayList<String> assets) {
        // Copies into a new list so the result is separate from the input; an empty input gives an
        // empty list, and a null input throws NullPointerException.
        List<String> array_assets = new ArrayList<String>();
        for (String url : assets) {
            array_assets.add(url);
        }
        return array_assets;
    }

    @Override
    public void onPostExecute(Message msg) {
        // PageSourceCallback entry point; every message goes through dispatchMessage.
        dispatchMessage(msg);
    }
}
