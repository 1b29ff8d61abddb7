package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

public class TodoImpl implements Todo {
    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
        @Override
        public TodoImpl createFromParcel(Parcel in) {
            // Tag 0 rebuilds a BinderTodo and any other tag rebuilds a BinderFlow. This matches
            // writeToParcel, which writes 1 for everything that is not a BinderTodo.
            int type = in.readInt();
            String id = in.readString();
            String objectId = in.readString();
            AbsTodo todo;
            if (type == 0) {
                 todo = new BinderTodo();
            } else {
                todo = new BinderFlow();
            }

            todo.setId(id);
            todo.setObjectId(objectId);
            return new TodoImpl(todo);
        }

        @Override
        public TodoImpl[] newArray(int size) {
            return new TodoImpl[size];
        }
    };

    private final AbsTodo absTodo;
    private final User creator;
    private final User assignee;
    private final String title;
    private final long dueDate;
    private final long createdTime;
    private final boolean flagged;
    private final boolean completed;

    public TodoImpl(AbsTodo todo) {
        this.absTodo = todo;
        // Creator and assignee become null when the AbsTodo has none, instead of wrapping a null
        // user.
        creator = absTodo.getCreator() != null ? new UserImpl(absTodo.getCreator()) : null;
        assignee = absTodo.getAssignee() == null ? null : new UserImpl(absTodo.getAssignee());
        title = absTodo.getName();
        dueDate = absTodo.getDueDate();
        createdTime = absTodo.getCreatedTime();
        flagged = absTodo.isMarked();
        completed = absTodo.isCompleted();
    }

    @Override
    public User getCreator() {
        return creator;
    }

    @Override
    public User getAssignee() {
        return assignee;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getDueTime() {
        return dueDate;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns null when no UserBinder is found for the binder id, and otherwise a new ChatImpl, so
     * two calls never return the same object.
     */
    @Override
    public Chat getChat() {
        Chat chat = null;
        UserBinder userBinder = UserBinderUtils.getUserBinder(absTodo.getBinderId());
        if (userBinder != null) {
            chat = new ChatImpl(userBinder);
        }
        return chat;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public AbsTodo getAbsTodo() {
        return this.absTodo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (null == o || TodoImpl.class != o.getClass())
            return false;

        TodoImpl todo = (TodoImpl) o;
        return absTodo.equals(todo.absTodo);
    }

    @Override
    public int hashCode() {
        return absTodo.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Todo{");
        sb.append("mCreator=").append(creator);
        sb.append(", mAssignee=").append(assignee);
        sb.append(", mTitle='").append(title).append('\'');
        sb.append(", mDueDate=").append(dueDate);
        sb.append(", mCreateDate=").append(createdTime);
        // The chat is shown by its binder id rather than through getChat, which would build a
        // ChatImpl.
        sb.append(", mChat=").append(absTodo.getBinderId());
        sb.append(", mFlag=").append(flagged);
        sb.append(", mCompleted=").append(completed);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the type tag first, then the id and object id, in the order createFromParcel
        // reads them.
        if (absTodo instanceof BinderTodo) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        dest.writeString(absTodo.getId());
        dest.writeString(absTodo.getObjectId());
    }
}
