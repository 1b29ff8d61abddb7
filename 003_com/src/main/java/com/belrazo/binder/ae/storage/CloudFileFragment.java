package com.belrazo.binder.ae.storage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.adapter.SelectableAdapter;
import com.belrazo.binder.ae.storage.CloudStorageManager.CloudProvider;
import com.belrazo.binder.browser2.RefreshListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the files of the cloud provider set in CloudStorageManager. The checked files are
 * downloaded into the "downloads" folder and their paths posted (message 166, with REQUEST_FROM)
 * like a local import.
 */
public class CloudFileFragment extends RefreshListFragment<CloudEntry> implements DownloadTask.DownloadListener {

	/** Files over 100 MB are not imported. */
	private static final long SIZE_LIMIT = 100 * 1024 * 1024;

	private CloudProvider provider = null;
	private CloudStorage storage = null;
	private EntryListAdapter entryAdapter = null;
	/** The folder listed now; null for the root. */
	private CloudEntry currentFolder = null;
	private DownloadTask downloadTask = null;
	private ListTask listTask = null;

	/**
	 * Lists a folder in the background. Asynchronous storages answer null here and hand the
	 * entries over later through setEntries.
	 */
	private class ListTask extends AsyncTask<Void, Void, ArrayList<CloudEntry>> {
		private final String path;
		private final Object userData;
		private String error = null;

		ListTask(String path, Object userData) {
			this.path = path;
			this.userData = userData;
		}

		@Override
		protected ArrayList<CloudEntry> doInBackground(Void... params) {
			try {
				return storage.listFolder(path, userData);
			} catch (ListingException e) {
				error = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<CloudEntry> entries) {
			if (error != null) {
				showError(error);
			} else if (entries != null) {
				setEntries(entries);
			}
		}
	}

	private String getDownloads() {
		Bundle args = getArguments();
		return args != null ? args.getString("downloads") : null;
	}

	private String getRequestFrom() {
		Bundle args = getArguments();
		return args != null ? args.getString("REQUEST_FROM") : null;
	}

	private boolean isFlattened() {
		Bundle args = getArguments();
		return args != null && args.getBoolean("flattened");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		provider = CloudStorageManager.getInstance().getProvider();
		if (provider != null) {
			storage = provider.createStorage(this);
		}
	}

	@Override
	public void onDestroy() {
		if (listTask != null) {
			listTask.cancel(true);
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		if (entryAdapter != null) {
			entryAdapter.cancelThumbnailTasks();
		}
		if (storage != null) {
			storage.disconnect();
		}
		super.onDestroy();
	}

	private void listFolder(CloudEntry folder) {
		if (storage == null) {
			return;
		}
		currentFolder = folder;
		setLoading(true);
		listTask = new ListTask(folder == null ? "/" : folder.path, folder == null ? null : folder.userData);
		listTask.execute();
	}

	@Override
	protected void loadRootItems() {
		if (provider == null) {
			AppUtils.popFragment(getActivity());
			return;
		}
		openFolder(provider.getTitle());
		listFolder(null);
	}

	@Override
	protected void openItem(CloudEntry item) {
		openFolder(item.name);
		listFolder(item);
	}

	@Override
	protected boolean isSelectable(CloudEntry item) {
		return item.type == CloudEntry.EntryType.ENTRY_FILE;
	}

	@Override
	protected boolean isFormatSupported(CloudEntry item) {
		// Flattened imports become pages, so only images and convertible files pass.
		if (!isFlattened()) {
			return true;
		}
		return MimeUtils.isSupportedExtension(MimeUtils.getExtension(item.name));
	}

	@Override
	protected boolean isOverSizeLimit(CloudEntry item) {
		return item.size > SIZE_LIMIT;
	}

	@Override
	protected SelectableAdapter<CloudEntry> createAdapter(String folderId) {
		entryAdapter = new EntryListAdapter(getActivity(), storage, getDownloads(), this);
		entryAdapter.setKey(folderId);
		return entryAdapter;
	}

	@Override
	protected void onItemsLoaded(List<CloudEntry> items) {
		if (items == null || items.isEmpty() || storage == null) {
			return;
		}
		downloadTask = new DownloadTask(getActivity(), storage, getDownloads(), items, this, getArguments());
		downloadTask.start();
	}

	@Override
	protected void onSignOut() {
		if (provider != null) {
			provider.signOut(getActivity());
		}
	}

	@Override
	protected int getSignOutLabelRes() {
		if (provider != null) {
			return provider.getSignOutLabelRes();
		}
		return super.getSignOutLabelRes();
	}

	@Override
	public void onRefresh() {
		reload();
	}

	@Override
	public void onDownloadComplete(List<String> downloadedFiles) {
		if (downloadedFiles != null) {
			Message msg = new Message(166);
			Bundle extras = new Bundle();
			extras.putString("REQUEST_FROM", getRequestFrom());
			msg.setBundle(extras);
			msg.setReplyTo(downloadedFiles);
			EventBus.getInstance().post(msg);
		}
		AppUtils.finishActivity(getActivity());
	}

	@Override
	public void onDownloadError(String errorMsg) {
		if (!TextUtils.equals(errorMsg, "Cancel")) {
			showMessage(errorMsg);
		}
	}

	public void setLoading(boolean loading) {
		if (getView() != null) {
			setRefreshing(loading);
		}
	}

	public void dismissProgress() {
		setLoading(false);
	}

	public void showMessage(String message) {
		AppUtils.showToast(getActivity(), message);
	}

	public void showError(String description) {
		dismissProgress();
		showMessage(description);
	}

	public void setEntries(ArrayList<CloudEntry> entries) {
		dismissProgress();
		setItems(entries);
	}

	public void refreshEntry(CloudEntry entry) {
		if (entryAdapter != null) {
			entryAdapter.onThumbnailLoaded(entry);
		}
	}

	public void reload() {
		if (entryAdapter != null) {
			entryAdapter.clearEmptyThumbnails();
		}
		listFolder(currentFolder);
	}

	/** An upload of the picked file was committed: the browser is done. */
	public void onUploadCommitted() {
		dismissProgress();
		AppUtils.finishActivity(getActivity());
	}
}
