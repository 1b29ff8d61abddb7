/*
 * Gets a display name from the first entity attached to a flow reference.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;

import java.util.List;

public class FlowReferenceUtil {
    /**
     * Returns an empty string for a null reference, an empty or null file list, or a null first
     * entry. A first entry that is a file or a page is named by BinderFileUtil or BinderPageUtil.
     */
    public static String getFileName(FlowReference ref){
        String refFileName = "";
        if (ref != null) {
            List<EntityBase> refFiles = ref.getFiles();
            if (refFiles != null && !refFiles.isEmpty()) {
                EntityBase file = refFiles.get(0);
                if (file != null) {
                    // null for an entity that is neither a file nor a page
                    refFileName = null;
                    if (file instanceof BinderFile) {
                        refFileName = BinderFileUtil.getFileName(file);
                    } else if (file instanceof BinderPage) {
                        refFileName = BinderPageUtil.getPageName((BinderPage) file);
                    }
                }
            }
        }
        return refFileName;
    }
}
