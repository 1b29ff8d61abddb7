package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.ScreenShareContainerView;

/**
 * A simple implementation of {@link AbsPageContainerFactory}.
 */
public class PageContainerFactory extends AbsPageContainerFactory {

    /**
     * Creates the container for the given page format, or null for an unhandled format.
     */
    @Override
    public PageContainer create(Context context, int format) {
        // Formats are matched as BinderPageType values, and several share one container type.
        // Any other value returns null, so callers must handle null.
        PageContainer pageContainer = null;
        switch (format) {
            case Constants.BinderPageType.PAGE_TYPE_WHITEBOARD:
            case Constants.BinderPageType.PAGE_TYPE_IMAGE:
            case Constants.BinderPageType.PAGE_TYPE_PDF:
            case Constants.BinderPageType.PAGE_TYPE_GEO:
                pageContainer = new ImagePageContainer(context);
                break;
            case Constants.BinderPageType.PAGE_TYPE_NOT_SUPPORTED:
                pageContainer = new UnknownPageContainer(context);
                break;
            case Constants.BinderPageType.PAGE_TYPE_WEB:
            case Constants.BinderPageType.PAGE_TYPE_URL:
                pageContainer = new WebPageContainer(context);
                break;
            case Constants.BinderPageType.PAGE_TYPE_VIDEO:
            case Constants.BinderPageType.PAGE_TYPE_AUDIO:
            case Constants.BinderPageType.PAGE_TYPE_NOTE:
                pageContainer = new MediaPageContainer(context);
                break;
            case Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE:
                pageContainer = new ScreenShareContainerView(context);
                break;
            default:
                break;
        }
        return pageContainer;
    }
}
