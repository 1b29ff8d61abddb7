/*
 * A Page that stands for a page group, identified by a reference message set through setGroup. The
 * resolver and load calls simply defer to Page, and isGroup always reports true.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.proto.Protocol.ReferenceMessage;

/**
 * The PageGroup is the special Page
 */
public class PageGroup extends Page {

    public PageGroup(BinderSession app) {
        super(app);
    }

    @Override
    public void setResolverOf(BoardResolver r) {
        super.setResolverOf(r);
    }

    @Override
    public void loadGroup() {
        super.loadGroup();
    }

    public void setGroup(ReferenceMessage r) {
        group = r;
    }

    public long getGroupId() {
        if (group != null) {
            return group.getSequence();
        }

        return 0;
    }

    public String getGroupName() {
        if (group != null) {
            return group.getName();
        } else {
            return null;
        }
    }

    public String getGroupTitle() {
        if (group != null) {
            return group.getTitle();
        } else {
            return null;
        }
    }

    public boolean isSameGroup(Page p) {
        if (p == null) {
            return false;
        } else if (!(p instanceof PageGroup)) {
            return false;
        } else {
            PageGroup group = (PageGroup) p;

            // Ids decide only when both are positive; otherwise names decide. For example, ids 5
            // and 0 fall back to comparing names, and a null name on this group never matches.
            if (getGroupId() <= 0 || group.getGroupId() <= 0) {
                if (getGroupName() == null) {
                    return false;
                } else {
                    return getGroupName().equals(group.getGroupName());
                }
            } else {
                return getGroupId() == group.getGroupId();
            }
        }
    }

    @Override
    public boolean isGroup() {
        return true;
    }
    /**
     * Null until setGroup is called, and until then the getters give 0 or null.
     */
    private ReferenceMessage group;

}
