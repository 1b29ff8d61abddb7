package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;

import java.util.List;

/**
 * 
 * This class is used to manage board members.
 * 
 */
public abstract class MemberListManager extends BinderObjectService implements ResponseCallback,ObjectListener,ProgressListener {
    public MemberListManager(BinderClient sdk) { super(sdk); }

    /**
     * Subclasses also act as ResponseCallback, ObjectListener and ProgressListener, so they
     * receive server, object and progress events directly.
     */
    public abstract void setListener(MemberListCallback listener);
    
    /**
     * This method is used to invite new members to join this board.
     * @param to_whom Invited user.
     * @param invite_note Invitation note.
     */
    public abstract void inviteMember(FileEntry to_whom, String invite_note);
    
    /**
     * Unlike inviteMember, this takes no note and returns nothing.
     */
    public abstract void addMember(FileEntry invited_member);
    
    public abstract String getName();
    
    public abstract List<FileEntry> getMembers();
    
    /**
     * Returns an int status code, as addItem and addItemWithOptions do.
     */
    public abstract int removeMember(FileEntry user);
    
    /**
     * Adds the resource item to the board.
     * @param entry Item to add.
     */
    public abstract int addItem(ResourceEntry entry);
    
    /**
     * Adds the resource item to the board with the given BoardItem options.
     * 
     * @param entry Item to add.
     * @param options BoardItem data for this ResourceEntry
     */
    public abstract int addItemWithOptions(ResourceEntry entry, BoardItem options);

}
