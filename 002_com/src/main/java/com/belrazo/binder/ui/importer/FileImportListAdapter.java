/*
 * Binds an array of AddFileEntry rows to cells in the import list. Cloud-storage ids get view type
 * 1, which uses a layout without the color filter; every other id uses type 0. An entry with an
 * icon resource shows it directly. An entry with icon 0 shows a rounded placeholder, then asks the
 * profile interactor for an org resource named by the last path segment of its image URL. If a
 * non-empty result comes back, it is loaded into the same cell.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

class FileImportListAdapter extends RecyclerView.Adapter<FileImportViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 until setEntries. The array is replaced as given, and the
     * caller has to notify the change itself.
     */
    private AddFileEntry[] entries;

    public FileImportListAdapter(Context context) {
        this.context = context;
        this.entries = new AddFileEntry[0];
    }

    public void setEntries(AddFileEntry[] entries) {
        this.entries = entries;
    }

    @Override
    public FileImportViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_file_import_recycleview_cell, viewGroup, false);
        } else {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter, viewGroup, false);
        }
        return new FileImportViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The type chosen here picks the layout in onCreateViewHolder.
        return AddFileManager.isCloudStorageEntry(entries[position].getId()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final FileImportViewHolder holder, int position) {
        final AddFileEntry entry = entries[position];
        // Built-in entries carry a resource id. Quick links carry 0 and take the image branch.
        if (entry.getIconResId() != 0) {
            holder.itemIcon.setImageResource(entry.getIconResId());
        } else {
            int radius = context.getResources().getDimensionPixelSize(R.dimen.file_import_item_radius);
            // The same rounded-corner options are reused for the later URL load, so both images
            // share one radius.
            final RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(radius));

            Glide
                    .with(ApplicationDelegate.getContext())
                    .applyDefaultRequestOptions(requestOptions)
                    .load(R.drawable.quick_link_placeholder)
                    .placeholder(R.drawable.quick_link_placeholder)
                    .error(R.drawable.quick_link_placeholder)
                    .into(holder.itemIcon);
            //处理 logo 信息，尝试从 orgFile中取
            String url = entry.getIconImageUrl();
            if (!TextUtils.isEmpty(url)) {
                // Uses the text after the last slash as the resource name; for example,
                // "a/b/logo.png" gives index 3 and the name "logo.png". A URL without a slash is
                // not looked up.
                int index = url.lastIndexOf("/");
                if (index >= 0 && index < url.length()) {
                    MyProfileInteractorImpl.getInstance().getOrgResource(url.substring(index + 1), new Interactor.Callback<String>() {
                        @Override
                        public void onCompleted(String result) {

                            // An empty result or an error leaves the placeholder in place.
                            if (!TextUtils.isEmpty(result)) {
                                Glide
                                        .with(ApplicationDelegate.getContext())
                                        .applyDefaultRequestOptions(requestOptions)
                                        .load(result)
                                        .placeholder(R.drawable.quick_link_placeholder)
                                        .error(R.drawable.quick_link_placeholder)
                                        .into(holder.itemIcon);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }
        holder.itemText.setText(entry.getLabel());

        // Set on every bind, so a recycled cell takes the click handler of its new entry.
        holder.itemView.setOnClickListener(entry.getOnClickListener());
    }

    @Override

    public int getItemCount() {
        return entries.length;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
