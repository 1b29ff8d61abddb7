package com.belrazo.binder.ui.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the request intent of the photo picker (MultiImagePickerActivity) and reads the chosen
 * paths back from its result intent; the same keys serve both.
 */
public class ChoosePhotosActivityIntentWrapper {

    static final String KEY_PATH_LIST = "key_path_list";
    static final String KEY_ORIGINAL_SIZE = "key_original_size";

    private final Intent intent;

    public ChoosePhotosActivityIntentWrapper(Context context) {
        this.intent = new Intent(context, MultiImagePickerActivity.class);
    }

    /**
     * Wraps a result intent to read the chosen paths.
     */
    public ChoosePhotosActivityIntentWrapper(Intent intent) {
        this.intent = intent;
    }

    public void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void startActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    void setAssetPathList(ArrayList<String> pathList) {
        intent.putStringArrayListExtra(KEY_PATH_LIST, pathList);
    }

    /**
     * @return the chosen paths, empty when there are none
     */
    public List<String> getAssetPathList() {
        List<String> pathList = intent.getStringArrayListExtra(KEY_PATH_LIST);
        return pathList == null ? new ArrayList<String>() : pathList;
    }

    /**
     * @return whether the photos are to be sent in their original size
     */
    public boolean isOriginalSize() {
        return intent.getBooleanExtra(KEY_ORIGINAL_SIZE, false);
    }

    public Intent getIntent() {
        return intent;
    }
}
