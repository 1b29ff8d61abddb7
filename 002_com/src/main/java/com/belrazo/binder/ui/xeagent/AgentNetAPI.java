/*
 * Connects one XeAgent's remote file tree to the transfer file browser. getFileList starts an
 * asynchronous listing of the root or of a folder through XeAgentInteractor. On success, the
 * callbacks turn the returned Entry objects into TransferFileEntry rows and hand them to the
 * fragment; on failure they report the error. The bad-passcode failure marks the cached passcode
 * as wrong and opens a passcode prompt, which applies the new passcode to the interactor and
 * reloads the fragment so the listing runs again. Downloads are only posted as an ActionEvent on
 * the bus. checkPassport and inputPassport expose the shared passcode cache to the transfer UI,
 * and attach and detach set and drop the context used for dialogs.
 */
package com.belrazo.binder.ui.xeagent;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.transfer.TransferAPI;
import com.belrazo.binder.ui.transfer.TransferDownloadFileException;
import com.belrazo.binder.ui.transfer.TransferDownloadProgressInterface;
import com.belrazo.binder.ui.transfer.TransferFileEntry;
import com.belrazo.binder.ui.transfer.TransferFileListFragment;
import com.belrazo.binder.ui.transfer.TransferGetFileListException;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailException;
import com.belrazo.binder.ui.transfer.TransferPassport;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MimeUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The network api settings that can be used to list files and directories.
 */
public class AgentNetAPI implements TransferAPI, TransferPassport {
    /**
     * The xe agent entry that will be listed.
     */
    private XeAgent xeAgent = null;

    /**
     * The file list fragment's reference.
     */
    private TransferFileListFragment fileListFragment = null;

    /**
     * The thumbnail requests.
     */
    private List<TransferFileEntry> thumbnailRequests = null;

    /**
     * The xe agent interactor instance for all requests send to server.
     */
    private XeAgentInteractor interactor;

    /**
     * The controller to manage the passcode for user agent
     */
    private CUserAgentPasscodeController passcodeController = null;

    /**
     * The context for displaying the dialog.
     */
    private Context context;

    /**
     * Turns on the fragment's indeterminate progress before any listing starts, then builds an
     * interactor for the current user. The passcode controller receives that same interactor, so
     * passcodes it applies affect the requests made here. A null fragment is allowed, but then no
     * listing results or errors reach any UI.
     */
    AgentNetAPI(XeAgent xeAgent, TransferFileListFragment fileListFragment) {
        this.xeAgent = xeAgent;

        this.fileListFragment = fileListFragment;
        if (fileListFragment != null) {
            fileListFragment.setIndeterminateProgress(true);
        }

        thumbnailRequests = new ArrayList<TransferFileEntry>();

        BusProvider.getInstance().register(this);

        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        this.interactor = new XeAgentInteractorImpl();
        this.interactor.init(me, null);

        passcodeController = new CUserAgentPasscodeController(xeAgent, interactor);
    }

    /**
     * The bad-passcode code 403 * 100 + 1 evaluates to 40301. For it, the cached record is marked
     * wrong first, so promptPasscode will not silently reuse it and shows the dialog instead.
     * Every other code goes to onGetListFailed with the server's message.
     */
    private void handleListFailure(int errorCode, String errorMsg) {
        if (fileListFragment != null) {
            if (errorCode == 403 * 100 + 1) { //bad passcode
                passcodeController.updatePasscodeState(false);

                promptPasscode();
                fileListFragment.hideLoadingDialog();
            } else {
                fileListFragment.onGetListFailed(errorMsg);
            }
        }
    }

    /**
     * A successful listing proves the current passcode works, so it is marked correct before
     * anything else. A null folder means the root listing, whose children are read from the
     * XeAgent itself; otherwise the folder Entry carries them. A null entries list sends nothing
     * to the fragment.
     */
    private void handleListResult(Entry folder) {
        passcodeController.updatePasscodeState(true);

        if (xeAgent != null) {
            List<Entry> entries = null;

            if (folder == null) {
                entries = xeAgent.getEntries();
            } else {
                entries = folder.getEntries();
            }

            if (entries != null) {
                ArrayList<TransferFileEntry> fileEntries = convertEntries(entries);
                if (fileListFragment != null) {
                    fileListFragment.onGetListCompleted(fileEntries);
                }
            }
        }
    }

