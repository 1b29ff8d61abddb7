/*
 * Presents the folder tree of a binder's agent as cloud-storage entries and guards it with a
 * passcode. Listing and download calls are passed to XeAgentViewModel and return at once. Results
 * come back as EmptyEvent and Message posts on the EventBus, which onXeAgentViewEvent and
 * processEvent turn into view updates through loadFolder, updateEntry and handleError. An
 * invalid-passcode error clears the verified flag in PasscodeCache and reopens the passcode
 * prompt. Confirming the prompt stores the passcode, renames the agent with it and reloads the
 * view.
 */
package com.belrazo.binder.agent;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrazo.board.BoardProto;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.AbstractFileManager;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.FileItem;
import com.belrazo.binder.board.GroupItem;
import com.belrazo.binder.board.TreeNode;
import com.belrazo.binder.board.XeAgentViewModel;
import com.belrazo.binder.ae.storage.CloudEntry;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorage;
import com.belrazo.binder.ae.storage.DownloadException;
import com.belrazo.binder.ae.storage.ListingException;
import com.belrazo.binder.ae.storage.ProgressListener;
import com.belrazo.binder.cloud.storage.SecuredStorage;
import com.belrazo.binder.ae.storage.StorageException;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.event.EmptyEvent;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EntryListPresenter implements CloudStorage, SecuredStorage {

	private GroupItem binder = null;
	private CloudFileFragment view = null;
	/**
	 * Entries whose thumbnail was requested before a preview URL existed, matched by reference so
	 * updateEntry can fill them in when a thumbnail event arrives.
	 */
	private List<CloudEntry> entries = null;
	/**
	 * Per-binder passcode state; its backing list is static, so presenters built for the same
	 * binder id share one cached passcode.
	 */
	private PasscodeCache passcodeCache = null;

	/**
	 * Shows the loading state before any listing arrives, and registers on the bus right away so
	 * events posted before connect are still received.
	 */
	EntryListPresenter(GroupItem binder, CloudFileFragment view) {
		this.binder = binder;
		this.view = view;
		if(this.view != null) {
			this.view.setLoading(true);
		}
		entries = new ArrayList<CloudEntry>();

		passcodeCache = new PasscodeCache(binder);

		EventBus.getInstance().register(this);
	}

	@Override
	public ArrayList<CloudEntry> listFolder(String path, Object folderInfo) throws ListingException {
		if (binder != null) {
			if (path.equals("/") && folderInfo == null) {
				XeAgentViewModel.getInstance().removeAgent(binder);
			}else if (folderInfo != null) {
				XeAgentViewModel.getInstance().removeSession((FileItem) folderInfo);
			}
		}
		return null;
	}

	@Override
	public CloudStorage.SyncMode getDownloadMode() {
		return SyncMode.Asynchronous;
	}

	@Override
	public void downloadFile(CloudEntry entry, String downloadId, ProgressListener listener, Bundle extra) throws StorageException {
		AbstractFileManager manager = XeAgentViewModel.getInstance().getAgent();
		if (manager == null) {
			return;
		}
		BoardItem3 c = BoardActionManager.getUploadTarget();
		if (c != null) {
			manager.uploadFile((FileItem) entry.userData, c);
		}
	}

	@Override
	public void downloadThumbnail(CloudEntry entry, String path) throws DownloadException {
		FileItem item = (FileItem) entry.userData;
		if (item != null) {
			String url = item.getPreview();

			// Add it to the list
			if (TextUtils.isEmpty(url)) {
				boolean foundEntry = false;
				for (CloudEntry tmp : entries) {
					if (tmp == entry) {
						foundEntry = true;
						break;
					}
				}

				if (!foundEntry) {
					entries.add(entry);
				}
			} else {
				entry.thumbnailPath = url;
			}
		}
	}

	@Override
	public SyncMode getThumbnailMode() {
		return SyncMode.Asynchronous;
	}

	@Override
	public void connect() {
		EventBus.getInstance().register(this);
	}

	@Override
	public void disconnect() {
		// After this no bus events reach the presenter until connect registers it again.
		EventBus.getInstance().unregister(this);
	}

	@com.squareup.otto.Subscribe
	public void onXeAgentViewEvent(EmptyEvent event) {
		switch (event.getCode()){
			case 1: { // root content
				loadFolder(null);
				break;
			}
			case 2: {
				handleError(event.getFlags(), event.getTag());
				break;
			}
			case 3: { // sub folder content
				loadFolder((FileItem) event.getPayload());
				break;
			}
			case 4: {
				handleError(event.getFlags(), event.getTag());
				break;
			}
			case 5: { // thumbnail update
				updateEntry((FileItem) event.getPayload());
				break;
			}
			case 6: {
				if (view != null) {
					view.onUploadCommitted();
				}
				break;
			}
			case 7: { // upload failed
				if (view != null) {
					// Clearing verified first keeps showPasscodeDialog from silently reusing the
					// cached passcode that just failed.
					passcodeCache.updateVerified(false);
					if(event.getFlags() == BoardProto.DetailCode.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
						view.dismissProgress();
						showPasscodeDialog();
					} else {
						view.showMessage(ApplicationDelegate.getString(R.string.failed_to_upload_a_file));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * code is the detail code from the event flags. An invalid passcode drops the verified flag
	 * before showPasscodeDialog, for the same reason as upload failures; any other code shows
	 * description as an error. Nothing happens without a view.
	 */
	private void handleError(int code, String description) {
		if(view != null) {
			if(code == BoardProto.DetailCode.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
				passcodeCache.updateVerified(false);
				showPasscodeDialog();
				view.dismissProgress();
			} else {
				view.showError(description);
			}
		}
	}

	private void updateEntry(FileItem fileItem) {
		// Every entry holding this exact FileItem gets the new preview path; entries never passed
		// through downloadThumbnail are not touched.
		for (CloudEntry entry : entries) {
			if (entry.userData == fileItem) {
				entry.thumbnailPath = fileItem.getPreview();
				if (view != null) {
					view.refreshEntry(entry);
				}
			}
		}
	}

	/* If folder is null, means we are loading root the content of binder */
	private void loadFolder(FileItem folder) {
		// A successful listing marks the cached passcode as verified, which lets
		// showPasscodeDialog reuse it later without prompting.
		passcodeCache.updateVerified(true);
		if (binder != null) {
			List<TreeNode> treeNodes = null;

			if (folder == null) {
				treeNodes = binder.getChildren();
			} else {
				treeNodes = folder.getChildren();
			}

			// A null child list leaves the view as it was.
			if (treeNodes != null) {
				ArrayList<CloudEntry> cloudEntries = toCloudEntries(treeNodes);
				if (view != null) {
					view.setEntries(cloudEntries);
				}
			}
		}
	}

	/**
	 * Every node must be a FileItem. A node type outside the three cases leaves entry.type unset,
	 * and because that is not ENTRY_FILE the entry is marked as a folder. The node is kept in
	 * userData so updateEntry and downloadFile can get back to it.
	 */
	private ArrayList<CloudEntry> toCloudEntries(List<TreeNode> treeNodes) {
		ArrayList<CloudEntry> cloudEntries = new ArrayList<CloudEntry>();
		for (TreeNode node : treeNodes) {
			CloudEntry entry = new CloudEntry();
			entry.name = ((FileItem) node).getName();
			switch (((FileItem) node).getType()) {
				case ENTRY_DRIVE:
					entry.type = CloudEntry.EntryType.ENTRY_DRIVE;
					break;
				case ENTRY_FOLDER:
					entry.type = CloudEntry.EntryType.ENTRY_FOLDER;
					break;
				case ENTRY_FILE:
					entry.type = CloudEntry.EntryType.ENTRY_FILE;
					break;
				default:
					break;
			}

			entry.folder = (entry.type != CloudEntry.EntryType.ENTRY_FILE);
			entry.modified = AndroidUtils.formatTimestamp(ApplicationDelegate.getContext(), ((FileItem) node).getModifiedTime());

			entry.path = ((FileItem) node).getPath();
			entry.size = ((FileItem) node).getSize();
			entry.hasThumbnail = ((FileItem) node).isPreviewable();
			entry.thumbnailRequested = false;
			// The MIME type is looked up from the lowercased name, so "Report.PDF" and
			// "report.pdf" give the same result.
			entry.mimeType = MimeUtils.getMimeType(((FileItem) node).getName().toLowerCase());
			entry.visible = true;
			entry.userData = node;
			cloudEntries.add(entry);
		}
		return cloudEntries;
	}

	@Override
	public boolean isFolderVisible(){
		// PasscodeCache.isCached also registers or clears the binder's item path on the agent as a
		// side effect of this check.
		return passcodeCache.isCached();
	}

	@Override
	public void unlock() {
		showPasscodeDialog();
	}

	private void showPasscodeDialog() {
		if (binder == null) {
			return;
		}

		// For a favourite binder whose passcode is unexpired (used within the last five minutes)
		// and verified, the agent is renamed with it and the view reloads without showing the
		// prompt.
		if (binder.isFavorite()) {
			String passcode = passcodeCache.getPasscode();
			if (!StringUtils.isEmpty(passcode) && passcodeCache.isVerified() == true) {
				XeAgentViewModel.getInstance().renameAgent(binder, passcode);
				passcodeCache.touch();
				view.dismissProgress();
				view.reload();
				return;
			}
		}

		// Otherwise a dialog asks for the passcode. Empty input is not stored, but the progress
		// indicator is still dismissed and the view reloaded.
		View customView = LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.dialog_with_edit, null);
		final EditText editText = (EditText) customView.findViewById(R.id.editText);

		MXAlertDialog.showCustomView(ApplicationDelegate.getContext(),
				ApplicationDelegate.getString(R.string.Enter_Passcode),
				customView, R.string.Unlock,
				new MXAlertDialog.ViewCallback() {
					@Override
					public void onConfirm() {
						AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), editText);
						String input = editText.getText().toString();
						if(input != null && input.length() != 0) {
							passcodeCache.putPasscode(input);
							XeAgentViewModel.getInstance().renameAgent(binder, input);
							passcodeCache.touch();
						}
						view.dismissProgress();
						view.reload();
					}

					@Override
					public void onCancel() {
						AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), editText);
					}
				});
	}

	@com.squareup.otto.Subscribe
	public void processEvent(Message message) {
		switch (message.getWhat()) {
			case 1: {
				if (view != null) {
					view.dismissProgress();
				}
				break;
			}
			case 109: { // passcode entered
				String passcode = message.getBundle().getString("textInput");
				if(passcode != null && passcode.length() != 0) {
					passcodeCache.putPasscode(passcode);
					XeAgentViewModel.getInstance().renameAgent(binder, passcode);
					passcodeCache.touch();
				}
				if (view != null) {
					view.dismissProgress();
					view.reload();
				}
				break;
			}
			default:
				break;
		}
	}

}
