/*
 * Receives the page list loaded for PagerPresenter and splices an open folder's children in place
 * of that folder's own entry. It then hands the list to the presenter's view and reselects the
 * open item, reading and changing the presenter's package-visible state directly.
 */
package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.util.Log;

import java.util.List;

final class PagerReloadCallback implements ResourceLoader.LoadCallback<List<Entity>> {
    private PagerPresenter presenter;

    PagerReloadCallback(PagerPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Only logs the error, and the view is not told.
     */
    @Override
    public void onError(int errorCode, String message) {
        Log.e(PagerPresenter.TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
        if (presenter.view != null) {
            PagerView view = presenter.view;
        }
    }

    @Override
    public void onCompleted(List<Entity> response) {
        if (!presenter.reloadEnabled) return;
        Log.i(PagerPresenter.TAG, "reload - onCompleted called with: response = {}", response);

        // An open page expands its parent folder's entry, and an open file expands its own entry.
        // Only the first matching FileEntity is replaced, and nothing changes when there are no
        // children or no entry matches.
        if (presenter.openedItem != null && presenter.openedItem instanceof PageEntity) {
            FileEntity folder = ((PageEntity) presenter.openedItem).getFolder(); // replace the folder entry with its pages
            if (folder != null) {
                List<Entity> children = folder.getChildren();
                if (!children.isEmpty()) {
                    int position = 0;
                    for (Entity child : response) {
                        if (child instanceof FileEntity && TextUtils.equals(folder.getId(), child.getId())) {
                            // response must be mutable here. With response [A, F, B] and children
                            // [p1, p2], position is 1: addAll gives [A, F, p1, p2, B] and
                            // remove(1) gives [A, p1, p2, B]. The loop breaks at once, so it never
                            // iterates the changed list.
                            response.addAll(position + 1, children);
                            response.remove(position);
                            break;
                        }
                        position++;
                    }
                }
            }
        } else if (presenter.openedItem != null && presenter.openedItem instanceof FileEntity) {
            List<Entity> children = ((FileEntity) presenter.openedItem).getChildren();
            if (!children.isEmpty()) {
                int position = 0;
                for (Entity child : response) {
                    if (child instanceof FileEntity && TextUtils.equals(((FileEntity) presenter.openedItem).getId(), child.getId())) {
                        response.addAll(position + 1, children);
                        response.remove(position);
                        break;
                    }
                    position++;
                }
            }
        }

        if (presenter.view != null) {
            presenter.view.setPages(response);
            // An open file is swapped for its first page after setPages, so the view moves to a
            // page rather than to the file entry.
            presenter.replaceWithFirstPage();
            if (presenter.openedItem != null) {
                presenter.view.setCurrentPage(presenter.openedItem);
            }
        }
    }
}
