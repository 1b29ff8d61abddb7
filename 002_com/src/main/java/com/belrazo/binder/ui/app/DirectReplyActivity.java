/*
 * Sends the text typed into a notification's direct-reply field to the binder named in the
 * launching intent, then closes itself without showing any screen. onCreate reads the reply text
 * and "binder_id" from the intent and loads that binder through a BinderInteractor. Only once that
 * load succeeds does it create a BinderFeedsInteractor to post the message. The send callbacks and
 * the load-failure callback clean up the interactors they created and finish the activity, and the
 * success path also clears the binder's notification.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Handle the direct reply action from notification flyout.
 */
public class DirectReplyActivity extends AppCompatActivity {

    private static final String LOG_TAG = DirectReplyActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getResultsFromIntent returns null when the intent carries no remote-input results, for
        // example when the activity was started some other way; then nothing is loaded or sent.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
        if (remoteInput != null) {
            // The key "key_text_reply" must match the result key of the RemoteInput attached to
            // the notification's reply action.
            final String inputString = remoteInput.getCharSequence("key_text_reply").toString();
            final String binderId = getIntent().getStringExtra("binder_id");
            // A binder id and non-empty reply text are both required; if either is missing, no
            // interactor is created.
            if (!TextUtils.isEmpty(binderId) && !TextUtils.isEmpty(inputString)) {
                // Only the object id is set on this BinderObject, and this same object is later
                // handed to the feeds interactor.
                final BinderObject binder = new BinderObject();
                binder.setObjectId(binderId);
                final BinderInteractor binderInteractor = new BinderInteractorImpl();
                // Only the load outcomes below act; the other methods are required by the
                // interface and are left empty.
                BinderInteractor.OnBinderCallback onBinderCallback = new BinderInteractor.OnBinderCallback() {

                    @Override
                    public void onBinderUpToDate() {
                    }

                    @Override
                    public void onBinderUpToDateFailed(int errorCode, String message) {
                    }

                    @Override
                    public void onBinderMembersCreated(@Nullable List<BinderMember> members) {
                    }

                    @Override
                    public void onBinderMembersUpdated(@Nullable List<BinderMember> members) {

                    }

                    @Override
                    public void onBinderMembersDeleted(@Nullable List<BinderMember> members) {

                    }

                    @Override
                    public void onBinderThumbnailUpdated() {
                    }

                    @Override
                    public void onBinderUpdated() {
                    }

                    @Override
                    public void onBinderDeleted() {
                    }

                    @Override
                    public void onBinderMemberTyping(BinderMember binderMember, long timestamp) {

                    }

                    @Override
                    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

                    }

                    // Sending waits for a successful load; the isUpToDate flag is not checked, so
                    // the reply is sent either way.
                    @Override
                    public void onBinderLoadSuccess(boolean isUpToDate) {
                        BinderFeedsInteractor binderFeedsInteractor = new BinderFeedsInteractorImpl();
                        binderFeedsInteractor.init(binder, null);
                        // Null is passed for the three middle arguments, and the outcome of the
                        // send arrives in the callback below.
                        binderFeedsInteractor.sendTextMessage(inputString, null, null, null, new Interactor.Callback<BinderFeed>() {
                            @Override
                            public void onCompleted(BinderFeed response) {
                                // The binder's notification is removed only on success, so after a
                                // failed send it stays visible.
                                MXNotificationHelper.clearNotificationByBinderId(binderId);
                                // The feeds interactor is cleaned up first and the binder
                                // interactor second, then the activity finishes.
                                if (binderFeedsInteractor != null) {
                                    binderFeedsInteractor.cleanup();
                                }
                                if (binderInteractor != null) {
                                    binderInteractor.cleanup();
                                }
                                DirectReplyActivity.this.finish();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // On a send error the failure is logged, and the same cleanup and
                                // finish follow as on success.
                                Log.e(LOG_TAG, "Error when send direct reply message: errorCode = {}, message = {}", errorCode, message);
                                if (binderFeedsInteractor != null) {
                                    binderFeedsInteractor.cleanup();
                                }
                                if (binderInteractor != null) {
                                    binderInteractor.cleanup();
                                }
                                DirectReplyActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onBinderLoadFailed(int errorCode, String message) {
                        // The {} placeholders are filled in order by binderId, errorCode and
                        // message.
                        Log.e(LOG_TAG, "Error when load binder {}: errorCode = {}, message = {}", binderId, errorCode, message);
                        if (binderInteractor != null) {
                            binderInteractor.cleanup();
                        }
                        DirectReplyActivity.this.finish();
                    }

                    @Override
                    public void onBinderLoadError(int errorCode, String message) {
                        // No feeds interactor exists yet at load time, so only the binder
                        // interactor is cleaned up here.
                        if (binderInteractor != null) {
                            binderInteractor.cleanup();
                        }
                    }
                };
                // init must come before load so that the callback is registered when the load
                // results arrive.
                binderInteractor.init(onBinderCallback);
                binderInteractor.load(binderId, null);
            }

        }
    }
}
