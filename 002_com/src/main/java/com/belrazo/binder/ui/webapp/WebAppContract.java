package com.belrazo.binder.ui.webapp;

/**
 * What a web app pane shows (its page, title and back text) and the view that shows it.
 */
public interface WebAppContract {

    /**
     * The page a web app pane loads, with the action bar it shows above it.
     */
    class ViewData {
        public final boolean showActionBar;
        public final String url;
        public final String title;
        public final String backText;

        public ViewData(boolean showActionBar, String url, String title, String backText) {
            this.showActionBar = showActionBar;
            this.url = url;
            this.title = title;
            this.backText = backText;
        }
    }

    interface View {
        void setPresenter(WebAppPresenter presenter);

        void showViewData(ViewData viewData);
    }
}
