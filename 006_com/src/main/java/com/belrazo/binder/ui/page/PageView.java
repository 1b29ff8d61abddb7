package com.belrazo.binder.ui.page;

/**
 * What every page container shows while its presenter loads the page: download progress and the
 * page background.
 */
public interface PageView {
    void showProgress();

    void hideProgress();

    void setProgress(int progress, int total);

    void showBackground(String filePath);
}
