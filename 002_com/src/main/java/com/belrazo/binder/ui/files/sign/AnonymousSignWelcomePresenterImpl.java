/*
 * Drives an anonymous signing welcome screen by turning a link's token into binder, signature and
 * assigner data for an attached view. `initialize` must run before `onViewCreate`, because
 * `onViewCreate` calls `readViewBinder`, which uses the `token` parsed there, and
 * `querySignatureFile` sends the parsed `sequence`. Every result arrives through asynchronous
 * callbacks and is pushed to `view`, and most callbacks check it for null first. Most view-backed
 * actions follow the same pattern: show progress, call an interactor, then open a binder or show
 * an error. The shared `interactor` field lives from `initialize` until `cleanup` and is used only
 * by `acceptBinder`.
 */
package com.belrazo.binder.ui.files.sign;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.util.ViewTokenHelper;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AnonymousSignWelcomePresenterImpl implements AnonymousSignWelcomePresenter {
    private static final String TAG = AnonymousSignWelcomePresenterImpl.class.getSimpleName();

    /**
     * Holds the value of the `token` query parameter from `initialize`, or null if the URI has
     * none; `readViewBinder` sends it as is.
     */
    private String token;

    /**
     * Stays 0 unless the URI carries a non-empty `sequence` parameter.
     */
    private long sequence;

    private AnonymousSignWelcomeView view;

    /**
     * Created in `initialize` and set to null by `cleanup`, so `acceptBinder` does nothing before
     * `initialize` or after `cleanup`.
     */
    private UserBindersInteractorImpl interactor;

    @Override
    public void querySignatureFile(String viewBinderId) {
        ViewTokenHelper.querySignatureInfo(viewBinderId, sequence,
                new Interactor.Callback<Map<String, String>>() {
                    @Override
                    public void onCompleted(Map<String, String> response) {
                        if (response != null) {
                            // A response without `signature_id` is reported as an error with an
                            // empty message rather than passed on.
                            if (!response.containsKey("signature_id")) {
                                if (view != null) {
                                    view.showError("");
                                }
                                return;
                            }
                            String signatureId = response.get("signature_id");
                            SignatureFile signatureFile = new SignatureFile();
                            signatureFile.setId(signatureId);
                            signatureFile.setObjectId(viewBinderId);
                            if (view != null) {
                                view.setSignatureFile(signatureFile);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(message);
                        }
                    }
                }
        );
    }

    @Override
    public void fetchAnonymousUser(String viewBinderId) {
        ViewTokenHelper.fetchAnonymousUser(viewBinderId,
                new Interactor.Callback<BinderMember>() {
                    @Override
                    public void onCompleted(BinderMember response) {
                        if (response != null && view != null) {
                            view.setAssigner(response);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(message);
                        }
                    }
                }
        );
    }

    @Override
    public void initialize(String uri) {
        interactor = new UserBindersInteractorImpl();
        Uri parseUri = Uri.parse(uri);
        token = parseUri.getQueryParameter("token");
        if (!TextUtils.isEmpty(parseUri.getQueryParameter("sequence"))) {
            sequence = Long.parseLong(parseUri.getQueryParameter("sequence"));
        }
    }

    @Override
    public void unloadViewBinder(String viewBinderId) {

    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(AnonymousSignWelcomeView view) {
        this.view = view;
        if (this.view != null) {
            this.view.showProgress();
        }
        readViewBinder();
    }

    /**
     * Counts consecutive failures of `readViewBinder`; the success path sets it back to zero when
     * a view is attached.
     */
    private int retryCount = 0;

    private void readViewBinder() {
        // Each key in the response is handled independently: `access_board_id` goes straight to
        // the view, and `original_board_id` is first resolved to a `UserBinder`.
        ViewTokenHelper.readViewBinder(token, new Interactor.Callback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> response) {
                if (response.containsKey("access_board_id")) {
                    String accessBinderId = response.get("access_board_id");
                    if (view != null) {
                        view.setAccessBinderId(accessBinderId);
                    }
                }
                if (response.containsKey("original_board_id")) {
                    String originBinderId = response.get("original_board_id");
                    // This lookup is asynchronous, so the progress indicator below may be hidden
                    // before the origin binder reaches the view; a failed lookup is only logged.
                    BinderUtil.getUserBinderFromBinderId(originBinderId, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder response) {
                            if (response != null && view != null) {
                                view.setOrginBinder(response);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("getUserBinderFromBinderId", "errorCode==" + errorCode + " message==" + message);
                        }
                    });
                }
                if (view != null) {
                    view.hideProgress();
                    retryCount = 0;
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "errorCode==" + errorCode + " message==" + message);
                retryCount++;
                // Retry up to five times, one second apart
                if (retryCount <= 5) {
                    // The no-argument `Handler` attaches to the calling thread's `Looper`, so this
                    // callback must run on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readViewBinder();
                        }
                    }, 1000);
                } else {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(message);
                    }
                }
            }
        });
    }


    @Override
    public void onViewDestroy() {

    }

    @Override
    public void checkExistOneByOneBinder(BinderMember binderMember) {
        // This local variable hides the `interactor` field, and a fresh instance is made on every
        // call.
        UserBindersInteractor interactor = new UserBindersInteractorImpl();
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        InviteesVO inviteesVO = new InviteesVO();
        List<String> userids = new ArrayList<>();
        if (StringUtils.isNotEmpty(myUserId)) {
            userids.add(myUserId);
        }
        if (StringUtils.isNotEmpty(binderMember.getUserId())) {
            userids.add(binderMember.getUserId());
        }
        inviteesVO.setUserIds(userids);
        interactor.retrieveConversations(inviteesVO, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                if (response != null && !response.isEmpty()) {
                    UserBinder binder = response.get(0);
                    if (binder.getStatus() == 10) {
                        if (view != null) {
                            view.showAcceptBinderDialog(binder);
                        }
                    } else {
                        if (view != null) {
                            view.openBinder(binder);
                        }
                    }
                } else {
                    view.showCreateBinderDialog();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    @Override
    public void copyFileToBinder(String viewBinderId, UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }
        if (view != null) {
            view.openBinder(userBinder);
        }

    }

    @Override
    public void createOneByOneBinder(String viewBinderId, InviteesVO inviteesVO) {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        final String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> userIds = inviteesVO.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        boolean containMyself = false;
        for (String useId : userIds) {
            if (useId.equals(myUserId)) {
                containMyself = true;
                break;
            }
        }
        if (!containMyself) {
            userIds.add(myUserId);
        }
        // For example, `["me"]` stays at size 1 and returns here, while `["other"]` becomes
        // `["other", "me"]` and continues.
        if (userIds.size() <= 1) {
            Log.e(TAG, "Error startPrivateChat emails is less than one");
            return;
        }

        if (inviteesVO == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        UserBindersInteractorImpl userBindersInteractor = new UserBindersInteractorImpl();

        userBindersInteractor.startConversation(inviteesVO, new Interactor.Callback<UserBinder>() {
            // On success, the newly started binder is opened before progress is hidden; errors
            // only hide progress.
            @Override
            public void onCompleted(UserBinder response) {
                if (view != null) {
                    view.openBinder(response);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void acceptBinder(UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }

        if (interactor != null) {
            interactor.acceptBinder(userBinder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.openBinder(userBinder);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void logoutConfirmed() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        view.showProgress();
        MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            interactor.logout(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.showLoginView();
                    }
                    // Runs whether or not a view is still attached.
                    MyProfileInteractorImpl.getInstance().release();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
