/*
 * Listener for changes on a board: members added, removed, updated or leaving, and items added,
 * removed, updated or failing. It also receives upload and save progress as current and total
 * counts, and a final ready or failed signal.
 */
package com.belrazo.binder.board;

public interface MemberListCallback {
    
    public void onMemberAdded(FileEntry member);
    
    public void onMemberRemoved(FileEntry member);
    
    public void onMemberUpdated(FileEntry member);
    
    public void onMemberLeft(FileEntry member);
        
    public void onError(int errorCode, String errorMessage);
    
    public void onItemAdded(ResourceEntry item);
    
    public void onItemRemoved(ResourceEntry item);
    
    public void onItemProgress(ResourceEntry item, long current, long total);
    
    public void onItemFailed(ResourceEntry item, int errorCode, String errorMessage);
    
    public void onItemUpdated(ResourceEntry item);

    public void onItemSaveProgress(ResourceEntry item, long current, long total);

    public void onItemSaveFailed(ResourceEntry item, int errorCode, String errorMessage);
    
    public void onReady();
    
    public void onFailed(int errorCode, String errorMessage);
    
}
