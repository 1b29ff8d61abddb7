/*
 * Form rows get an empty View with no tag from createRow, and bindHolder leaves the view
 * unchanged.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.View;

public class RowFactory {
    public static class Holder {

    }

    public static void bindHolder(Holder holder, RowItem item) {

    }

    public static View createRow(Context context) {
        return new View(context);
    }
}
