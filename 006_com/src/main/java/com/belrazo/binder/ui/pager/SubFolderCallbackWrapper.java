package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TodoActivity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.todo.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

final class SubFolderCallbackWrapper implements ResourceLoader.LoadCallback<List<TodoActivity>> {
    private PagerPresenter presenter;
    private ResourceLoader.LoadCallback callback;

    SubFolderCallbackWrapper(PagerPresenter presenter, ResourceLoader.LoadCallback callback) {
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
    public void onCompleted(List<TodoActivity> response) {

        // Entities are appended in activity order, and the same entity can appear more than once
        // if several activities point to it.
        List<Entity> dataArray = new ArrayList<>();
        if (response != null) {
            for (TodoActivity activity : response) {
                int type = activity.getType();
                if (type == 606) {
                    // todo feed
                    if (!activity.isCreatedByMe()) {
                        TodoReference reference = activity.getTodoReference();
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
                } else if ((type >= 640 && type <= 647) || (type >= 720 && type <= 726)) {
                    // flow feeds
                    if (!activity.isFlowCreatedByMe()) {
                        FlowReference reference = activity.getFlowReference();
                        List<Entity> entities = new ArrayList<>();
                        if (reference != null && !reference.isDeleted() && reference.getEntities() != null && !reference.getEntities().isEmpty()) {
                            Entity entity = reference.getEntities().get(0);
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
        }

        // callback gets an empty list, never null, when response is null or no activity qualifies.
        if (callback != null) {
            callback.onCompleted(dataArray);
        }
    }
}
