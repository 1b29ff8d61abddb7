package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * The file repository of one chat.
 */
public interface FileRepo extends BaseRepo<File> {

    /**
     * Fetch the files of the folder (null for the chat's root).
     */
    void fetchFiles(Folder folder, ApiCallback<List<File>> callback);

    void deleteFiles(List<File> files, ApiCallback<Void> callback);

    void renameFile(File file, String newName, ApiCallback<Void> callback);

    /**
     * Get the public share link of the files.
     */
    void shareFiles(List<File> files, ApiCallback<ShareData> callback);
}
