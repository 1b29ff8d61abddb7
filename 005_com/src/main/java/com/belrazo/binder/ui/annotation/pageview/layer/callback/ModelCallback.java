/*
 * Declares the model operations an annotation layer needs: create, update or delete a page element
 * from SVG data with tag IDs and types, check delete rights for a user ID, and resolve a resource
 * path through Interactor.Callback.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

public interface ModelCallback {

    void createElement(String sessionKey , String svgData , int page ,
                       List<String> tagsId, List<String> tagType, Interactor.Callback<Void> callback);

    void updateElement(String sessionKey , String svgData , int currentPageIndex ,
                       List<String> tagsId , List<String> tagType , Interactor.Callback<Void> callback);

    void deleteElement(String sessionKey, int pageIndex, Interactor.Callback<Void> callback);

    boolean canDeleteElement(String userID);

    void getResourcePath(String sessionKey, String resourceID, Interactor.Callback<String> callback);
}
