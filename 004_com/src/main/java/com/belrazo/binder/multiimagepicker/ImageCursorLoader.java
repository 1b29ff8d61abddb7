/*
 * Runs MediaQuery.queryImages with the loader's context in the background and hands the Cursor to
 * the caching loader. deliverResult casts whatever it receives to Cursor, so only a Cursor or null
 * may be delivered.
 */
package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.database.Cursor;

/**
 * Uses the caching loader with raw types. Results are Cursors from MediaQuery.
 */
public class ImageCursorLoader extends CachingAsyncLoader {
    public static final String TAG2 = ImageCursorLoader.class.getSimpleName();

    public ImageCursorLoader(Context context) {
        super(context);
    }
    
    public Cursor queryImages() {
        return MediaQuery.queryImages(getContext());
    }

    public void deliverCursor(Cursor cursor) {
        super.deliverResult(cursor);
    }

    @Override
    public void deliverResult(Object data) {
        deliverCursor((Cursor)data);
    }

    @Override
    public Object loadInBackground() {
        return queryImages();
    }
}
