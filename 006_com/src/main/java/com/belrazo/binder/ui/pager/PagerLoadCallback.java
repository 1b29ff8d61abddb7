package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Applies a freshly loaded page list to the pager and tries to keep the user on the entity that
 * was current before the load.
 */
final class PagerLoadCallback implements ResourceLoader.LoadCallback {
    private BinderPager pager;
    private Entity current;
    private boolean isFromDeleted;

    PagerLoadCallback(BinderPager pager, Entity current, boolean fromDeleted) {
        this.pager = pager;
        this.current = current;
        this.isFromDeleted = fromDeleted;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        // Errors are only logged. The pager keeps the pages it already shows.
        Log.e(BinderPager.LOG_TAG, "reload(), errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public final void onLoaded(Object object) {
        // object must be a List<Entity>. It is changed in place when a folder is expanded, so it
        // must be mutable.
        List<Entity> pages = (List<Entity>) object;
        // if the previous content belongs to a folder, the folder entry in the new pages is replaced by the
        // folder's files.
        if (current != null && current instanceof PageEntity) {
            FileEntity folder = ((PageEntity) current).getParent();
            if (folder != null) {
                List<Entity> files = folder.getChildren();
                if (!files.isEmpty()) {
                    // Only the first entry matching the folder id is expanded. Example: [A, F, B]
                    // with children [c1, c2] becomes [A, F, c1, c2, B] and then [A, c1, c2, B].
                    // Inserting first keeps the children starting at index i.
                    for (int i = 0; i < pages.size(); i++) {
                        Entity ent = pages.get(i);
                        if (ent instanceof FileEntity) {
                            if (TextUtils.equals(folder.getId(), ent.getId())) {
                                // put the pages to the next to the folder page.
                                pages.addAll(i + 1, files);
                                // remove the folder from the new pages.
                                pages.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (current != null && current instanceof FileEntity) {
            FileEntity folder = (FileEntity) current;
            List<Entity> files = folder.getChildren();
            if (!files.isEmpty()) {
                for (int i = 0; i < pages.size(); i++) {
                    Entity ent = pages.get(i);
                    if (ent instanceof FileEntity) {
                        if (TextUtils.equals(folder.getId(), ent.getId())) {
                            // put the pages to the next to the folder page.
                            pages.addAll(i + 1, files);
                            // remove the folder from the new pages.
                            pages.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        // The pages are set before the lookup below, so the adapter searches the new list.
        pager.setPages(pages);
        // find stays true while the previous content has not been located in the new pages.
        boolean find = false;
        if (isFromDeleted) {
            find = true;
            if (current != null && pages != null) {
                if (current instanceof PageEntity) {
                    // if the object of current is PageEntity.
                    for (int i = 0; i < pages.size(); i++) {
                        Entity pageObj = pages.get(i);
                        if (pageObj instanceof PageEntity) {
                            // Matches by reference or by id. Each entry's getId() must be
                            // non-null.
                            if (pageObj == current || pageObj.getId().equals(current.getId())) {
                                find = false;
                                break;
                            }
                        } else if (pageObj instanceof FileEntity) {
                            // the current page also counts as located when its parent folder is in the new pages.
                            FileEntity parent = ((PageEntity) current).getParent();
                            if (parent != null && (pageObj == parent || pageObj.getId().equals(parent.getId()))) {
                                find = false;
                                break;
                            }
                        }
                    }
                } else if (current instanceof FileEntity) {
                    // if the object of current is FileEntity, find whether the object is contained in the new list.
                    for (int i = 0; i < pages.size(); i++) {
                        Entity pageObj = pages.get(i);
                        if (pageObj instanceof FileEntity) {
                            if (pageObj == current || pageObj.getId().equals(current.getId())) {
                                find = false;
                                break;
                            }
                        }
                    }
                }
                // find ends up false here. It stays true only on a delete reload where current or
                // pages is null.
                if (find) {
                    if (pager.pageListener != null) {
                        PagerView.CompletionListener listener = pager.pageListener;
                    }
                    find = false;
                }
            }
        }

        if (current != null && !find) {
            // The adapter matches positions with Entity.equals.
            int position = ((PageAdapter) pager.getAdapter()).getPagePosition(current);
            if (position == -1 && current instanceof FileEntity) {
                // if the current is the FileEntity, we should try to use its page
                // to locate the position.
                PageEntity page = ((FileEntity) current).getPage();
                if (page != null) {
                    position = ((PageAdapter) pager.getAdapter()).getPagePosition(page);
                }
            }
            if (position != -1) {
                // Jumps without smooth scrolling. A position of -1 leaves the pager where
                // ViewPager put it.
                pager.jumpToPosition(position);
            }
        }

        if (pager.pageListener != null) {
            // The listener is notified whenever find is false, whether the list is empty or not.
            if (pages != null && !pages.isEmpty()) {
                pager.getCurrentItem();
            }
            if (!find) {
                pager.pageListener.onCompleted();
            }
        }
    }

}
