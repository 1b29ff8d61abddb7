/*
 * A RecyclerView that lets context menus learn which item was long-pressed.
 * showContextMenuForChild records the item's view, position and id, and the framework later reads
 * them back through getContextMenuInfo while building the menu.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.R;

public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Holds the info for the latest menu request, or null when that request came from a view not
     * tagged as an item.
     */
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        Object object = originalView.getTag(R.id.tag_key_1);
        if (object instanceof String && TextUtils.equals((String) object, "item_view")) {
            // The position comes from the view's second tag, not from the RecyclerView's layout.
            int position = (int) originalView.getTag(R.id.tag_key_2);
            long id = this.getChildItemId(originalView);
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
            return super.showContextMenuForChild(originalView);
        }

        // Cleared so that an earlier item's info is not reported when this view shows no menu.
        contextMenuInfo = null;
        return false;
    }
}
