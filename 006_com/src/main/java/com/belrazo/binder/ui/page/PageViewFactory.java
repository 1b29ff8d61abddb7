/*
 * Maps a numeric page type to a new page view: four types share the document view, two the file
 * view, three the image view and one the screen-share view.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.document.DocumentPageView;
import com.belrazo.binder.ui.page.file.FilePageView;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.meetsdk.screenshare.ScreenSharePageView;

public final class PageViewFactory extends BasePageViewFactory {

    @Override
    public final BasePageView create(Context context, int pageType) {
        switch (pageType) {
            case 0:
            case 10:
            case 50:
            case 90:
                return new DocumentPageView(context);
            case 20:
            case 60:
                return new FilePageView(context);
            case 30:
            case 40:
            case 70:
                return new ImagePageView(context);
            case 80:
                return new ScreenSharePageView(context);
            // Any other type, including the fragment's default of 1, yields null, which callers
            // must handle.
            default:
                return null;
        }
    }
}
