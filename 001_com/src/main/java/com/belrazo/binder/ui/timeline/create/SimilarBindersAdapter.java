/*
 * Fills a list of binders where each row shows a cover thumbnail, loaded from a local file path,
 * and the binder's display title. newView inflates a row and stores a holder with the two child
 * views in the row's tag. bindView later reads that holder back and binds the item at the given
 * position, so each row is built once and can be rebound many times.
 */
package com.belrazo.binder.ui.timeline.create;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.widget.BinderCoverContainer;

import java.io.File;

/**
 * This adapter used to show similar binders.
 */
public class SimilarBindersAdapter extends EnhancedArrayAdapter<UserBinder> {

    /**
     * Caches a row's cover and name views so rebinding does not search the view tree again.
     */
    private class SimilarBinderHolder {

        private UserBinder binder;
        private BinderCoverContainer cover;
        private TextView nameView;

        public SimilarBinderHolder(View itemView) {
            cover = (BinderCoverContainer) itemView.findViewById(R.id.iv_binder_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        }

        public void bind(UserBinder userBinder) {
            this.binder = userBinder;
            // The thumbnail path is wrapped as a file URI; a null path would make the File
            // constructor throw.
            cover.showThumbnail(Uri.fromFile(new File(userBinder.getThumbnailPath())));
            nameView.setText(BinderUtil.getDisplayTitle(binder));
        }
    }

    public SimilarBindersAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        UserBinder binder = super.getItem(position);
        // The cast works only because newView set this holder as the tag; a row built any other
        // way would fail here.
        SimilarBinderHolder holder = (SimilarBinderHolder) convertView.getTag();
        holder.bind(binder);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        // The row is inflated against the parent but not attached (false), so the list can attach
        // it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_similar_binder, parent, false);
        SimilarBinderHolder holder = new SimilarBinderHolder(itemView);
        itemView.setTag(holder);
        return itemView;
    }
}
