package com.ice.restring.hotfix;

import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage {@link Transformer}s and {@link View}s
 *
 */
class ViewTransformerManager {

    /**
     * Interface for transforming views.
     */
    interface Transformer {

        /**
         * View can be any views which will be applied with transformers.
         * You can transform the attributes of {@code view} using {@code attrs}
         *
         * @param view  which item will be transformed?
         * @param attrs attributes of view sets in XML
         * @return could be new view or a view after applying transformations
         */
        View transform(View view, AttributeSet attrs);

        /**
         * Read once at registration. Subclasses of this type also match, because isInstance is
         * used.
         */
        Class<? extends View> getViewType();
    }

    /**
     * Kept in registration order, and transform applies matching transformers in that same order.
     */
    private List<Pair<Class<? extends View>, Transformer>> transformers =
            new ArrayList<Pair<Class<? extends View>, Transformer>>();

    void registerTransformer(Transformer transformer) {
        transformers.add(new Pair<Class<? extends View>, Transformer>(
                transformer.getViewType(), transformer));
    }

    View transform(View view, AttributeSet attrs) {
        if (view == null) {
            // A null view is returned as null, and no transformer runs.
            return null;
        }
        View trasformedView = view;
        for (Pair<Class<? extends View>, Transformer> p : transformers) {
            // The type test uses the original view. Each matching transformer then receives the
            // result of the previous one, which may be a different view.
            if (p.first.isInstance(view)) {
                trasformedView = p.second.transform(trasformedView, attrs);
            }
        }
        return trasformedView;
    }
}