    /**
     * Builds one row per Entry, in the same order. For example, type 20 gives ENTRY_FOLDER and
     * mIsDir true, while type 10 gives ENTRY_FILE and mIsDir false. A code outside 10, 20 and 30
     * leaves mType at its default.
     */
    private ArrayList<TransferFileEntry> convertEntries(List<Entry> files) {
        ArrayList<TransferFileEntry> result = new ArrayList<TransferFileEntry>();
        for (Entry entry : files) {
            final Entry sourceEntry = entry;
            TransferFileEntry fileEntry = new TransferFileEntry();

            fileEntry.mFileName = sourceEntry.getName();
            // entry type codes: 10 file, 20 folder, 30 drive
            switch (sourceEntry.getType()) {
                case 10:
                    fileEntry.mType = TransferFileEntry.FileEntryType.ENTRY_FILE;
                    break;
                case 20:
                    fileEntry.mType = TransferFileEntry.FileEntryType.ENTRY_FOLDER;
                    break;
                case 30:
                    fileEntry.mType = TransferFileEntry.FileEntryType.ENTRY_DRIVE;
                    break;
            }
            // Folders and drives are both browsable, so anything that is not ENTRY_FILE counts as
            // a directory.
            fileEntry.mIsDir = (fileEntry.mType != TransferFileEntry.FileEntryType.ENTRY_FILE) ? true : false;

            fileEntry.mModified = AndroidUtils.formatFileModifiedTime(
                    ApplicationDelegate.getContext(), sourceEntry.getModifiedTime());

            fileEntry.mSize = sourceEntry.getLength();

            fileEntry.mHasThumbnail = sourceEntry.hasThumbnail();
            // A fresh row has no thumbnail request yet; getThumbnail is what fetches one.
            fileEntry.mRequestThumbnail = false;
            // The MIME type is looked up from the lower-cased name, so "Photo.JPG" and "photo.jpg"
            // resolve the same way.
            fileEntry.mMimeType = MimeUtil.getMimeType(sourceEntry.getName().toLowerCase());

            fileEntry.mIsSupportingDownload = true;
            // Keeping the source Entry lets downloadFile and getThumbnail cast back to it from the
            // row.
            fileEntry.mOriginalEntry = sourceEntry;

            result.add(fileEntry);
        }

        return result;
    }

