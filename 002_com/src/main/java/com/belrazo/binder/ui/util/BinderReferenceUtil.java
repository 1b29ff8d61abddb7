/*
 * Helpers over a reference's list of entities: a display name taken from the first entry, and
 * delete and save checks that every entry must pass. Files and pages are handled separately, with
 * pages checked through their owning file or through BinderPageUtil.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public class BinderReferenceUtil {

    /**
     * Returns an empty string for a null reference, a missing or empty list, or a null first
     * entry; a first entry that is neither a file nor a page gives null.
     */
    public static String getFileName(BinderReference ref) {
        if (ref == null) {
            return "";
        }
        List<EntityBase> files = ref.getFiles();
        if (files == null || files.isEmpty()) {
            return "";
        }

        String firstname = null;
        EntityBase first = files.get(0);
        if (first != null) {
            if (first instanceof BinderFile) {
                firstname = BinderFileUtil.getFileName(first);
            } else if (first instanceof BinderPage) {
                firstname = BinderPageUtil.getPageName((BinderPage) first);
            }
            return firstname;
        }
        return "";
    }

    /**
     * Deletion needs every file, and every page's owning file, to be created by the current user;
     * pages with no file do not block it.
     */
    public static boolean canDelete(@NonNull BinderReference ref) {
        List<EntityBase> files = ref.getFiles();
        for (EntityBase item : files) {
            if (item instanceof BinderFile) {
                if (!((BinderFile) item).getCreator().isMyself()) {
                    return false;
                }

            } else if (item instanceof BinderPage) {
                BinderFile file = ((BinderPage) item).getFile();
                if (file != null && !file.getCreator().isMyself()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pages use the single-page check; files must have a non-empty page list whose pages all pass.
     */
    public static boolean canSaveToAlbum(@NonNull BinderReference ref){
        List<EntityBase> entityBaseList = ref.getFiles();
        for (EntityBase item : entityBaseList) {
            if (item instanceof BinderPage) {
                if (!BinderPageUtil.canSaveToAlbum((BinderPage) item))
                    return false;
            } else if (item instanceof BinderFile) {
                if (!BinderPageUtil.canSaveToAlbum(((BinderFile)item).getPages()))
                    return false;
            }
        }

        return true;
    }
}
