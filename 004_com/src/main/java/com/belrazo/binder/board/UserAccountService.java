package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.proto.Protocol;

/**
 * The account of the signed-in user: its name, phone, picture and email, logout, group joining
 * and the replies of those requests. {@link UserAccountController} is the one implementation,
 * created by {@link BinderClient#createNotificationHandler()}.
 */
public abstract class UserAccountService implements ResponseCallback, ObjectListener, ProgressListener {

    protected BinderClient sdk = null;
    /**
     * The session of the signed-in user, read when the listener is set; null before that or when
     * no user is signed in.
     */
    protected BoardSnapshot currentUser = null;
    /**
     * Receives the changes of the user object.
     */
    protected ObjectListener eventHandler = null;

    public UserAccountService(BinderClient sdk) {
        this.sdk = sdk;
    }

    /**
     * Sets who receives the user's changes and reads the current session of the user.
     */
    public void setObjectListener(ObjectListener listener) {
        this.eventHandler = listener;
        if (sdk != null) {
            this.currentUser = sdk.getSession().getCurrentSession();
        }
    }

    public void release() {
        this.eventHandler = null;
        this.currentUser = null;
    }

    public abstract void setListener(TodoSyncCallback listener);

    public abstract String request(String name, String end_time, Object callback);

    public abstract Protocol.Resource getResourceBySequence(long sequence);

    public abstract Protocol.Resource getResourceById(String id);

    public abstract Protocol.Resource getResourceByLocalId(long localId);

    public abstract int updateUserName(String firstName, String lastName);

    public abstract int updateUserPhone(String phoneNumber);

    public abstract int updateUserPicture(String path, String path2x, String path4x);

    public abstract int clearUserPicture();

    public abstract int logout();

    public abstract int updateEmail(String email);

    public abstract int resendVerifyEmail();

    public abstract int joinGroup();
}
