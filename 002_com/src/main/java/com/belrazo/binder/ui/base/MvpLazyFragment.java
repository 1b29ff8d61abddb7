/*
 * Gives LazyFragment the same presenter handling. The presenter is told when the view is
 * destroyed, then cleaned up and released in onDestroy.
 */
package com.belrazo.binder.ui.base;

public class MvpLazyFragment<P extends MvpPresenter> extends LazyFragment implements MvpView {

    public P mPresenter;

    public MvpLazyFragment() {
    }

    public void onDestroyView() {
        super.onDestroyView();
        if (this.mPresenter != null) {
            this.mPresenter.onViewDestroy();
        }

    }

    public void onDestroy() {
        super.onDestroy();
        if (this.mPresenter != null) {
            this.mPresenter.cleanup();
            this.mPresenter = null;
        }

    }
}
