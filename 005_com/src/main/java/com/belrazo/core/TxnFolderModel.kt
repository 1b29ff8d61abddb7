/*
 * Serves a transaction folder's files straight from the folder object it is given. When the parent
 * is a TxnFolder, subscribeFiles remembers it and subscribes the base model to its back folder.
 * canNotify then lets through only changes to files that the remembered folder holds. Because
 * currentFolder is lateinit, subscribeFiles with a TxnFolder has to run before canNotify.
 */
package com.belrazo.core

import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.TxnFolder
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.util.Log

class TxnFolderModel(binder: BinderObject, listener: BinderFileFolderInteractor.OnBinderFilePageCallback?) : FolderModel(binder, listener) {
    private lateinit var currentFolder: TxnFolder
    override fun subscribeFiles(parent: BinderFolder?, callback: Interactor.Callback<List<EntityBase>>?) {
        Log.d(TAG, "subscribePages: ")
        if (parent is TxnFolder) {
            this.currentFolder = parent
            // The callback passed here is null, so the base class's file results never reach this
            // caller.
            super.subscribeFiles(parent.backFolder(), null)
        }
        // The caller gets an immediate copy of the parent's subFiles, or an empty list when the
        // parent is null.
        parent?.run { callback?.onCompleted(subFiles.toList()) } ?: run { callback?.onCompleted(emptyList()) }
    }

    override fun subscribePages(parent: BinderFolder?, callback: Interactor.Callback<List<BinderPage>>?) {
        TODO("Not supported")
    }

    /**
     * Returns true only for a BinderFile equal to one of the remembered folder's subFiles. Every
     * other entity type is rejected.
     */
    override fun canNotify(entity: EntityBase): Boolean {
        if (entity is BinderFile) {
            return currentFolder.subFiles.any { it == entity }
        }
        return false
    }

    companion object {

        private const val TAG = "TxnFolderModel"
    }
}
