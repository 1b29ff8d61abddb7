/*
 * Maps a numeric page type to the view container that renders it. Types 0 and 10 give images, 20
 * and 60 web pages, and 30, 40 and 70 media; 1 gives the unknown container. Any value not listed
 * returns null.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Build;

import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.pdf.PdfPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;

public abstract class PageContainerFactoryBase extends AbsPageContainerFactory {
    @Override
    public PageContainer create(Context ctx, int pagetype) {
        PageContainer container = null;
        switch (pagetype) {

            case 0:
            case 10:
                container = new ImagePageContainer(ctx);
                break;
            case 1:
                container = new UnknownPageContainer(ctx);
                break;
            case 20:
            case 60:
                container = new WebPageContainer(ctx);
                break;
            case 30:
            case 40:
            case 70:
                container = new MediaPageContainer(ctx);
                break;
            // The native PDF flag wins first. Otherwise API 23 or later gets PdfPageContainer with
            // true, and older devices fall back to the image container. For example, with the flag
            // off on API 23 the result is PdfPageContainer(ctx, true).
            case 50:
                /* PDF */
                if (Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf)) {
                    container = new PdfPageContainer(ctx, false);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    container = new PdfPageContainer(ctx, true);
                } else {
                    container = new ImagePageContainer(ctx);
                }
                break;
            case 80: /* Screen sharing */
                container = new MxDSPageContainerView(ctx);
                break;
        }
        return container;
    }
}
