/*
 * Shows the files and folders of one binder in a RecyclerView. It lets the user open, sort,
 * select, upload, sign, share, rename, delete, copy and move them. Data work goes to a
 * FilesPresenterImpl, which reports back through the FilesView callbacks (setListItems, the
 * notify* methods, navigateTo, beforeFolderOpened). Those callbacks feed a FilesAdapter, whose
 * data observer keeps the empty-state views in step. The binder comes from the fragment arguments
 * in onCreate, or from a SwitchBinderEvent, and the presenter and ChatController are rebuilt
 * around it. Dialogs are AlertDialogFragments told apart by tag: getView builds their content and
 * onClickPositive carries out the chosen action from ids kept in their extras.
 */
package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.BrandingAlertDialog;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

/**
 * Serves as the listener for its own adapter cells, for the bottom-bar popup, for the divider
 * decoration and for every AlertDialogFragment it opens. That is why so many callbacks here route
 * by view id, menu id or dialog tag rather than through separate listener objects.
 */
public class FilesFragment extends MXFragment implements FilesView, View.OnClickListener, AdapterView.OnItemClickListener, com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener, PopupMenu.OnMenuItemClickListener, DividerItemDecoration.OnDividerListener, AlertDialogFragment.ViewDelegate, AlertDialogFragment.OnDismissListener {
    public static final String TAG = "files_fragment";

    /**
     * Menu ids double as keys of the SparseIntArray built in showFileMenu and as the item ids read
     * back from its ArrayAdapter. Move-to and copy-to are 0 and 1, the same raw ids that
     * showMoreMenu passes to menu.add, so onMenuItemClick can switch on these constants.
     */
    private static final int MENU_ID_MOVE_TO = 0;
    private static final int MENU_ID_COPY_TO = 1;
    private static final int MENU_ID_COPY_ADDRESS = 2;
    private static final int MENU_ID_SIGN_STATUS = 3;
    public static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_ADD_TODO = 5;
    private static final int MENU_ID_ROTATE = 6;
    public static final int MENU_ID_RENAME = 7;
    public static final int MENU_ID_DELETE = 8;
    private static final int MENU_ID_DOWNLOAD = 9;
    private static final int MENU_ID_FILE_INFO = -10;

    /**
     * Request code for the decline-reason screen; onActivityResult acts only on a RESULT_OK that
     * carries this code.
     */
    private static final int REQUEST_CODE_DECLINE_SIGN = 125;

    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated, so it is null before the view exists; most callbacks check it
     * before use.
     */
    private FilesAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private DividerItemDecoration dividerDecoration;

    /**
     * Current view mode, 0 for list and 1 for grid as toggleViewMode uses it. Icepick keeps it
     * across recreation, and it is seeded from the "file_view_mode" setting on a fresh start.
     */
    @State
    int mLastViewMode;

    private TextView sortTypeText;
    private ImageView sortDropdownIcon;
    private ImageView viewModeIcon;

    private View addPageContainer;
    private View backToParentButton;
    private TextView folderNameText;

    private View emptyView;
    private ProgressBar loadingProgress;
    private ViewFlipper flipper;

    private Button addFileButton;
    private FileImportFragment fileImportFragment;

    private Button cancelButton;
    private Button selectButton;
    private Button selectAllButton;
    private ImageButton closePanelButton;

    private BrandingStateImageView deleteButton;

    private ImageButton moveButton;
    private ImageButton shareButton;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Registered on the adapter in onViewCreated and unregistered in onDestroy. Any insert, remove
     * or full change re-runs updateEmptyState.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    private TextView selectedCountText;

    /**
     * Wrapped BinderFolderVO of the folder last passed to navigateTo, saved by Icepick.
     * onViewCreated reopens that folder after recreation.
     */
    @State
    Parcelable mParcelable;

    /**
     * True while multi-select is on. isFolderVisible and isFileVisible return false in that mode,
     * so the notify* callbacks skip incremental adapter changes until cancelButtonPressed reloads
     * the folder.
     */
    private boolean inSelectMode;

    /**
     * Looked up from ActionListenerManager by binder id and may be null. When present, its
     * listeners replace the default handling for two-factor checks, sharing, adding files, and
     * copy or move events.
     */
    private ChatControllerImpl chatController;

    private ChatConfig chatConfig;

    /**
     * Carries no arguments. The caller must supply "binder_id" or "UserBinderVO" before onCreate,
     * because onViewCreated dereferences binderObject.
     */
    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * Package-visible presenter. It is null before onCreate resolves a binder, after onDestroy,
     * and briefly during switchBinder.
     */
    FilesPresenter presenter;

    private ConversationModelDelegate conversationDelegate;

