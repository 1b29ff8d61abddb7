/*
 * Abstract presenter that adds account actions to UserPresenter's profile and branding getters:
 * subclasses register MemberListener callbacks, return the current user as a ContactProfile, and
 * send profile edits, logout, device token, verification email and similar requests, each
 * returning an int. It also binds subclasses to the request, feed and resource callback interfaces
 * it declares.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

/**
 * Subclasses send the user's requests and supply member info. Session storage, the user getters
 * and the branding lookups are inherited from UserPresenter.
 */
public abstract class MemberPresenter
        extends UserPresenter
        implements RequestCallback,
        FeedParent,
        ResourceCallback {

    /**
     * Only stores the session; no subscriptions exist until a subclass calls bind.
     */
    public MemberPresenter(BinderSession session) {

        super(session);
    }

    public abstract void addListener(MemberListener listener);

    public abstract int clearPicture();

    public abstract int logout();

    public abstract int resendVerificationEmail();

    public abstract int readCap();

    public abstract ContactProfile getCurrentUser();

    @Deprecated
    public abstract int joinInvitedGroup();

    public abstract int updateDeviceToken(String token);

    public abstract int updatePhoneNumber(String phoneNumber);

    public abstract int updateName(String firstName, String lastName);

    public abstract int updateEmail(String email);

    public abstract int updatePicture(String picturePath, String pictureMediumPath, String pictureLargePath);

}
