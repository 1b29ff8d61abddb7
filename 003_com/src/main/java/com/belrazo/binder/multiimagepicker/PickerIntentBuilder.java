/*
 * Wraps an Intent to read and write the picker's extras: a list of image paths and an
 * original-size flag. The same keys serve both directions. A caller can build the launch intent,
 * then wrap the returned result intent to read the selection.
 */
package com.belrazo.binder.multiimagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class PickerIntentBuilder {

    public static final String TAG = PickerIntentBuilder.class.getSimpleName();

    private Intent intent;

    public PickerIntentBuilder(Context context, Class<?> activityClass) {
        this.intent = new Intent(context, activityClass);
    }

    public PickerIntentBuilder(Intent intent) {
        this.intent = intent;
    }

    public PickerIntentBuilder(Context context) {
        // Targets MultiImagePickerActivity by default.
        this(context, MultiImagePickerActivity.class);
    }

    public Intent getIntent() {
        return intent;
    }

    public void setPathList(ArrayList<String> pathList) {
        intent.putStringArrayListExtra("key_path_list", pathList);
    }

    public ArrayList<String> getPathList() {
        return intent.getStringArrayListExtra("key_path_list");
    }

    public boolean isOriginalSize() {
        // Returns false when the extra is absent, as when the picker had no checkbox.
        return intent.getBooleanExtra("key_original_size", false);
    }

    public void setOriginalSize(boolean originalSize) {
        intent.putExtra("key_original_size", originalSize);
    }

    public void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void startForResult(Fragment fragment, int requestCode) {
        // A null fragment is ignored and no activity is started.
        if (fragment == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

}
