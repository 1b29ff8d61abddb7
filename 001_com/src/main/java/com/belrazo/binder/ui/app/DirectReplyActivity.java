/*
 * Handles a reply typed into a notification's inline reply field without showing a screen of its
 * own. It reads the text under "key_text_reply" from the RemoteInput results and the target id
 * from the "binder_id" extra, then loads that binder. Once loading succeeds, it sends the text as
 * a message through a feeds interactor bound to a stub binder that carries only the id. On success
 * the binder's notifications are cleared, and on send or load failure the error is logged. In
 * those three outcomes the activity finishes.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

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

public class DirectReplyActivity extends AppCompatActivity {

    private static final String TAG = DirectReplyActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the launching intent carries no RemoteInput results; then nothing is
        // sent and finish is not called here.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
        if (remoteInput != null) {
            // toString is called on the result directly, so the results bundle is expected to
            // contain the key_text_reply entry.
            final String inputString = remoteInput.getCharSequence("key_text_reply").toString();
            final String binderId = getIntent().getStringExtra("binder_id");
            // An empty id or an empty reply skips all work, so a reply of "" is never sent.
            if (!TextUtils.isEmpty(binderId) && !TextUtils.isEmpty(inputString)) {
                final BinderObject binder = new BinderObject();
                binder.setObjectId(binderId);

                final BinderInteractor binderInteractor = new BinderInteractorImpl();
                // Only the load success and load failure callbacks act; the remaining callbacks
                // are left empty.
                binderInteractor.init(new BinderInteractor.OnBinderCallback() {
                    @Override
                    public void onBinderUpToDate() {
                    }

                    @Override
                    public void onBinderUpToDateFailed(int errorCode, String reason) {
                    }

                    @Override
                    public void onBinderLoadSuccess(boolean isUpToDate) {
                        // The feeds interactor is created only after the load succeeds. It is
                        // initialised with the id-only stub binder from the outer scope, not with
                        // a loaded copy.
                        final BinderFeedsInteractor binderFeedsInteractor = new BinderFeedsInteractorImpl();
                        binderFeedsInteractor.init(binder, null);
                        binderFeedsInteractor.sendTextMessage(inputString, null, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                // Clears the notifications tied to this binder id before the
                                // activity closes.
                                MXNotificationHelper.clearNotificationByBinderId(binderId);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "Error when send direct reply message: errorCode = {}, message = {}", errorCode, message);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onBinderLoadFailed(int errorCode, String reason) {
                        Log.e(TAG, "Error when load binder {}: errorCode = {}, message = {}", binderId, errorCode, reason);
                        finish();
                    }

                    @Override
                    public void onBinderLoadError(int errorCode, String message) {
                    }

                    @Override
                    public void onBinderMemberTyping(BinderMember member, long timestamp) {
                    }

                    @Override
                    public void onBinderDeleted() {
                    }

                    @Override
                    public void onBinderUpdated() {
                    }

                    @Override
                    public void onBinderThumbnailUpdated() {
                    }

                    @Override
                    public void onBinderMembersCreated(List<BinderMember> members) {
                    }

                    @Override
                    public void onBinderMembersUpdated(List<BinderMember> members) {
                    }

                    @Override
                    public void onBinderMembersDeleted(List<BinderMember> members) {
                    }
                });
                // Loading starts only after init has registered the callback, so the callback is
                // in place when the load results arrive.
                binderInteractor.load(binderId, null);
            }
        }
    }
}
