/*
 * Tree node for one file or folder of an agent's file system, built from FolderInfo messages.
 * bindFile either binds this entry's own file and agent name or, with expand set, rebuilds its
 * children from the folder's child list; getChildren stays null until an expanding bind. Full
 * paths join the parent path and the name with a backslash. Preview URLs are requested through a
 * BoardResolver unless a preview copy was made with renameForPreview.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.FolderInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The file entry of agent file system
 */
public class ResourceEntry extends EntryNode {
    public ResourceEntry(BinderSession app) {
        context = app;
    }

    public void setResolver(BoardResolver r) {
        resolver = r;
    }

    public String getName() {
        return name;
    }

    /**
     * With expand false the file and agent name are replaced; with expand true only the children
     * change. Bind the entry itself first, because an unbound entry has a null full path and name
     * to hand to its children.
     */
    public void bindFile(FolderInfo fInfo, String agentId, boolean expand) {
        if (!expand) {
            name = agentId;
            file = fInfo;
        } else {
            super.clearChildren();

            for (FolderInfo child : fInfo.getChildrenList()) {
                ResourceEntry node = new ResourceEntry(context);
                node.setResolver(resolver);

                // Each child is copied with its parent path set to this entry's full path, and it
                // inherits this entry's agent name and resolver; for example, child a.txt under
                // docs gets the full path docs\a.txt.
                FolderInfo attached = FolderInfo.newBuilder().mergeFrom(child).setParentPath(getFullPath()).build();
                node.bindFile(attached, name, false);

                super.addChild(node);
            }
        }

        expanded = expand;
    }

    public void renameTo(String newName) {
        // The target is newName, an underscore and the bound file name, so a file must be bound;
        // renameForPreview does the same but records the result as the preview URL.
        String target = newName + "_" + file.getName();
        context.getLocalStorage().copyFile(newName, target);
        renamedName = target;
    }

    public void renameForPreview(String newName) {
        String target = newName + "_" + file.getName();
        context.getLocalStorage().copyFile(newName, target);
        renamedPath = target;
    }

    public String getPreviewUrl() {
        if (renamedPath != null) {
            return renamedPath;
        }

        if (resolver == null) {
            // Without a resolver the preview is an empty string, not null; null means the path
            // could not be encoded.
            return "";
        }

        String url = null;

        try {
            url = "/agent/" + name +
                    "/preview?path=" + StringUtils.urlEncode(getFullPath(), "utf-8") +
                    "&width=100&height=100";
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage());
        }

        if (url != null) {
            // The preview URL is passed as the cookie with no stored path; the full path is
            // URL-encoded as UTF-8, and the size is fixed at 100 by 100.
            return resolver.requestFile(null, url, this);
        }

        return null;
    }

    @Override
    public List<EntryNode> getChildren() {
        if (expanded) {
            return super.getChildren();
        } else {
            return null;
        }
    }

    public String getFullPath() {
        if (file != null) {
            if (file.hasParentPath() && !StringUtils.isEmpty(file.getParentPath())) {
                return file.getParentPath() + "\\" + file.getName();
            } else {
                return file.getName();
            }
        }
        return null;
    }

    public String getDisplayName() {
        if (file != null) {
            if (file.hasDisplayName() && !StringUtils.isEmpty(file.getDisplayName())) {
                return file.getDisplayName();
            } else {
                return file.getName();
            }
        }

        return null;
    }

    public boolean isPreviewable() {
        if (file != null) {
            return file.getPreviewable();
        }
        log.debug("ENTRY: isPreviewable, name=" + getDisplayName()
                + ", previewable=false");
        return false;
    }

    public BinderTypes.EntryType getType() {
        if (file != null && file.hasFileType())
            return BinderTypes.EntryType.valueOf(file.getFileType().name());

        return null;
    }

    public long getFileSize() {
        if (file != null) {
            return file.getSize();
        }

        return 0;
    }

    public long getFileTime() {
        if (file != null) {
            return file.getModifiedTime();
        }

        return 0;
    }

    private BinderSession context = null;
    private Object value = null;
    private String name = null;
    private FolderInfo file = null;
    private boolean expanded;
    private BoardResolver resolver = null;
    private String renamedPath = null;
    private String renamedName = null;

    private static final TagLogger log = TagLogger.forClass(ResourceEntry.class);
}
