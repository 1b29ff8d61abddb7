/*
 * Wraps a BinderFolder as an SDK Folder, copying its name, timestamps and parent at construction.
 * It keeps the entity so FileRepoImpl can subscribe to the folder's files. Parcelling keeps only
 * the folder id and object id, and CREATOR rebuilds a minimal BinderFolder from those two strings.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.impl.UserBinderUtils;

public class FolderImpl implements Folder {
    private final String name;
    private final long updatedTime;
    private final long createdTime;
    private final Folder parentFolder;
    private final BinderFolder binderFolder;

    /**
     * Builds the parent chain eagerly: each non-null getParent() becomes its own FolderImpl,
     * recursing up to the root, so a folder with two ancestors creates two more FolderImpl
     * objects.
     */
    public FolderImpl(BinderFolder binderFolder) {
        this.name = binderFolder.getName();
        this.updatedTime = binderFolder.getUpdatedTime();
        this.createdTime = binderFolder.getCreatedTime();
        this.parentFolder = binderFolder.getParent() == null ? null : new FolderImpl(binderFolder.getParent());
        this.binderFolder = binderFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getUpdatedTime() {
        return updatedTime;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public Folder getParentFolder() {
        return parentFolder;
    }

    @Override
    public Chat getChat() {
        // Resolves the owning chat by object id on every call, returning null when no user binder
        // matches and a new ChatImpl otherwise.
        UserBinder userBinder = UserBinderUtils.getUserBinder(binderFolder.getObjectId());
        return userBinder == null ? null : new ChatImpl(userBinder);
    }

    public BinderFolder getBinderFolder() {
        return binderFolder;
    }

    @Override
    public String toString() {
        return "Folder{" +
                ", mName=" + name +
                ", mCreatedTime=" + createdTime +
                ", mUpdatedTime=" + updatedTime +
                ", mParentFolder=" + (parentFolder == null ? null : parentFolder.getName()) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two ids are written, in this order; createFromParcel must read them back in
        // the same order.
        dest.writeString(binderFolder.getId());
        dest.writeString(binderFolder.getObjectId());
    }

    public static final Parcelable.Creator<FolderImpl> CREATOR
            = new Parcelable.Creator<FolderImpl>() {
        public FolderImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();
            // The rebuilt folder has only its id and object id set, so the name, times and parent
            // of the result are read from a BinderFolder with nothing else filled in.
            BinderFolder binderFolder = new BinderFolder();
            binderFolder.setId(id);
            binderFolder.setObjectId(objectId);
            return new FolderImpl(binderFolder);
        }

        public FolderImpl[] newArray(int size) {
            return new FolderImpl[size];
        }
    };
}
