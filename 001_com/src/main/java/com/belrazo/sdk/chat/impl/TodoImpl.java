package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

/**
 * Implementation of {@link Todo}
 */
public class TodoImpl implements Todo {
    private static final String LOG_TAG = TodoImpl.class.getSimpleName();
    private final BinderTodo binderTodo;
    private final User creator;
    private final User assignee;
    private final String title;
    private final long dueTime;
    private final long createdTime;
    private final boolean flagged;
    private final boolean completed;

    public TodoImpl(BinderTodo binderTodo) {
        this.binderTodo = binderTodo;
        this.creator = new UserImpl(binderTodo.getCreator());
        this.assignee = binderTodo.getAssignee() == null ? null : new UserImpl(binderTodo.getAssignee());
        this.title = binderTodo.getName();
        this.dueTime = binderTodo.getDueDate();
        this.createdTime = binderTodo.getCreatedTime();
        this.flagged = binderTodo.isMarked();
        this.completed = binderTodo.isCompleted();
    }

    /**
     * Gets the creator of the todo.
     *
     * @return the creator of the todo.
     */
    @Override
    public User getCreator() {
        return creator;
    }

    /**
     * Gets the assignee of the todo.
     *
     * @return the assignee of the todo.
     */
    @Override
    public User getAssignee() {
        return assignee;
    }

    /**
     * Gets the title of the todo.
     *
     * @return the title of the todo.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Get action item due time
     *
     * @return due time in EPOCH
     */
    @Override
    public long getDueTime() {
        return dueTime;
    }

    /**
     * Gets the created time of the todo.
     *
     * @return the created time of the todo.
     */
    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Gets the conversation (Binder).
     *
     * @return the conversation (Binder).
     */
    @Override
    public Chat getChat() {
        // The binder is looked up on every call and a new ChatImpl is returned each time. The
        // result is null when no UserBinder is found for the binder id.
        UserBinder userBinder = UserBinderUtils.getUserBinder(binderTodo.getBinderId());
        if (userBinder != null) {
            return new ChatImpl(userBinder);
        } else return null;
    }

    /**
     * Whether the todo is flagged or not.
     *
     * @return {@code true} if todo is flagged. Otherwise {@code false}.
     */
    @Override
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Get if the Action Item is checked or not
     *
     * @return true if the Action Item is checked, otherwise false.
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }

    public BinderTodo getBinderTodo() {
        return binderTodo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TodoImpl anotherChat = (TodoImpl) o;
        // Equality depends only on the wrapped BinderTodo, not on the captured fields.
        return binderTodo.equals(anotherChat.binderTodo);
    }

    @Override
    public int hashCode() {
        return binderTodo.hashCode();
    }

    @Override
    public String toString() {
        return "Todo{"
                + "mCreator="
                + creator
                + ", mAssignee="
                + assignee
                + ", mTitle='"
                + title
                + '\''
                + ", mDueDate="
                + dueTime
                + ", mCreateDate="
                + createdTime
                + ", mChat="
                + binderTodo.getBinderId()
                + ", mFlag="
                + flagged
                + ", mCompleted="
                + completed
                + '}';
    }

    /**
     * No file descriptors are written, so no flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and object id are written. readFromParcel must read them back in this order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(binderTodo.getId());
        dest.writeString(binderTodo.getObjectId());
    }

    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public TodoImpl createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public TodoImpl[] newArray(int size) {
            return newTodoArray(size);
        }

        // The rebuilt BinderTodo has only an id and an object id. Title, times, flags and binder
        // id therefore come from that bare object when the constructor runs.
        private TodoImpl readFromParcel(Parcel source) {
            String id = source.readString();
            String objId = source.readString();
            BinderTodo binderTodo = new BinderTodo();
            binderTodo.setId(id);
            binderTodo.setObjectId(objId);

            return new TodoImpl(binderTodo);
        }

        private TodoImpl[] newTodoArray(int size) {
            return new TodoImpl[size];
        }
    };
}
