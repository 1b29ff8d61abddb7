package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.common.impl.UserBinderUtils;

/**
 * A chat's file as the SDK hands it on: a BinderFile and its name, read when made.
 */
public class FileImpl implements File {

    private final String name;
    private final BinderFile binderFile;

    public FileImpl(BinderFile binderFile) {
        this.name = binderFile.getName();
        this.binderFile = binderFile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Chat getChat() {
        // Looked up by the file's object id on every call, as FolderImpl does.
        UserBinder chatBinder = UserBinderUtils.getUserBinder(binderFile.getObjectId());
        return null == chatBinder ? null : new ChatImpl(chatBinder);
    }

    public BinderFile getBinderFile() {
        return binderFile;
    }

    @Override
    public String toString() {
        return "File{mName=" + name + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and the object id are written, as FolderImpl does.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(binderFile.getId());
        dest.writeString(binderFile.getObjectId());
    }

    public static final Parcelable.Creator<FileImpl> CREATOR = new Parcelable.Creator<FileImpl>() {

        @Override
        public FileImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objId = source.readString();
            BinderFile binderFile = new BinderFile();
            binderFile.setId(id);
            binderFile.setObjectId(objId);
            return new FileImpl(binderFile);
        }

        @Override
        public FileImpl[] newArray(int size) {
            return new FileImpl[size];
        }
    };
}
