package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

/**
 * Subclasses supply counts and member info. Session storage, the user getters and the branding
 * lookups are inherited from UserPresenter.
 */
public abstract class MemberPresenter
        extends UserPresenter
        implements RequestCallback,
        FeedParent,
        ResourceCallback {

    public MemberPresenter(BinderSession session) {

        super(session);
    }

    public abstract void addListener(MemberListener listener);

    public abstract int getTotalCount();

    public abstract int getActiveCount();

    public abstract int getInvitedCount();

    public abstract int getPendingCount();

    public abstract ContactProfile getCurrentUser();

    @Deprecated
    public abstract int getLegacyCount();

    public abstract int countByType(String memberType);

    public abstract int countByKey(String memberFilter);

    public abstract int countByKeyPair(String memberStatus, String memberType);

    public abstract int countByStatus(String memberStatus);

    public abstract int countByTriple(String memberStatus, String role, String memberType);

}
