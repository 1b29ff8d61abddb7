/*
 * Backs a list of a to-do's attachments, where position 0 is an add-file header row and each later
 * position shows one BinderReference from the held list, shifted by one. getView inflates a row
 * through createView only when no recycled view is passed in, then always rebinds it through
 * bindView, which takes the icon and title from the reference's first entity. Header clicks go to
 * the OnActionsListener's onAddFileClick, and item clicks go to onItemClicked with that first
 * entity as a file or a page. Row enabled state depends on readOnly and on listener.isCompleted(),
 * and each list mutator calls notifyDataSetChanged.
 */
package com.belrazo.binder.ui.todo.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class TodoAttachmentAdapter extends BaseAdapter {
    /**
     * Callbacks supplied by the host; isCompleted is polled on every bind to decide whether row
     * text is enabled.
     */
    public interface OnActionsListener {
        void onAddFileClick(View v);

        void onItemClicked(BinderFile binderFile);

        void onItemClicked(BinderPage binderPage);

        boolean isCompleted();
    }

    /**
     * Fields shared by file rows; position is rewritten on each bind so the click listener
     * resolves the row a recycled view currently shows.
     */
    static class BaseViewHolder2 {
        public ImageView fileThumbImageView;
        public TextView fileNameTextView;
        public int position;

        private BaseViewHolder2() {
        }
    }

    /**
     * Looks up the thumbnail and name views once and attaches the adapter's shared listeners to
     * the row root, so one listener instance serves every row and tells rows apart through the
     * view tag.
     */
    public class FileViewHolder extends BaseViewHolder2 {
        public FileViewHolder(View view, View.OnClickListener listener,
                View.OnLongClickListener longListener) {
            this.fileThumbImageView = (ImageView) view.findViewById(R.id.iv_file_thumbnail);
            this.fileNameTextView = (TextView) view.findViewById(R.id.tv_file_name);
            view.setOnClickListener(listener);
            view.setOnLongClickListener(longListener);
        }
    }

    private static class HeaderViewHolder {
        public TextView addFileTextView;

        /**
         * The whole header row, not just its text, receives the add-file click listener.
         */
        public HeaderViewHolder(View view, View.OnClickListener listener) {
            this.addFileTextView = (TextView) view.findViewById(R.id.add_file_text_view);
            view.setOnClickListener(listener);
            ImageView thumb = (ImageView) view.findViewById(R.id.iv_file_thumbnail);
        }
    }

    /**
     * Only affects the header row in bindView; file rows ignore it.
     */
    private boolean readOnly;
    private List<BinderReference> references = new ArrayList<BinderReference>();
    /**
     * Reads the FileViewHolder from the clicked view's tag, maps its position to a reference and
     * forwards only the first entity of its file list; an empty list, a null entity, an entity of
     * another type or a null listener makes the click do nothing.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            FileViewHolder holder = (FileViewHolder) v.getTag();
            // getItem subtracts one for the header, so position 3 gives references index 2;
            // positions outside the list give null and end the click here.
            BinderReference reference = (BinderReference) getItem(holder.position);
            if (reference == null || reference.getFiles() == null || reference.getFiles().isEmpty())
                return;
            EntityBase base = reference.getFiles().get(0);
            if (base == null)
                return;
            if (listener != null) {
                if (base instanceof BinderFile) {
                    listener.onItemClicked((BinderFile) base);
                } else if (base instanceof BinderPage) {
                    listener.onItemClicked((BinderPage) base);
                }
            }
        }
    };
    private final View.OnClickListener addFileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onAddFileClick(v);
            }
        }
    };
    private OnActionsListener listener;
    /**
     * Returning false leaves the long press unconsumed.
     */
    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            return false;
        }
    };

    public TodoAttachmentAdapter(OnActionsListener listener) {
        super();
        this.listener = listener;
    }

    private void bindView(View view, Context context, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                FileViewHolder holder = (FileViewHolder) view.getTag();
                // recycled views must point at the position they now show
                holder.position = position;
                BinderReference reference = (BinderReference) getItem(position);
                String page_title = null;
                BinderPage firstPage = null;
                // A reference with a null or empty file list returns early, leaving the row's icon
                // and text unchanged.
                if (reference.getFiles() != null && reference.getFiles().size() > 0) {
                    EntityBase base = reference.getFiles().get(0);
                    boolean file = false;

                    if (base != null) {
                        // A file supplies its own first page and its name as title; a page is
                        // itself the first page and supplies its own name.
                        if (base instanceof BinderFile) {
                            BinderFile binderfile = (BinderFile) base;
                            file = true;
                            firstPage = binderfile.getFirstPage();
                            page_title = binderfile.getName();
                        } else if (base instanceof BinderPage) {
                            firstPage = (BinderPage) base;
                            page_title = firstPage.getName();
                        }
                        if (file) {
                            holder.fileThumbImageView.setImageResource(CoreFileUtil
                                    .getFileTypeIcon((BinderFile) base, false));

                        } else if (base instanceof BinderPage) {
                            firstPage = (BinderPage) base;
                            BinderFile pageFile = firstPage.getFile();
                            if (pageFile != null) {
                                holder.fileThumbImageView.setImageResource(CoreFileUtil
                                        .getFileTypeIcon(pageFile, false));
                            } else {
                                holder.fileThumbImageView.setImageResource(R.drawable.file_unknownfile);
                            }
                        }
                        // An empty title falls back to a default name built from firstPage, which
                        // for a file is its first page.
                        if (TextUtils.isEmpty(page_title)) {
                            page_title = BinderPageUtil.getDefaultFileName(firstPage);
                        }
                    } else {
                        holder.fileThumbImageView.setImageResource(R.drawable.file_unknownfile);
                    }

                    // Setting an empty string explicitly keeps a recycled row from showing a
                    // previous title.
                    if (!TextUtils.isEmpty(page_title)) {
                        holder.fileNameTextView.setText(page_title);
                    } else {
                        holder.fileNameTextView.setText("");
                    }

                    // Completed to-dos disable the name text, but the row's click listener stays
                    // attached.
                    holder.fileNameTextView.setEnabled(!listener.isCompleted());
                }
                break;
            case 1:
                // The header row is disabled when read-only; its text is disabled when read-only
                // or completed, and is left unchanged when there is no listener.
                view.setEnabled(!readOnly);
                HeaderViewHolder holder2 = (HeaderViewHolder) view.getTag();
                if (holder2.addFileTextView != null && listener != null) {
                    if (readOnly) {
                        holder2.addFileTextView.setEnabled(false);
                    } else {
                        holder2.addFileTextView.setEnabled(!listener.isCompleted());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a row for the view type at position and stores its holder in the view tag, which
     * bindView and the click listeners read back; an unknown type returns null.
     */
    private View createView(Context context, int position, ViewGroup parent) {
        FileViewHolder holder = null;
        HeaderViewHolder headerViewHolder = null;
        View view = null;
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.task_attachment_file, null);
                holder = new FileViewHolder(view, itemClickListener, itemLongClickListener);
                holder.position = position;
                view.setTag(holder);
                break;
            case 1:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.task_attachment_file_header, null);
                headerViewHolder = new HeaderViewHolder(view, addFileClickListener);
                view.setTag(headerViewHolder);
                break;
            default:
                break;
        }
        return view;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns so recycled header and file views are
        // kept apart.
        return 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a file row.
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Duplicates, judged by the references list's contains, are skipped without a refresh.
     */
    public void add(BinderReference file) {
        if (!references.contains(file)) {
            references.add(file);
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes even when the reference was not in the list.
     */
    public void remove(BinderReference file) {
        references.remove(file);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list rather than appending; null leaves it empty.
     */
    public void addAll(List<BinderReference> files) {
        references.clear();
        if (files != null) {
            references.addAll(files);
        }
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The extra row is the header, so an empty list still yields a count of 1.
        return references.size() + 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        if (references == null) {
            return null;
        }
        // Position 0 maps to index -1 and therefore returns null for the header.
        int location = position - 1;
        if (location >= 0 && location < references.size()) {
            return references.get(location);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when nothing is recycled, but they are always rebound because a
        // reused view may belong to another position.
        if (convertView == null) {
            convertView = createView(parent.getContext(), position, parent);
        }

        bindView(convertView, parent.getContext(), position);

        return convertView;
    }
}
