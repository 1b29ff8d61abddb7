package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.FileInfo;
import com.belrazo.proto.Protocol.FolderInfo;

import java.util.List;

/**
 * A desktop app of the user that shares its files, as the board lists it (a FileInfo whose owner
 * is the app). It is keyed by the app key of its owner; its children are the top entries of the
 * app, set from the reply of a folder listing.
 */
public class FileEntry extends EntryNode {
    private BinderSession session = null;
    private AbstractFileManager provider = null;
    private FileInfo file = null;
    private boolean loaded = false;

    public FileEntry(BinderSession session) {
        this.session = session;
    }

    public void setProvider(AbstractFileManager provider) {
        this.provider = provider;
    }

    public void updateFrom(FileInfo file) {
        this.file = file;
    }

    /**
     * Replaces all children with the entries of the listed folder, each bound unexpanded under
     * this app's key. Until then getChildren returns null.
     */
    public void setData(BoardRequestBuilder data) {
        super.clearChildren();

        for (FolderInfo child : data.getFolderInfo().getChildrenList()) {
            ResourceEntry node = new ResourceEntry(session);
            node.bindFile(child, getKey(), false);
            super.addChild(node);
        }

        this.loaded = true;
    }

    /**
     * The app key of the desktop app that owns the file; null before updateFrom.
     */
    public String getKey() {
        if (file == null || !file.getOwner().hasAppKey()) {
            return null;
        }
        return file.getOwner().getAppKey();
    }

    public BinderTypes.OsType getOsType() {
        return BinderTypes.OsType.valueOf(file.getOwner().getOsType().name());
    }

    @Override
    public List<EntryNode> getChildren() {
        if (!loaded) {
            return null;
        }
        return super.getChildren();
    }
}
