/*
 * Callbacks an image page presenter uses to drive its view. They cover a placeholder background,
 * the background image, adding, loading, updating and removing annotations, id remapping, play
 * button visibility, position comments and a connectivity query. ImagePageContainer implements
 * them mostly by forwarding to its annotation view.
 */
package com.belrazo.binder.ui.page.element;

import com.belrazo.binder.entity.BinderPositionComment;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.ui.page.PageEventListener;

import java.util.List;

public interface ImagePageView extends PageEventListener {
    void showEmptyPage();

    void addAnnotations(List<ResourceElement> originalSvg);

    void loadAnnotations(List<ResourceElement> originalSvg);

    void updateAnnotations(List<ResourceElement> originalSvg);

    void removeAnnotations(List<ResourceElement> originalSvg);

    void mapAnnotationId(String oldId, String newId);

    void showImage(String resize, int rotate, boolean isGIF, boolean isOriginal);

    void setPlayButtonVisible(boolean visible);

    void removeAnnotation(String guid);

    boolean isNetworkConnected();

    void showPositionComments(List<BinderPositionComment> list);
}
