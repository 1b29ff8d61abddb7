/*
 * Array adapter for the binders shared with a member, where the sentinel mock_show_all item is
 * drawn as a "view all" row instead of a binder cell. newView chooses the layout by item identity
 * and stores a ViewHolder in the view's tag. bindView then fills the cover and title from that
 * holder for real binders only. setSharedBinders replaces the whole list each time.
 */
package com.belrazo.binder.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.widget.BinderCoverContainer;

import java.util.List;

public class SharedBinderListAdapter extends EnhancedArrayAdapter<UserBinder> {
    public static class ViewHolder {
        public BinderCoverContainer cover;
        // Name
        public TextView text;
        public TextView text2;
        public ImageView accessory;
        /**
         * Holds the item the view was created for, and is set for both row kinds.
         */
        public UserBinder mUserBinderTag;
    }

    /**
     * Sentinel item matched by reference, not by equality; putting this instance in the list
     * produces the "view all" row.
     */
    public static final UserBinder mock_show_all = new UserBinder();

    private boolean removeFromContactsVisible;
    /**
     * Only stored and returned here, for callers that track list scrolling.
     */
    private boolean scrolling;

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public SharedBinderListAdapter(Context context, boolean removeFromContactsVisible) {
        super(context);
        this.removeFromContactsVisible = removeFromContactsVisible;
    }

    public void setSharedBinders(List<UserBinder> binders) {
        // Clearing first means a null argument leaves the adapter empty instead of keeping stale
        // binders.
        super.clear();
        if (binders != null) {
            super.addAll(binders);
        }
    }

    public void setShowRemoveButton(boolean bShow) {
        this.removeFromContactsVisible = bShow;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        bindBinderView(view, position);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        final UserBinder ub = getItem(position);
        ViewHolder holder = new ViewHolder();
        View view = null;
        holder.mUserBinderTag = ub;
        // A reference check, so only the shared sentinel instance gets the "view all" layout.
        if (ub == mock_show_all) {
            view =
                    LayoutInflater
                            .from(context)
                            .inflate(R.layout.row_view_all_binders, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
            holder.cover = (BinderCoverContainer) view.findViewById(R.id.layout_cover);
            holder.text = (TextView) view.findViewById(R.id.title);
            holder.accessory = (ImageView) view.findViewById(R.id.accessory);
            ImageRecycler.addAdapterView(this, view);
        }
        // Both row kinds store a holder, but only binder rows fill cover, text and accessory.
        view.setTag(holder);

        return view;
    }

    /**
     * Updates each cell
     */
    private void bindBinderView(View view, int position) {
        final UserBinder binder = getItem(position);
        // Sentinel rows have no cover or title views in their holder, so they are skipped to avoid
        // dereferencing null fields.
        if ((binder == null) || (binder == mock_show_all)) {
            return;
        }

        // The tag is the ViewHolder that newView attached.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.cover.showCover(binder);

        String binderName = BinderUtil.getDisplayTitle(binder);
        holder.text.setText(binderName);
    }
}
