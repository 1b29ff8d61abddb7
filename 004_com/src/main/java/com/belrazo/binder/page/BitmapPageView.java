/*
 * Fills a page view with a blank white bitmap sized to the page and frees that bitmap and the
 * image view's content on release. If the page size is still zero, it is first computed from the
 * page. When the allocation runs out of memory, the view is left without a bitmap and garbage
 * collection is requested.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.ViewRecycler;

public class BitmapPageView extends PageBaseView {

    protected Bitmap bitmap;

    public BitmapPageView(Context context) {
        super(context);
    }

    @Override
    protected void loadPageContent() {
        if( pageSize.width == 0 && page != null ){
            pageSize = PageUtils.getPageSize(page);
        }

        if( pageSize.width > 0 ){
            try{
                // The old bitmap is recycled and the field cleared before allocating, so a failed
                // allocation never leaves a recycled bitmap referenced. RGB_565 takes two bytes
                // per pixel, so a 1000x1400 page costs about 2.8 MB.
                ViewRecycler.recycleBitmap(bitmap);
                bitmap = null;
                bitmap = Bitmap.createBitmap((int)pageSize.width, (int)pageSize.height, Bitmap.Config.RGB_565);
                bitmap.eraseColor( Color.WHITE );
                container.getImageView().setImageBitmap(bitmap);
            }
            catch( OutOfMemoryError e ){
                System.gc();
            }
        }
    }

    @Override
    protected void releaseContent()
    {
        ViewRecycler.recycleBitmap(bitmap);
        bitmap = null;

        ViewRecycler.clearImage(container.getImageView());
        releaseView();
    }
}
