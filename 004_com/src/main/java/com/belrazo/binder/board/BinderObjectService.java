package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.proto.Protocol.PageInfo;

/**
 * The objects of the signed-in user's session that {@link MemberListManager} and its one
 * implementation {@link DesktopAppFileManager} read (the desktop apps sharing files).
 */
public abstract class BinderObjectService {

    protected BinderClient client = null;
    /**
     * The session of the signed-in user, read when the resolver is set; null before that or when
     * no user is signed in.
     */
    protected BoardSnapshot board = null;
    /**
     * Receives the changes of the user object.
     */
    protected ObjectListener owner = null;

    public BinderObjectService(BinderClient client) {
        this.client = client;
    }

    /**
     * Sets who receives the user's changes and reads the current session of the user.
     */
    public void setUrlResolver(ObjectListener listener) {
        this.owner = listener;
        if (client != null) {
            this.board = client.getSession().getCurrentSession();
        }
    }

    public void release() {
        this.owner = null;
        this.board = null;
    }

    public abstract String resolveUrl(String method, String url, Object target);

    public abstract PageInfo getPageById(long id);

    public abstract PageInfo findPageByName(String name);

    public abstract PageInfo findPageById(long id);
}
