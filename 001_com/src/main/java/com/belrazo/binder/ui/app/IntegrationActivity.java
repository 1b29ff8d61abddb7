/*
 * Entry point that routes an incoming intent after the internal SDK is initialised. Logged-out
 * users are sent to login with the original intent. Logged-in users go to the chat for the
 * "binder_id" extra when it resolves to a user binder, and otherwise to the timeline, which also
 * receives the original intent. The activity finishes itself on every path.
 */
package com.belrazo.binder.ui.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

public class IntegrationActivity extends AppCompatActivity {

    private static final String TAG = IntegrationActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the login check and before any navigation.
        ApplicationDelegate.getInstance().initInternalSDK();
        Intent srcIntent = super.getIntent();
        if (ApplicationDelegate.isLoggedIn()) {
            openBinderChat(srcIntent);
        } else {
            navigateToLogin(srcIntent);
        }
    }

    private void navigateToLogin(Intent srcIntent) {
        Navigator.navigateToLogin(this, srcIntent);
        super.finish();
    }

    private void openBinderChat(final Intent srcIntent) {
        final String binderId = srcIntent.getStringExtra("binder_id");
        // Only a null extra goes straight to the timeline; an empty string still triggers the
        // lookup.
        if (binderId != null) {
            BinderUtil.getUserBinderFromBinderId(binderId, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder response) {
                    // A response with an empty id counts as not found and falls back to the
                    // timeline, just as an error does.
                    if (response != null && !TextUtils.isEmpty(response.getId())) {
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(response);
                        // The chat receives an empty Bundle, and the source intent is not
                        // forwarded on this path.
                        Bundle bundle = new Bundle();
                        Navigator.navigateToChat(IntegrationActivity.this, userBinderVO, bundle);
                    } else {
                        Log.e(TAG, "Can't get UserBinder from binder id: " + binderId);
                        Navigator.navigateToTimeline(IntegrationActivity.this, srcIntent);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Can't get UserBinder from binder id: " + binderId + ", errorCode = " + errorCode + ", message = " + message);
                    Navigator.navigateToTimeline(IntegrationActivity.this, srcIntent);
                }
            });
        } else {
            Navigator.navigateToTimeline(this, srcIntent);
        }
        // finish is called as soon as the lookup starts, without waiting for its callback, which
        // later navigates using this activity as the context.
        super.finish();
    }
}
