/*
 * Wraps runtime permission requests for activities and fragments and forwards the results to an
 * optional PermissionRationalChecker. Each checkAndRequestPermissions overload first calls
 * AndroidUtils.checkSelfPermission and makes a system request only when that call returns true.
 * The caller then receives the outcome in its own result callback and passes it to
 * onRequestPermissionsResult here.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.app.PermissionRationalChecker;

public class PermissionHelper {
    private PermissionRationalChecker rationalChecker;
    public PermissionHelper(PermissionRationalChecker rationalChecker){
        this.rationalChecker = rationalChecker;
    }

    /**
     * Returns false when a request was sent, so the caller should wait for the result callback;
     * true means no request was made.
     */
    public boolean checkAndRequestPermissions(@NonNull Activity activity,@NonNull String permissions[],int requestCode){
        if(AndroidUtils.checkSelfPermission(activity,permissions)){
            ActivityCompat.requestPermissions(activity,permissions,requestCode);
            return false;
        }else {
            return true;
        }
    }

    /**
     * Follows the activity overload's rule, but requests through the fragment so the fragment's
     * own callback receives the result.
     */
    public boolean checkAndRequestPermissions(@NonNull Fragment fragment,@NonNull String permissions[],int requestCode){
        if(AndroidUtils.checkSelfPermission(fragment.getContext(),permissions)){
            fragment.requestPermissions(permissions,requestCode);
            return false;
        }else {
            return true;
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Yields true only when a checker was supplied and it returns true for these results.
        if(rationalChecker!=null&&rationalChecker.checkAndShowRequestPermissionRationale(permissions,grantResults)){
            return true;
        }
        return false;
    }
}
