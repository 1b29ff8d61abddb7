package com.belrazo.binder.ui.page;

import android.content.Context;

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
        // Formats are matched as raw numbers, and several share one container type. Any other
        // value returns null, so callers must handle null.
        PageContainer pageContainer = null;
        switch (format) {
            case 0:
            case 10:
            case 50:
            case 90:
                pageContainer = new ImagePageContainer(context);
                break;
            case 1:
                pageContainer = new UnknownPageContainer(context);
                break;
            case 20:
            case 60:
                pageContainer = new WebPageContainer(context);
                break;
            case 30:
            case 40:
            case 70:
                pageContainer = new MediaPageContainer(context);
                break;
            case 80:
                pageContainer = new ScreenShareContainerView(context);
                break;
            default:
                break;
        }
        return pageContainer;
    }
}