    /**
     * Tears down the current presenter (view detach, then cleanup) before building one for the new
     * binder. The arguments are updated in whatever form they were given: "binder_id" is
     * overwritten if present, otherwise "UserBinderVO" is replaced. This keeps later reads such as
     * getUserBinder in line with the new binder. The new presenter is attached with onViewCreate
     * straight away, since the view may already exist.
     */
    private void switchBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }
        binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        if (getArguments() != null) {
            if (!TextUtils.isEmpty(getArguments().getString("binder_id"))) {
                getArguments().putString("binder_id", binder.getBinderId());
            } else {
                getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            }
        }
        presenter = new FilesPresenterImpl();
        presenter.initialize(binderObject);
        presenter.onViewCreate(this);
        // The ChatController is fetched again for the new binder id; if none is registered,
        // chatConfig becomes null and the default behaviours apply.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBinderId(), "ChatController");
        chatConfig = chatController != null ? chatController.getChatConfig() : null;
    }

    private BinderObject binderObject;

    private AlertDialog actionDialog;

    /**
     * Set just before onDownloadRes starts the permission request; that method returns early while
     * this is null.
     */
    BinderFile pendingDownloadFile = null;

    /**
     * Kept so notifyFilesItemsUpdated can dismiss the cancel prompt once the upload it refers to
     * has reached the server.
     */
    private AlertDialogFragment cancelUploadDialog;

    /**
     * Default sort is by date, ascending. Both fields survive recreation through Icepick and are
     * passed to the page viewer when a file opens.
     */
    @State
    FilesAdapter.SortType mSortType = FilesAdapter.SortType.DATE;
    @State
    FilesAdapter.SortOrdering mOrdering = FilesAdapter.SortOrdering.ASC;

    /**
     * Only the object id and item id go into the dialog extras. When the user confirms,
     * onClickPositive rebuilds a bare BinderFile from them for presenter.cancelUploadingFile. A
     * null file shows nothing.
     */
    private void confirmCancelUpload(BinderFile binderFile) {
        if (binderFile == null) return;
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", binderFile.getObjectId());
        bundle.putString("itemId", binderFile.getId());
        builder.setExtras(bundle);
        cancelUploadDialog = builder.create();
        super.showDialog(cancelUploadDialog, "cancel_uploading_dlg");
    }

    /**
     * Sort types other than the three listed leave the label text as it was.
     */
    private void updateSortLabel() {
        if (mSortType == FilesAdapter.SortType.DATE) {
            sortTypeText.setText(R.string.File_Modified_Date);
        } else if (mSortType == FilesAdapter.SortType.NAME) {
            sortTypeText.setText(R.string.File_Name);
        } else if (mSortType == FilesAdapter.SortType.TYPE) {
            sortTypeText.setText(R.string.File_Type);
        }
    }

    private void toggleOrdering() {
        mOrdering = (mOrdering == FilesAdapter.SortOrdering.ASC) ? FilesAdapter.SortOrdering.DESC : FilesAdapter.SortOrdering.ASC;
    }

    /**
     * Uses the framework PopupMenu with its own inline listener, so its clicks never reach this
     * class's onMenuItemClick, which handles the support PopupMenu from showMoreMenu.
     */
    private void showSortMenu(View anchor) {
        final android.widget.PopupMenu popup = new android.widget.PopupMenu(getActivity(), anchor);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The sort type comes from the item's order value in the menu resource. Choosing a
                // new type resets to ascending; choosing the current type flips the direction. For
                // example, DATE ASC then Date gives DATE DESC, and then Name gives NAME ASC.
                FilesAdapter.SortType sortType = FilesAdapter.SortType.getType(menuItem.getOrder());
                if (mSortType != sortType) {
                    mOrdering = FilesAdapter.SortOrdering.ASC;
                    mSortType = sortType;
                } else {
                    toggleOrdering();
                }
                // The adapter is re-sorted in place with the new type and order, then the label is
                // refreshed; returning false leaves further handling to the framework.
                if (adapter != null) {
                    adapter.setSortType(mSortType, mOrdering);
                    adapter.sort();
                }
                updateSortLabel();
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menu);
        // Restored state could leave mSortType null, and getIndex is called on it just below.
        if (null == mSortType) {
            mSortType = FilesAdapter.SortType.DATE;
        }
        // Appends a tab and an up arrow for ascending or a down arrow for descending to the title
        // of the item at the current sort's index. getIndex must therefore match the item's
        // position in the menu resource.
        menu.getItem(mSortType.getIndex()).setTitle(String.format("%s\t%s", menu.getItem(mSortType.getIndex()).getTitle(), mOrdering == FilesAdapter.SortOrdering.ASC ? "\u2191" : "\u2193"));

        popup.show();
    }

    /**
     * Recomputes the selection bar from the adapter's selected files. The count badge is tinted
     * with the branding colour when at least one file is selected and grey otherwise. isEditable
     * means the selection is non-empty, and it gates both the move and delete buttons. During
     * onViewCreated the adapter is still null, so the badge is not touched then.
     */
    private void updateSelectionUi() {
        boolean isEditable = false;
        if (presenter != null) {
            presenter.canWrite();
        }
        List<BinderFile> files = null;
        if ((adapter != null) && ((files = adapter.getSelectedFiles()) != null)) {
            if (files.size() > 0) {
                selectedCountText.getBackground().setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            } else {
                selectedCountText.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor(R.color.mxGrey08)));
            }
            selectedCountText.setText(ApplicationDelegate.getString(R.string.Selected, files.size()).toUpperCase());
            isEditable = !files.isEmpty();
            allFilesHavePages(files);
            boolean isEmpty = files.isEmpty();
        }
        boolean canShareInternally = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canShareInternally = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        // Move stays enabled only for a non-empty selection and is hidden entirely when the ACL
        // manager forbids internal sharing; with no ACL manager it is shown.
        if (moveButton != null) {
            moveButton.setEnabled(isEditable);
            moveButton.setVisibility(canShareInternally ? View.VISIBLE : View.GONE);
        }
        if (deleteButton != null) {
            // Delete needs three things: a non-empty selection, every selected file editable by
            // canEditAll, and at least one file inside the edit/delete time window. For example,
            // with two files where only one is still inside the window, the check passes.
            long fileDeleteExpire = BinderUtil.getFileDeleteExpireTime(chatConfig);
            boolean isExpiredCheckPassed = false;
            if (files != null) {
                for (BinderFile file : files) {
                    if (BinderFileUtil.isEditOrDeleteTimeValid(file, fileDeleteExpire)) {
                        isExpiredCheckPassed = true;
                        break;
                    }
                }
            }
            if (canEditAll(files) && isEditable && isExpiredCheckPassed) {
                deleteButton.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setEnabled(false);
            }
        }
        // The tag written here ("deselect" or "select_all") is what selectAllOrDeselect reads to
        // decide its action.
        if (selectAllButton != null) {
            boolean isAllItemsSelected = adapter != null && adapter.isAllItemsSelected();
            selectAllButton.setText(isAllItemsSelected ? R.string.DESELECT : R.string.Select_All);
            selectAllButton.setTag(isAllItemsSelected ? "deselect" : "select_all");
        }
    }

    /**
     * Returns true only when every non-null file has a non-zero page count; a null or empty list
     * gives false, and null entries are skipped.
     */
    private boolean allFilesHavePages(List<BinderFile> files) {
        if (files == null || files.isEmpty()) {
            return false;
        }
        boolean hasPages = true;
        for (BinderFile file : files) {
            if (file != null && file.getPageCount() == 0) {
                hasPages = false;
                break;
            }
        }
        return hasPages;
    }

    /**
     * Set by signFile and declineSignFile; onActivityResult hands this file to
     * presenter.declineSign once a reason comes back.
     */
    private SignatureFile pendingSignFile;
    /**
     * The signature file whose action menu is open. onSignatureFilesDeleted uses it to close that
     * menu, and the dialog's dismiss listener clears it.
     */
    private SignatureFile actionSignFile;

    /**
     * Shows the action menu for the given file or folder.
     * @param file
     */
    private void showFileMenu(final DecoratedFile file) {
        // Builds a map from menu id to label for the tapped item, using its kind plus the binder
        // capabilities and per-file rules. The edit/delete time window is computed once and gates
        // delete for every kind, and move for plain files as well.
        if (file == null || file.getSource() == null) {
            return;
        }

        BinderCapabilityHelper capabilityHelper = new BinderCapabilityHelper(binderObject, presenter.ownerHasDelegate());
        boolean timeValid = BinderFileUtil.isEditOrDeleteTimeValid(file, BinderUtil.getFileDeleteExpireTime(chatConfig));
        final SparseIntArray menuItems = new SparseIntArray();
        if (file.isFolder()) {
            // folder
            if (file.getFolderType() != 10 && capabilityHelper.canRename()) {
                menuItems.put(MENU_ID_RENAME, R.string.Rename_Folder);
            }
            // Folders offer at most rename and delete. Rename is skipped for folder type 10, and
            // delete needs the time window as well as the capability.
            if (timeValid && capabilityHelper.canDeleteFolder()) {
                menuItems.put(MENU_ID_DELETE, R.string.Delete_Folder);
            }

        } else if (file.isSignFile()) {
            // signature file
            final SignatureFile signFile = (SignatureFile) file.getSource();
            // Recorded before the menu opens so a deletion reported while it is showing can close
            // the dialog.
            actionSignFile = signFile;
            menuItems.put(MENU_ID_FILE_INFO, R.string.File_Info);
            if (BinderFileUtil.canCheckActivities(signFile)) {
                menuItems.put(MENU_ID_SIGN_STATUS, R.string.Sign_Activities);
            }
            if (BinderFileUtil.canShareSignature(signFile) && capabilityHelper.canShareSignature()) {
                menuItems.put(MENU_ID_SHARE, R.string.Share);
            }
            if (BinderFileUtil.canRenameSignature(signFile) && capabilityHelper.canRename()) {
                menuItems.put(MENU_ID_RENAME, R.string.Rename_File);
            }
            if (timeValid && BinderFileUtil.canDeleteSignature(signFile) && capabilityHelper.canDeleteSignature()) {
                menuItems.put(MENU_ID_DELETE, R.string.Delete_File);
            }
            if (BinderFileUtil.canDownloadSignature(signFile) && capabilityHelper.canDownloadSignature()) {
                menuItems.put(MENU_ID_DOWNLOAD, R.string.Download);
            }
        } else {
            // binder file
            final BinderFile binderFile = (BinderFile) file.getSource();
            // Every non-folder item offers File Info, whether a signature or a plain file.
            menuItems.put(MENU_ID_FILE_INFO, R.string.File_Info);

            // Move uses the same per-file delete rule and time window as Delete, plus the move
            // capability, since a move removes the file from its place.
            if (timeValid && BinderFileUtil.canDelete(binderFile) && capabilityHelper.canMoveTo()) {
                menuItems.put(MENU_ID_MOVE_TO, R.string.Move_to);
            }

            if (capabilityHelper.canCopyTo()) {
                menuItems.put(MENU_ID_COPY_TO, R.string.Copy_to);
            }

            if (BinderPageUtil.canCopyAddress(binderFile.getFirstPage()) && capabilityHelper.canCopyAddress()) {
                menuItems.put(MENU_ID_COPY_ADDRESS, R.string.copy_address);
            }
            if (capabilityHelper.canShare()) {
                menuItems.put(MENU_ID_SHARE, R.string.Share);
            }

            if (capabilityHelper.canAddTodo()) {
                menuItems.put(MENU_ID_ADD_TODO, R.string.Add_a_To_Do);
            }
            if (BinderPageUtil.canRotate(binderFile.getFirstPage()) && capabilityHelper.canRotate()) {
                menuItems.put(MENU_ID_ROTATE, R.string.Rotate);
            }

            if (capabilityHelper.canRename()) {
                menuItems.put(MENU_ID_RENAME, R.string.Rename_File);
            }
            if (timeValid && BinderFileUtil.canDelete(binderFile) && capabilityHelper.canDeleteFile()) {
                menuItems.put(MENU_ID_DELETE, R.string.Delete_File);
            }

            if (capabilityHelper.canDownload()) {
                menuItems.put(MENU_ID_DOWNLOAD, R.string.Download);
            }
        }

        // The dialog rows come from this adapter. The tap handler reads each row's item id back as
        // the menu id, not the row position.
        final ArrayAdapter<String> adapterItems = AndroidUtils.createArrayAdapter(getActivity(), menuItems);

        AlertDialog.Builder builder = new BrandingAlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(file.getName())
                .setAdapter(adapterItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The long item id is narrowed to the int menu id, then sent to the folder
                        // or file handler depending on the tapped item.
                        int itemId = (int) adapterItems.getItemId(position);
                        if (file.isFolder()) {
                            onFolderMenuAction(file, itemId);
                        } else {
                            onFileMenuAction(file, itemId);
                        }
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show() returns the dialog so the dismiss listener can be attached. Dismissing for any
        // reason clears actionDialog and actionSignFile, so onSignatureFilesDeleted ignores closed
        // menus.
        actionDialog = builder.show();
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionDialog = null;
                actionSignFile = null;
            }
        });
    }

    /**
     * binderFile stays null when the source is not a BinderFile. Because a SignatureFile is also a
     * BinderFile, signature files take the same move, copy and download paths.
     */
    private void onFileMenuAction(DecoratedFile file, int itemId) {
        BinderFile binderFile = null;
        if (file.getSource() instanceof BinderFile) {
            binderFile = (BinderFile) file.getSource();
        }
        switch (itemId) {
            case MENU_ID_FILE_INFO:
                showFileInfo(file);
                break;
            case MENU_ID_MOVE_TO:
                if (null != binderFile) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(binderFile);
                    moveFiles(files);
                }
                break;
            case MENU_ID_COPY_TO:
                if (null != binderFile) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(binderFile);
                    copyFiles(files);
                }
                break;

            // Copy Address has no action in this handler.
            case MENU_ID_COPY_ADDRESS:
                break;

            case MENU_ID_SIGN_STATUS:
                openSignStatus(file);
                break;

            case MENU_ID_SHARE:
                shareItem(file);
                break;
            case MENU_ID_ROTATE:
                rotateFile(file);
                break;
            case MENU_ID_DOWNLOAD:
                if (null != binderFile) {
                    // The file is stored first because the download goes on only after the
                    // permission helper grants access.
                    pendingDownloadFile = binderFile;
                    onDownloadRes();
                }
                break;
            case MENU_ID_RENAME:
                confirmRenameItem(file);
                break;
            case MENU_ID_DELETE:
                confirmDeleteItem(file);
                break;

            case MENU_ID_ADD_TODO:
                addTodo(file);
                break;
        }
    }

    /**
     * Only BinderFile sources put a "vo" into the bundle, marked as a signature file when the
     * source is a SignatureFile. Any other source opens FileInfoFragment with an empty bundle.
     */
    private void showFileInfo(DecoratedFile file) {
        if (file == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle arg = new Bundle();
        EntityBase entity = file.getSource();
        if (entity instanceof BinderFile) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setSignFile(entity instanceof SignatureFile);
            fileVO.copyFrom((BinderFile) entity);
            arg.putParcelable("vo", Parcels.wrap(fileVO));
        }
        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class, arg);
    }

    private void rotateFile(DecoratedFile file) {
        if (file != null) {
            EntityBase entity = file.getSource();
            if (entity instanceof BinderFile && presenter != null) {
                presenter.rotateFile((BinderFile) entity);
            }
        }
    }

    /**
     * The dialog content comes from getView under the "create_todo_dlg" tag, and Done starts
     * disabled until text is typed. The extras carry only the id and object id of the file or
     * page, which onClickPositive uses to attach it to the new to-do.
     */
    private void addTodo(DecoratedFile file) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Add_a_To_Do_item));
        builder.setView(FilesFragment.this);
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Done), FilesFragment.this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), FilesFragment.this);
        builder.setPositiveEnable(false);
        builder.setOnDismissListener(FilesFragment.this);
        Bundle bundle = new Bundle();
        EntityBase entity = file.getSource();
        // A SignatureFile also matches this branch, so it is attached as a file.
        if (entity instanceof BinderFile) {
            EntityVO vo = new BinderFileVO();
            ((BinderFileVO) vo).setItemId(entity.getId());
            ((BinderFileVO) vo).setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderPage) {
            EntityVO vo = new BinderPageVO();
            ((BinderPageVO) vo).setItemId(entity.getId());
            ((BinderPageVO) vo).setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setExtras(bundle);
        AlertDialogFragment fragment = builder.create();
        super.showDialog(fragment, "create_todo_dlg");
    }

    /**
     * Folders handle only share, rename and delete; any other id does nothing.
     */
    private void onFolderMenuAction(DecoratedFile file, int itemId) {
        switch (itemId) {
            case MENU_ID_SHARE:
                shareItem(file);
                break;

            case MENU_ID_RENAME:
                confirmRenameItem(file);
                break;

            case MENU_ID_DELETE:
                deleteFolder(file);
                break;
        }
    }

    /**
     * Deletes straight away through the presenter without the confirmation dialog that
     * confirmDeleteItem would show.
     */
    private void deleteFolder(DecoratedFile file) {
        EntityBase entity = file.getSource();
        if (presenter != null && entity instanceof BinderFolder) {
            presenter.deleteFolder((BinderFolder) entity);
        }
    }

    /**
     * Folders and files go to different presenter calls. A successful share comes back through
     * onFileFolderRequestPublicViewUrlSuccess.
     */
    private void shareItem(DecoratedFile file) {
        if (file == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }
        if (presenter != null) {
            EntityBase entity = file.getSource();
            if (entity instanceof BinderFolder) {
                presenter.shareFolder((BinderFolder) entity);
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }

    /**
     * Icepick state is restored before super.onCreate so the sort, view mode and folder fields are
     * in place before anything reads them. A non-empty "binder_id" argument wins over a wrapped
     * UserBinderVO. Without either, no presenter is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Icepick.restoreInstanceState(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String boardId = getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(boardId)) {
                binderObject = new BinderObject();
                binderObject.setObjectId(boardId);
            } else {
                UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    binderObject = new BinderObject();
                    binderObject.setObjectId(userBinder.getBinderId());
                }
            }
            if (binderObject != null) {
                presenter = new FilesPresenterImpl();
                presenter.initialize(binderObject);
                // The controller is looked up under the binder id of binderObject's user binder.
                chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderObject.getUserBinder().getBinderId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }

            }
        }
        // Starts empty; reloadBinderMembers and reloadBots fill it for the @mention suggestions in
        // the to-do dialog. EventBus registration here is paired with unregister in onDestroy.
        mentionAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
        EventBus.getDefault().register(this);
    }

    /**
     * Dividers are drawn only under plain file rows. Folder rows, both section headers, missing
     * items and a missing adapter get none.
     */
    @Override
    public boolean isDividerEnabled(RecyclerView parent, int position, long id) {
        if (adapter == null) {
            return false;
        }
        DecoratedFile item = adapter.getItem(position);
        if (item == null) {
            return false;
        }
        if (item.isFolderHeader() || item.isFileHeader() || item.isFolder()) {
            return false;
        }
        return true;
    }

    /**
     * Closes the add panel first, then routes the tap. The placeholder cell opens the new-folder
     * dialog, a folder opens in place, and a file opens in its viewer.
     */
    @Override
    public void onFileCellClick(View v, int position, long id) {
        if (adapter == null) {
            return;
        }
        DecoratedFile item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        hideAddPanel();
        if (item.isPlaceholder()) {
            showCreateFolderDialog();
        } else if (item.isFolder()) {
            onFolderItemClick(item);
        } else {
            onFileItemClick(item);
        }
    }

    @Override
    public void onFileCellSelected(View v, int position, long id, boolean isSelected) {
        updateSelectionUi();
    }

    /**
     * Only BinderFile sources can have an upload to cancel; the user confirms first.
     */
    @Override
    public void onFileUploadCanceled(View v, int position, long id) {
        if (adapter == null) {
            return;
        }
        DecoratedFile file = adapter.getItem(position);
        if (file == null) {
            return;
        }
        EntityBase entity = file.getSource();
        if (entity instanceof BinderFile) {
            confirmCancelUpload((BinderFile) entity);
        }
    }

    @Override
    public void onViewModeClick(View v, int position, long id) {
        toggleViewMode();
    }

    /**
     * Checks the network before anything else. The tapped item's source must be a SignatureFile.
     * The creator's name is kept for showFileWasDeletedError. The bundle copies the fragment's
     * arguments and adds the signature file and binder, and the reason comes back through
     * onActivityResult under REQUEST_CODE_DECLINE_SIGN.
     */
    @Override
    public void declineSignFile(int position) {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        if (adapter == null) {
            return;
        }
        DecoratedFile file = adapter.getItem(position);
        if (file == null) {
            return;
        }
        pendingSignFile = (SignatureFile) file.getSource();
        creatorName = UserNameUtil.getActorFullName(pendingSignFile.getCreator());
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", pendingSignFile);
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));

        UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_DECLINE_SIGN,
                Navigator.getActivity(Navigator.STACK_ACTIVITY), DeclineSignReasonFragment.class.getName(), bundle);
    }

    /**
     * Needs the network. The signing screen receives only the binder VO and the file's object and
     * item ids, and it is launched with the application context rather than the activity.
     */
    @Override
    public void signFile(int position) {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

        if (adapter == null) {
            return;
        }
        DecoratedFile file = adapter.getItem(position);
        if (file == null) {
            return;
        }
        pendingSignFile = (SignatureFile) file.getSource();

        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binderObject);

        BinderFileVO fileVO = new BinderFileVO();
        fileVO.setObjectId(pendingSignFile.getObjectId());
        fileVO.setItemId(pendingSignFile.getId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
    }

    /**
     * If the ChatController has a two-factor listener, the menu opens only after it reports a
     * pass; errors are only logged. A null item passes through here and showFileMenu returns on
     * it.
     */
    @Override
    public void onFileInfoClick(View v, int position, long id) {
        if (adapter == null) {
            return;
        }
        final DecoratedFile file = adapter.getItem(position);
        ChatControllerImpl chatController = this.chatController;
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(v, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean passed) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", passed);
                    if (passed) {
                        showFileMenu(file);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileMenu(file);
        }
    }

    /**
     * The inflated root is also stored in mRootView, a field of the MXFragment base.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_files, container, false);
        return mRootView;
    }

    /**
     * Icepick writes the annotated fields after the base class has saved its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);

    }

    /**
     * Order matters here. Views are bound and the flipper is set to its normal bar while the
     * adapter is still null. The adapter and its empty-state observer are created next, then the
     * import panel is attached. presenter.onViewCreate comes last, because the presenter may call
     * straight back into the views. The RecyclerView gets a layout manager only when showListView
     * or showGridView runs, from beforeFolderOpened or toggleViewMode.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModeIcon = (ImageView) view.findViewById(R.id.iv_view_mode);
        viewModeIcon.setOnClickListener(this);
        sortTypeText = (TextView) view.findViewById(R.id.tv_sort_type);
        sortTypeText.setOnClickListener(this);
        listHeader = view.findViewById(R.id.layout_list_header);
        updateSortLabel();
        super.registerForContextMenu(sortTypeText);

        sortDropdownIcon = (ImageView) view.findViewById(R.id.iv_sort_dropdown);
        sortDropdownIcon.setOnClickListener(this);

        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);

        emptyView = view.findViewById(R.id.files_empty);
        flipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        setFlipperChild(0);

        addPageContainer = view.findViewById(R.id.add_page_container);
        addPageContainer.setVisibility(View.GONE);

        backToParentButton = view.findViewById(R.id.btn_back_to_parent);
        backToParentButton.setOnClickListener(this);

        folderNameText = (TextView) view.findViewById(R.id.btn_folder_name);
        folderNameText.setOnClickListener(this);

        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        dividerDecoration = new DividerItemDecoration(null);
        dividerDecoration.setOnDividerListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The initial write flag comes from the binder; setListItems and
        // updateViewsAfterRoleChange replace it with the presenter's answer later.
        adapter = new FilesAdapter(this, this, binderObject.canWrite());
        adapter.setSortType(mSortType, mOrdering);
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(adapter);
        // A fresh start reads the stored mode, defaulting to 1 (grid); after recreation Icepick
        // restores the saved field instead.
        if (savedInstanceState == null) {
            mLastViewMode = GlobalSettings.read("file_view_mode", 1);
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // Set import fragment when parent is created and if not rotating
        if (savedInstanceState == null && fileImportFragment == null) {
            // The import panel goes into the add-page container only on a first start. After
            // recreation the child fragment manager already holds it. Its listener must be the
            // parent fragment, cast to OnFileImportEntryListener.
            fileImportFragment = FileImportFragment.newInstance(
                    (FileImportFragment.OnFileImportEntryListener) getParentFragment(),
                    binderObject.getUserBinder().getBinderId(), false);
            // The arguments from newInstance are extended with "REQUEST_FROM" = "FILES" before the
            // fragment is added.
            Bundle args = fileImportFragment.getArguments();
            args.putString("REQUEST_FROM", "FILES");
            FragmentUtil.addFragmentById(getChildFragmentManager(), fileImportFragment, args, R.id.add_page_container);
        } else {
            // Find fragment after rotating
            fileImportFragment = ((FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.add_page_container));
            // A re-found panel has its listener attached again, taken from the current parent
            // fragment.
            if (fileImportFragment != null) {
                fileImportFragment.setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener) getParentFragment());
            }
        }
        addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        addFileButton.setText(ApplicationDelegate.getString(R.string.add_format, getString(R.string.Add)));
        addFileButton.setOnClickListener(this);

        emptyTitleText = (TextView) view.findViewById(R.id.tv_empty_title);

        selectButton = (Button) view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);

        closePanelButton = (ImageButton) view.findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);

        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        deleteButton = (BrandingStateImageView) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);

        moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);

        shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);
        selectedCountText = (TextView) view.findViewById(R.id.file_selected_num);
        // The bottom-bar share button starts hidden.
        boolean shareOption = presenter != null && presenter.hasShareOption();
        boolean shareEnable = chatConfig != null && shareOption && chatConfig.isShareFileEnabled();
        shareButton.setVisibility(View.GONE);
        // The presenter exists only when onCreate or switchBinder resolved a binder.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
        // Reopens the folder saved by navigateTo before recreation through the presenter.
        if (mParcelable != null) {
            BinderFolderVO folderVO = Parcels.unwrap(mParcelable);
            loadFiles(folderVO.toBinderFolder());
        }
    }

    /**
     * Builds dialog content for the three tags that take input; the delete and cancel-upload
     * dialogs show only a message and get null here. In each edit dialog the positive button is
     * enabled only when the trimmed text is non-empty: "  " leaves it disabled and " a " enables
     * it.
     */
    @Override
    public View getView(final AlertDialogFragment fragment) {
        String tag = fragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText et = (EditText) contentView.findViewById(R.id.editText);
            et.setHint(R.string.Enter_Folder_Name);
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        fragment.setPositiveEnable(true);
                    } else {
                        fragment.setPositiveEnable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return contentView;

        } else if ("create_todo_dlg".equals(tag)) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            final AutoMentionedTextView et = (AutoMentionedTextView) contentView.findViewById(R.id.editText);
            // Typing an @mention sets the adapter's filter constraint, which narrows the
            // suggestions to matching members and bots.
            et.setAdapter(mentionAdapter);
            et.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence filterName) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setConstraint(filterName.toString());
                    }
                }
            });
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() > 0) {
                        fragment.setPositiveEnable(true);
                    } else {
                        fragment.setPositiveEnable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return contentView;
        } else if ("rename_file_dlg".equals(tag)) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            final EditText et = (EditText) contentView.findViewById(R.id.editText);
            et.setSingleLine();
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        fragment.setPositiveEnable(true);
                    } else {
                        fragment.setPositiveEnable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The rename field is pre-filled with "defaultText" from the arguments and fully
            // selected, so typing replaces it.
            String text = fragment.getArguments().getString("defaultText");
            et.setText(text);
            et.selectAll();
            return contentView;
        }
        return null;
    }

    /**
     * The edit dialogs may leave the soft keyboard open, so it is hidden when the user cancels.
     */
    @Override
    public void onClickNegative(AlertDialogFragment fragment) {
        super.onClickNegative(fragment);
        hideKeyboardForDialog(fragment);
    }

    /**
     * Each confirmed dialog, told apart by tag, is turned into a presenter call using the ids
     * saved in its extras. The keyboard is hidden afterwards in the edit-dialog branches.
     */
    @Override
    public void onClickPositive(final AlertDialogFragment fragment) {
        super.onClickPositive(fragment);
        String tag = fragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText et = (EditText) fragment.getDialog().findViewById(R.id.editText);
            String folderName = et.getText().toString();
            // Empty and whitespace-only names are rejected; the name is passed untrimmed.
            if (!TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(folderName.trim()) && presenter != null) {
                presenter.createFolder(folderName);
            }
            UIDevice.hideSoftKeyboard(getActivity(), et);
        } else if ("create_todo_dlg".equals(tag)) {
            AutoMentionedTextView et = (AutoMentionedTextView) fragment.getDialog().findViewById(R.id.editText);
            String name = et.getText().toString();
            // The ids of people mentioned in the text come from the mention adapter's full list.
            // The success toast appears whether or not an attachment follows.
            if (name.trim().length() > 0 && presenter != null) {
                presenter.addTodoItem(name, MentionedPeopleUtil.getMentionedUserIds(name, mentionAdapter.getOriginalValues()),
                        new Interactor.Callback<BinderTodo>() {
                            @Override
                            public void onCompleted(BinderTodo binderTodo) {
                                UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);
                                if (presenter != null && binderTodo != null) {
                                    // A bare BinderFile or BinderPage is rebuilt from the ids in
                                    // "entity" and attached to the new to-do through the
                                    // presenter.
                                    Object object = Parcels.unwrap(fragment.getArguments().getParcelable("entity"));
                                    if (object instanceof BinderFileVO) {
                                        List<BinderFile> files = new ArrayList<>();
                                        BinderFile file = new BinderFile();
                                        file.setId(((BinderFileVO) object).getItemId());
                                        file.setObjectId(((BinderFileVO) object).getObjectId());
                                        files.add(file);
                                        presenter.addTodoAttachments(binderTodo, new ArrayList<EntityBase>(files));
                                    } else if (object instanceof BinderPageVO) {
                                        List<BinderPage> pages = new ArrayList<>();
                                        BinderPage page = new BinderPage();
                                        page.setId(((BinderPageVO) object).getItemId());
                                        page.setObjectId(((BinderPageVO) object).getObjectId());
                                        pages.add(page);
                                        presenter.addTodoAttachments(binderTodo, new ArrayList<EntityBase>(pages));
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "addTodoItem(), errorCode={}, message={}", errorCode, errorMsg);
                            }
                        });
            }
            UIDevice.hideSoftKeyboard(getActivity(), et);
        } else if ("delete_file_dlg".equals(tag)) {
            // The "entity" key marks a single-item delete from confirmDeleteItem; the "files" key
            // marks a multi-select delete from confirmDeleteSelected.
            if (presenter == null) {
                return;
            }
            if (fragment.getArguments().containsKey("entity")) {
                Object object = Parcels.unwrap(fragment.getArguments().getParcelable("entity"));
                if (object instanceof BinderFileVO) {
                    if (((BinderFileVO) object).isSignFile()) {
                        SignatureFile signatureFile = ((BinderFileVO) object).toSignatureFile();
                        // A signature file with sign status 30 is not deleted; a generic error is
                        // shown instead.
                        if (signatureFile.getSignStatus() == 30) {
                            showGenericError();
                            return;
                        }
                        presenter.deleteFiles(Arrays.asList(new BinderFile[]{signatureFile}));
                    } else {
                        presenter.deleteFiles(Arrays.asList(new BinderFile[]{((BinderFileVO) object).toBinderFile()}));
                    }
                } else if (object instanceof BinderFolderVO) {
                    BinderFolder binderFolder = new BinderFolder();
                    binderFolder.setId(((BinderFolderVO) object).getItemId());
                    binderFolder.setObjectId(((BinderFolderVO) object).getObjectId());
                    presenter.deleteFolder(binderFolder);
                }
            } else if (fragment.getArguments().containsKey("files")) {
                // Parcels.unwrap returns an Object, so it is checked as an ArrayList before the
                // unchecked cast to BinderFileVO elements. Each element becomes a SignatureFile or
                // a BinderFile according to its flag.
                Object deleteFiles = Parcels.unwrap(fragment.getArguments().getParcelable("files"));
                if (deleteFiles instanceof ArrayList) {
                    List<BinderFileVO> files = (List) deleteFiles;
                    List<BinderFile> deleteFileList = new ArrayList<>();
                    for (BinderFileVO fileVO : files) {
                        if (fileVO.isSignFile()) {
                            deleteFileList.add(fileVO.toSignatureFile());
                        } else {
                            deleteFileList.add(fileVO.toBinderFile());
                        }
                    }
                    presenter.deleteFiles(deleteFileList);
                }
                // Leaves select mode and reloads the folder, even when the unwrapped value was not
                // a list.
                cancelButtonPressed();
            }

        } else if ("rename_file_dlg".equals(tag)) {
            EditText et = (EditText) fragment.getDialog().findViewById(R.id.editText);
            String newName = et.getText().toString();
            // Whitespace-only names are ignored. The same sign-status 30 rule as delete applies to
            // signature files. Folders are rebuilt as a bare BinderFolder from their ids.
            if (newName.trim().length() > 0 && presenter != null) {
                Object object = Parcels.unwrap(fragment.getArguments().getParcelable("entity"));
                if (object instanceof BinderFileVO) {
                    if (((BinderFileVO) object).isSignFile()) {
                        SignatureFile signatureFile = ((BinderFileVO) object).toSignatureFile();
                        if (signatureFile.getSignStatus() == 30) {
                            showGenericError();
                            return;
                        }
                        presenter.renameFile(signatureFile, newName);
                    } else {
                        presenter.renameFile(((BinderFileVO) object).toBinderFile(), newName);
                    }
                } else if (object instanceof BinderFolderVO) {
                    BinderFolder binderFolder = new BinderFolder();
                    binderFolder.setId(((BinderFolderVO) object).getItemId());
                    binderFolder.setObjectId(((BinderFolderVO) object).getObjectId());
                    presenter.renameFolder(binderFolder, newName);
                }
            }
            UIDevice.hideSoftKeyboard(getActivity(), et);
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                // Rebuilds the uploading file from the two ids saved in confirmCancelUpload.
                Bundle bundle = fragment.getArguments();
                String objectId = bundle.getString("objectId");
                String fileId = bundle.getString("itemId");
                BinderFile binderFile = new BinderFile();
                binderFile.setObjectId(objectId);
                binderFile.setId(fileId);
                presenter.cancelUploadingFile(binderFile);
            }
        }
    }

    /**
     * Only the three edit dialogs have an edit text to hide the keyboard for; other tags do
     * nothing.
     */
    private void hideKeyboardForDialog(final AlertDialogFragment fragment) {
        String tag = fragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText et = (EditText) fragment.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), et);
        } else if ("rename_file_dlg".equals(tag)) {
            EditText et = (EditText) fragment.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), et);
        } else if ("create_todo_dlg".equals(tag)) {
            EditText et = (EditText) fragment.getDialog().findViewById(R.id.editText);
            UIDevice.hideSoftKeyboard(getActivity(), et);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns early without a pending file or an attached activity. Otherwise it asks the base
     * class's permission helper for the permissions under request code 20160, and the listener
     * object carries on once they are granted.
     */
    public void onDownloadRes() {
        if (null == pendingDownloadFile) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20160, new FilesFragment$PermissionGrantListener(this));
    }

    /**
     * The back button and the folder-name title both go up one folder. The move button opens the
     * move/copy popup instead of moving directly.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            cancelButtonPressed();
        } else if (id == R.id.btn_file_delete) {
            onDeleteClick();
        } else if (id == R.id.btn_back_to_parent) {
            navigateBack();
        } else if (id == R.id.btn_file_move) {
            showMoreMenu(v);
        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (id == R.id.btn_folder_name) {
            navigateBack();
        } else if (id == R.id.btn_select) {
            onSelectClick();
        } else if (id == R.id.btn_select_all) {
            selectAllOrDeselect(v);
        } else if (id == R.id.btn_add_file) {
            onAddFileClick();
        } else if (id == R.id.btn_close_panel) {
            hideAddPanel();
        } else if (id == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (id == R.id.tv_sort_type || id == R.id.iv_sort_dropdown) {
            showSortMenu(v);
        }
    }

    /**
     * Handles the support PopupMenu from showMoreMenu. Move takes the adapter's selection as it
     * is; copy runs only on a non-empty selection.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_MOVE_TO:
                if (adapter != null) {
                    moveFiles(adapter.getSelectedFiles());
                }
                break;

            case MENU_ID_COPY_TO:
                List<BinderFile> files = getSelectedFiles();
                if (files != null && !files.isEmpty()) {
                    copyFiles(files);
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK decline result is handled, and its data is expected to carry
        // "KEY_DECLINE_REASON" for pendingSignFile.
        if (requestCode == REQUEST_CODE_DECLINE_SIGN && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null) {
                presenter.declineSign(pendingSignFile, reason);
            }
        }
    }

    /**
     * Reads the tag set by updateSelectionUi, turns on select mode and the adapter's selection,
     * then refreshes the bar.
     */
    private void selectAllOrDeselect(View view) {
        String action = (String) view.getTag();
        inSelectMode = true;
        if (adapter != null) {
            adapter.setSelectable(true);
            if ("select_all".equals(action)) {
                adapter.selectAll();
            } else if ("deselect".equals(action)) {
                adapter.deselect();
            }
        }
        updateSelectionUi();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Leaves multi-select. Folder and file notifications were skipped during select mode, so the
     * current folder is reloaded to catch up before the flipper returns to its normal bar.
     */
    @Override
    public void cancelButtonPressed() {
        inSelectMode = false;
        selectedCountText.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setSelectable(false);
        }
        if (presenter != null) {
            presenter.reloadCurrentFolder();
        }
        setFlipperChild(0);
    }

    /**
     * Refused while the adapter is in selection mode. Done starts disabled until getView's watcher
     * sees a non-blank name.
     */
    public void showCreateFolderDialog() {
        if (adapter != null && adapter.isSelectable()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Folder_Name));
        builder.setView(this);
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Done), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        builder.setPositiveEnable(false);
        builder.setOnDismissListener(this);
        super.showDialog(builder.create(), "create_folder_dlg");
    }

    /**
     * Refreshes the selection bar before switching. Child 0 is the normal bar, used at startup and
     * by cancelButtonPressed; child 1 is the selection bar, used by enterSelectMode.
     */
    private void setFlipperChild(int flipperChild) {
        updateSelectionUi();
        if (flipper != null) {
            flipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            flipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            flipper.setDisplayedChild(flipperChild);
        }
    }

    /**
     * Both visibility checks return false for null and for any item while select mode is on, so
     * the notify* callbacks leave the adapter unchanged during selection.
     */
    private boolean isFolderVisible(BinderFolder item) {
        if (item == null) {
            return false;
        }
        return !inSelectMode;
    }

    private boolean isFileVisible(BinderFile item) {
        if (item == null) {
            return false;
        }
        return !inSelectMode;
    }

    /**
     * Nothing opens until the file's progress is done. Signature files open in the signing viewer
     * and record their creator's name. Plain files open in the page viewer with the current sort,
     * so its paging matches the list order.
     */
    private void onFileItemClick(DecoratedFile file) {
        if (file != null && file.isProgressDone()) {
            EntityBase entity = file.getSource();
            if (file.isSignFile()) {
                creatorName = UserNameUtil.getActorFullName(((SignatureFile) file.getSource()).getCreator());
                Navigator.navigateToViewSignAtFile(getActivity(), binderObject,
                        (SignatureFile) file.getSource(), false);
            } else if (entity instanceof BinderFile) {
                Navigator.navigateToPageView(getActivity(), binderObject, (BinderFile) entity, mSortType, mOrdering);
            }
        }
    }

    /**
     * Folder taps are ignored while selecting; otherwise the folder opens through the presenter.
     */
    private void onFolderItemClick(DecoratedFile file) {
        if (adapter != null && adapter.isSelectable()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
        } else if (file != null) {
            loadFiles((BinderFolder) file.getSource());
        }
    }

    // View mode 0 is the list, 1 is the grid
    private void toggleViewMode() {
        // Switching is saved to the "file_view_mode" setting, so the choice survives restarts.
        if (mLastViewMode == 0) {
            mLastViewMode = 1;
            showGridView(true);
        } else {
            mLastViewMode = 0;
            showListView(true);
        }
    }

    private void navigateBack() {
        hideAddPanel();
        if (presenter != null) {
            presenter.backToParentFolder();
        }
    }

    private void loadFiles(BinderFolder folder) {
        if (presenter != null) {
            presenter.openFolder(folder);
        }
    }

    /**
     * A new layout manager is made on each switch. The divider is removed before it is added so
     * repeated calls never stack two copies. Passing false applies the mode without touching the
     * stored setting.
     */
    private void showListView(boolean saveViewMode) {
        if (saveViewMode)
            GlobalSettings.write("file_view_mode", 0);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (viewModeIcon != null)
            viewModeIcon.setImageResource(R.drawable.file_action_collection);
        if (adapter != null) {
            adapter.setFileViewMode(com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.LIST);
        }
    }

    /**
     * Columns come from the pages_thumb_grid_columns integer resource. The grid drops the list
     * divider.
     */
    private void showGridView(boolean saveViewMode) {
        if (saveViewMode)
            GlobalSettings.write("file_view_mode", 1);
        gridLayoutManager = new GridLayoutManager(getActivity(), ApplicationDelegate.getInteger(R.integer.pages_thumb_grid_columns));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers, or any row while the adapter is null, span the full width; other cells
                // take one column. For example, with 3 columns a header fills a row and three
                // files share the next.
                if (adapter == null || adapter.isHeader(position)) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });

        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (viewModeIcon != null)
            viewModeIcon.setImageResource(R.drawable.file_action_list);

        if (adapter != null) {
            adapter.setFileViewMode(com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode.TILE);
        }
    }

    /**
     * Runs when the presenter changes folder; a null folder means the binder's root. The import
     * panel is told the folder first, so new uploads land in it.
     */
    @Override
    public void navigateTo(BinderFolder folder) {
        if (fileImportFragment != null) {
            fileImportFragment.setCurrentFolder(folder);
        }
        if (backToParentButton != null) {
            // The back button slides in only when it goes from hidden to shown, and slides out on
            // reaching the root.
            if (folder != null && backToParentButton.getVisibility() != View.VISIBLE) {
                backToParentButton.setVisibility(View.VISIBLE);
                backToParentButton.startAnimation(slideInAnimation);
            } else if (folder == null) {
                backToParentButton.setVisibility(View.GONE);
                backToParentButton.startAnimation(slideOutAnimation);
            }
        }
        if (folderNameText != null) {
            folderNameText.setVisibility(folder != null ? View.VISIBLE : View.GONE);
            if (folderNameText.getVisibility() == View.VISIBLE) {
                folderNameText.startAnimation(fadeInAnimation);
            } else {
                folderNameText.startAnimation(fadeOutAnimation);
            }
            boolean viewModeIconVisible = true;
            // The signature folder gets a fixed title and hides the view-mode icon, since it
            // always shows as a list. Folders of type 10 also show a fixed string resource instead
            // of their name.
            if (folder != null && folder.isSignFolder()) {
                folderNameText.setText(R.string.Signature_Files);
                viewModeIconVisible = false;
            } else if (folder != null) {
                folderNameText.setText(folder.getType() == 10 ? getString(R.string.Emails_Folder) : folder.getName());
            } else {
                folderNameText.setText("");
            }
            viewModeIcon.setVisibility(viewModeIconVisible ? View.VISIBLE : View.GONE);
        }
        // Only a non-null folder is wrapped into mParcelable for the next recreation.
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            mParcelable = Parcels.wrap(folderVO);
        }
    }

    /**
     * The write flag is refreshed before the items are loaded. The select button shows only when
     * the presenter reports no social user and the list holds at least one file.
     */
    @Override
    public void setListItems(List<BinderFolder> folderItems, List<BinderFile> fileItems,
                             boolean hasMoreFolder, boolean hasMoreFile, long totalFileCount) {
        if (adapter != null) {
            boolean canWrite;
            if (this.presenter != null && this.presenter.canWrite()) {
                canWrite = true;
            } else {
                canWrite = false;
            }
            adapter.setCanWrite(canWrite);
            adapter.setListItems(folderItems, fileItems, hasMoreFolder, hasMoreFile, totalFileCount);
            if (!this.presenter.hasSocialUser() && fileItems != null && fileItems.size() != 0) {
                selectButton.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Folders are added one at a time and the list is re-sorted after each one.
     */
    @Override
    public void notifyFolderItemsAdded(List<BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder folder : folders) { //add new folders in current folder
                if (isFolderVisible(folder)) {
                    adapter.add(folder);
                    adapter.sort();
                }
            }
        }
    }

    @Override
    public void notifyFolderItemsUpdated(List<BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder folder : folders) {
                if (isFolderVisible(folder)) {
                    adapter.update(folder);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyFolderItemsDeleted(List<BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder folder : folders) {
                if (isFolderVisible(folder)) {
                    adapter.remove(folder);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Files the adapter already holds are skipped, and one sort runs after the whole batch.
     */
    @Override
    public void notifyFilesItemsAdded(List<BinderFile> files) {
        if (files != null && adapter != null) {
            for (BinderFile file : files) {
                if (isFileVisible(file) && adapter.getItem(file) == null) {
                    adapter.add(file);
                }
            }
            adapter.sort();
        }
    }

    @Override
    public void notifyFilesOrderUpdated() {
        if (adapter != null) {
            adapter.sort();
        }
    }

    /**
     * Files with convert status 10 only get their visible progress bar moved. Any other status
     * sets needUpdate, which then stays true for the rest of the loop. For [A status 10, B other,
     * C status 10], A gets progress only, B a row update, and C both.
     */
    @Override
    public void notifyFilesItemsUpdated(List<BinderFile> files) {
        if (files != null && adapter != null) {
            boolean needUpdate = false;
            for (BinderFile file : files) {
                if (isFileVisible(file)) {
                    if (file.getConvertStatus() == 10) {
                        needUpdate = needUpdate ? true : false;
                        updateFileUploadProgress(file);
                    } else {
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        adapter.update(file);
                    }
                }

                // The cancel-upload prompt closes once the same object and item id arrive as a
                // server file. This check runs even while select mode hides other changes.
                if (cancelUploadDialog != null && cancelUploadDialog.isAdded()) {
                    Bundle args = cancelUploadDialog.getArguments();
                    String rid = args.getString("objectId");
                    String fileID = args.getString("itemId");
                    if (file.isServerFile() && file.getObjectId().equals(rid) && file.getId().equals(fileID)) {
                        cancelUploadDialog.dismiss();
                        cancelUploadDialog = null;
                    }
                }
            }
        }
    }

    /**
     * Updates only a row that is on screen, so nothing is rebound for off-screen files. For
     * example, with positions 4 to 11 visible, a file at 7 is updated and one at 15 is skipped.
     */
    public void updateFileUploadProgress(BinderFile resource) {
        ProgressBar pb = null;
        if (recyclerView != null && adapter != null) {
            int position = adapter.getPosition(resource);

            int firstVisibleItem = 0;
            int lastVisibleItem = 0;

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
            }

            // A null or non-FileViewHolder at that position leaves pb null, and nothing is
            // updated.
            if (position >= firstVisibleItem && position <= lastVisibleItem) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
                if (vh != null && vh instanceof FileViewHolder) {
                    pb = ((FileViewHolder) vh).pbUploading;
                }
            }
        }
        if (pb != null) {
            DecoratedFile decoratedFile = (DecoratedFile) pb.getTag();
            EntityBase entity = decoratedFile.getSource();
            if (entity instanceof BinderFile) {
                // The progress bar's tag names the file it was last bound to. The identity check
                // keeps a recycled row from showing another file's progress. The value is cut to
                // an int.
                if (entity == resource) {
                    pb.setProgress((int) resource.getTotalProgress());
                }
            }
        }
    }

    /**
     * Each visible file is removed and the whole list refreshed; in select mode nothing changes
     * until the reload.
     */
    @Override
    public void notifyFilesItemsDeleted(List<BinderFile> files) {
        if (files != null && adapter != null) {
            for (BinderFile file : files) {
                if (isFileVisible(file)) {
                    adapter.remove(file);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Page deletions need nothing from this list.
     */
    @Override
    public void notifyPagesItemsDeleted(List<BinderPage> pages) {

    }

    @Override
    public void notifyFolderChanged(BinderFolder from, BinderFolder to) {
    }

    /**
     * An open add panel closes first; otherwise, inside a folder, it goes up one level. Returning
     * false at the root lets the host handle back. The presenter must also implement
     * FilesDataProvider.
     */
    public boolean onBackPressed() {
        if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
            hideAddPanel();
            return true;
        } else if (presenter != null && ((FilesDataProvider) presenter).getCurrentFolder() != null) {
            navigateBack();
            return true;
        }
        return false;
    }

    /**
     * With a share listener on the ChatController, the token and download URL go to it alone.
     * Otherwise the shared PageFeedShareHelper is reset and bound to this activity and presenter.
     * The resource's runtime type then picks folder link options, per-file options, or options for
     * a list of items.
     */
    @Override
    public <T> void onFileFolderRequestPublicViewUrlSuccess(final T resource, final String urlToken, final String descriptionText, final String downloadUrl) {
        if (presenter != null) {
            ChatControllerImpl chatController = this.chatController;
            // The listener gets no anchor view, only the share data.
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(urlToken, downloadUrl));
            } else {
                PageFeedShareHelper.getInstance().cleanup();
                PageFeedShareHelper.getInstance().setAttachedActivity(this.getActivity());
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
                if (resource instanceof BinderFolder) {
                    PageFeedShareHelper.getInstance().setSource((BinderFolder) resource);
                    PageFeedShareHelper.getInstance().showPublicLinkOptions(urlToken, 3);
                } else if (resource instanceof BinderFile) {
                    BinderFileUtil.showShareOptions((PageElementsDataProvider) presenter, (BinderFile) resource, urlToken);
                } else if (resource instanceof List) {
                    PageFeedShareHelper.getInstance().setSource(resource);
                    PageFeedShareHelper.getInstance().showShareOptions(true, false, urlToken, 3);
                }
            }
        }
    }

    /**
     * Share-link failures are left to the presenter to report.
     */
    @Override
    public <T> void onFileFolderRequestPublicViewUrlFailed(T resource, int errCode, String errMsg) {
        if (presenter != null) {
            presenter.handleShareResourceFailed(errCode, errMsg);
        }
    }

    @Override
    public void addPageButtonClicked() {
        hideAddPanel();
    }

    /**
     * While the add panel is open the add button stays hidden; it is re-evaluated when the panel
     * closes.
     */
    @Override
    public void updateViewsAfterRoleChange() {
        if (addPageContainer.getVisibility() == View.GONE) {
            addFileButton.setVisibility(hasAddFile() ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            boolean canWrite;
            if (this.presenter != null && this.presenter.canWrite()) {
                canWrite = true;
            } else {
                canWrite = false;
            }
            adapter.setCanWrite(canWrite);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The add button follows hasAddFile; the flipper bar follows the flag.
     */
    @Override
    public void showFooter(boolean visibility) {
        addFileButton.setVisibility(hasAddFile() ? View.VISIBLE : View.GONE);
        flipper.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the add button only when the presenter exists and can write, the ACL allows uploads,
     * and the chat config allows adding files. A missing ACL manager or chat config counts as
     * allowed.
     */
    private boolean hasAddFile() {
        boolean addFileEnabled = true;
        if (chatConfig != null) {
            addFileEnabled = chatConfig.isAddFileEnabled();
        }
        boolean addFileVisibility = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            addFileVisibility = MEPCoreManager.getInstance().getACLManager().canUploadFile();
        }
        return presenter != null && presenter.canWrite() && addFileVisibility && addFileEnabled;
    }

    /**
     * The signature folder is forced into list mode without saving it, so the user's stored grid
     * preference survives. Other folders restore mLastViewMode. It needs the adapter, so it runs
     * only after onViewCreated.
     */
    @Override
    public void beforeFolderOpened(BinderFolder to) {
        if (to != null && to.isSignFolder()) {
            showListView(false);
            adapter.showViewModeIcon(false);
        } else {
            if (mLastViewMode == 1) {
                showGridView(false);
            } else {
                showListView(false);
            }
            adapter.showViewModeIcon(true);
        }
    }

    @Override
    public void showProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(),
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                Toast.LENGTH_LONG).show();
    }

    private String creatorName;

    /**
     * creatorName was recorded when a signature file was opened or declined; it may still be null
     * if neither happened.
     */
    @Override
    public void showFileWasDeletedError() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, creatorName),
                R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {

                    }
                });
    }

    /**
     * Closes the action menu only if it was opened for one of the deleted signature files;
     * matching uses List.contains, so equals on SignatureFile decides.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        if (actionDialog != null && actionSignFile != null) {
            if (files.contains(actionSignFile)) {
                actionDialog.dismiss();
            }
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment fragment) {
        hideKeyboardForDialog(fragment);
    }

    private MentionedPeopleAdapter mentionAdapter;

    /**
     * Members and bots go into the same mention adapter that the to-do dialog filters.
     */
    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, members);
    }

    @Override
    public void reloadBots(List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }

    @Override
    public void showFolderDeleteAlertMsg() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it),
                R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {

                    }
                });
    }


    /**
     * Nothing happens with no selection. Only ids go into the dialog, under the "files" key that
     * onClickPositive reads as a multi-select delete.
     */
    private void confirmDeleteSelected() {
        if (adapter != null) {
            List<BinderFile> files = adapter.getSelectedFiles();
            if (files == null || files.isEmpty()) {
                return;
            }
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setTitle(ApplicationDelegate.getString(R.string.Confirm));
            builder.setMessage(ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_selected_files));
            builder.setPositiveButton(ApplicationDelegate.getString(R.string.Remove), this);
            builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
            Bundle bundle = new Bundle();
            List<EntityVO> targets = new ArrayList<>();
            for (BinderFile file : files) {
                EntityVO target = new BinderFileVO();
                ((BinderFileVO) target).setItemId(file.getId());
                ((BinderFileVO) target).setObjectId(file.getObjectId());
                targets.add(target);
            }
            // Wrapped with Parcels so the list can live in the dialog's argument bundle across
            // recreation.
            bundle.putParcelable("files", Parcels.wrap(targets));
            builder.setExtras(bundle);
            super.showDialog(builder.create(), "delete_file_dlg");
        }
    }

    /**
     * The selection is handed over unfiltered, and an empty list is passed as it is.
     */
    private void shareSelectedFiles() {
        List<BinderFile> files = getSelectedFiles();
        if (presenter != null) {
            presenter.shareFiles(files);
        }
    }

    /**
     * A file that isFignedFile reports true for is refused with a generic error before any dialog.
     * Folders, signature files and plain files each get their own title or message.
     */
    private void confirmDeleteItem(DecoratedFile file) {
        if (file == null)
            return;
        if (file.isSignedFile()) {
            showGenericError();
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        if (file.isFolder()) {
            builder.setTitle(ApplicationDelegate.getString(R.string.Confirm));
            builder.setMessage(ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_folder));
        } else {
            builder.setTitle(ApplicationDelegate.getString(R.string.Dlg_title_delete_file));
            String decodedMessage;
            if (file.isSignFile()) {
                decodedMessage = ApplicationDelegate.getString(R.string.Msg_delete_sign_file);
            } else {
                decodedMessage = ApplicationDelegate.getString(R.string.Msg_delete_file);
            }
            builder.setMessage(decodedMessage);
        }

        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Remove), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle bundle = new Bundle();
        EntityBase entity = file.getSource();
        // A BinderFolderVO or a BinderFileVO holding only ids, plus the signature flag for
        // signature files, is what onClickPositive rebuilds the target from.
        if (entity instanceof BinderFolder) {
            EntityVO vo = new BinderFolderVO();
            ((BinderFolderVO) vo).setItemId(entity.getId());
            ((BinderFolderVO) vo).setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            EntityVO vo = new BinderFileVO();
            ((BinderFileVO) vo).setItemId(entity.getId());
            ((BinderFileVO) vo).setObjectId(entity.getObjectId());
            if (file.isSignFile()) {
                ((BinderFileVO) vo).setSignFile(true);
            }
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }

        builder.setExtras(bundle);
        AlertDialogFragment fragment = builder.create();
        super.showDialog(fragment, "delete_file_dlg");
    }

    /**
     * Signed files are refused like in confirmDeleteItem. getView builds the dialog content, and
     * onDismiss hides the keyboard however the dialog closes.
     */
    private void confirmRenameItem(DecoratedFile file) {
        if (file == null)
            return;
        if (file.isSignedFile()) {
            showGenericError();
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        if (file.isFolder()) {
            builder.setTitle(ApplicationDelegate.getString(R.string.Rename_Folder));
        } else {
            builder.setTitle(ApplicationDelegate.getString(R.string.Rename_File));
        }

        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Rename), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        builder.setOnDismissListener(this);
        builder.setView(this);
        Bundle bundle = new Bundle();
        // The default name is the item's name passed through CoreFileUtil.getFileNameNoExtend.
        bundle.putString("defaultText", CoreFileUtil.getFileNameNoExtend(file.getName()));
        EntityBase entity = file.getSource();
        if (entity instanceof BinderFolder) {
            EntityVO vo = new BinderFolderVO();
            ((BinderFolderVO) vo).setItemId(entity.getId());
            ((BinderFolderVO) vo).setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            EntityVO vo = new BinderFileVO();
            ((BinderFileVO) vo).setItemId(entity.getId());
            ((BinderFileVO) vo).setObjectId(entity.getObjectId());
            if (file.isSignFile()) {
                ((BinderFileVO) vo).setSignFile(true);
            }
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }

        builder.setExtras(bundle);
        AlertDialogFragment fragment = builder.create();
        super.showDialog(fragment, "rename_file_dlg");
    }

    /**
     * Closes the import panel and brings back the add button when hasAddFile allows. Rerunning
     * updateEmptyState restores the select button, which depends on the panel being hidden. The
     * import list is scrolled back to its first item.
     */
    private void hideAddPanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(hasAddFile() ? View.VISIBLE : View.GONE);
        }
        // Needed because showAddPanel hid the select button and only updateEmptyState decides when
        // it returns.
        updateEmptyState();
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }

        if (fileImportFragment != null) {
            fileImportFragment.scrollToFirstItem();
        }
    }

    /**
     * Hides the add and select buttons while the import panel is open and shows its close button.
     */
    private void showAddPanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.VISIBLE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(View.GONE);
        }
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.VISIBLE);
        }
        if (selectButton != null) {
            selectButton.setVisibility(View.GONE);
        }
    }

    private View listHeader;
    private TextView emptyTitleText;

    /**
     * Switches between the empty view and the list by adapter.showEmpty. The list header is hidden
     * when empty. The title reads "Add files" at the root and "Empty folder" inside a folder,
     * which needs the presenter to be a FilesPresenterImpl.
     */
    private void updateEmptyState() {
        if (emptyView != null && adapter != null) {
            boolean showEmpty = adapter.showEmpty();
            if (this.presenter != null) {
                this.presenter.canWrite();
            }
            emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            }
            if (selectButton != null) {
                boolean hasSocialUser = this.presenter.hasSocialUser();
                boolean hasFile = (adapter != null && adapter.hasFiles());
                // The select button shows only with no social user, a non-empty list, the add
                // panel closed and at least one file.
                selectButton.setVisibility((!hasSocialUser && !showEmpty && addPageContainer.getVisibility() == View.GONE && hasFile) ? View.VISIBLE : View.GONE);
            }
            if (listHeader != null) {
                listHeader.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            }
            if (presenter != null && emptyTitleText != null) {
                if (((FilesPresenterImpl) presenter).getCurrentFolder() == null) {
                    emptyTitleText.setText(getString(R.string.Add_files));
                } else {
                    emptyTitleText.setText(getString(R.string.Empty_Folder));
                }
            }
        }
    }

    /**
     * True for a null or empty list, since no file fails; false as soon as one file fails
     * canEditFile.
     */
    private boolean canEditAll(List<BinderFile> selectedFiles) {
        boolean canAll = true;
        if (selectedFiles != null) {
            for (BinderFile file : selectedFiles) {
                if (!canEditFile(file)) {
                    canAll = false;
                    break;
                }
            }
        }
        return canAll;
    }

    /**
     * Needs a presenter with write access. When the binder owner has a delegate, only the delegate
     * or owner may edit, whoever created the file. Otherwise only the file's creator may edit it.
     */
    private boolean canEditFile(BinderFile file) {
        if (presenter == null) {
            return false;
        }
        if (!presenter.canWrite()) {
            return false;
        }

        // check if binder has Delegate
        if (presenter.ownerHasDelegate()) {
            return presenter.isDelegateOrOwner();
        } else {
            BinderMember me = file.getCreator();
            return (me != null && me.isMyself());
        }
    }

    /**
     * The files are stored in the presenter before the chooser opens, so the chosen target can be
     * applied to them later. If copying to other binders is allowed, the binder chooser opens;
     * otherwise the folder chooser opens directly.
     */
    private void copyFiles(List<BinderFile> files) {
        if (this.presenter == null || files == null) {
            return;
        }

        // The source binder id is read from "UserBinderVO" only, so it is null when the fragment
        // was given just "binder_id".
        presenter.setCopiedFiles(files);

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getCurrentBinderId());
        bundle.putString("action_type", "action_copy");
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        bundle.putBoolean("show_current_binder", true);
        bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        bundle.putInt("action_id", 125);

        // The chooser's visible tag differs by branch: "select_binder_fragment" or
        // SelectFolderFragment.TAG.
        if (presenter != null && presenter.hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), bundle, SelectFolderFragment.TAG);
        }
    }

    /**
     * Like copyFiles, but it always opens the folder chooser directly with action id 126, and
     * never offers creating a binder.
     */
    private void moveFiles(List<BinderFile> files) {
        if (this.presenter == null || files == null) {
            return;
        }

        presenter.setMovedFiles(files);

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getCurrentBinderId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");
        bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), bundle, SelectFolderFragment.TAG);
    }

    /**
     * The source must be a BinderFile. The bundle copies the fragment's arguments and adds the
     * file VO flagged as a signature file.
     */
    private void openSignStatus(DecoratedFile file) {
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom((BinderFile) file.getSource());
        fileVO.setSignFile(true);

        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO));

        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignStatusFragment.class, bundle);
    }

    /**
     * A success leaves select mode, which reloads the folder. When the target binder differs from
     * this one, the ChatController's copy listener is told. Without one, the conversation delegate
     * may open the target if that flag is enabled.
     */
    @Override
    public void onFileCopySuccess(UserBinder binder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (inSelectMode) {
            cancelButtonPressed();
        }
        // getUserBinder is null when only "binder_id" was given; BinderUtil.isSameUserBinder then
        // decides.
        if (!BinderUtil.isSameUserBinder(binder, getUserBinder())) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
            } else {
                if (conversationDelegate != null && Flaggr.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                    conversationDelegate.openTargetBinderAfterCopied(binder);
                }
            }
        }
    }


    @Override
    public void onFileCopyFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Like copy success, but the ChatController's move listener is told whichever binder was the
     * target.
     */
    @Override
    public void onFileMoveSuccess(UserBinder binder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
        if (inSelectMode) {
            cancelButtonPressed();
        }
        ChatControllerImpl chatController = this.chatController;
        if (chatController != null && chatController.getMoveFileEventListener() != null) {
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(binder));
        }
    }

    @Override
    public void onFileMoveFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
    }

    /**
     * The token goes with the URI so DownloadUtils can authorise the download.
     */
    @Override
    public void onRequestDownloadUrlSuccess(String downloadUrl, String token) {
        final Uri uri = Uri.parse(downloadUrl.toString());
        DownloadUtils.download(getActivity(), uri, token);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errCode, String errMsg) {

    }

    /**
     * Unregisters the observer, cleans up and drops the presenter, resets the shared
     * PageFeedShareHelper and unregisters from EventBus. These undo the setup done in onCreate and
     * onViewCreated.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        PageFeedShareHelper.getInstance().cleanup();
        cancelUploadDialog = null;
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * The presenter lets go of the view before the views are destroyed. The context menu
     * registered on the sort label in onViewCreated is removed.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.unregisterForContextMenu(sortTypeText);
        super.onDestroyView();
    }

    /**
     * Reads only the wrapped UserBinderVO argument; when the fragment was started with "binder_id"
     * alone this returns null.
     */
    private String getCurrentBinderId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO == null) {
            return null;
        }
        return userBinderVO.toUserBinder().getBinderId();
    }

    /**
     * Null without arguments or without a "UserBinderVO" argument.
     */
    private UserBinder getUserBinder() {
        if (getArguments() != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                return userBinderVO.toUserBinder();
            }
        }
        return null;
    }

    /**
     * Delivered by EventBus after onCreate registered this fragment. The fragment is first pointed
     * at the event's binder. For a CREATE_FOLDER trigger, a folder named by the event data is then
     * made in that new binder.
     */
    @Subscribe
    public void processEvents(SwitchBinderEvent event) {
        switchBinder(event.getBinder());
        if (event.getTrigger() == SwitchBinderEvent.Trigger.CREATE_FOLDER) {
            String testName = event.getData();
            if (presenter != null && !TextUtils.isEmpty(testName)) {
                presenter.createFolder(testName);
            }
        }
    }

    /**
     * Returns an empty list rather than null when no adapter exists.
     */
    private List<BinderFile> getSelectedFiles() {
        if (adapter != null) {
            return adapter.getSelectedFiles();
        }
        return new ArrayList<>();
    }

    /**
     * Move needs all selected files editable, at least one inside the time window, and internal
     * sharing allowed. A negative expire time skips the loop, so Move is left out; for example -1
     * hides it. Copy needs only internal sharing. The popup opens only if it has an item.
     */
    private void showMoreMenu(View button) {
        List<BinderFile> selectedFiles = adapter.getSelectedFiles();
        boolean timeValid = false;
        long fileDeleteExpire = BinderUtil.getFileDeleteExpireTime(chatConfig);
        // The window is tested file by file, and one passing file is enough.
        if (selectedFiles != null && fileDeleteExpire >= 0) {
            for (BinderFile file : selectedFiles) {
                if (BinderFileUtil.isEditOrDeleteTimeValid(file, fileDeleteExpire)) {
                    timeValid = true;
                    break;
                }
            }
        }
        Context context = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
        PopupMenu menu = new PopupMenu(context, button);
        menu.setOnMenuItemClickListener(this);
        boolean canShareInternally = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canShareInternally = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        // Raw ids 0 and 1 equal MENU_ID_MOVE_TO and MENU_ID_COPY_TO, which onMenuItemClick
        // switches on.
        if (canEditAll(selectedFiles) && timeValid && canShareInternally) {
            menu.getMenu().add(0, 0, 0, R.string.Move_to);
        }
        if (canShareInternally) {
            menu.getMenu().add(0, 1, 0, R.string.Copy_to);
        }
        if (menu.getMenu().size() > 0) {
            menu.show();
        }
    }

    private void onDeleteClick() {
        confirmDeleteSelected();
    }

    /**
     * With a two-factor listener, select mode starts only after it reports a pass; otherwise it
     * starts at once. Errors are only logged.
     */
    private void onSelectClick() {
        final ChatControllerImpl chatController = this.chatController;
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean passed) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", passed);
                    if (passed) {
                        enterSelectMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });

        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectMode();
        }
    }

    /**
     * Shows the count badge, makes the adapter selectable and switches the flipper to the
     * selection bar, which also refreshes it.
     */
    private void enterSelectMode() {
        inSelectMode = true;
        selectedCountText.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.setSelectable(true);
        }
        setFlipperChild(1);
    }

    /**
     * An add-files listener on the ChatController takes precedence. The resource uploader is
     * pointed at this binder first, and the listener then handles the add. Otherwise the
     * two-factor check, if any, gates opening the import panel.
     */
    private void onAddFileClick() {
        final ChatControllerImpl chatController = this.chatController;
        if (chatController  != null && chatController.getAddFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean passed) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", passed);
                    if (passed) {
                        showAddPanel();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddPanel();
        }
    }


}
