/*
 * Callbacks the image presenter uses to drive its page view: backgrounds, show, add, replace and
 * delete of page elements, id remapping, the play button, error display, a connectivity check,
 * position comments and signee checks. ImagePageContainer implements most of them by forwarding to
 * its AnnotationView or page control.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.page.PageView;

import java.util.List;

public interface ImagePageView extends PageView {
    void showWhiteBoardBackground();
    void showElements(List<BinderPageElement> elements);

    void addElements(List<BinderPageElement> elements);

    void updateElements(List<BinderPageElement> elements);

    void deleteElements(List<BinderPageElement> elements);

    void idMap(String oldId, String newId);

    void showBackground(String filePath, int width, boolean fitWidth, boolean isAnnotatable);

    void showPlayButton(boolean show);

    void loadResourceForElement(String id);

    void showNetworkError();

    void showGenericError();

    boolean isNetworkAvailable();
    void showPositionComments(List<BinderPositionComment> positionComments);

    /**
     * The container implements this by moving the pending marker to -1, -1, off the page.
     */
    void hiddenNewPositionCommets();

    void checkSigneeHasElement(BinderPageElement element);
}
