/*
 * Declares the contract for working with one binder page: its elements, its comments, and
 * page-level actions. init binds a page and an OnBinderPageCallback for pushed changes. The
 * create, update and delete methods report their own result through a per-call Callback. Elements
 * can be created from a widget id alone, or with an action, a label and CSS class, or paired x and
 * y coordinate lists.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;

import java.util.List;

public interface PageProfileInteractor extends Interactor {

    void init(BinderPage page, OnBinderPageCallback callback);

    /**
     * Subscribe the profile data, such as page updated
     */
    void subscribe();

    void retrieveElements(Callback<List<BinderPageElement>> callback);

    void retrieveComments(Callback<List<BinderComment>> callback);

    void deleteElement(@NonNull BinderPageElement element, Callback<Void> callback);

    void deleteElements(@NonNull List<BinderPageElement> elementItems, Callback<Void> callback);

    void createElement(String widgetId, Callback<BinderPageElement> callback);

    void createElement(String widgetId, int widgetAction, Callback<BinderPageElement> callback);

    /**
     * Each overload adds arguments to the one before it, so callers pass only what the widget
     * needs.
     */
    void createElement(String widgetId, int widgetAction, String label, String cssClass,
                       Callback<BinderPageElement> callback);

    void createElement(String widgetId, int widgetAction, List<String> elementXList,
                       List<String> elementYList,
                       Callback<BinderPageElement> callback);

    void updateElement(@NonNull BinderPageElement element, String data, Callback<BinderPageElement> callback);

    /**
     * The x and y lists are separate lists, so a caller is expected to pair them up by index.
     */
    void updateElement(@NonNull BinderPageElement element, String id, List<String> elementXList,
                     List<String> elementYList,
                     Callback<BinderPageElement> callback);

    void createComment(String elementID, String content, long sequence, Callback<BinderComment> callback);

    void updateComment(@NonNull BinderComment comment, @NonNull String content, Callback<Void> callback);

    void deleteComment(@NonNull BinderComment comment, Callback<Void> callback);

    void rotate(long nDegree, Callback<Void> callback);

    void updateVector(String label, boolean isVector, Callback<Void> callback);

    void requestPageEditor(Callback<Void> callback);

    void removePageEditor(Callback<Void> callback);

    void rename(@NonNull String name, Callback<Void> callback);

    /**
     * Clean up
     */
    void cleanup();

    /**
     * Receives pushed page changes, separate from the per-call Callback results. Element and
     * comment events arrive as lists, so one push can carry several items. The page-level events
     * carry no payload.
     */
    public interface OnBinderPageCallback {
        void onPageElementsCreated(List<BinderPageElement> items);

        void onPageElementsUpdated(List<BinderPageElement> items);

        void onPageElementsDeleted(List<BinderPageElement> items);

        void onPageUpdated();

        void onPageVectorUpdated();

        void onPageDeleted();

        void onPageCommentsCreated(List<BinderComment> items);

        void onPageCommentsUpdated(List<BinderComment> items);

        void onPageCommentsDeleted(List<BinderComment> items);
    }
}
