package com.belrazo.binder.ui.base;

/**
 * The presenter of a screen: set up with its data (V), then bound to its view (T) between
 * onViewCreate and onViewDestroy; cleanup ends it.
 */
public interface MvpPresenter<T extends MvpView, V> {

    void initialize(V data);

    void onViewCreate(T view);

    void onViewDestroy();

    void cleanup();
}
