package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

import java.util.List;

/**
 * Contract for browsing agent folders and importing files. Results are reported to the
 * FileListener.
 */
public abstract class AbstractFileManager extends UserPresenter implements RequestCallback, FeedParent, ResourceCallback {
    public AbstractFileManager(BinderSession client) {
        super(client);
    }

    public abstract void setListener(FileListener listener);

    public abstract void putItemPath(GroupItem item, String key);

    public abstract void removeItemPath(GroupItem item);

    public abstract String getDownloadUrl();

    public abstract List<GroupItem> getItems();

    /**
     * Returns the request result; FileManager returns 400 when the item or its id is missing.
     */
    public abstract int refreshFolder(GroupItem item);

    public abstract int listFolder(FileItem item);

    public abstract int uploadFile(FileItem item, BoardItem3 board);
}
