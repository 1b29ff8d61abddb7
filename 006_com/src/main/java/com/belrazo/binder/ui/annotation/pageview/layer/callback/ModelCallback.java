/*
 * Interface for creating, updating and deleting page elements by id with lists of tag name paths
 * and tag values, and for resolving a resource path through an asynchronous callback.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

public interface ModelCallback {

    void createElement(String page_id, String id, int ord, List<String> tag_name_paths,
                       List<String> tag_vals);

    void updateElement(String id, String compId, List<String> tag_name_paths, List<String> tag_vals);

    void deleteElement(String id);

    void getResourcePath(String resourceId, String hashId, Interactor.Callback<String> callback);
}
