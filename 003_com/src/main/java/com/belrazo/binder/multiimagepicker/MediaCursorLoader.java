/*
 * Runs the MediaQuery image query on a background thread and passes each cursor through the
 * caching base loader, so a cursor that is replaced or cancelled gets closed.
 */
package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.database.Cursor;

public class MediaCursorLoader extends CachedResultLoader {
    public static final String TAG5 = MediaCursorLoader.class.getSimpleName();

    public MediaCursorLoader(Context context) {
        super(context);
    }

    public Cursor queryCursor() {
        return MediaQuery.queryImages(getContext());
    }

    public void deliverCursor(Cursor cursor) {
        // super reaches CachedResultLoader's caching logic, not this class's override, so the call
        // does not recurse.
        super.deliverResult(cursor);
    }

    @Override
    public void deliverResult(Object data) {
        deliverCursor((Cursor)data);
    }

    @Override
    public Object loadInBackground() {
        return queryCursor();
    }

}
