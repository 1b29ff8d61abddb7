/*
 * Shows one binder's folders and files in a RecyclerView and turns user actions into calls on a
 * FilesPresenter. The presenter reports results back through the FilesView callbacks, such as
 * setListItems, the notify* methods and the copy, move and download results, and the fragment
 * applies them to its FilesAdapter. Confirmation and input dialogs are AlertDialogFragments told
 * apart by tag: getView builds their bodies, and onClickPositive and hideDialogKeyboard dispatch
 * on the same tags. While multi-selection is on, a ViewFlipper shows a second toolbar and item
 * notifications are ignored. Sort settings, list or grid mode and the open folder survive
 * recreation through Icepick @State fields.
 */
package com.belrazo.binder.ui.files2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.FilesDataProvider;
import com.belrazo.binder.ui.files.FilesPresenter;
import com.belrazo.binder.ui.files.FilesPresenterImpl;
import com.belrazo.binder.ui.files.FilesView;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.files.sign.SignStatusFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.FileImportFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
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

import org.parceler.Parcels;

/**
 * Acts as the FilesView for the presenter and as the listener for cells, popups, toolbar clicks,
 * dialogs and dividers. Most handlers check filesAdapter and presenter for null, because the view
 * may not exist yet and the presenter is nulled in onDestroy.
 */
