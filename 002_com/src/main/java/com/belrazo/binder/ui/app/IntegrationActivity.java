/*
 * Routes an incoming launch intent to the right screen and then finishes itself. After
 * initialising the internal SDK, onCreate picks one of three routes. An e-sign URI shows the
 * anonymous sign welcome screen, a logged-in user goes to a binder's chat or the timeline, and
 * anyone else goes to login. The e-sign check comes first, so it applies whether or not a user is
 * logged in. Every route passes the original intent or its data along.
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
import com.belrazo.binder.ui.files.sign.AnonymousSignWelcomeFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

/**
 * Load the context before authenticate
 */
public class IntegrationActivity extends AppCompatActivity {

    private static final String LOG_TAG = IntegrationActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationDelegate.getInstance().initInternalSDK();

        Intent intent = super.getIntent();
        MXSchemeHandler.URIAction uriAction = MXSchemeHandler.getUriAction(intent);
        if (uriAction == MXSchemeHandler.URIAction.ESIGN) {
            showSignWelcome(intent);
        } else if (ApplicationDelegate.isLoggedIn()) {
            openBinderChat(intent);
        } else {
            openLogin(intent);
        }
    }

    private void openLogin(Intent srcIntent) {
        // The source intent is forwarded so the login flow gets the original launch data.
        Navigator.navigateToLogin(this, srcIntent);
        super.finish();
    }


    private void showSignWelcome(Intent srcIntent) {
        if (ApplicationDelegate.getTopActivity() != null && ApplicationDelegate.getTopActivity() instanceof PagerActivity) {
            // Close PagerActivity if it is the top activity.
            ApplicationDelegate.getTopActivity().finish();
        }
        Bundle arguments = new Bundle();
        // The intent's full data URI string is passed to the welcome fragment under the key
        // "key_view_token".
        arguments.putString("key_view_token", srcIntent.getDataString());

        UIDevice.showAdaptiveUI(this, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                AnonymousSignWelcomeFragment.class.getName(), arguments, null);
        super.finish();
    }

    private void openBinderChat(Intent srcIntent) {
        String binderId = srcIntent.getStringExtra("binder_id");
        if (null != binderId) {
            // The chat is opened from the lookup callback. A null binder, an empty id, a status of
            // 10 or a lookup error each fall back to the timeline.
            BinderUtil.getUserBinderFromBinderId(binderId, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    if (userBinder != null && !TextUtils.isEmpty(userBinder.getId()) && userBinder.getStatus() != 10) {
                        UserBinderVO vo = new UserBinderVO();
                        vo.copyFrom(userBinder);

                        Bundle arguments = new Bundle();
                        String feedSquence = srcIntent.getStringExtra("feed_sequence");
                        Log.i(LOG_TAG, "feedSquence=" + feedSquence);

                        // The "feed_sequence" extra arrives as a string and is stored as a long
                        // together with type "feed", so "42" becomes 42L. A non-numeric value
                        // makes Long.parseLong throw NumberFormatException.
                        if (!TextUtils.isEmpty(feedSquence)) {
                            arguments.putLong("feed_sequence", Long.parseLong(feedSquence));
                            arguments.putString("type", "feed");
                        }
                        Navigator.navigateToChat(IntegrationActivity.this, vo, arguments);
                    } else {
                        Log.e(LOG_TAG, "Can't get UserBinder from binder id: " + binderId);
                        Navigator.navigateToTimeline(IntegrationActivity.this, srcIntent);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "Can't get UserBinder from binder id: " + binderId + ", errorCode = " + errorCode + ", message = " + errorMessage);
                    Navigator.navigateToTimeline(IntegrationActivity.this, srcIntent);
                }
            });
        } else {
            // Without a binder id, the timeline is opened directly with the source intent.
            Navigator.navigateToTimeline(this, srcIntent);
        }

        // finish is called right after the lookup is started, on both branches of this method; the
        // callback still uses this activity as its navigation context.
        super.finish();
    }
}
