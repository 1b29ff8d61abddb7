/*
 * Declares the contract for loading a binder's folder list. attach binds the binder whose object
 * id scopes the requests, subscribeSubFolders reports the current folders through a LoadCallback,
 * and cleanup ends the subscription.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.entity.FileEntity;
import com.belrazo.binder.sdk.entity.FolderEntity;
import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.entity.PageEntity;
import com.syvilor.element.PathSegment;

import java.util.List;

public interface FolderSubscriber extends ResourceLoader {
    public void attach(GenericEntity binder, BinderPage callback,
            PathSegment next);

    public void subscribeSubFolders(FolderEntity folder,
            ResourceLoader.LoadCallback<List<FolderEntity>> callback);

    public void cleanup();

    /**
     * Combines the change listener and ResourceLoader with getters for a file entity and a list of
     * checklists.
     */
    public interface BinderPage extends ObjectChangeListener, ResourceLoader {
        public FileEntity getBinderItem();

        public List<Entity> getChecklists();
    }

    /**
     * Change notifications come in batches: added, updated and deleted calls for pages and for
     * files, plus a clear for each.
     */
    public static interface ObjectChangeListener {
        public void onItemsAdded(List<PageEntity> addList);

        public void onItemsUpdated(List<PageEntity> updateList);

        public void onItemsDeleted(List<PageEntity> deleteList);

        public void clearItems();

        public void onFilesAdded(List<FileEntity> addList);

        public void onFilesUpdated(List<FileEntity> updateList);

        public void onFilesDeleted(List<FileEntity> deleteList);

        public void clearFiles();


    }
}