public class FilesFragment extends MXFragment implements PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener,
        AlertDialogFragment.OnDismissListener, AlertDialogFragment.ViewDelegate,
        com.belrazo.binder.ui.files.FilesAdapter.OnFileItemClickListener, FilesView, DividerItemDecoration.OnDividerListener {
    public static final String TAG = "files_fragment";
    /**
     * The three public ids are used both as keys in the options SparseIntArray built by
     * showFileOptions and as cases in handleFileOption and handleFolderOption. The other option
     * ids there are bare literals, so a new id must not clash with any of them.
     */
    public static final int MENU_ID_SHARE = 4;
    public static final int MENU_ID_RENAME = 7;
    public static final int MENU_ID_DELETE = 8;

    private TextView sortTypeText;
    private ImageView viewModeIcon;
    private ImageView sortDropdownIcon;
    private View listHeader;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private BinderObject binderObject;
    private FilesAdapter filesAdapter;
    private DividerItemDecoration dividerDecoration;
    /**
     * True while multi-selection is active. The shouldNotify overloads read it to drop incoming
     * add, update and delete notifications until cancelButtonPressed reloads the folder.
     */
    private boolean selectionMode;
    private FilesPresenter presenter;
    private FileImportFragment fileImportFragment;
    private Button addFileButton;
    private View addPageContainer;
    private ProgressBar loadingProgress;
    private TextView folderNameView;
    private View backToParentButton;
    private ViewFlipper flipper;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private View emptyView;
    private Button cancelButton;
    private Button selectAllButton;
    private ImageButton moveButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private TextView selectedNumText;

    private TextView addFileText;
    private TextView createFolderText;
    private TextView emptyTitleText;
    private Button selectButton;
    private ImageButton closePanelButton;

    /**
     * Registered on filesAdapter in onViewCreated and unregistered in onDestroy. It keeps the
     * empty view in step with the item count.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * 0 means list view and 1 means grid view, as toggleViewMode and beforeFolderOpened use it.
     * When there is no saved state it is seeded from the "file_view_mode" setting.
     */
    @State
    int mLastViewMode;

    /**
     * Checked for null before each use, in onDownloadRes and onFileCopySuccess.
     */
    private ConversationModelDelegate conversationDelegate;

    /**
     * The file chosen for Download. It is held here so onDownloadRes can resume after the
     * storage-permission prompt, and it is cleared once a download URL has been requested.
     */
    private BinderFile pendingDownloadFile = null;

    /**
     * The open cancel-upload confirmation. notifyFilesItemsUpdated reads its objectId and itemId
     * extras to dismiss it once that upload reaches the server.
     */
    private AlertDialogFragment uploadingDialog;

    /**
     * Default sort is by modified date, ascending. Both fields are pushed to filesAdapter in
     * onViewCreated and whenever the sort menu changes them.
     */
    @State
    FilesAdapter.SortType mSortType = FilesAdapter.SortType.DATE;
    @State
    FilesAdapter.SortOrdering mOrdering = FilesAdapter.SortOrdering.ASC;

    /**
     * The signature file being signed or declined. onActivityResult passes it with the decline
     * reason to presenter.declineSign, so it must outlive the trip to the decline-reason screen.
     */
    private SignatureFile currentSignFile;

    /**
     * Creator name of the last sign file acted on. showFileWasDeletedError formats it into its
     * message.
     */
    private String actorName;

    /**
     * The open per-item options dialog and, for sign files, its subject. The dialog's dismiss
     * listener clears both, and onSignatureFilesDeleted uses them to close the dialog when its
     * file is deleted.
     */
    private AlertDialog actionDialog;
    private SignatureFile actionSignFile;

    public void setDelegate(ConversationModelDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}", delegate);
    }

    private MentionedPeopleAdapter mentionAdapter;

    /**
     * Found in ActionListenerManager under the binder id. When it is present, it can replace
     * add-files, share, copy and move handling and can put a 2FA check in front of actions.
     */
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    /**
     * Parceled BinderFolderVO of the last opened folder, written in navigateTo. onViewCreated
     * reopens that folder after recreation.
     */
    @State
    Parcelable mParcelable;

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Icepick.restoreInstanceState(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                UserBinder userBinder = vo.toUserBinder();
                binderObject = new BinderObject();
                binderObject.setObjectId(userBinder.getBinderId());
                presenter = new FilesPresenterImpl();
                presenter.initialize(binderObject);

                chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderObject.getUserBinder().getBinderId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }
            }
        }
        mentionAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());
    }

    /**
     * Only plain file rows get a divider. Folder rows, the folder and file section headers and
     * missing positions return false. The decoration is attached only in list mode, in
     * showListView.
     */
    @Override
    public boolean isDividerEnabled(RecyclerView parent, int position, long id) {
        if (filesAdapter == null) {
            return false;
        }
        DecoratedFile item = filesAdapter.getItem(position);
        if (item == null) {
            return false;
        }

        if (item.isFolderHeader() || item.isFileHeader() || item.isFolder()) {
            return false;
        }

        return true;
    }

    /**
     * Any open add panel is closed before the tap is handled. A placeholder cell opens the
     * create-folder dialog, a folder opens inside this view, and anything else is opened for
     * viewing.
     */
    @Override
    public void onFileCellClick(View view, int position, long id) {
        if (filesAdapter == null) {
            return;
        }

        DecoratedFile file = filesAdapter.getItem(position);
        if (file == null) {
            return;
        }
        hideAddPanel();

        if (file.isPlaceholder()) {
            showCreateFolderDialog();
        } else if (file.isFolder()) {
            openFolderItem(file);
        } else {
            // view the file
            openFile(file);
        }
    }

    @Override
    public void onFileCellSelected(View view, int position, long id, boolean selected) {
        refreshButtons();
    }

    /**
     * Only cells whose source is a BinderFile can be cancelled. Other sources are ignored.
     */
    @Override
    public void onFileUploadCanceled(View view, int position, long id) {
        if (filesAdapter == null) {
            return;
        }
        DecoratedFile item = filesAdapter.getItem(position);
        if (item != null) {
            EntityBase source = item.getSource();
            if (source instanceof BinderFile) {
                showCancelUploadDialog((BinderFile) source);
            }
        }
    }

    @Override
    public void onViewModeClick(View view, int position, long id) {
        toggleViewMode();
    }

    /**
     * Stops early when there is no network. The cell's source is cast to SignatureFile, so this
     * must only be called for sign-file cells. The bundle copies this fragment's arguments and
     * adds the sign file and binder, and the reason comes back through onActivityResult under
     * REQUEST_CODE_DECLINE_SIGN_REASON.
     */
    @Override
    public void declineSignFile(int position) {
        if (! AndroidUtils.checkNetwork(getContext()))
            return;

        if (filesAdapter == null) {
            return;
        }
        DecoratedFile file = filesAdapter.getItem(position);
        if (file == null) {
            return;
        }
        currentSignFile = (SignatureFile) file.getSource();
        actorName = UserNameUtil.getActorFullName(currentSignFile.getCreator());

        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", currentSignFile);
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        UIDevice.showAdaptiveUIForResult(getActivity(), this, AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON, Navigator.getActivity(Navigator.STACK_ACTIVITY), DeclineSignReasonFragment.class.getName(), bundle);
    }

    /**
     * Unlike the decline path, no result comes back here. currentSignFile is still recorded before
     * navigating to the signing screen.
     */
    @Override
    public void signFile(int position) {
        if (! AndroidUtils.checkNetwork(getContext()))
            return;

        if (filesAdapter == null) {
            return;
        }
        DecoratedFile file = filesAdapter.getItem(position);
        if (file == null) {
            return;
        }
        currentSignFile = (SignatureFile) file.getSource();
        Navigator.navigateToSignAtFile(getContext(), binderObject, currentSignFile, false);
    }

    /**
     * The file's objectId and itemId go into the dialog extras rather than the object itself.
     * onClickPositive rebuilds a BinderFile from them, and notifyFilesItemsUpdated matches them to
     * close the dialog. Showing a new one replaces the previous uploadingDialog reference.
     */
    private void showCancelUploadDialog(final BinderFile file) {
        if (file == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String message = ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload);

        builder.setMessage(message);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", file.getObjectId());
        bundle.putString("itemId", file.getId());
        builder.setExtras(bundle);
        uploadingDialog = builder.create();
        super.showDialog(uploadingDialog, "cancel_uploading_dlg");
    }

    /**
     * When a chat controller supplies a 2FA listener, the options dialog opens only after it
     * completes with true. An error is only logged. A null item from the adapter reaches
     * showFileOptions, which returns for null.
     */
    @Override
    public void onFileInfoClick(View view, int position, long id) {
        if (filesAdapter == null) {
            return;
        }
        final DecoratedFile file = filesAdapter.getItem(position);
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showFileOptions(file);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileOptions(file);
        }
    }

    /**
     * The inflated layout is kept in mRootView, which is inherited from MXFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_files, container, false);
        return mRootView;
    }

    /**
     * Child 0 is the normal toolbar and child 1 the selection toolbar, as enterSelectionMode and
     * cancelButtonPressed use them. Buttons are refreshed first so the incoming child already
     * shows current states.
     */
    private void showFlipperChild(int child) {
        refreshButtons();
        if (flipper != null) {
            flipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            flipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            flipper.setDisplayedChild(child);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModeIcon = (ImageView) view.findViewById(R.id.iv_view_mode);
        viewModeIcon.setOnClickListener(this);
        sortTypeText = (TextView) view.findViewById(R.id.tv_sort_type);
        sortTypeText.setOnClickListener(this);
        listHeader = view.findViewById(R.id.layout_list_header);
        // sortTypeText must be bound before this call. It reflects mSortType as restored in
        // onCreate.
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
        // Every new view starts on the normal toolbar, even if selection was active before
        // recreation.
        showFlipperChild(0);

        addPageContainer = view.findViewById(R.id.add_page_container);
        // The add panel starts hidden. showAddPanel and hideAddPanel toggle it, and onBackPressed
        // closes it first.
        addPageContainer.setVisibility(View.GONE);
        backToParentButton = view.findViewById(R.id.btn_back_to_parent);
        backToParentButton.setOnClickListener(this);
        folderNameView = (TextView) view.findViewById(R.id.btn_folder_name);
        folderNameView.setOnClickListener(this);
        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        dividerDecoration = new DividerItemDecoration(null);
        dividerDecoration.setOnDividerListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The adapter gets the binder's write permission at creation. setListItems refreshes it on
        // each full reload, and the stored sort is applied before any items arrive.
        filesAdapter = new FilesAdapter(this, this, binderObject.canWrite());
        filesAdapter.setSortType(mSortType, mOrdering);

        // Inserts, removals and full changes all re-evaluate whether the empty view or the list is
        // shown. Item-level change notifications are not observed.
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
        filesAdapter.registerAdapterDataObserver(dataObserver);

        recyclerView.setAdapter(filesAdapter);
        // On a fresh start the view mode comes from the "file_view_mode" setting, defaulting to 1
        // (grid). On recreation it comes from the saved state instead.
        if (savedInstanceState == null) {
            mLastViewMode = GlobalSettings.read("file_view_mode", 1);
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // The import fragment is added to the add-page container only on a fresh start. After
        // recreation the existing child fragment is found again, and its listener, this fragment's
        // parent, is set again because the old reference is not kept across recreation.
        if (savedInstanceState == null && fileImportFragment == null) {
            fileImportFragment = FileImportFragment.newInstance(
                    (FileImportFragment.OnFileImportEntryListener) getParentFragment(),
                    binderObject.getUserBinder().getBinderId(), false);
            Bundle args = fileImportFragment.getArguments();
            // Marks the import fragment as opened from the files list.
            args.putString("REQUEST_FROM", "FILES");
            FragmentUtil.addFragmentById(getChildFragmentManager(), fileImportFragment, args, R.id.add_page_container);
        } else {
            fileImportFragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.add_page_container);
            if (fileImportFragment != null) {
                fileImportFragment.setOnFileImportEntryListener((FileImportFragment.OnFileImportEntryListener) getParentFragment());
            }
        }

        addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        addFileButton.setText("+ " + getString(R.string.Add));
        addFileButton.setOnClickListener(this);
        addFileText = (TextView) view.findViewById(R.id.tv_add_a_file);
        addFileText.setOnClickListener(this);
        createFolderText = (TextView) view.findViewById(R.id.tv_create_a_folder);
        createFolderText.setOnClickListener(this);
        emptyTitleText = (TextView) view.findViewById(R.id.tv_empty_title);

        selectButton = (Button) view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);

        closePanelButton = (ImageButton) view.findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);

        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        deleteButton = (ImageButton) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);

        moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);
        shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);

        selectedNumText = (TextView) view.findViewById(R.id.file_selected_num);

        // Hidden up front when branding or chat config forbids sharing. refreshButtons later
        // applies the same check together with write permission.
        if (!isShareAllowed()) {
            shareButton.setVisibility(View.GONE);
        }

        // The presenter is handed this view only after every widget is bound, because its
        // callbacks touch those fields.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }

        // After recreation, reopens the folder that navigateTo last recorded in mParcelable.
        if (mParcelable != null) {
            openFolder(((BinderFolderVO) Parcels.unwrap(mParcelable)).toBinderFolder());
        }
    }

    /**
     * Nothing is set when mSortType is outside these three values, so the label keeps its previous
     * text.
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

    /**
     * Builds the custom body for dialogs whose builder received setView(this), chosen by the
     * dialog's tag. Tags with no custom body, such as the delete and cancel-upload confirmations,
     * get null. Every body uses the id editText, which onClickPositive and hideDialogKeyboard look
     * up.
     */
    @Override
    public View getView(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();

        if ("create_folder_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etFolderName = (EditText) view.findViewById(R.id.editText);
            etFolderName.setHint(R.string.Enter_Folder_Name);

            return view;
        } else if ("create_todo_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_auto_mention_edit, null);
            // The adapter is shared and filtered by the text typed after a mention trigger. Its
            // contents come from reloadBinderMembers and reloadBots.
            AutoMentionedTextView etInput = (AutoMentionedTextView) view.findViewById(R.id.editText);
            etInput.setAdapter(mentionAdapter);
            etInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence text) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setFilterString(text.toString());
                    }
                }
            });

            return view;
        } else if ("rename_file_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setSingleLine();
            // The default text is the name without its extension, set by showRenameDialog.
            // Selecting all of it lets typing replace it at once.
            etName.setText(dialog.getArguments().getString("defaultText"));
            etName.selectAll();
            return view;
        } else if ("merge_file_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setHint(R.string.Input_File_Name);
            return view;
        }
        return null;
    }

    /**
     * Any negative button also closes the soft keyboard of the text-entry dialogs.
     */
    @Override
    public void onClickNegative(AlertDialogFragment dialog) {
        super.onClickNegative(dialog);

        hideDialogKeyboard(dialog);
    }

    /**
     * Reads the dialog's tag and arguments to decide what to do. The arguments come from the
     * extras set in the builder that created the dialog: "entity", "files", "pages", "objectId"
     * and "itemId" or "defaultText".
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText etFolderName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String folderName = etFolderName.getText().toString();
            // Empty names are ignored without feedback, but the keyboard is still dismissed.
            if (!TextUtils.isEmpty(folderName) && presenter != null) {
                presenter.createFolder(folderName);
            }

            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etFolderName);
        } else if ("create_todo_dlg".equals(tag)) {
            EditText etTodoName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            final String todoName = etTodoName.getText().toString();
            if (!TextUtils.isEmpty(todoName) && presenter != null) {
                // Mentioned user ids are resolved from the typed text against the full, unfiltered
                // mention list, so filtering in the dropdown does not drop matches.
                List<String> mentionedIds = MentionedPeopleUtil.getMentionedUserIds(todoName, mentionAdapter.getOriginalValues());
                presenter.addTodoItem(todoName, mentionedIds, new Interactor.Callback<BinderTodo>() {
                    @Override
                    public void onCompleted(BinderTodo response) {
                        UIDevice.showLongToast(getActivity(), R.string.New_To_Do_added);
                        if (presenter != null && response != null) {
                            // The "entity" extra set by addTodo decides the attachment. A file or
                            // page stub holding only its id and object id is attached to the new
                            // to-do once the server returns it. If there is no entity, the to-do
                            // is created with no attachment.
                            Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                            if (entity instanceof BinderFileVO) {
                                List<EntityBase> attachments = new ArrayList<EntityBase>();
                                BinderFile file = new BinderFile();
                                file.setId(((EntityVO) entity).getItemId());
                                file.setObjectId(((EntityVO) entity).getObjectId());
                                attachments.add(file);

                                presenter.addTodoAttachments(response, attachments);
                            } else if (entity instanceof BinderPageVO) {
                                List<EntityBase> attachments = new ArrayList<EntityBase>();
                                BinderPage page = new BinderPage();
                                page.setId(((EntityVO) entity).getItemId());
                                page.setObjectId(((EntityVO) entity).getObjectId());
                                attachments.add(page);

                                presenter.addTodoAttachments(response, attachments);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "addTodoItem(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etTodoName);
        } else if ("delete_file_dlg".equals(tag)) {
            if (presenter != null) {
                // Three extras shapes are handled: "entity" from confirmDeleteFile for one file or
                // folder, "files" from confirmDeleteSelected, and "pages".
                if (dialog.getArguments().containsKey("entity")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        if (((BinderFileVO) entity).isSignFile()) {
                            // A sign file whose sign status is 30 is not deleted. A generic error
                            // toast is shown instead and the method returns.
                            if (((BinderFileVO) entity).toSignatureFile().getSignStatus()==30) {
                                showGenericError();
                                return;
                            }
                            presenter.deleteFiles(Arrays.asList(new BinderFile[]{((BinderFileVO) entity).toSignatureFile()}));
                        } else {
                            presenter.deleteFiles(Arrays.asList(new BinderFile[]{((BinderFileVO) entity).toBinderFile()}));
                        }
                    } else if (entity instanceof BinderFolderVO) {
                        BinderFolder folder = new BinderFolder();
                        folder.setId(((BinderFolderVO) entity).getItemId());
                        folder.setObjectId(((BinderFolderVO) entity).getObjectId());
                        presenter.deleteFolder(folder);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    Object entities = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (entities instanceof ArrayList) {
                        List<BinderFileVO> values = (ArrayList) entities;
                        List<BinderFile> files = new ArrayList<BinderFile>();
                        for (BinderFileVO item : values) {
                            if (item.isSignFile()) {
                                files.add(item.toSignatureFile());
                            } else {
                                files.add(item.toBinderFile());
                            }
                        }
                        presenter.deleteFiles(files);
                    }
                    // Bulk deletes always leave selection mode afterward. That reloads the current
                    // folder, since notifications were ignored while selecting.
                    cancelButtonPressed();
                } else if (dialog.getArguments().containsKey("pages")) {
                    Object entities = Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (entities instanceof ArrayList) {
                        List<BinderPageVO> values = (ArrayList) entities;
                        List<BinderPage> pages = new ArrayList<BinderPage>();
                        for (BinderPageVO item : values) {
                            BinderPage file = new BinderPage();
                            file.setId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            pages.add(file);
                        }
                        presenter.deletePages(pages);
                    }
                    cancelButtonPressed();
                }
            }
        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String name = etName.getText().toString();
            if (!TextUtils.isEmpty(name) && presenter != null) {
                Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    if (((BinderFileVO) entity).isSignFile()) {
                        // The same status-30 rule as delete applies, so such a sign file keeps its
                        // name and a generic error is shown.
                        if (((BinderFileVO) entity).toSignatureFile().getSignStatus()==30) {
                            showGenericError();
                            return;
                        }
                        presenter.renameFile(((BinderFileVO) entity).toSignatureFile(), name);
                    } else {
                        presenter.renameFile(((BinderFileVO) entity).toBinderFile(), name);
                    }
                } else if (entity instanceof BinderFolderVO) {
                    BinderFolder folder = new BinderFolder();
                    folder.setId(((BinderFolderVO) entity).getItemId());
                    folder.setObjectId(((BinderFolderVO) entity).getObjectId());
                    presenter.renameFolder(folder, name);
                }
            }
            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etName);
        } else if ("merge_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String name = etName.getText().toString();
            // The name is trimmed, so input made only of spaces becomes empty and no merge is
            // requested.
            if (name != null) name = name.trim();

            if (!TextUtils.isEmpty(name)) {
                if (dialog.getArguments().containsKey("files")) {
                    List<BinderFileVO> values = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (values != null) {
                        List<BinderFile> files = new ArrayList<BinderFile>();
                        for (BinderFileVO item : values) {
                            BinderFile file = new BinderFile();
                            file.setId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            files.add(file);
                        }
                        presenter.mergeFiles(files, name);
                    }
                } else if (dialog.getArguments().containsKey("pages")) {
                    List<BinderPageVO> values = Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (values != null) {
                        List<BinderPage> pages = new ArrayList<BinderPage>();
                        for (BinderPageVO item : values) {
                            BinderPage page = new BinderPage();
                            page.setId(item.getItemId());
                            page.setObjectId(item.getObjectId());
                            pages.add(page);
                        }
                        presenter.mergePages(pages, name);
                    }
                }
            }

            // Selection mode is left even when nothing was merged, for example with an empty name.
            cancelButtonPressed();
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderFile file = new BinderFile();
                file.setObjectId(objectId);
                file.setId(itemId);
                // The file to cancel is rebuilt from the ids stored by showCancelUploadDialog.
                presenter.cancelUploadingFile(file);
            }
        }
    }

    /**
     * Recomputes the selection toolbar from the adapter's selected files and the presenter's
     * permissions. For example, with three selected files and write access, the badge reads "3
     * SELECTED" with the branding color, move and share are enabled, and delete is tinted red.
     * With none selected the badge is tinted gray and delete uses the disabled filter.
     */
    private void refreshButtons() {
        boolean hasSelectedItems = false;
        boolean canGroupForSelectedFiles = false;
        boolean canRotate = false;
        boolean canWrite = presenter != null && presenter.canWrite();
        if (filesAdapter != null) {
            List<BinderFile> selectedFiles = filesAdapter.getSelectedFiles();
            if (selectedFiles != null) {
                if (selectedFiles.size() > 0) {
                    selectedNumText.getBackground().setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                } else {
                    selectedNumText.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor(R.color.mxCommon6)));
                }
                selectedNumText.setText(selectedFiles.size() + " " + ApplicationDelegate.getString(R.string.SELECTED));
                hasSelectedItems = !selectedFiles.isEmpty();
                canGroupForSelectedFiles = canGroupFiles(selectedFiles);
                canRotate = !selectedFiles.isEmpty() && canGroupForSelectedFiles;
            }
        }
        if (moveButton != null) {
            moveButton.setEnabled(hasSelectedItems);
        }
        if (shareButton != null) {
            boolean hasShare = isShareAllowed();
            shareButton.setEnabled(presenter != null && presenter.canWrite() && hasSelectedItems);
            shareButton.setVisibility(hasShare && canWrite ? View.VISIBLE : View.GONE);
        }
        if (deleteButton != null) {
            if (presenter != null && presenter.canWrite() && hasSelectedItems) {
                deleteButton.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor(R.color.mxRed)));
            } else {
                deleteButton.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
            }
            // When the binder owner has a delegate, only the delegate or the owner sees delete.
            // Otherwise anyone with write access does.
            if (presenter != null && presenter.ownerHasDelegate()) {
                if (presenter != null) {
                    deleteButton.setVisibility(presenter.isDelegateOrOwner() ? View.VISIBLE : View.GONE);
                }
            } else
                deleteButton.setVisibility(canWrite ? View.VISIBLE : View.GONE);
        }
        // The tag mirrors the label and is read back in onSelectAllClick to pick between selecting
        // all and deselecting.
        if (selectAllButton != null) {
            boolean isAllItemsSelected = filesAdapter != null && filesAdapter.isAllItemsSelected();
            selectAllButton.setText(isAllItemsSelected ? R.string.DESELECT : R.string.Select_All);
            selectAllButton.setTag(isAllItemsSelected ? "deselect" : "select_all");
        }
    }

    /**
     * True only for a non-empty list in which no file has a page count of zero. Null entries are
     * skipped. For example, page counts 2, 5 and 1 give true, while 2, 0 and 5 stop at the 0 and
     * give false.
     */
    private boolean canGroupFiles(List<BinderFile> files) {
        if (files == null || files.isEmpty()) return false;

        boolean canGroupForSelectedFiles = true;
        for (BinderFile f : files) {
            if (f != null) {
                int count = f.getPageCount();
                if (count == 0) {
                    canGroupForSelectedFiles = false;
                    break;
                }
            }
        }
        return canGroupForSelectedFiles;
    }

    /**
     * Both branding and, when a chat config exists, its share-file switch must allow sharing.
     * Without a chat config, branding alone decides.
     */
    private boolean isShareAllowed() {
        boolean hasShare = Branding.getInstance().hasShareOption();
        if (chatConfig != null) {
            hasShare = hasShare && chatConfig.isShareFileEnabled();
        }
        return hasShare;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each option is put into a SparseIntArray as a local id mapped to a string resource. The
     * adapter built from it returns those ids from getItemId, and the click handler passes the id
     * to handleFolderOption or handleFileOption. Later puts with the same id overwrite earlier
     * ones.
     */
    private void showFileOptions(DecoratedFile wrapper) {
        if (wrapper == null || wrapper.getSource() == null) {
            return;
        }
        BinderFile file = null;

        if (wrapper.getSource() instanceof BinderFile) {
            file = (BinderFile) wrapper.getSource();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(wrapper.getName());
        SparseIntArray ids = new SparseIntArray();
        if (!wrapper.isFolder()) {
            ids.put(-10, R.string.File_Info);
        }

        boolean canWrite = presenter != null && presenter.canWrite();

        if(wrapper.isSignFile()) {
            final SignatureFile signatureFile = (SignatureFile) wrapper.getSource();
            // Recorded so onSignatureFilesDeleted can close this dialog if its file disappears
            // while it is open.
            actionSignFile = signatureFile;
            // Sign files with sign status 30, 40 or 0 get the Sign_Activities entry, id 3, which
            // opens the sign-status screen.
            if(signatureFile.getSignStatus()==30 ||
                    signatureFile.getSignStatus()==40 ||
                    signatureFile.getSignStatus()==0) {
                ids.put(3, R.string.Sign_Activities);
            }
        }
        // Plain files get Move only with write access, narrowed by the same owner-delegate rule as
        // delete. Copy is offered regardless of write access. Copy address appears only when the
        // first page has a geo-location address.
        if (!wrapper.isFolder() && !wrapper.isSignFile()) {
            if (canWrite) {
                if (presenter != null && presenter.ownerHasDelegate()) {
                    if (presenter != null && presenter.isDelegateOrOwner()) {
                        ids.put(0, R.string.Move_to);
                    }
                } else
                    ids.put(0, R.string.Move_to);
            }

            ids.put(1, R.string.Copy_to);

            if (file != null) {
                String address = BinderPageUtil.getGeoLocationAddress(file.getFirstPage());
                if (!TextUtils.isEmpty(address)) {
                    ids.put(2, R.string.copy_address);
                }
            }
        }

        if (canWrite) {
            // Share needs write access and share permission. A sign file qualifies only once
            // signed and holding a converted PDF.
            if (isShareAllowed() && (!wrapper.isSignFile() || (wrapper.isSignedFile() && ((SignatureFile) wrapper.getSource()).getConvertedPdf() != null))) {
                ids.put(MENU_ID_SHARE, R.string.Share);
            }
            if (!wrapper.isFolder()) {
                if (Branding.getInstance().hasTodo() && !wrapper.isSignFile()) {
                    ids.put(5, R.string.Add_a_To_Do);
                }
                if (file != null && BinderPageUtil.canRotate(file.getFirstPage()) && !wrapper.isSignFile()) {
                    ids.put(6, R.string.Rotate);
                }
            }
            // Sign files can be renamed or deleted only by their creator, and only while not yet
            // signed. Delete is still subject to the owner-delegate rule.
            if (wrapper.isSignFile()) {
                if (((SignatureFile) wrapper.getSource()).getCreator().isMyself() && !wrapper.isSignedFile()) {
                    ids.put(MENU_ID_RENAME, wrapper.isFolder() ? R.string.Rename_Folder : R.string.Rename_File);
                    if (presenter != null && presenter.ownerHasDelegate()) {
                        if (presenter != null && presenter.isDelegateOrOwner()) {
                            ids.put(MENU_ID_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                        }
                    } else
                        ids.put(MENU_ID_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                }
            } else {
                // An e-mail folder can not be renamed
                boolean isEmailFolder = wrapper.getFolderType() == 10;
                if (!isEmailFolder) {
                    ids.put(MENU_ID_RENAME, wrapper.isFolder() ? R.string.Rename_Folder : R.string.Rename_File);
                }
                if (presenter != null && presenter.ownerHasDelegate()) {
                    if (presenter != null && presenter.isDelegateOrOwner()) {
                        ids.put(MENU_ID_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                    }
                } else
                    ids.put(MENU_ID_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
            }
        }

        // Download needs either an original resource or pages that can be saved to the album, plus
        // an enabled download manager, the download feature, and a chat config that is absent or
        // allows downloads. For signed files the resource checked is the converted PDF, and the
        // same sign-file rule as Share applies.
        boolean canSaveToAlbum = false;

        if (file != null) {
            canSaveToAlbum = BinderPageUtil.canSaveToAlbum(file.getPages());
        }

        BinderResource res = wrapper.getOriginalResource();
        if (wrapper.isSignedFile()) {
            res = ((SignatureFile) wrapper.getSource()).getConvertedPdf();
        }
        if ((res != null || canSaveToAlbum) && UIDevice.isDownloadManagerEnabled(getActivity()) && MXUIFeatureConfig.hasDownload()) {
            if(chatConfig == null || chatConfig.isDownloadEnabled()) {
                if(!wrapper.isSignFile() || (wrapper.isSignedFile() && ((SignatureFile)wrapper.getSource()).getConvertedPdf()!=null)) {
                    ids.put(9, R.string.Download);
                }
            }
        }

        final ArrayAdapter<String> arrayAdapter = AndroidUtils.createArrayAdapter(getActivity(), ids);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int id = (int) arrayAdapter.getItemId(i);
                // Folder rows reach a handler that only knows share, rename and delete.
                if (wrapper.isFolder()) {
                    handleFolderOption(wrapper, id);
                } else {
                    handleFileOption(wrapper, id);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The dismiss listener is set after show and clears actionDialog and actionSignFile, so a
        // later signature-file deletion cannot dismiss a dialog that is already closed.
        actionDialog = builder.show();
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionDialog = null;
                actionSignFile=null;
            }
        });
    }

    /**
     * Case values mirror the ids put into the options map by showFileOptions. Move, copy and
     * download act only when the source is a BinderFile, and download stores the file before
     * calling onDownloadRes so a permission prompt can resume it.
     */
    private void handleFileOption(DecoratedFile wrapper, int which) {
        BinderFile file = null;
        if (wrapper.getSource() instanceof BinderFile) {
            file = (BinderFile) wrapper.getSource();
        }
        switch (which) {
            case -10:
                showFileInfo(wrapper);
                break;
            case 0:
                if (file != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(file);
                    moveFiles(files);
                }
                break;
            case 1:
                if (file != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(file);
                    copyFiles(files);
                }
                break;
            case MENU_ID_SHARE:
                shareFile(wrapper);
                break;
            case 5:
                addTodo(wrapper);
                break;
            case 6:
                rotateFile(wrapper);
                break;
            case MENU_ID_RENAME:
                showRenameDialog(wrapper);
                break;
            case MENU_ID_DELETE:
                confirmDeleteFile(wrapper);
                break;
            case 9:
                if (file != null) {
                    pendingDownloadFile = file;
                    onDownloadRes();
                }
                break;
            case 10:
                saveToAlbum(wrapper);
                break;
            case 3:
                openSignStatus(wrapper);
                break;
            default:
                break;
        }
    }

    /**
     * Only BinderFile sources are packed into the "vo" argument, with the sign-file flag set
     * before the copy. Other sources open the info screen with empty arguments.
     */
    private void showFileInfo(DecoratedFile wrapper) {
        if (wrapper == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }

        Bundle args = new Bundle();
        EntityBase entity = wrapper.getSource();
        if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setSignFile(entity instanceof SignatureFile);
            vo.copyFrom((BinderFile) entity);

            args.putParcelable("vo", Parcels.wrap(vo));
        }

        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
    }

    /**
     * The download runs in two steps. While AndroidUtils.checkSelfPermission returns true for
     * write-external-storage, this asks the conversation delegate for that permission under
     * request code 118 and returns, and onRequestPermissionsResult calls back here once it is
     * granted. DownloadUtils then reports either a single resource or a list of pages, and either
     * way the presenter is asked for a download URL and the pending file is cleared.
     */
    public void onDownloadRes() {
        if (AndroidUtils.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.i(TAG, "Request <WRITE_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        118);
            }
            return;
        }

        if (pendingDownloadFile == null) {
            return;
        }

        DownloadUtils.downloadByFile(getActivity(), (PageElementsDataProvider) presenter, pendingDownloadFile, new DownloadUtils.OnDownloadCallback() {
            @Override
            public void onDownloadResource(String url, BinderResource resource) {
                if (presenter != null) {
                    presenter.requestDownloadUrl(url, resource);
                }
                pendingDownloadFile = null;
            }

            @Override
            public void onDownloadPages(String url, List<BinderPage> pages, boolean isOriginal) {
                if (presenter != null) {
                    presenter.requestDownloadUrl(url, pages, isOriginal);
                }
                pendingDownloadFile = null;
            }
        });
    }

    /**
     * Only BinderFile sources are rotated, and nothing happens without a presenter.
     */
    private void rotateFile(DecoratedFile wrapper) {
        if (wrapper != null) {
            EntityBase entity = wrapper.getSource();
            if (entity instanceof BinderFile && presenter != null) {
                presenter.rotateFile((BinderFile) entity);
            }
        }
    }

    /**
     * The to-do dialog carries the file or page as an id-only VO under "entity". onClickPositive
     * attaches it once the to-do exists, and other source types add no attachment.
     */
    private void addTodo(DecoratedFile wrapper) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setOnDismissListener(this);

        Bundle extras = new Bundle();
        EntityBase inner = wrapper.getSource();
        if (inner instanceof BinderFile) {
            BinderFileVO value = new BinderFileVO();
            value.setItemId(inner.getId());
            value.setObjectId(inner.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(value));
        } else if (inner instanceof BinderPage) {
            BinderPageVO value = new BinderPageVO();
            value.setItemId(inner.getId());
            value.setObjectId(inner.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(value));
        }
        builder.setExtras(extras);
        super.showDialog(builder.create(), "create_todo_dlg");
    }

    /**
     * Only the share, rename and delete ids apply to folders. Any other id is ignored.
     */
    private void handleFolderOption(DecoratedFile file, int which) {
        switch (which) {
            case MENU_ID_SHARE:
                shareFile(file);
                break;
            case MENU_ID_RENAME:
                showRenameDialog(file);
                break;
            case MENU_ID_DELETE:
                confirmDeleteFile(file);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by source type to share a folder or a file. Other source types and a missing
     * presenter do nothing.
     */
    private void shareFile(DecoratedFile wrapper) {
        if (wrapper == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }

        if (presenter != null) {
            EntityBase entity = wrapper.getSource();
            if (entity instanceof BinderFolder) {
                presenter.shareFolder((BinderFolder) entity);
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }

    /**
     * PageFeedShareHelper is a shared singleton, so it is cleaned up before this activity, data
     * provider and source are set. The presenter must also implement PageElementsDataProvider, and
     * the cast fails otherwise.
     */
    private void saveToAlbum(DecoratedFile file) {
        PageFeedShareHelper.getInstance().cleanup();
        PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
        PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
        PageFeedShareHelper.getInstance().setSource((BinderFile) file.getSource());
        PageFeedShareHelper.getInstance().saveToAlbumWithOptions();
    }

    /**
     * Routes every clickable view bound in onViewCreated. The move button opens the move-or-copy
     * popup rather than moving at once, and both the back arrow and the folder name go up one
     * level.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            cancelButtonPressed();
        } else if (id == R.id.btn_file_delete) {
            onDeleteClick();
        } else if (id == R.id.btn_back_to_parent) {
            navigateToParent();
        } else if (id == R.id.btn_file_move) {
            showAddMenu(v);
        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (id == R.id.btn_folder_name) {
            navigateToParent();
        } else if (id == R.id.btn_select) {
            startSelection();
        } else if (id == R.id.btn_select_all) {
            onSelectAllClick(v);
        } else if (id == R.id.btn_add_file) {
            addFiles();
        } else if (id == R.id.tv_add_a_file) {
            addFiles();
        } else if (id == R.id.btn_close_panel) {
            hideAddPanel();
        } else if (id == R.id.tv_create_a_folder) {
            showCreateFolderDialog();
        } else if (id == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (id == R.id.tv_sort_type || id == R.id.iv_sort_dropdown) {
            showSortMenu(v);
        }
    }

    /**
     * Flips between ascending and descending. The caller pushes the new value to the adapter.
     */
    private void toggleOrdering() {
        if (mOrdering == FilesAdapter.SortOrdering.ASC) {
            mOrdering = FilesAdapter.SortOrdering.DESC;
        } else {
            mOrdering = FilesAdapter.SortOrdering.ASC;
        }
    }

    /**
     * The tapped item's order value maps to a SortType. Choosing another type resets to ascending,
     * while choosing the current type flips the direction. For example, with NAME ascending,
     * tapping Name gives NAME descending, and tapping Modified Date gives DATE ascending.
     */
    private void showSortMenu(View v) {
        android.widget.PopupMenu popup = new android.widget.PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FilesAdapter.SortType oldType = FilesAdapter.SortType.getType(item.getOrder());

                if (mSortType != oldType) {
                    // reset ordering
                    mOrdering = FilesAdapter.SortOrdering.ASC;
                    mSortType = oldType;
                } else {
                    toggleOrdering();
                }

                if (filesAdapter != null) {
                    filesAdapter.setSortType(mSortType, mOrdering);
                    filesAdapter.sort();
                }

                updateSortLabel();
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        Menu menus = popup.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menus);
        if (mSortType == null) {
            mSortType = FilesAdapter.SortType.DATE;
        }
        // The current sort's menu title gets a tab and an up or down arrow showing its direction.
        // The item is found by the type's index, so the menu resource's item order must match
        // SortType indexes.
        menus.getItem(mSortType.getIndex())
                .setTitle(String.format("%s\t%s", menus.getItem(mSortType.getIndex()).getTitle(),
                        mOrdering == FilesAdapter.SortOrdering.ASC ? "↑" : "↓"));
        popup.show();
    }

    /**
     * The button's tag, written by refreshButtons, decides between selecting all and deselecting.
     * Selection mode and the adapter's selectable flag are forced on either way.
     */
    private void onSelectAllClick(View v) {
        String action = (String) v.getTag();
        selectionMode = true;

        if (filesAdapter != null) {
            filesAdapter.setSelectable(true);
            if ("select_all".equals(action)) {
                filesAdapter.selectAll();
            } else if ("deselect".equals(action)) {
                filesAdapter.deselect();
            }
        }
        refreshButtons();
    }

    private void shareSelectedFiles() {
        List<BinderFile> selectedFiles = getSelectedFiles();
        if (presenter != null) {
            presenter.shareFiles(selectedFiles);
        }
    }

    /**
     * Returns an empty list rather than null when the adapter does not exist yet.
     */
    private List<BinderFile> getSelectedFiles() {
        if (filesAdapter != null) {
            return filesAdapter.getSelectedFiles();
        }

        return new ArrayList<BinderFile>();
    }

    /**
     * Handles the move-or-copy popup built in showAddMenu: id 0 moves and id 1 copies the current
     * selection. Copy skips an empty selection, while move passes the list on as it is.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case 0:
                if (filesAdapter != null) {
                    List<BinderFile> selectedFiles = filesAdapter.getSelectedFiles();
                    moveFiles(selectedFiles);
                }
                break;
            case 1:
                List<BinderFile> selectedFiles = getSelectedFiles();
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    copyFiles(selectedFiles);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * A theme wrapper is used so the support PopupMenu is styled by MXTheme. Move follows the same
     * write and owner-delegate rules as elsewhere, and Copy is always added.
     */
    private void showAddMenu(View v) {
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
        PopupMenu menu = new PopupMenu(wrapper, v);
        menu.setOnMenuItemClickListener(this);
        if (presenter != null && presenter.canWrite()) {
            if (presenter != null && presenter.ownerHasDelegate()) {
                if (presenter != null && presenter.isDelegateOrOwner()) {
                    menu.getMenu().add(0, 0, 0, R.string.Move_to);
                }
            } else
                menu.getMenu().add(0, 0, 0, R.string.Move_to);
        }
        menu.getMenu().add(0, 1, 0, R.string.Copy_to);

        menu.show();
    }

    /**
     * Only a successful decline-reason result is handled. Its reason is sent with the sign file
     * recorded by declineSignFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppDefs.REQUEST_CODE_DECLINE_SIGN_REASON && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null)
                presenter.declineSign(currentSignFile, reason);
        }
    }

    /**
     * Ids 0 and 1 add files and create a folder, and ids 2 and 3 both start selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 0:
                addFiles();
                break;
            case 1:
                showCreateFolderDialog();
                break;
            case 2:
            case 3:
                startSelection();
                break;
            default:
                break;
        }
    }

    /**
     * A custom add-files listener from the chat controller takes priority and bypasses the add
     * panel. The resource uploader is set to null for this binder before it runs. Otherwise a 2FA
     * listener, if present, must succeed before the panel opens. With neither, the panel opens at
     * once.
     */
    private void addFiles() {
        if (chatController != null && chatController.getAddFilesActionListener() != null) {
            MXUICustomizer.setResourceUploader(binderObject, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showAddPanel();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddPanel();
        }
    }

    /**
     * Selection mode starts only after a 2FA listener, when one exists, reports success. An error
     * is only logged.
     */
    private void startSelection() {
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectionMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectionMode();
        }
    }

    /**
     * selectionMode is set before the adapter becomes selectable, so notifications are suppressed
     * from the start. The flipper then switches to the selection toolbar.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        selectedNumText.setVisibility(View.VISIBLE);

        if (filesAdapter != null) {
            filesAdapter.setSelectable(true);
        }

        showFlipperChild(1);
    }

    /**
     * Ends selection and reloads the current folder. The reload is needed because add, update and
     * delete notifications were dropped while selection was active.
     */
    @Override
    public void cancelButtonPressed() {
        selectionMode = false;
        selectedNumText.setVisibility(View.GONE);

        if (filesAdapter != null) {
            filesAdapter.setSelectable(false);
        }
        if (presenter != null) {
            presenter.reloadCurrentFolder();
        }
        showFlipperChild(0);
    }

    /**
     * A user toggle is persisted to "file_view_mode", unlike the switch made by
     * beforeFolderOpened.
     */
    private void toggleViewMode() {
        if (mLastViewMode == 0) {
            mLastViewMode = 1;
            // To switch to tile view
            showGridView(true);
        } else {
            mLastViewMode = 0;
            // To switch to list view
            showListView(true);
        }
    }

    /**
     * Blocked while the adapter is in selection mode. The dialog body comes from getView under the
     * "create_folder_dlg" tag.
     */
    public void showCreateFolderDialog() {
        if (filesAdapter != null && filesAdapter.isSelectable()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setOnDismissListener(this);
        super.showDialog(builder.create(), "create_folder_dlg");
    }

    /**
     * The add button is shown again only with write access. updateEmptyState then restores the
     * select button and empty view according to the item count.
     */
    private void hideAddPanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }

        if (addFileButton != null) {
            boolean canWrite = presenter != null && presenter.canWrite();
            addFileButton.setVisibility(canWrite ? View.VISIBLE : View.GONE);
        }

        updateEmptyState();

        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both the add and select buttons so only the import panel and its close button remain.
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

    /**
     * persistent is true only for user toggles, so opening a folder does not overwrite the saved
     * preference. The divider is removed before it is added, so repeated calls never attach it
     * twice.
     */
    private void showListView(boolean persistent) {
        if (persistent) {
            GlobalSettings.write("file_view_mode", 0);
        }
        linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(R.drawable.file_action_collection);
        }

        if (filesAdapter != null) {
            filesAdapter.setFileViewMode(com.belrazo.binder.ui.files.FilesAdapter.FileViewMode.LIST);
        }
    }

    /**
     * Cells take one column each, while headers span the full width. For example, with 3 columns
     * from pages_thumb_grid_columns, a header returns a span size of 3. Dividers are removed in
     * this mode.
     */
    private void showGridView(boolean persistent) {
        if (persistent) {
            GlobalSettings.write("file_view_mode", 1);
        }
        gridLayoutManager = new GridLayoutManager(getActivity(),
        		ApplicationDelegate.getInteger(R.integer.pages_thumb_grid_columns));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (filesAdapter != null && !filesAdapter.isHeader(position)) {
                    return 1;
                }
                return gridLayoutManager.getSpanCount();
            }
        });

        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(R.drawable.file_action_list);
        }

        if (filesAdapter != null) {
            filesAdapter.setFileViewMode(com.belrazo.binder.ui.files.FilesAdapter.FileViewMode.TILE);
        }
    }

    /**
     * The observer is unregistered and the presenter cleaned up and nulled, so later callbacks
     * that check presenter for null do nothing. The shared share helper is also reset.
     */
    @Override
    public void onDestroy() {
        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        PageFeedShareHelper.getInstance().cleanup();
        uploadingDialog = null;
        super.onDestroy();
    }

    /**
     * The presenter is told the view is gone before the view hierarchy is released.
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
     * A null folder means the binder root. The back button slides in only when it becomes visible
     * and slides out when returning to root. A signature folder shows a fixed title and hides the
     * view-mode icon. A non-null folder is also stored in mParcelable for recreation.
     */
    @Override
    public void navigateTo(BinderFolder folder) {
        if (fileImportFragment != null) {
            fileImportFragment.setCurrentFolder(folder);
        }

        if (backToParentButton != null) {
            if (folder != null && backToParentButton.getVisibility() != View.VISIBLE) {
                backToParentButton.setVisibility(View.VISIBLE);
                backToParentButton.startAnimation(slideInAnimation);
            } else if (folder == null) {
                backToParentButton.setVisibility(View.GONE);
                backToParentButton.startAnimation(slideOutAnimation);
            }
        }

        if (folderNameView != null) {
            folderNameView.setVisibility(folder != null ? View.VISIBLE : View.GONE);
            if (folderNameView.getVisibility() == View.VISIBLE) {
                folderNameView.startAnimation(fadeInAnimation);
            } else {
                folderNameView.startAnimation(fadeOutAnimation);
            }

            boolean bShowViewMode = true;
            if(folder != null && folder.isSignFolder()) {
                bShowViewMode = false;
                folderNameView.setText(R.string.Signature_Files);
            } else if(folder != null) {
                // Folder type 10 is shown with the Emails_Folder string instead of its stored
                // name.
                folderNameView.setText(folder.getType() == 10 ? getString(R.string.Emails_Folder) : folder.getName());
            } else {
                folderNameView.setText("");
            }

            viewModeIcon.setVisibility(bShowViewMode ? View.VISIBLE : View.GONE);
        }
        if (folder != null) {
            BinderFolderVO mBinderFolderVo = new BinderFolderVO();
            mBinderFolderVo.copyFrom(folder);
            mParcelable = Parcels.wrap(mBinderFolderVo);
        }
    }

    /**
     * A full reload also refreshes the adapter's write flag from the binder, since the role may
     * have changed since the adapter was created.
     */
    @Override
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files,
                             boolean hasSignFile, boolean signRequired, long lastSignModifiedTime) {
        if (filesAdapter != null) {
            filesAdapter.setCanWrite(binderObject.canWrite());
            filesAdapter.setListItems(folders, files, hasSignFile, signRequired, lastSignModifiedTime);
        }
    }

    /**
     * Each accepted folder is added and the list sorted again right away. Nothing changes while
     * selection is active.
     */
    @Override
    public void notifyFolderItemsAdded(List<BinderFolder> folders) {
        if (folders != null && filesAdapter != null) {
            for (BinderFolder folder : folders) {
                if (shouldNotify(folder)) {
                    filesAdapter.add(folder);
                    filesAdapter.sort();
                }
            }
        }
    }

    @Override
    public void notifyFolderItemsUpdated(List<BinderFolder> folders) {
        if (folders != null && filesAdapter != null) {
            for (BinderFolder folder : folders) {
                if (shouldNotify(folder)) {
                    filesAdapter.update(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyFolderItemsDeleted(List<BinderFolder> folders) {
        if (folders != null && filesAdapter != null) {
            for (BinderFolder folder : folders) {
                if (shouldNotify(folder)) {
                    filesAdapter.remove(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A file already in the adapter is not added twice. One sort runs after the loop, even when
     * nothing was added.
     */
    @Override
    public void notifyFilesItemsAdded(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            for (BinderFile file : files) {
                if (shouldNotify(file)) {
                    DecoratedFile item = filesAdapter.getItem(file);
                    if (item == null) {
                        filesAdapter.add(file);
                    }
                }
            }
            filesAdapter.sort();
        }
    }

    /**
     * Files with convert status 10 only get their row's progress bar updated. Once any file with
     * another status is seen, updateAll stays true, so that file and each accepted file after it
     * in the list get a full adapter update. Every file in the list, accepted or not, is checked
     * against the open cancel-upload dialog.
     */
    @Override
    public void notifyFilesItemsUpdated(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            boolean updateAll = false;
            for (BinderFile file : files) {
                if (shouldNotify(file)) {
                    if (file.getConvertStatus() == 10) {
                        updateFileUploadProgress(file);
                    } else {
                        updateAll = true;
                    }
                    if (updateAll) {
                        filesAdapter.update(file);
                    }
                }
                if (uploadingDialog != null && uploadingDialog.isAdded()) {
                    Bundle bundle = uploadingDialog.getArguments();
                    String objectId = bundle.getString("objectId");
                    String itemId = bundle.getString("itemId");
                    // The cancel-upload dialog closes when the file it refers to becomes a server
                    // file, matched on object id and item id.
                    if (file.isServerFile() && file.getObjectId().equals(objectId) && file.getId().equals(itemId)) {
                        uploadingDialog.dismiss();
                        uploadingDialog = null;
                    }
                }
            }
        }
    }

    /**
     * Updates the progress bar in place instead of rebinding the row, and only when the file's row
     * is on screen. GridLayoutManager extends LinearLayoutManager, so the first branch serves both
     * modes. The bar's tag must hold the DecoratedFile bound to it, and progress is set only when
     * its source is this same file instance.
     */
    public void updateFileUploadProgress(BinderFile file) {
        ProgressBar progressBar = null;
        int firstItemPosition = 0;
        int lastItemPosition = 0;
        if (recyclerView != null && filesAdapter != null) {
            int position = filesAdapter.getPosition(file);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                firstItemPosition = linearManager.findFirstVisibleItemPosition();
                lastItemPosition = linearManager.findLastVisibleItemPosition();
            } else if(layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                firstItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                lastItemPosition = gridLayoutManager.findLastVisibleItemPosition();
            }

            if(position >= firstItemPosition && position <= lastItemPosition) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null && viewHolder instanceof FileViewHolder) {
                    progressBar = ((FileViewHolder) viewHolder).pbUploading;
                }
            }

        }

        if (progressBar != null) {
            DecoratedFile decoratedFile = (DecoratedFile) progressBar.getTag();
            final EntityBase entityBase = decoratedFile.getSource();
            if (entityBase instanceof BinderFile && entityBase == file) {
                progressBar.setProgress((int) file.getTotalProgress());
            }
        }
    }

    @Override
    public void notifyPagesItemsDeleted(List<BinderPage> pages) {

    }

    @Override
    public void notifyFilesOrderUpdated() {
        if (filesAdapter != null) {
            filesAdapter.sort();
        }
    }

    @Override
    public void notifyFolderChanged(BinderFolder oldFolder, BinderFolder newFolder) {

    }

    /**
     * A share listener from the chat controller receives the view and download URLs. Otherwise the
     * shared helper is reset and shows options by entity type: public-link options for a folder,
     * share options for a file or list, and for a signature file the converted PDF is the source.
     */
    @Override
    public <T> void onFileFolderRequestPublicViewUrlSuccess(T entity, String viewUrl, String pictureUrl, String downloadUrl) {
        if (presenter != null) {
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(viewUrl, downloadUrl));
            } else {
                PageFeedShareHelper.getInstance().cleanup();
                PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
                PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) presenter);
                if (entity instanceof BinderFolder) {
                    PageFeedShareHelper.getInstance().setSource((BinderFolder) entity);
                    PageFeedShareHelper.getInstance().showPublicLinkOptions(viewUrl, 3);
                } else if (entity instanceof BinderFile) {
                    if(entity instanceof SignatureFile){
                        PageFeedShareHelper.getInstance().setSource(((SignatureFile)entity).getConvertedPdf());
                        PageFeedShareHelper.getInstance().showShareOptions(true, false, viewUrl, 2);
                    } else {
                        PageFeedShareHelper.getInstance().setSource((BinderFile) entity);
                        PageFeedShareHelper.getInstance().showShareOptions(true, BinderFileUtil.hasAnnotations((PageElementsDataProvider) presenter, (BinderFile) entity), viewUrl, 3);
                    }
                } else if (entity instanceof List) {
                    PageFeedShareHelper.getInstance().setSource(entity);
                    PageFeedShareHelper.getInstance().showShareOptions(true, false, viewUrl, 3);
                }
            }
        }
    }

    @Override
    public <T> void onFileFolderRequestPublicViewUrlFailed(T entity, int code, String message) {
        if (presenter != null) {
            if (!presenter.handleShareResourceFailed(code, message)) {
            }
        }
    }

    /**
     * Each accepted file is removed with a full data-set refresh. Nothing changes while selection
     * is active.
     */
    @Override
    public void notifyFilesItemsDeleted(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            for (BinderFile file : files) {
                if (shouldNotify(file)) {
                    filesAdapter.remove(file);
                    filesAdapter.notifyDataSetChanged();
                }
            }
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

    /**
     * Returns true when the back press was used: it closes the add panel first, then goes up one
     * folder. At the binder root it returns false. The presenter must also implement
     * FilesDataProvider.
     */
    public boolean onBackPressed() {
        if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
            hideAddPanel();
            return true;
        }
        if (presenter != null && ((FilesDataProvider)presenter).getCurrentFolder() != null) {
            navigateToParent();
            return true;
        }
        return false;
    }

    private void onDeleteClick() {
        confirmDeleteSelected();
    }

    /**
     * Only the id and object id of each selected file go into the "files" extra. onClickPositive
     * rebuilds the files from them when Remove is confirmed.
     */
    private void confirmDeleteSelected() {
        if (filesAdapter != null) {
            List<BinderFile> selectedFiles = filesAdapter.getSelectedFiles();
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                builder.setTitle(R.string.Confirm);
                builder.setMessage(R.string.Do_you_want_to_delete_the_selected_files);
                builder.setPositiveButton(R.string.Remove, this);
                builder.setNegativeButton(R.string.Cancel, this);
                Bundle extras = new Bundle();

                List<BinderFileVO> entities = new ArrayList<BinderFileVO>();
                for (BinderFile file : selectedFiles) {
                    BinderFileVO value = new BinderFileVO();
                    value.setItemId(file.getId());
                    value.setObjectId(file.getObjectId());
                    entities.add(value);
                }
                extras.putParcelable("files", Parcels.wrap(entities));
                builder.setExtras(extras);
                super.showDialog(builder.create(), "delete_file_dlg");
            }
        }
    }

    /**
     * Folders cannot be opened while selection is active, which keeps the selection on one
     * folder's items.
     */
    private void openFolderItem(DecoratedFile wrapper) {
        if (filesAdapter != null && filesAdapter.isSelectable()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
            return;
        }
        if (wrapper != null) {
            openFolder((BinderFolder) wrapper.getSource());
        }
    }

    /**
     * Files open only after their upload or conversion is done. Sign files go to the signing
     * viewer, and their creator's name is recorded for showFileWasDeletedError. Other BinderFiles
     * open in the page view.
     */
    private void openFile(DecoratedFile wrapper) {
        if (wrapper != null && wrapper.isProgressDone()) {
            EntityBase entity = wrapper.getSource();
            if(wrapper.isSignFile()) {
                actorName = UserNameUtil.getActorFullName(((SignatureFile)wrapper.getSource()).getCreator());
                Navigator.navigateToViewSignAtFile(getActivity(), binderObject, (SignatureFile)wrapper.getSource(), false);
                return;
            }

            if (entity instanceof BinderFile) {
                BinderFile file = (BinderFile) entity;
                Navigator.navigateToPageView(getActivity(), binderObject, file);
            }
        }
    }

    private void navigateToParent() {
        hideAddPanel();

        if (presenter != null) {
            presenter.backToParentFolder();
        }
    }

    private void openFolder(BinderFolder folder) {
        if (presenter != null) {
            presenter.openFolder(folder);
        }
    }

    /**
     * Drops null items. Returns false while selection is active, so the list does not shift under
     * the user's choices.
     */
    private boolean shouldNotify(BinderFolder folder) {
        if (folder == null) {
            return false;
        }
        return !selectionMode;
    }

    private boolean shouldNotify(BinderFile file) {
        if (file == null) {
            return false;
        }
        return !selectionMode;
    }

    /**
     * The empty view and the list, select button and header are shown in turn, based on the
     * adapter's showEmpty. The add and create-folder prompts depend only on write access. The
     * title tells the binder root, where no files have been uploaded, from an empty folder.
     */
    private void updateEmptyState() {
        if (emptyView != null && filesAdapter != null) {
            boolean emptyViewVisible = filesAdapter.showEmpty();
            boolean canWrite = presenter != null && presenter.canWrite();
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (selectButton != null) {
                selectButton.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }

            addFileText.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            createFolderText.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            if (listHeader != null) {
                listHeader.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (presenter != null && emptyTitleText != null) {
                BinderFolder folder = ((FilesPresenterImpl) presenter).getCurrentFolder();
                if (folder == null) {
                    emptyTitleText.setText(getString(R.string.No_Files_Uploaded));
                } else {
                    emptyTitleText.setText(getString(R.string.Empty_Folder));
                }
            }
        }
    }

    /**
     * Signed files cannot be deleted and get a generic error instead. The dialog carries an
     * id-only VO under "entity", and the sign-file flag decides the message and the status check
     * in onClickPositive.
     */
    private void confirmDeleteFile(DecoratedFile wrapper) {
        if (wrapper == null) {
            return;
        }

        if(wrapper.isSignedFile()){
            showGenericError();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        if (wrapper.isFolder()) {
            builder.setTitle(R.string.Confirm);
            builder.setMessage(R.string.Do_you_want_to_delete_the_folder);
        } else {
            builder.setTitle(R.string.Dlg_title_delete_file);
            builder.setMessage(wrapper.isSignFile() ? R.string.Msg_delete_sign_file : R.string.Msg_delete_file);
        }
        builder.setPositiveButton(R.string.Remove, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle extras = new Bundle();
        EntityBase src = wrapper.getSource();
        if(src instanceof BinderFolder) {
            BinderFolderVO value = new BinderFolderVO();
            value.setItemId(src.getId());
            value.setObjectId(src.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(value));
        } else if(src instanceof BinderFile) {
            BinderFileVO value = new BinderFileVO();
            value.setItemId(src.getId());
            value.setObjectId(src.getObjectId());
            if(wrapper.isSignFile()) {
                value.setSignFile(true);
            }

            extras.putParcelable("entity", Parcels.wrap(value));
        }
        builder.setExtras(extras);
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    /**
     * Signed files cannot be renamed. The dialog carries the name without its extension as
     * "defaultText" and an id-only VO under "entity" with the sign-file flag.
     */
    private void showRenameDialog(DecoratedFile wrapper) {
        if (wrapper == null) {
            return;
        }

        if(wrapper.isSignedFile()){
            showGenericError();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        if (wrapper.isFolder()) {
            builder.setTitle(R.string.Rename_Folder);
        } else {
            builder.setTitle(R.string.Rename_File);
        }
        builder.setPositiveButton(R.string.Rename, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setOnDismissListener(this);
        builder.setView(this);

        Bundle extras = new Bundle();
        extras.putString("defaultText", CoreFileUtil.getFileNameNoExtend(wrapper.getName()));
        EntityBase src = wrapper.getSource();
        if(src instanceof BinderFolder) {
            BinderFolderVO value = new BinderFolderVO();
            value.setItemId(src.getId());
            value.setObjectId(src.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(value));
        } else if(src instanceof BinderFile) {
            BinderFileVO value = new BinderFileVO();
            value.setItemId(src.getId());
            value.setObjectId(src.getObjectId());
            if(wrapper.isSignFile()) {
                value.setSignFile(true);
            }

            extras.putParcelable("entity", Parcels.wrap(value));
        }
        builder.setExtras(extras);
        super.showDialog(builder.create(), "rename_file_dlg");
    }

    /**
     * The presenter keeps the files until a target is picked on the chooser screen. Branding
     * decides whether the user may pick another binder or only a folder in this one, and the
     * result arrives through onFileCopySuccess or onFileCopyFailed.
     */
    private void copyFiles(List<BinderFile> files) {
        if (presenter == null || files == null) {
            return;
        }
        presenter.setCopiedFiles(files);

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getParentBoardId());
        args.putString("action_type", "action_copy");
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", true);
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        args.putInt("action_id", 125);

        if (Branding.getInstance().hasCopyMoveToAnotherBinder()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
        }
    }

    /**
     * Moves always go through the folder chooser, with the move action type and action id 126. The
     * result arrives through onFileMoveSuccess or onFileMoveFailed.
     */
    private void moveFiles(List<BinderFile> files) {
        if (presenter == null || files == null) {
            return;
        }

        presenter.setMovedFiles(files);
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getParentBoardId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectFolderFragment.class.getName(), args, SelectFolderFragment.TAG);
    }

    /**
     * The source is cast to BinderFile and marked as a sign file for the status screen. The bundle
     * also keeps this fragment's arguments.
     */
    private void openSignStatus(DecoratedFile wrapper) {
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom((BinderFile)wrapper.getSource());
        binderFileVO.setSignFile(true);
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SignStatusFragment.class, bundle);
    }

    /**
     * Returns null without arguments. Otherwise the binder id is read from the "UserBinderVO"
     * argument.
     */
    private String getParentBoardId() {
        if(getArguments() == null) return null;
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return vo.toUserBinder().getBinderId();
    }

    /**
     * Leaves selection mode if it was active. When the target binder is another one, a chat
     * copy-event listener is told, or else, if the delegate exists and the jump flag is enabled,
     * the target binder is opened.
     */
    @Override
    public void onFileCopySuccess(UserBinder targetBinder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if(selectionMode){
          cancelButtonPressed();
        }
        boolean isCurrentBinder = BinderUtil.isSameUserBinder(targetBinder, getCurrentUserBinder());
        if (!isCurrentBinder) {
            if(chatController != null && chatController.getCopyFileEventListener() != null){
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
            } else {
                if (conversationDelegate != null && Flaggr.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                    conversationDelegate.openTargetBinderAfterCopied(targetBinder);
                }
            }
        }
    }

    @Override
    public void onFileCopyFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Leaves selection mode if it was active, then tells a chat move-event listener when one is
     * set.
     */
    @Override
    public void onFileMoveSuccess(UserBinder targetBinder) {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
        if(selectionMode){
          cancelButtonPressed();
        }
      if(chatController != null && chatController.getMoveFileEventListener() != null){
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(targetBinder));
      }
    }

    @Override
    public void onFileMoveFailed() {
        UIDevice.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
    }

    /**
     * Returns null when there are no arguments or no "UserBinderVO" in them.
     */
    private UserBinder getCurrentUserBinder() {
        if (super.getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                return vo.toUserBinder();
            }
        }

        return null;
    }

    /**
     * Hands the URL and sub-path to DownloadUtils to start the download.
     */
    @Override
    public void onRequestDownloadUrlSuccess(String downloadUrl, String subPath) {
        DownloadUtils.download(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
    }

    @Override
    public void onRequestDownloadUrlFailed(int errorCode, String message) {

    }

    @Override
    public void addPageButtonClicked() {
        hideAddPanel();
    }

    @Override
    public void updateViewsAfterRoleChange() {
        boolean canWrite = presenter != null && presenter.canWrite();
        addFileButton.setVisibility(canWrite ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the whole toolbar flipper when show is false. The add button still follows write
     * access either way.
     */
    @Override
    public void showFooter(boolean show) {
        boolean canWrite = presenter != null && presenter.canWrite();
        addFileButton.setVisibility(canWrite ? View.VISIBLE : View.GONE);

        flipper.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Signature folders always use list view with no view-mode icon, and the saved preference is
     * left untouched. Other folders use the last view mode without persisting it.
     */
    @Override
    public void beforeFolderOpened(BinderFolder folder) {
        if(folder != null && folder.isSignFolder()) {
            showListView(false);
            filesAdapter.showViewModeIcon(false);
        } else {
            if (mLastViewMode == 1) {
                showGridView(false);
            } else {
                showListView(false);
            }
            filesAdapter.showViewModeIcon(true);
        }
    }

    @Override
    public void showGenericError(){
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFileWasDeletedError(){
        // The message names actorName, which the last sign action or sign-file open recorded.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, actorName), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Closes the options dialog only when its signature file is among the deleted ones. Other
     * deletions leave it open.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        if(actionDialog != null && actionSignFile != null && files.contains(actionSignFile)) {
            actionDialog.dismiss();
        }
    }

    /**
     * Only request code 118, used by onDownloadRes, is handled. Empty grant results are treated as
     * denied, and the pending download stays unresolved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 118: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onDownloadRes();
                }
            }
        }
    }

    /**
     * Every dismissal of a listening dialog also closes the soft keyboard.
     */
    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        hideDialogKeyboard(dialog);
    }

    /**
     * Only the dialogs with a text field need this: create folder, rename and create to-do.
     */
    private void hideDialogKeyboard(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText etFolderName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etFolderName);
        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etName);
        } else if ("create_todo_dlg".equals(tag)) {
            EditText etTodoName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            // Dismiss the keyboard
            UIDevice.hideSoftKeyboard(getActivity(), etTodoName);
        }
    }

    /**
     * Adds the binder's members to the mention list used by the to-do dialog.
     */
    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        MentionedPeopleUtil.addBinderMembers(mentionAdapter, members);
    }

    @Override
    public void reloadBots(List<Bot> bots) {
        // Adds bots to the same mention list.
        MentionedPeopleUtil.addBots(mentionAdapter, bots);
    }
}
