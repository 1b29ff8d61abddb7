/*
 * List adapter that binds TransferFileEntry rows to the row_file_entry layout through a ViewHolder
 * kept in each view's tag. Files show their size and date with a Glide-loaded thumbnail or a
 * MIME-based icon. Folders and drives show a fixed icon and a disclosure arrow. Every
 * notifyDataSetChanged first sorts the backing list with folders first, then by name.
 * resetThumbnailDownloadState clears empty thumbnails so they load again.
 */
package com.belrazo.binder.ui.transfer;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.adapter.FileBrowserAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.util.Collections;
import java.util.Comparator;

public class TransferFileListAdapter extends FileBrowserAdapter<TransferFileEntry> {
    protected static class ViewHolder {
        public LinearLayout mLayoutEntry; // layout that contains icon and the two text views
        public ImageView mIcon; // file icon
        public TextView mTextView1; // two text view, used to display file name, size and modification date
        public TextView mTextView2;
        public ImageView mDisclosure; // for folders and drives, add a disclosure
    }

    /**
     * api and path are passed into each TransferGetThumbnailTask that Glide loads.
     */
    private TransferAPI api = null;
    private String path = null;

    public TransferFileListAdapter(Context context, TransferAPI api, String path, TransferFileListFragment fragment) {
        super(context);
        this.api = api;
        this.path = path;
    }

    /**
     * The MIME type is lowercased, and the first matching substring in this order wins. For
     * example, "Application/PDF" gives the pdf icon and "video/mp4" the video icon. Only the image
     * test needs a slash. A null or unmatched type gives the generic file icon.
     */
    private int getIconResource(TransferFileEntry entry) {
        if (entry.mMimeType != null) {
            String mime = entry.mMimeType.toLowerCase();

            if (mime.contains("video")) {
                return R.drawable.file_video;
            } else if (mime.contains("audio")) {
                return R.drawable.file_audio;
            } else if (mime.contains("image/")) {
                return R.drawable.file_image;
            } else if (mime.contains("text")) {
                return R.drawable.file_text;
            } else if (mime.contains("zip")) {
                return R.drawable.file_zip;
            } else if (mime.contains("powerpoint")) {
                return R.drawable.file_ppoint;
            } else if (mime.contains("msword")) {
                return R.drawable.file_word;
            } else if (mime.contains("ms-excel")) {
                return R.drawable.file_excel;
            } else if (mime.contains("pdf")) {
                return R.drawable.file_pdf;
            }
        }

        return R.drawable.file;
    }

    // Sort folders first, then by name ignoring case
    private int compareEntries(TransferFileEntry entry1, TransferFileEntry entry2) {
        // Only ENTRY_FOLDER is grouped first; files and drives are mixed and ordered by name. For
        // example, folder "b" comes before file "A", and file "a" before drive "B".
        if (entry1.mType == TransferFileEntry.FileEntryType.ENTRY_FOLDER &&
                entry2.mType != TransferFileEntry.FileEntryType.ENTRY_FOLDER) {
            return -1;
        }
        if (entry1.mType != TransferFileEntry.FileEntryType.ENTRY_FOLDER &&
                entry2.mType == TransferFileEntry.FileEntryType.ENTRY_FOLDER) {
            return 1;
        }
        return entry1.mFileName.compareToIgnoreCase(entry2.mFileName);
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        TransferFileEntry entry = getItem(position);
        // The tag is the ViewHolder set in newView, so v must come from newView.
        ViewHolder viewHolder = (ViewHolder) v.getTag();

        viewHolder.mLayoutEntry.setBackgroundResource(R.drawable.list_cell_bg);
        // Clearing cancels any pending load on a recycled icon, so an earlier row's thumbnail
        // cannot land in this row.
        Glide.with(ApplicationDelegate.getContext()).clear(viewHolder.mIcon);

        switch (entry.mType) {
            case ENTRY_FILE:
                Object[] args = new Object[2];
                args[0] = Formatter.formatFileSize(ApplicationDelegate.getContext(), entry.mSize);
                args[1] = entry.mModified;
                // For example "1.2 MB, " followed by mModified.
                String detail = String.format("%s, %s", args);
                viewHolder.mTextView1.setText(entry.mFileName);
                viewHolder.mTextView2.setText(detail);
                viewHolder.mTextView2.setVisibility(View.VISIBLE);
                viewHolder.mDisclosure.setVisibility(View.GONE);

                if (entry.mHasThumbnail) {
                    // The result is never cached on disk, and a failed load falls back to the MIME
                    // icon.
                    Glide.with(ApplicationDelegate.getContext()).asDrawable().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside().error(getIconResource(entry))).transition(DrawableTransitionOptions.withCrossFade()).load(new TransferGetThumbnailTask(this.api, entry, this.path)).into(viewHolder.mIcon);
                } else {
                    viewHolder.mIcon.setImageResource(getIconResource(entry));
                }
                break;
            case ENTRY_FOLDER:
                // Every branch sets icon, both texts and disclosure visibility, because recycled
                // rows keep values from their previous entry.
                viewHolder.mIcon.setImageResource(R.drawable.folder);
                viewHolder.mTextView1.setText(entry.mFileName);
                viewHolder.mTextView2.setText("");
                viewHolder.mDisclosure.setVisibility(View.VISIBLE);
                viewHolder.mTextView2.setVisibility(View.GONE);
                break;
            case ENTRY_DRIVE:
                viewHolder.mIcon.setImageResource(R.drawable.driver);
                viewHolder.mTextView1.setText(entry.mFileName);
                viewHolder.mTextView2.setText("");
                viewHolder.mDisclosure.setVisibility(View.VISIBLE);
                viewHolder.mTextView2.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int nRowType) {
        View newView;
        ViewHolder viewHolder = new ViewHolder();
        newView = LayoutInflater.from(context).inflate(R.layout.row_file_entry, null);

        viewHolder.mLayoutEntry = (LinearLayout) newView.findViewById(R.id.layout_entry);
        viewHolder.mIcon = (ImageView) newView.findViewById(R.id.iv_icon_left);
        viewHolder.mTextView1 = (TextView) newView.findViewById(android.R.id.text1);
        viewHolder.mTextView2 = (TextView) newView.findViewById(android.R.id.text2);
        viewHolder.mDisclosure = (ImageView) newView.findViewById(R.id.iv_disclosure);
        // Stored so bindView can reach the child views without looking them up again.
        newView.setTag(viewHolder);

        return newView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts mObjects in place before the refresh, so any change followed by notify is shown
        // reordered.
        Collections.sort(this.mObjects, entryComparator);
        super.notifyDataSetChanged();
    }

    Comparator<TransferFileEntry> entryComparator = new Comparator<TransferFileEntry>() {
        public int compare(TransferFileEntry entry, TransferFileEntry entry2) {
            return compareEntries(entry, entry2);
        }
    };

    /**
     * Only entries flagged mHasThumbnail whose mThumbnail is an empty string are set to null; all
     * others are left unchanged.
     */
    public void resetThumbnailDownloadState() {
        //Reset the thumbnail state, so these thumbnails will be downloaded again
        int i = 0;
        for (; i < this.getCount(); i++) {
            if (this.getItem(i).mHasThumbnail && this.getItem(i).mThumbnail != null && this.getItem(i).mThumbnail.equals("")) {
                this.getItem(i).mThumbnail = null;
            }
        }
    }

}
