package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.todo.ResourceLoader;

import java.util.List;

/**
 * BinderPager's contract: on attach it calls attachPageTag (when the tag is a PagerInitParams) and
 * then attachView. On detach it calls detach and then reload. The list passed to the loadPages
 * callback may be edited in place.
 */
public interface PagePresenter {
    /**
     * Bind this presenter to a view.
     *
     * @param view REQUIRED
     */
    void attachView(final PagerView view);

    /**
     * Set the PagerInitParams of this presenter.
     *
     * @param tag {@link PagerInitParams}
     */
    void attachPageTag(final PagerInitParams tag);

    /**
     * Detach this presenter from its view.
     */
    void detach();

    /**
     * Reload pager datas.
     */
    void reload();

    /**
     * Get Pages with Callback
     *
     * @param call {@link ResourceLoader.LoadCallback}
     */
    void loadPages(ResourceLoader.LoadCallback<List<Entity>> call);
}
