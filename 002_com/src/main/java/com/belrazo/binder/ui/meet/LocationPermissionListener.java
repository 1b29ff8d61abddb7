/*
 * Continues autoShareLoction once permission is granted. It shows progress on an MvpView host,
 * fetches the application's location service factory and asks that factory's provider for the
 * current location. A LocationCallback bound to this listener takes the answer and reaches the
 * helper and host fragment through the shareFileHelper field.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.LocationServiceFactory;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

class LocationPermissionListener implements PermissionHelper.ResultListener {
    final ShareFileHelper shareFileHelper;
    final Context context;

    LocationPermissionListener(ShareFileHelper fileHelper, Context context) {
        shareFileHelper = fileHelper;
        this.context = context;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        if (shareFileHelper.hostFragment instanceof MvpView)
            ((MvpView) shareFileHelper.hostFragment).showProgress();
        LocationServiceFactory factory = ApplicationDelegate.getInstance().getLocationServiceFactory();
        // Without a location service factory, no lookup is made and the progress is hidden again.
        if (factory == null) {
            if (shareFileHelper.hostFragment instanceof MvpView)
                ((MvpView) shareFileHelper.hostFragment).hideProgress();
            return;
        }

        // The context captured when the listener was built is used here, not one read again from
        // the fragment.
        factory.getLocationProvider().getCurrentLocation(context, new LocationCallback(this));

    }
}
