/*
 * Declares what the image page presenter asks of its view: whiteboard or rotated file backgrounds,
 * showing, adding, updating and deleting elements, and mapping a view id to a created element's
 * id.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.page.PageView;

import java.util.List;

public interface ImagePageView extends PageView {
    void showWhiteBoardBackground();
    void showElements(List<BinderPageElement> elements);
    void addElements(List<BinderPageElement> elements);
    void updateElements(List<BinderPageElement> elements);
    void deleteElements(List<BinderPageElement> elements);
    void idMap(String id, String elementId);

    void showBackground(String path, int rotation);
}
