package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;

public class CorePagerVO {

    /**
     * May be a file or a page. The presenter turns a file into its first page when one exists.
     */
    private EntityBase openedPage;
    private BinderObject binder;
    private BinderFolder openedFolder;
    private BinderFlow flow;
    private BinderTransaction transaction;
    private BinderTodo todo;
    /**
     * Defaults to false, so the full list is shown unless a caller sets it.
     */
    private boolean justShowThisFile;

    /**
     * Starts at -1, while sortOrdering starts at Java's default of 0.
     */
    private int sortType = -1;

    private int sortOrdering;

    public EntityBase getOpenedPage() {
        return openedPage;
    }

    public void setOpenedPage(EntityBase openedPage) {
        this.openedPage = openedPage;
    }

    public BinderObject getBinder() {
        return binder;
    }

    public void setBinder(BinderObject binder) {
        this.binder = binder;
    }

    public BinderFolder getOpenedFolder() {
        return openedFolder;
    }

    public void setOpenedFolder(BinderFolder openedFolder) {
        this.openedFolder = openedFolder;
    }

    public BinderFlow getFlow() {
        return flow;
    }

    public void setFlow(BinderFlow flow) {
        this.flow = flow;
    }

    public BinderTodo getTodo() {
        return todo;
    }

    public void setTodo(BinderTodo todo) {
        this.todo = todo;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortOrdering() {
        return sortOrdering;
    }

    public void setSortOrdering(int sortOrdering) {
        this.sortOrdering = sortOrdering;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(BinderTransaction transaction) {
        this.transaction = transaction;
    }

    public boolean isJustShowThisFile() {
        return justShowThisFile;
    }

    public void setJustShowThisFile(boolean justShowThisFile) {
        this.justShowThisFile = justShowThisFile;
    }
}
