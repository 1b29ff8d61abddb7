package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.todo.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

final class ReloadCallbackWrapper implements ResourceLoader.LoadCallback<List<TodoReference>> {
    private PagerPresenter presenter;
    private ResourceLoader.LoadCallback callback;

    ReloadCallbackWrapper(PagerPresenter presenter, ResourceLoader.LoadCallback callback) {
        this.presenter = presenter;
        this.callback = callback;
    }

    @Override
    public void onError(int errorCode, String message) {
        if (callback != null) {
            callback.onError(errorCode, message);
        }
    }

    @Override
    public void onCompleted(List<TodoReference> response) {
        List<Entity> dataArray = new ArrayList<>();
        if (response != null) {
            for (TodoReference reference : response) {
                if (!reference.isHidden()) {
                    List<Entity> entities = new ArrayList<>();
                    if (reference != null && !reference.isDeleted() && reference.getTodos() != null && !reference.getTodos().isEmpty()) {
                        Entity entity = reference.getTodos().get(0);
                        if (entity instanceof FileEntity) {
                            List<Entity> children = ((FileEntity) entity).getChildren();
                            if (!children.isEmpty()) {
                                entities.addAll(children);
                            } else {
                                entities.add(entity);
                            }
                        } else if (entity instanceof PageEntity) {
                            entities.add(entity);
                        }
                    }

                    dataArray.addAll(entities);
                }
            }
        }

        // callback gets an empty list, not null, when response is null or nothing qualifies.
        if (callback != null) {
            callback.onCompleted(dataArray);
        }
    }
}
