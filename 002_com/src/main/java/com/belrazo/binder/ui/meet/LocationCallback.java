/*
 * Takes the result of a current-location lookup and feeds a success back into ShareFileHelper as
 * though a location picker had returned. Both outcomes hide the progress indicator that
 * LocationPermissionListener showed on an MvpView host. On success the place goes into an empty
 * intent as the serializable extra "place"; on error the details are only logged.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.location.MXPlace;
import com.belrazo.util.Log;

class LocationCallback implements Interactor.Callback<MXPlace> {
    final LocationPermissionListener listener;

    LocationCallback(LocationPermissionListener locationPermissionListener) {
        listener = locationPermissionListener;
    }

    @Override
    public void onCompleted(MXPlace place) {
        if (listener.shareFileHelper.hostFragment instanceof MvpView)
            ((MvpView) listener.shareFileHelper.hostFragment).hideProgress();

        // Hand the current place over as a location result
        Intent newIntent = new Intent();
        Bundle bbundle = new Bundle();
        bbundle.putSerializable("place", place);
        newIntent.putExtras(bbundle);

        // No case in onActivityResult matches REQUEST_GET_LOCATION, so this intent goes straight
        // on to PageSourceHelper with the helper's page-source callback.
        listener.shareFileHelper.onActivityResult(ShareFileHelper.REQUEST_GET_LOCATION, Activity.RESULT_OK, newIntent);


    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ShareFileHelper.LOG_TAG, "errorCode:" + errorCode + ", message:" + message);
        if (listener.shareFileHelper.hostFragment instanceof MvpView)
            ((MvpView) listener.shareFileHelper.hostFragment).hideProgress();

    }
}
