/*
 * Declares callback-based annotation operations on a binder page: saving or updating a page's
 * annotations with lists of ids to create and delete, deleting a page by number, and fetching a
 * page URL, each reported through a ResourceLoader.LoadCallback.
 */
package com.belrazo.binder.ui.annotation.pageview.callback;

import com.belrazo.binder.todo.ResourceLoader;

import java.util.List;

public interface AnnotationApi {

    void saveAnnotation(String binderId, String pageId, int pageNumber,
                        List<String> createIds, List<String> deleteIds,
                        ResourceLoader.LoadCallback<Void> callback);

    void updateAnnotation(String binderId, String pageId, int pageNumber,
                          List<String> createIds, List<String> deleteIds,
                          ResourceLoader.LoadCallback<Void> callback);

    void deletePage(String binderId, int pageNumber, ResourceLoader.LoadCallback<Void> callback);

    void getPageUrl(String binderId, String pageId, ResourceLoader.LoadCallback<String> callback);
}
