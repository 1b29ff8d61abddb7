package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * The folder repository of one chat.
 */
public interface FolderRepo extends BaseRepo<Folder> {

    /**
     * Fetch the sub folders of the folder (null for the chat's root).
     */
    void fetchFolders(Folder folder, ApiCallback<List<Folder>> callback);

    void deleteFolder(Folder folder, ApiCallback<Void> callback);

    void renameFolder(Folder folder, String newName, ApiCallback<Void> callback);

    /**
     * Get the public share link of the folders.
     */
    void shareFolders(List<Folder> folders, ApiCallback<ShareData> callback);
}
