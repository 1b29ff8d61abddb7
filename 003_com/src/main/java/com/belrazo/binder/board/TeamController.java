package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;

import java.util.List;

/**
 * Base Controller class for organization / group / org / team type application logic.
 * 
 * 
 */
public abstract class TeamController extends CleanupBase {
    /**
     * Shared with subclasses. The cleanup hook is inherited from CleanupBase.
     */
    protected BinderSession session;

    /**
     * Ctor.
     * 
     * @param session
     */
    public TeamController(BinderSession session) {
        this.session = session;
    }

    /**
     * Attach a listener for the given group.
     * 
     * @param listener
     * @param group
     */
    public abstract void attachListener(ListListener listener, BinderGroup group);

    /**
     * The meaning of the int results of these member operations is left to each subclass.
     */
    public abstract int addMembersByEmail(List<String> emails);

    public abstract int addMembersById(List<String> userIds);

    public abstract int leaveTeam();

    public abstract int removeMember(MemberItem item);

    public abstract int reassignOwner(MemberItem item);
}
