/*
 * Wraps Android runtime-permission requests for one host, an activity or a fragment.
 * checkAndRequestPermissions checks the grants and either calls the listener at once or stores it
 * by request code and has the subclass launch the system prompt. The host must forward its
 * onRequestPermissionsResult here; the stored listener is then removed and called when nothing was
 * denied, and otherwise a rationale dialog appears for a permanently denied permission. Subclasses
 * supply how to request, query rationale, show the dialog and reach the activity, which
 * onPositiveButtonClicked uses to open the app's settings page.
 */
package com.belrazo.binder.ui.util.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public abstract class PermissionHelper<T> {
    /**
     * Each request code is keyed in permissionsByRequestCode below. Separate codes for the same
     * permission, such as the three that need only READ_EXTERNAL_STORAGE, keep separate listeners.
     */
    public static final int REQUEST_CODE_READ_CONTACTS = 20130;
    public static final int REQUEST_CODE_CLIP = 20140;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 20150;
    public static final int REQUEST_CODE_PICK_PHOTO = 20151;
    public static final int REQUEST_CODE_PICK_VIDEO = 20152;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 20160;
    public static final int REQUEST_CODE_TAKE_PHOTO = 20170;
    public static final int REQUEST_CODE_TAKE_VIDEO = 20171;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 20180;
    public static final int REQUEST_CODE_RECORD_AUDIO = 20190;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 20200;
    public static final int REQUEST_CODE_CAMERA = 20210;
    public static final int REQUEST_CODE_EXTERNAL_STORAGE = 20220;
    public static final int REQUEST_CODE_CALL_PHONE = 20230;
    public static final int REQUEST_CODE_READ_CALENDAR = 20240;
    public static final int REQUEST_CODE_WRITE_CALENDAR = 20250;
    public static final int REQUEST_CODE_CALENDAR = 20260;
    public static final int REQUEST_CODE_MAIN_ALL = 20270;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 20280;
    public static final int REQUEST_CODE_SCAN_DOC = 20290;

    private static final String TAG = "PermissionHelper";

    public static final String DIALOG_TAG = "permission_rationale_dialog";

    /**
     * A static table shared by all helpers that maps a request code to the permissions it asks
     * for. It is filled once in the static block and read by the request-code overload of
     * checkAndRequestPermissions.
     */
    private static final SparseArray<String[]> permissionsByRequestCode = new SparseArray<>();
    private final T host;
    /**
     * Pending listeners for this helper, keyed by request code. An entry lives from the request
     * until its result arrives, and a second request with the same code before then replaces the
     * earlier listener.
     */
    private final SparseArray<ResultListener> listeners;

    static {
        permissionsByRequestCode.put(REQUEST_CODE_READ_CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS});
        permissionsByRequestCode.put(REQUEST_CODE_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        permissionsByRequestCode.put(REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO});
        permissionsByRequestCode.put(REQUEST_CODE_READ_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionsByRequestCode.put(REQUEST_CODE_CAMERA,
                new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(REQUEST_CODE_CALL_PHONE,
                new String[]{Manifest.permission.CALL_PHONE});
        permissionsByRequestCode.put(REQUEST_CODE_READ_CALENDAR,
                new String[]{Manifest.permission.READ_CALENDAR});
        permissionsByRequestCode.put(REQUEST_CODE_WRITE_CALENDAR,
                new String[]{Manifest.permission.WRITE_CALENDAR});
        permissionsByRequestCode.put(REQUEST_CODE_GET_ACCOUNTS,
                new String[]{Manifest.permission.GET_ACCOUNTS});
        permissionsByRequestCode.put(REQUEST_CODE_PICK_PHOTO,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_PICK_VIDEO,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        // A multi-permission entry is asked in one system prompt, and all of its permissions must
        // be granted for the listener to fire; for example, CLIP needs both RECORD_AUDIO and
        // CAMERA.
        permissionsByRequestCode.put(REQUEST_CODE_CLIP,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                });
        permissionsByRequestCode.put(REQUEST_CODE_TAKE_PHOTO,
                new String[]{
                        Manifest.permission.CAMERA
                });
        permissionsByRequestCode.put(REQUEST_CODE_TAKE_VIDEO,
                new String[]{
                        Manifest.permission.CAMERA
                });
        permissionsByRequestCode.put(REQUEST_CODE_EXTERNAL_STORAGE,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_CALENDAR,
                new String[]{
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                });
        permissionsByRequestCode.put(REQUEST_CODE_MAIN_ALL,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                });
        permissionsByRequestCode.put(REQUEST_CODE_SCAN_DOC,
                new String[]{Manifest.permission.CAMERA});
    }

    public static PermissionHelper<AppCompatActivity> fromActivity(AppCompatActivity activity) {
        return new AppCompatPermissionHelper(activity);
    }

    @NonNull
    public static PermissionHelper<MXActivity> newInstance(MXActivity activity) {
        return new MXActivityPermissionHelper(activity);
    }

    @NonNull
    public static PermissionHelper<MXFragment> newInstance(MXFragment fragment) {
        return new MXFragmentPermissionHelper(fragment);
    }

    @NonNull
    public static PermissionHelper<MXListFragment> newInstance(MXListFragment fragment) {
        return new MXListFragmentPermissionHelper(fragment);
    }

    /**
     * Below Android M, runtime permissions do not exist, so this answers true without checking,
     * even for a null context. An empty perms array also yields true, because the loop never runs.
     */
    public static boolean hasPermissions(@NonNull Context context, @Size(min = 1) @NonNull String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        // Stops at the first permission that is not granted. With {CAMERA, RECORD_AUDIO} and only
        // audio granted, it returns false after checking CAMERA.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionHelper(@NonNull T host) {
        this.host = host;
        listeners = new SparseArray<>();
    }

    /**
     * Below M with a listener, this reports success at once without prompting. Otherwise it stores
     * the listener, null included, under requestCode and launches the prompt. When reached from
     * checkAndRequestPermissions it runs only on M or later, since hasPermissions returns true
     * below M.
     */
    private void requestPermissionsOrNotify(@NonNull String[] permissions, int requestCode, @Nullable ResultListener resultListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && resultListener != null) {
            resultListener.onAllPermissionsGranted(requestCode);
        } else {
            listeners.put(requestCode, resultListener);
            performRequest(requestCode, permissions);
        }
    }

    /**
     * After a denial, shouldShowRationale returns false once the user has chosen not to be asked
     * again, so false is read as a permanent denial.
     */
    private boolean isPermanentlyDenied(@NonNull String permission) {
        return !shouldShowRationale(permission);
    }

    /**
     * Looks up the permission's group label through the package manager and formats it into the
     * Permission_rationale string. If there is no activity or a lookup fails, groupName stays null
     * and is passed to the format as is.
     */
    private String getRationaleMessage(String permission) {
        String groupName = null;
        FragmentActivity activity = getActivity2();
        if (activity != null) {
            PackageManager pkg = activity.getPackageManager();
            try {
                PermissionInfo perm = pkg.getPermissionInfo(permission, 0);
                PermissionGroupInfo group = pkg.getPermissionGroupInfo(perm.group, 0);
                groupName = group.loadLabel(pkg).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        return ApplicationDelegate.getString(R.string.Permission_rationale, groupName);
    }

    /**
     * Resolves the permissions from the static table. A request code with no entry does nothing,
     * and the listener is never called.
     */
    public void checkAndRequestPermissions(@NonNull Context context, int requestCode, @Nullable ResultListener resultListener) {
        String[] permissions = permissionsByRequestCode.get(requestCode);
        if (permissions != null) {
            checkAndRequestPermissions(context, permissions, requestCode, resultListener);
        }
    }

    /**
     * If everything is already granted, the listener is called synchronously with requestCode.
     * Otherwise the answer comes later through onRequestPermissionsResult, which the host must
     * forward.
     */
    public void checkAndRequestPermissions(@NonNull Context context, @NonNull String[] permissions, int requestCode, @Nullable ResultListener resultListener) {
        if (hasPermissions(context, permissions)) {
            if (resultListener != null) {
                resultListener.onAllPermissionsGranted(requestCode);
            }
        } else {
            requestPermissionsOrNotify(permissions, requestCode, resultListener);
        }
    }

    /**
     * Results for codes with no stored listener are ignored, such as those from requests this
     * helper did not make.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String deniedPermission = null;
        int idx = listeners.indexOfKey(requestCode);
        if (listeners.indexOfKey(requestCode) < 0) return;
        ResultListener resultListener = listeners.valueAt(idx);
        // The listener is removed before it is called, so each request notifies at most once and a
        // repeated result for the same code is dropped.
        listeners.removeAt(idx);
        // Only the first denied entry counts; for example, results {GRANTED, DENIED} for {CAMERA,
        // RECORD_AUDIO} pick RECORD_AUDIO. An empty grantResults leaves deniedPermission null,
        // which takes the granted branch below.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermission = permissions[i];
                break;
            }
        }

        // On a denial the listener is never called, so it hears only of full success.
        if (!TextUtils.isEmpty(deniedPermission)) {
            // Only explain when the system will no longer show its own prompt
            if (isPermanentlyDenied(deniedPermission)) {
                showRationale(getRationaleMessage(deniedPermission));
            }
        } else {
            if (resultListener != null) {
                resultListener.onAllPermissionsGranted(requestCode);
            }
        }
    }

    /**
     * Needs an activity to start the settings screen, and returns without effect when getActivity2
     * yields null, as for a detached fragment.
     */
    public void onPositiveButtonClicked() {
        FragmentActivity activity = getActivity2();

        if (activity == null) {
            return;
        }

        // Open the app's system settings page so the user can grant permissions there
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The result comes back to the activity's onActivityResult under request code 2012, not to
        // this helper.
        activity.startActivityForResult(intent, 2012);
    }

    @NonNull
    T getHost() {
        return host;
    }

    /**
     * Launches the system prompt. The result is delivered to the host, which must pass it to
     * onRequestPermissionsResult.
     */
    abstract void performRequest(int requestCode, @NonNull String[] permissions);

    abstract boolean shouldShowRationale(@NonNull String permission);

    abstract void showRationale(@NonNull String message);

    /**
     * Returns the activity behind the host, or null for a fragment that is not attached. It
     * supplies the package manager and starts the settings intent.
     */
    abstract FragmentActivity getActivity2();

    /**
     * The listener receives the request code, so one listener can serve several requests.
     */
    public interface ResultListener {
        void onAllPermissionsGranted(int requestCode);
    }
}
