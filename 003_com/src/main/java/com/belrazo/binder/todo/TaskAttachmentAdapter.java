/*
 * Shows a task's attachments as a list whose row 0 is always an add-file header. Each later row
 * maps to a stored BoardSummary, one position behind. A file row resolves its first page through
 * the listener's getFileSource to draw a thumbnail and a name. A click repeats that lookup before
 * reporting the page to onFileClick. Read-only state comes from two places, the adapter's own flag
 * set by setReadOnly and the listener's isReadOnly, and bindView combines them differently for
 * each row type.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskAttachmentAdapter extends BaseAdapter {
    private List<BoardSummary> files = new ArrayList<>();

	/**
	 * Callbacks from the host: clicks on a file and on the header, the board that page lookups run
	 * against, and whether editing is off.
	 */
	public interface AttachmentListener {
        void onFileClick(PageItem file);

        void onAddFileClick(View anchor);

        BoardBase getFileSource();

		boolean isReadOnly();
    }

	/**
	 * Only the header row reads this flag; file rows check the listener's isReadOnly instead.
	 */
	private boolean readOnly;

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

    /**
     * position is rewritten on every bind so the shared click listener can find the row's current
     * item through the tag.
     */
    private static class BaseViewHolder {
        public int position;
        public ImageView thumbnail;
        public TextView nameView;
    }

    private static class AddFileHeaderHolder {
        public TextView addFileText;
        public ImageView thumbnail;

        /**
         * The click listener goes on the whole header view, not just on its text.
         */
        public AddFileHeaderHolder(View parent, View.OnClickListener callback) {
            this.addFileText = (TextView) parent.findViewById(R.id.add_file_text_view);
            parent.setOnClickListener(callback);

            this.thumbnail = (ImageView) parent.findViewById(R.id.iv_file_thumbnail);
        }
    }

    private static class FileViewHolder extends BaseViewHolder {
        public FileViewHolder(View parent, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
            this.thumbnail = (ImageView) parent.findViewById(R.id.iv_file_thumbnail);
            this.nameView = (TextView) parent.findViewById(R.id.tv_file_name);

            parent.setOnClickListener(itemClickListener);
            parent.setOnLongClickListener(itemLongClickListener);
        }
    }

    private AttachmentListener callbacks;

	public TaskAttachmentAdapter(AttachmentListener callbacks) {
		this.callbacks = callbacks;
        this.notifyDataSetChanged();
	}

	/**
	 * The duplicate check relies on the list's contains, so it depends on BoardSummary equality.
	 */
	public void addAttachment(BoardSummary file) {
        if (!files.contains(file)) {
            files.add(file);
            this.notifyDataSetChanged();
        }
    }

    public void removeAttachment(BoardSummary file) {
        files.remove(file);
        this.notifyDataSetChanged();
    }

    /**
     * Adds every entry without the contains check that addAttachment uses. A null list is ignored.
     */
    public void addAttachments(List<BoardSummary> attachments) {
        if (attachments != null) {
            files.addAll(attachments);
            this.notifyDataSetChanged();
        }
    }

	@Override
	public int getCount() {
		// Adds one row for the header, so an adapter with no files still shows one row.
		return 1 + files.size();
	}

	@Override
	public Object getItem(int position) {
        if (files == null) {
            return null;
        } else {
            // position 0 is the add-file header
            int index = position - 1;
            // Example: with three files, position 1 maps to index 0 and position 3 to index 2,
            // while positions 0 and 4 give null.
            return (index >= 0 && index < files.size()) ? files.get(index) : null;
        }
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
        // Only position 0 is the header type. With getViewTypeCount at 2, ListView keeps the two
        // layouts in separate recycle pools. That lets getView reuse convertView without checking
        // its tag.
        if (position == 0) {
            return 1;
        }
        return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(parent.getContext(), position, parent);
		}

		bindView(convertView, parent.getContext(), position);

		return convertView;
	}

    /**
     * Returns null when there is no listener, no summary or no source board.
     */
    private PageItem getFirstPage(BoardSummary file) {
        if (callbacks == null || file == null) {
            return null;
        }

        BoardBase source = callbacks.getFileSource();
        if (source == null) {
            return null;
        }

        PageItem page = null;
        // If the summary carries page ids, the first file found for them wins. Otherwise its pages
        // summary map is tried: first the "pages" key, looked up as a page, then "pagegroups",
        // looked up as a file when the first lookup gave nothing.
        List<Long> ids = file.getPageIds();
        if (ids == null || ids.isEmpty()) {
            Map<String, List> summary = file.getPagesSummary();
            if (summary != null) {
                List<String> pids = summary.get("pages");

                if (pids != null && !pids.isEmpty()) {
                    page = source.getPageByKey(pids.get(0));
                }

                if (page == null) {
                    pids = summary.get("pagegroups");

                    if (pids != null && !pids.isEmpty()) {
                        page = source.getFileByKey(pids.get(0));
                    }
                }
            }
        } else {
            List<PageGroupItem> files = source.getFilesByIds(ids);
            if (files != null && !files.isEmpty()) {
                page = files.get(0);
            }
        }
        return page;
    }

	private void bindView(View view, Context context, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                FileViewHolder holder = (FileViewHolder) view.getTag();
                holder.position = position;
                PageItem file = getFirstPage((BoardSummary) getItem(position));
                String name = null;
                if (file != null) {
                    // Both the no-thumbnail case and the no-page case set the default image, so
                    // every file row gets an image on each bind.
                    if (file.loadThumbnail() != null) {
                        ImageLoader.loadImage(holder.thumbnail, file.loadThumbnail());
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.home_default_thumb_image);
                    }
                    name = BinderDisplayUtils.getPageSourceName(file);
                    // When the page has no source name, its type label is shown instead. An empty
                    // result clears the text.
                    if (TextUtils.isEmpty(name)) {
                        name = BinderDisplayUtils.getPageTypeLabel(file);
                    }

                } else {
                    holder.thumbnail.setImageResource(R.drawable.home_default_thumb_image);
                }

                if (!TextUtils.isEmpty(name)) {
                    holder.nameView.setText(name);
                } else {
                    holder.nameView.setText("");
                }
				// File names are disabled only by the listener's read-only state; the adapter's
				// own flag does not affect file rows.
				holder.nameView.setEnabled(!callbacks.isReadOnly());
                break;
            }

            case 1: {
				// The header is disabled when either the adapter's flag or the listener reports
				// read-only. Its text is only touched when a listener is set.
				view.setEnabled(!readOnly);
                AddFileHeaderHolder holder = (AddFileHeaderHolder) view.getTag();
                if (holder.addFileText != null && callbacks != null) {
					if (readOnly) {
						holder.addFileText.setEnabled(false);
					} else {
						holder.addFileText.setEnabled(!callbacks.isReadOnly());
					}
                }
                break;
            }
        }
	}

	/**
	 * Create view correspond to the type specified by position
	 */
	private View createView(Context context, int position, ViewGroup parent) {
		View view = null;

		switch (getItemViewType(position)) {
            case 0: {
                view = LayoutInflater.from(context).inflate(R.layout.task_attachment_file, null);
                FileViewHolder holder = new FileViewHolder(view, itemClickListener, itemLongClickListener);
                // Also set in bindView, which overwrites it on every bind.
                holder.position = position;
                view.setTag(holder);
                break;
            }

            case 1: {
				view = LayoutInflater.from(context).inflate(R.layout.task_attachment_file_header, null);
                AddFileHeaderHolder holder = new AddFileHeaderHolder(view, callbackClickListener);
                view.setTag(holder);
                break;
            }
        }

		return view;
	}

	/**
	 * Forwards header clicks, passing the clicked view as the anchor.
	 */
	private final View.OnClickListener callbackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (callbacks != null) {
                callbacks.onAddFileClick(v);
            }
        }
    };

	private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The holder's position comes from the latest bindView, so it names the item now shown
            // in this row. The page is looked up afresh rather than cached.
            FileViewHolder vh = (FileViewHolder)v.getTag();
            BoardSummary summary = (BoardSummary)getItem(vh.position);
            if (summary != null) {
                PageItem file = getFirstPage(summary);
                if (file != null && callbacks != null) {
					callbacks.onFileClick(file);
                }
            }
        }
    };

	/**
	 * Returns false, so long presses are not consumed and fall through to any other handling.
	 */
	private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
}