    /**
     * If the agent is protected and a cached passcode is both inside its time window and marked
     * correct, it is reapplied and the list reloads with no dialog. Otherwise a masked text field
     * asks for the passcode. Confirming with text caches it, applies it and restarts its window.
     * Confirming with an empty field still reloads, and cancelling only hides the keyboard.
     */
    private void promptPasscode() {
        if (xeAgent == null) return;

        if (xeAgent.isPasswordProtected()) {
            String passcode = passcodeController.getAgentPasscode();
            if (!StringUtils.isEmpty(passcode) && passcodeController.isPasscodeValid()) {
                interactor.setPasscode(xeAgent, passcode);
                // Using the passcode restarts the controller's five-minute window.
                passcodeController.setAgentTimeStampCurrent();
                fileListFragment.hideLoadingDialog();
                fileListFragment.reload();
                return;
            }
        }

        // The dialog uses the attached context when there is one, otherwise the application
        // context.
        final LayoutInflater inflater = LayoutInflater.from(resolveContext());
        View viewTransfer = inflater.inflate(R.layout.dialog_with_edit, null);

        final EditText editText = (EditText) viewTransfer.findViewById(R.id.editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        MXAlertDialog.showCustomizedDialog(resolveContext(),
                ApplicationDelegate.getString(R.string.Enter_Passcode), viewTransfer,
                R.string.Unlock, new MXAlertDialog.OnCustomizedDialogListener() {

                    @Override
                    public void onConfirmed() {
                        UIDevice.hideSoftKeyboard(resolveContext(), editText);

                        String newPasscode = editText.getText().toString();
                        if (newPasscode != null && newPasscode.length() != 0) {
                            passcodeController.setAgentPasscode(newPasscode);
                            interactor.setPasscode(xeAgent, newPasscode);
                            passcodeController.setAgentTimeStampCurrent();
                        }

                        // reload issues the listing again, which now carries any passcode just set
                        // on the interactor.
                        fileListFragment.hideLoadingDialog();
                        fileListFragment.reload();
                    }

                    @Override
                    public void onCancelled() {
                        UIDevice.hideSoftKeyboard(resolveContext(), editText);
                    }
                });
    }

    /**
     * Returns the context passed to attach; before attach or after detach it falls back to the
     * application context.
     */
    private Context resolveContext() {
        Context ctx = context;
        if (ctx == null) {
            ctx = ApplicationDelegate.getContext();
        }

        return ctx;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#getFileList(java.lang.String, java.lang.Object)
     */
    @Override
    public ArrayList<TransferFileEntry> getFileList(String path, Object folderObject)
            throws TransferGetFileListException {
        // Every path returns null. Results arrive later through handleListResult or
        // handleListFailure, as the Asynchronous mode reported by getFileListModel implies. With
        // no agent, no request is made at all.
        if (xeAgent == null) {
            return null;
        }

        // The root is recognized only by path "/" with no folderObject. Any other call needs
        // folderObject as the folder Entry, or nothing is requested.
        if ("/".equals(path) && folderObject == null) {
            // The callback's agent argument is ignored; handleListResult(null) reads the root
            // entries from the xeAgent field.
            interactor.listAgentRootFolder(xeAgent, new XeAgentInteractor.OnListAgentRootFolderCallback() {

                @Override
                public void onListAgentRootFolderRequestSuccess(XeAgent agent) {
                    handleListResult(null);
                }

                @Override
                public void onListAgentRootFolderRequestFailed(int errorCode, String errorMsg) {
                    handleListFailure(errorCode, errorMsg);
                }

            });
        } else {
            if (folderObject == null) {
                return null;
            }

            // folderObject must be an Entry; any other type throws ClassCastException.
            Entry folder = (Entry) folderObject;
            interactor.listFolder(folder, new XeAgentInteractor.OnListFolderCallback() {
                @Override
                public void onListFolderRequestSuccess(Entry entry) {
                    handleListResult(entry);
                }

                @Override
                public void onListFolderRequestFailed(int errorCode, String errorMsg) {
                    handleListFailure(errorCode, errorMsg);
                }

            });
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#getFileListModel()
     */
    @Override
    public TransferAPIMode getFileListModel() {
        // Matches getFileList, which returns null and answers through fragment callbacks.
        return TransferAPIMode.Asynchronous;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#downloadFile(com.belrazo.binder.ui.transfer.TransferFileEntry, java.lang.String, com.belrazo.binder.ui.transfer.TransferDownloadProgressInterface, android.os.Bundle)
     */
    @Override
    public void downloadFile(TransferFileEntry fileEntry, String savePath,
            TransferDownloadProgressInterface progressInterface, Bundle bundle)
            throws TransferDownloadFileException {
        // Nothing is written to savePath, and progressInterface and bundle are unused. The request
        // is posted as an ActionEvent tagged with the source Entry, and the fragment is told the
        // single download completed right after posting. mOriginalEntry must be an Entry for the
        // cast to succeed.
        ActionEvent event = new ActionEvent(xeAgent, XeAgentManager.getEventId());
        event.setTag((Entry) fileEntry.mOriginalEntry);
        BusProvider.getInstance().post(event);

        if (fileListFragment != null) {
            fileListFragment.onDownloadSingleFileCompleted();
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#getDownloadFileModel()
     */
    @Override
    public TransferAPI.TransferAPIMode getDownloadFileModel() {
        return TransferAPIMode.Asynchronous;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#getThumbnail(com.belrazo.binder.ui.transfer.TransferFileEntry, java.lang.String, com.belrazo.binder.ui.transfer.TransferAPI.OnDownloadListener)
     */
    @Override
    public void getThumbnail(TransferFileEntry fileEntry, String savePath,
            final TransferAPI.OnDownloadListener downloadListener) throws TransferGetThumbnailException {
        // The thumbnail path is read before the download starts. A known path is set on the row
        // straight away; otherwise the row is remembered in thumbnailRequests. The download's
        // callbacks are forwarded to the caller's listener only when one was given, and savePath
        // is unused.
        final Entry entry = (Entry) fileEntry.mOriginalEntry;
        if (entry == null) {
            return;
        }

        String thumbnailPath = entry.getThumbnailPath();

        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {

            @Override
            public void onComplete(String id, String data) {
                if (downloadListener != null) {
                    downloadListener.onComplete(id, data);
                }
            }

            @Override
            public void onError(String id, int errorCode, String errorMsg) {
                if (downloadListener != null) {
                    downloadListener.onError(id, errorCode, errorMsg);
                }
            }

            @Override
            public void onProgressUpdate(String id, long downloaded, long total) {
                if (downloadListener != null) {
                    downloadListener.onProgressUpdate(id, downloaded, total);
                }
            }

        };
        entry.downloadThumbnailPath(listener);

        if (TextUtils.isEmpty(thumbnailPath)) {
            boolean isNew = true;
            // Rows are compared by identity, so a repeat call for the same row object is not added
            // twice.
            for (TransferFileEntry requestEntry : thumbnailRequests) {
                if (requestEntry == fileEntry) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                thumbnailRequests.add(fileEntry);
            }
        } else {
            fileEntry.mThumbnail = thumbnailPath;
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#getThumbnailModel()
     */
    @Override
    public TransferAPI.TransferAPIMode getThumbnailModel() {
        return TransferAPIMode.Asynchronous;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#attach(android.content.Context)
     */
    @Override
    public void attach(Context context) {
        // Stores the context used for passcode dialogs; detach clears it and unregisters from the
        // bus.
        BusProvider.getInstance().register(this);
        this.context = context;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferAPI#detach()
     */
    @Override
    public void detach() {
        BusProvider.getInstance().unregister(this);
        context = null;
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferPassport#checkPassport()
     */
    @Override
    public boolean checkPassport() {
        // Returns true when a passcode must be entered again because none is cached or it has
        // expired. Returns false when the agent is unprotected or the cached passcode was just
        // reapplied.
        return passcodeController.checkIfPasscodeExpired();
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.transfer.TransferPassport#inputPassport()
     */
    @Override
    public void inputPassport() {
        // The prompt may skip the dialog and reload at once if a valid cached passcode exists.
        promptPasscode();
    }

}
