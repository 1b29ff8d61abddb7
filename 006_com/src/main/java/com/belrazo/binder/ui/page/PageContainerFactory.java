/*
 * Maps a numeric page type to a new PageContainer subclass: image, unknown, web, media or
 * screen-share containers.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.ScreenShareContainerView;

public class PageContainerFactory extends AbsPageContainerFactory {

    @Override
    public PageContainer create(Context context, int type) {
        PageContainer pageView = null;

        // Several types share one container, such as 0, 10, 50 and 90 all giving an
        // ImagePageContainer. Any type not listed, such as 5, falls through and returns null, so
        // callers must check.
        switch (type) {
            case 0:
            case 10:
            case 50:
            case 90:
                pageView = new ImagePageContainer(context);
                break;
            case 1:
                pageView = new UnknownPageContainer(context);
                break;
            case 20:
            case 60:
                pageView = new WebPageContainer(context);
                break;
            case 30:
            case 40:
            case 70:
                pageView = new MediaPageContainer(context);
                break;
            case 80:
                pageView = new ScreenShareContainerView(context);
                break;
        }

        return pageView;
    }
}
