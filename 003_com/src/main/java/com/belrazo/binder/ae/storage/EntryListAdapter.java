/*
 * Binds CloudEntry items to list rows and fetches thumbnails on demand. newView2 inflates a row
 * and stores its views in a ViewHolder tag that bindView2 reuses. Folders and drives get a
 * disclosure arrow, while files get size and date plus either a type icon or a downloaded
 * thumbnail. Each thumbnail request becomes a ThumbnailTask in a queue; onThumbnailLoaded shortens
 * the queue before rebinding, and cancelThumbnailTasks empties it.
 */
package com.belrazo.binder.ae.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.SelectableAdapter;
import com.belrazo.binder.ae.storage.CloudEntry.EntryType;

import java.util.LinkedList;
import java.util.Queue;

public class EntryListAdapter extends SelectableAdapter<CloudEntry> {
	private static final String TAG = EntryListAdapter.class.getSimpleName();
	
	private CloudStorage storage = null;
	private String folderPath = null;
	private CloudFileFragment fragment = null;
	private Queue<ThumbnailTask> thumbnailTasks = null;

	public EntryListAdapter(Context context, CloudStorage storage, String folderPath, CloudFileFragment fragment) {
		super(context);
		this.storage = storage;
		this.folderPath = folderPath;
		this.fragment = fragment;
		thumbnailTasks = new LinkedList<ThumbnailTask>();
	}
	
	private static class ViewHolder {
		public LinearLayout container;
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public ImageView disclosure;
	}
	
	@Override
	protected void bindView2(View row, Context context, int position) {
		CloudEntry entry = getItem(position);

		String title = "";
		String subTitle = "";
		ViewHolder holder = (ViewHolder)row.getTag();
		// Rows are recycled, so every visible property is set again on each bind.
		holder.container.setBackgroundResource(R.drawable.list_cell_bg);

		switch (entry.type) {
			case ENTRY_FOLDER:
			case ENTRY_DRIVE:
				title = entry.name;
				holder.icon.setImageResource((entry.type == EntryType.ENTRY_DRIVE) ? R.drawable.driver : R.drawable.folder);
				holder.title.setText(title);
				holder.subtitle.setText(subTitle);
				holder.disclosure.setVisibility(View.VISIBLE);
				holder.subtitle.setVisibility(View.GONE);
				break;
				
			case ENTRY_FILE:
				title = entry.name;
				// The subtitle joins Formatter's readable size and the entry's modified text with
				// a comma and space.
				subTitle = String.format("%s, %s", Formatter.formatFileSize(ApplicationDelegate.getContext(), entry.size), entry.modified);
				holder.title.setText(title);
				holder.subtitle.setText(subTitle);
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.disclosure.setVisibility(View.GONE);

				if (entry.hasThumbnail) {
					// The type icon shows until a thumbnail file exists. thumbnailRequested makes
					// only the first bind start a task, and a null storage means no task is
					// started.
					if (entry.thumbnailPath == null) {
						holder.icon.setImageResource(getFileIconRes(entry));
						if (entry.thumbnailRequested || storage == null) {
							break;
						}
						entry.thumbnailRequested = true;
						ThumbnailTask task = new ThumbnailTask(storage, entry, folderPath, fragment);
						thumbnailTasks.offer(task);
						task.start();

					} else {
						// The bitmap is decoded from thumbnailPath on the UI thread on every bind,
						// with no cache.
						Bitmap thumbnail = BitmapFactory.decodeFile(entry.thumbnailPath);
						holder.icon.setImageBitmap(thumbnail);
					}
				} else {
					holder.icon.setImageResource(getFileIconRes(entry));
				}

				break;
		}
	}
	
	@Override
	protected View newView2(Context context, int position, ViewGroup container, int viewType) {
		ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.row_file_entry, null);

		holder.container = (LinearLayout)view.findViewById(R.id.layout_entry);
		holder.icon = (ImageView)view.findViewById(R.id.iv_icon_left);
		holder.title = (TextView)view.findViewById(android.R.id.text1);
		holder.subtitle = (TextView)view.findViewById(android.R.id.text2);
		holder.disclosure = (ImageView)view.findViewById(R.id.iv_disclosure);
		view.setTag(holder);
		return view;
	}

	/**
	 * Drains the queue, calling cancel(true) on each task it removes.
	 */
	public void cancelThumbnailTasks() {
		while (!thumbnailTasks.isEmpty()) {
			ThumbnailTask task = thumbnailTasks.poll();
			task.cancel(true);
		}
	}

	/**
	 * Turns an empty-string path back into null so bindView2 shows the type icon instead of
	 * decoding an empty path. thumbnailRequested stays set, so no new task starts for that entry.
	 */
	public void clearEmptyThumbnails() {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).hasThumbnail && getItem(i).thumbnailPath != null && getItem(i).thumbnailPath.equals(""))
				getItem(i).thumbnailPath = null;
		}
	}

	/**
	 * First match wins against the lowercased MIME type. For example, application/vnd.ms-excel
	 * fails the earlier tests and gets the Excel icon, while anything unmatched keeps the generic
	 * file icon.
	 */
	private int getFileIconRes(CloudEntry entry) {
		int resId = R.drawable.file;
		String mimeType = entry.mimeType.toLowerCase();
		
		if (mimeType.contains("video")) {
			resId = R.drawable.file_video;
		} else if (mimeType.contains("audio")) {
			resId = R.drawable.file_audio;
		} else if (mimeType.contains("image/")) {
			resId = R.drawable.file_image;
		} else if (mimeType.contains("text")) {
			resId = R.drawable.file_text;
		} else if (mimeType.contains("zip")) {
			resId = R.drawable.file_zip;
		} else if (mimeType.contains("powerpoint")) {
			resId = R.drawable.file_ppoint;
		} else if (mimeType.contains("msword")) {
			resId = R.drawable.file_word;
		} else if (mimeType.contains("ms-excel")) {
			resId = R.drawable.file_excel;
		} else if (mimeType.contains("pdf")) {
			resId = R.drawable.file_pdf;
		}

		return resId;
	}
	
	public void onThumbnailLoaded(CloudEntry entry) {
		// Removes the head of the queue rather than this entry's own task, then rebinds all rows
		// so they pick up any thumbnailPath change.
		thumbnailTasks.poll();

		notifyDataSetChanged();
	}
}
