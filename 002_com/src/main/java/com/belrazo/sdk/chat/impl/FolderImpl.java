/*
 * App-facing wrapper around a BinderFolder: it copies the name, times and parent when it is built,
 * and it keeps the BinderFolder for internal calls such as fetchFiles. Parceling carries only the
 * folder's id and object id, so a folder rebuilt from a Parcel wraps a BinderFolder that has just
 * those two fields set.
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

    public FolderImpl(BinderFolder binderFolder) {

        this.name = binderFolder.getName();
        this.updatedTime = binderFolder.getUpdatedTime();
        this.createdTime = binderFolder.getCreatedTime();
        // Wraps the parent chain recursively, so building one folder builds a FolderImpl for each
        // of its ancestors.
        this.parentFolder =
                null == binderFolder.getParent() ? null : new FolderImpl(binderFolder.getParent());
        this.binderFolder = binderFolder;
    }

    @Override
    public String getName() {

        return this.name;
    }

    @Override
    public long getUpdatedTime() {

        return this.updatedTime;
    }

    @Override
    public long getCreatedTime() {

        return this.createdTime;
    }

    @Override
    public Folder getParentFolder() {

        return parentFolder;
    }

    @Override
    public Chat getChat() {

        // Looks up the user binder by the folder's object id and returns a new ChatImpl on each
        // call, or null when none is found.
        UserBinder chatBinder = UserBinderUtils.getUserBinder(binderFolder.getObjectId());
        return null == chatBinder ? null : new ChatImpl(chatBinder);
    }

    public BinderFolder getBinderFolder() {
        return this.binderFolder;
    }

    @Override
    public String toString() {

        return "Folder{" + ", mName=" + name + ", mCreatedTime=" + createdTime + ", mUpdatedTime="
                + updatedTime + ", mParentFolder="
                + (null == parentFolder ? null : parentFolder.getName()) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The Creator below must read these two strings in this same order.
        dest.writeString(binderFolder.getId());
        dest.writeString(binderFolder.getObjectId());
    }

    public static final Parcelable.Creator<FolderImpl> CREATOR =
            new Parcelable.Creator<FolderImpl>() {

                @Override
                public FolderImpl createFromParcel(Parcel source) {

                    String id = source.readString();
                    String objId = source.readString();

                    // The rebuilt folder's name, times and parent come from this bare
                    // BinderFolder, not from the folder that was written.
                    BinderFolder binderFolder = new BinderFolder();
                    binderFolder.setId(id);
                    binderFolder.setObjectId(objId);
                    return new FolderImpl(binderFolder);
                }

                @Override
                public FolderImpl[] newArray(int size) {

                    return new FolderImpl[size];
                }
            };
}
